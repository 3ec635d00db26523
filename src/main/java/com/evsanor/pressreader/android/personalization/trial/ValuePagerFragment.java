/*
 * Shows a three-page swipeable pitch for the premium trial, with a dot indicator, a background
 * that changes per page, and buttons to decline or try. The pages sit in a horizontal RecyclerView
 * that snaps one page at a time. A scroll listener reports selection changes, which track the
 * page, fade the background and move the dots. Try builds a PremiumTrialController whose success
 * and cancel both finish this screen as cancelled. Only one controller is held, and it is disposed
 * on the next try or when the view is destroyed.
 */
package com.evsanor.pressreader.android.personalization.trial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.personalization.PremiumTrialController;
import com.evsanor.pressreader.android.resources.DimenRes;
import com.evsanor.pressreader.android.resources.DrawableIds;
import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.ViewIds;
import com.evsanor.pressreader.android.view.DotPager;
import com.evsanor.pressreader.android.view.scroll.SelectionScrollListener;

public class ValuePagerFragment extends BaseController {
    /**
     * The background view that fades and changes drawable per page. It is set in setupViews, which
     * must run before any animation.
     */
    private View rootView;
    /**
     * The current trial flow, or null. It is replaced on each try and cleared when the view is
     * destroyed.
     */
    private PremiumTrialController trialController;

    public ValuePagerFragment() {
        super(null);
    }

    public ValuePagerFragment(Bundle args) {
        super(args);
    }

    private void setupViews(View view) {
        rootView = view.findViewById(ViewIds.background);

        view.findViewById(ViewIds.noThanksButton).setOnClickListener(this::onNoThanksClick);
        view.findViewById(ViewIds.tryButton).setOnClickListener(trial -> onTryClick(view, trial));

        final DotPager pager = view.findViewById(ViewIds.dotPager);
        // The count of 3 matches the adapter's getItemCount.
        pager.setDotCount(3, 0);

        final RecyclerView recyclerView = view.findViewById(ViewIds.pageList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Snaps to one full page per fling. The same helper is also passed to the scroll listener
        // below.
        final SnapHelper snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(new RecyclerView.Adapter<ValuePageHolder>() {
            @Override
            public void onBindViewHolder(ValuePageHolder holder, int position) {
                // Each bind inflates fresh content into the recycled holder. Positions outside 0
                // to 2 cannot occur because the count is 3.
                switch (position) {
                    case 0:
                        holder.inflateLayout(LayoutRes.valuePage1);
                        break;
                    case 1:
                        holder.inflateLayout(LayoutRes.valuePage2);
                        break;
                    case 2:
                        holder.inflateLayout(LayoutRes.valuePage3);
                        break;
                }
            }

            @Override
            public ValuePageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ValuePageHolder(parent);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });

        // Selection changes are forwarded together with the pager, so the dots follow the snapped
        // page.
        recyclerView.addOnScrollListener(new SelectionScrollListener(snapHelper, 0, recyclerView.getAdapter(),
                (oldSelection, newSelection) -> onPageChanged(pager, oldSelection, newSelection)));

        // The first page is tracked here because onPageChanged only runs after the selection
        // changes.
        trackPage("/premiumtrial/premiumvaluedetails/1");
    }

    private void animateBackground(int position, int backgroundRes) {
        // Fades out over 200 ms, swaps the drawable (and, on tablets, the gravity) while the view
        // is invisible, then fades back in over 300 ms.
        Animator fadeOut = ObjectAnimator.ofFloat(rootView, "alpha", 1f, 0f).setDuration(200);

        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rootView.setBackgroundResource(backgroundRes);

                if (DisplayUtils.isTablet()) {
                    // The cast requires the background view's parent to be a FrameLayout.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();

                    // Example: page 0 pins the background left, page 1 stretches it horizontally,
                    // and page 2 pins it right.
                    switch (position) {
                        case 0:
                            params.gravity = Gravity.LEFT;
                            break;
                        case 1:
                            params.gravity = Gravity.FILL_HORIZONTAL;
                            break;
                        case 2:
                            params.gravity = Gravity.RIGHT;
                            break;
                    }

                    rootView.setLayoutParams(params);
                }

                Animator fadeIn = ObjectAnimator.ofFloat(rootView, "alpha", 0f, 1f).setDuration(300);
                fadeIn.start();
            }
        });
        fadeOut.start();
    }

    /**
     * Disposing clears all of the controller's subscriptions, including its bus listeners, so an
     * old flow stops reacting to events.
     */
    private void dismissTrialController() {
        if (trialController != null) {
            trialController.dispose();
            trialController = null;
        }
    }

    private void onNoThanksClick(View view) {
        // analytics
        trackPage("/premiumtrial/premiumvaluedetails/nothanks");
        finishCancelled();
    }

    private void onTryClick(View view, View trial) {
        final Activity activity = ScreenNavigator.findActivity(view.getContext());

        // Any earlier flow from this screen is disposed first, so it stops listening before the
        // new one starts.
        dismissTrialController();
        // No billing action is set, so the subscribe button in the not-eligible dialog opens the
        // subscription trial screen.
        trialController = new PremiumTrialController(activity)
                .setSuccessListener(this::finishCancelled)
                .setCancelListener(this::finishCancelled)
                .start();
    }

    private void onPageChanged(DotPager pager, int oldSelection, int newSelection) {
        // Ignores reports that do not move the selection, so the same page is not tracked or
        // animated twice.
        if (oldSelection == newSelection) {
            return;
        }

        switch (newSelection) {
            case 0:
                trackPage("/premiumtrial/premiumvaluedetails/1");
                animateBackground(newSelection, DrawableIds.backgroundPage1);
                break;
            case 1:
                trackPage("/premiumtrial/premiumvaluedetails/2");
                animateBackground(newSelection, DrawableIds.backgroundPage2);
                break;
            case 2:
                trackPage("/premiumtrial/premiumvaluedetails/3");
                animateBackground(newSelection, DrawableIds.backgroundPage3);
                break;
        }

        // The dots move only after the page has been tracked and the background animation started.
        pager.setCurrentItem(newSelection);
    }

    private void trackPage(String url) {
        AppContainer.peekInstance().getPermissionsAdapter().onPageUrlLoaded(url);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
        // The entry page is tracked each time the view is created, before inflation.
        trackPage("/premiumtrial/premiumvaluedetails/try7days");
        final View view = inflater.inflate(LayoutRes.valuePager, container, false);
        setupViews(view);
        return view;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);

        // Ends any running trial flow so that its subscriptions and bus listeners do not outlive
        // the view.
        dismissTrialController();
    }

    /**
     * A holder whose item view is an empty FrameLayout. Page content is swapped in on each bind.
     */
    private static class ValuePageHolder extends RecyclerView.ViewHolder {

        ValuePageHolder(ViewGroup parent) {
            super(createPageLayout(parent));
        }

        @SuppressLint("ResourceType")
        private static FrameLayout createPageLayout(ViewGroup parent) {
            FrameLayout layout = new FrameLayout(parent.getContext());
            int pageWidth;
            // Reads the width as a dimension in pixels, truncated to int. The fallback parses the
            // same resource as a string, which must hold a plain integer or parsing throws.
            try {
                pageWidth = (int) parent.getResources().getDimension(DimenRes.valuePageWidth);
            } catch (Resources.NotFoundException e) {
                // the width may be stored as a plain string resource instead of a dimension
                pageWidth = Integer.parseInt(parent.getResources().getString(DimenRes.valuePageWidth));
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    pageWidth,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // A 50 dp margin on every side, converted to pixels for the layout params.
            int margin = DisplayUtils.dpToPx(50);
            params.setMargins(margin, margin, margin, margin);
            layout.setLayoutParams(params);

            return layout;
        }

        public void inflateLayout(int layout) {
            final FrameLayout page = (FrameLayout) this.itemView;
            // Clearing first leaves exactly one page's content in a recycled holder. inflate then
            // attaches the new layout to the page.
            page.removeAllViews();
            LayoutInflater.from(page.getContext()).inflate(layout, page);
        }
    }
}
