/*
 * Shows a vertical list of subscription plans, one inflated row per Subscription, and tracks the
 * highlighted plan by its name. showPlans stores an initial selected name, then binds the rows,
 * fills the footer and reports onPlansShown to an optional listener. Taps go to the listener when
 * one is set; otherwise the view highlights the tapped plan itself through selectPlan.
 * Highlighting swaps a row's background and text colors, and keeps the original colors in each
 * TextView's tag so that deselecting can restore them.
 */
package com.evsanor.pressreader.android.accounts.payment.view;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.registration.Subscription;
import com.evsanor.pressreader.android.resids.AuthConstants;
import com.evsanor.pressreader.android.resids.AuthIcons;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.AuthViewIds;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.util.LinkedList;
import java.util.List;

public class SubscriptionPlansView extends LinearLayout {

    private LinearLayout plansContainer;
    private PlanSelectionListener listener;
    /**
     * Name of the highlighted plan, compared with Subscription.getName() using equals, so a null
     * value highlights no row.
     */
    private String selectedId;
    private String lastSelectedId;
    /**
     * One holder per bound plan, in list order. It is null until bindPlans runs, which is why
     * selectPlan checks it.
     */
    private List<PlanViewHolder> planHolders;


    public SubscriptionPlansView(Context context) {
        super(context);

        init(context, null);
    }

    public SubscriptionPlansView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public SubscriptionPlansView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Shared by all three constructors: inflates the plans layout into this view and reports the
     * screen to the tracking call each time a view is constructed.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.subscriptionPlans, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        plansContainer = findViewById(AuthViewIds.plansContainer);
        AppContainer.peekInstance().getPermissionsAdapter().trackScreen("/newsapp/payment/subscription_plans");
    }

    /**
     * With a listener, the tap is only reported and the highlight is left to whoever calls
     * selectPlan; without one, the tapped plan is highlighted at once.
     */
    private void onPlanClicked(Subscription sub, View v) {
        if (listener != null) {
            listener.onPlanSelected(sub);
        } else {
            selectPlan(sub.getName());
        }
    }

    /**
     * Adds one row per subscription in list order, then hides plansInfo on phones and notifies the
     * listener. An empty list still swaps the placeholder for the container and still calls
     * onPlansShown.
     */
    private void bindPlans(List<Subscription> subscriptions) {
        findViewById(AuthViewIds.plansPlaceholder).setVisibility(GONE);
        plansContainer.setVisibility(VISIBLE);

        TextView planFooter = findViewById(AuthViewIds.plansFooter);
        // The footer string is parsed as HTML and its links lose their underline; the movement
        // method on the next line makes them tappable.
        planFooter.setText(URLSpanNoUnderline.removeUnderlines((Spannable) Html.fromHtml(AppContainer.peekInstance().getAppContext().getString(AuthStrings.plansFooter))));
        planFooter.setMovementMethod(LinkMovementMethod.getInstance());
        planFooter.setLinkTextColor(AppContainer.peekInstance().getAppContext().getResources().getColorStateList(AuthConstants.linkColor));

        planHolders = new LinkedList<>();
        for (Subscription subscription:subscriptions) {
            // Inflating with the container as parent but not attaching it gives the row
            // LinearLayout params, which the margin code below casts and edits.
            View planView = LayoutInflater.from(getContext()).inflate(LayoutIds.planItem, plansContainer, false);
            // One listener per row, shared by the row and its promo button, so both report the
            // same subscription.
            View.OnClickListener planClickListener = (View v) -> onPlanClicked(subscription, v);
            PlanViewHolder holder = new PlanViewHolder(planView, subscription);
            // Texts are placed as coded: period into nameView, discount text into priceView,
            // formatted price into periodView and raw price into detailsView.
            holder.nameView.setText(subscription.getPeriod());
            holder.priceView.setText(subscription.getDiscountText());
            holder.periodView.setText(subscription.getFormattedPrice());
            holder.detailsView.setText(subscription.getPrice());
            holder.badgeView.setVisibility(subscription.isTrial() ? View.VISIBLE : View.GONE);
            // Promo plans get two lines filled from templates, lose the details line and show a
            // promo button that acts like a tap on the row.
            if (subscription.getPromo()!=null) {
                String promoText = subscription.formatTemplate(planView.getResources().getString(StringIds.promoFirstLine));
                TextView promoView = planView.findViewById(ViewIds.promoFirstLine);
                promoView.setText(promoText);
                promoView.setVisibility(View.VISIBLE);

                promoText = subscription.formatTemplate(planView.getResources().getString(StringIds.promoSecondLine));
                promoView = planView.findViewById(ViewIds.promoSecondLine);
                promoView.setText(promoText);
                promoView.setVisibility(View.VISIBLE);

                holder.detailsView.setVisibility(View.GONE);

                View promoButton = planView.findViewById(ViewIds.promoButton);
                promoButton.setVisibility(View.VISIBLE);
                promoButton.setOnClickListener(planClickListener);
            }

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) planView.getLayoutParams();
            // Top gap of 10 density-independent pixels, truncated to int: density 1.5 gives 15 px
            // and density 2.0 gives 20 px.
            p.setMargins(0, (int) (DisplayUtils.density*10), 0, 0);
            // The first highlight comes from selectedId, which showPlans stores before calling
            // bindPlans.
            setPlanHighlighted(holder, subscription.getName().equals(selectedId));
            planView.setOnClickListener(planClickListener);

            planHolders.add(holder);
            // the last child of the container stays below the plan items
            plansContainer.addView(planView, plansContainer.getChildCount() - 1);
        }
        // On phones the info block is always hidden; on tablets it stays unless showPlans is
        // called in compact mode.
        if (!DisplayUtils.isTablet()) {
            findViewById(AuthViewIds.plansInfo).setVisibility(GONE);
        }
        if (listener != null) {
            listener.onPlansShown();
        }
    }

    // remembers the original text color in the tag so it can be restored on deselection
    private void saveTextColor(TextView tv) {
        // Only a color that differs from the highlight is saved, so selecting an already
        // highlighted row keeps the original in the tag. A gray saved on the first select stays
        // gray on a second select instead of being overwritten by the highlight color.
        int textColor = AppContainer.peekInstance().getAppContext().getResources().getColor(AuthConstants.highlightColor);
        if (tv.getCurrentTextColor() != textColor) {
            tv.setTag(tv.getCurrentTextColor());
        }
    }

    /**
     * The background always follows the flag. Text colors change on select, or on deselect only if
     * nameView has a tag from an earlier select, so a row that was never selected keeps its
     * colors.
     */
    private void setPlanHighlighted(PlanViewHolder holder, boolean selected) {
        holder.itemView.setBackgroundResource(selected ? AuthIcons.selectedBackground : AuthIcons.defaultBackground);
        if (selected) {
            saveTextColor(holder.nameView);
            saveTextColor(holder.priceView);
            saveTextColor(holder.periodView);
            saveTextColor(holder.detailsView);
            saveTextColor(holder.discountView);
            saveTextColor(holder.trialView);

            holder.nameView.setTextColor(AppContainer.peekInstance().getAppContext().getResources().getColor(AuthConstants.highlightColor));
            holder.priceView.setTextColor(AppContainer.peekInstance().getAppContext().getResources().getColor(AuthConstants.highlightColor));
            holder.periodView.setTextColor(AppContainer.peekInstance().getAppContext().getResources().getColor(AuthConstants.highlightColor));
            holder.detailsView.setTextColor(AppContainer.peekInstance().getAppContext().getResources().getColor(AuthConstants.highlightColor));
            holder.discountView.setTextColor(AppContainer.peekInstance().getAppContext().getResources().getColor(AuthConstants.highlightColor));
            holder.trialView.setTextColor(AppContainer.peekInstance().getAppContext().getResources().getColor(AuthConstants.highlightColor));
        } else if (holder.nameView.getTag() != null) {
            holder.nameView.setTextColor(((Integer)holder.nameView.getTag()).intValue());
            holder.priceView.setTextColor(((Integer)holder.priceView.getTag()).intValue());
            holder.periodView.setTextColor(((Integer)holder.periodView.getTag()).intValue());
            holder.detailsView.setTextColor(((Integer)holder.detailsView.getTag()).intValue());
            holder.discountView.setTextColor(((Integer)holder.discountView.getTag()).intValue());
            holder.trialView.setTextColor(((Integer)holder.trialView.getTag()).intValue());
        }
    }

    /**
     * Both fields are set before binding because bindPlans reads selectedId for each row's first
     * highlight. Compact mode also removes the root padding and hides plansInfo on tablets.
     */
    public void showPlans(List<Subscription> plans, String selectedId, boolean compact) {
        this.selectedId = selectedId;
        this.lastSelectedId = selectedId;
        bindPlans(plans);
        if (compact) {
            findViewById(AuthViewIds.plansRoot).setPadding(0, 0, 0, 0);
            findViewById(AuthViewIds.plansInfo).setVisibility(View.GONE);
        }
    }

    /**
     * Re-checks every bound row, so the old highlight is cleared in the same pass. Called before
     * any bind, it only stores the name, which bindPlans applies later.
     */
    public void selectPlan(String selectedId) {
        this.selectedId = selectedId;
        if (planHolders != null) {
            for (PlanViewHolder holder:planHolders) {
                setPlanHighlighted(holder, holder.subscription.getName().equals(selectedId));
            }
        }
    }

    public int getContentHeight() {
        return findViewById(AuthViewIds.plansContainer).getHeight();
    }

    /**
     * Takes the taller of the container and the placeholder, so the height is useful both while
     * the placeholder shows and after the plans are bound.
     */
    public int getViewHeight() {
        final View top = findViewById(AuthViewIds.plansPlaceholder);
        return Math.max(plansContainer.getHeight(), top.getHeight());
    }

    public String getViewTitle() {
        return getContext().getString(AuthStrings.plansTitle);
    }

    public void setSubscriptionPlansViewListener(PlanSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * onPlanSelected replaces local highlighting when a plan is tapped, and onPlansShown fires at
     * the end of each bindPlans.
     */
    public interface PlanSelectionListener {
        void onPlanSelected(Subscription subscription);
        void onPlansShown();
    }

    /**
     * Caches a row's views and its Subscription. itemView is the inner view with the planItem id
     * and is the view whose background changes; the subscription's name is what selectPlan
     * matches.
     */
    public static class PlanViewHolder {
        View itemView;
        TextView nameView;
        TextView priceView;
        TextView periodView;
        TextView detailsView;
        TextView badgeView;
        TextView trialView;
        TextView discountView;
        Subscription subscription;

        public PlanViewHolder(View view, Subscription subscription) {
            this.itemView = view.findViewById(AuthViewIds.planItem);
            this.nameView = view.findViewById(AuthViewIds.planName);
            this.priceView = view.findViewById(AuthViewIds.planPrice);
            this.periodView = view.findViewById(AuthViewIds.planPeriod);
            this.detailsView = view.findViewById(AuthViewIds.planDetails);
            this.badgeView = view.findViewById(AuthViewIds.planBadge);
            this.trialView = view.findViewById(AuthViewIds.planTrial);
            this.discountView = view.findViewById(AuthViewIds.planDiscount);
            this.subscription = subscription;
        }
    }
}
