/*
 * Lets the user pick a subscription plan and returns it to the caller as an OK result under
 * "selected_subscription". Plans come from the "subscription_list" argument when it is non-empty.
 * Otherwise they load from SubscriptionRepository on the IO scheduler and arrive on the main
 * thread, and a load error cancels the screen. The repository is injected in onCreateView before
 * the view is built. The load subscription is held in a CompositeDisposable that onDestroy clears.
 */
package com.evsanor.pressreader.android.subscription.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.accounts.payment.view.SubscriptionPlansView;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.article.PointCallback;
import com.evsanor.pressreader.android.article.DialogControllerKt;
import com.evsanor.pressreader.android.subscription.R;
import com.evsanor.pressreader.android.component.ComponentInjector;
import com.evsanor.pressreader.android.registration.Subscription;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class SubscriptionPlansFragment extends BaseController implements PointCallback {
   private SubscriptionPlansView plansView;
   private Toolbar toolbar;
   /**
    * Holds the repository load. onDestroy clears it, which disposes any request still pending.
    */
   private final CompositeDisposable disposables = new CompositeDisposable();

   /**
    * Package-private so SubscriptionPlansFragmentInjector can set it. It stays null until
    * injectPaywall runs, and the remote load path dereferences it.
    */
   SubscriptionRepository plansRepository;

   public SubscriptionPlansFragment(Bundle arguments) {
      super(arguments);
   }

   private void setupToolbar(View parent) {
      toolbar = parent.findViewById(R.id.toolbar);

      // set title
      TextView button = parent.findViewById(R.id.title);
      button.setText(R.string.word_subscription);

      // set close button
      ImageView close = toolbar.findViewById(R.id.back);
      if (close != null) {
         // The back button is turned into a close button with a clear icon. Tapping it finishes
         // the screen as cancelled.
         close.setImageResource(R.drawable.ic_clear);
         close.setOnClickListener(this::onCloseClicked);
      }
   }

   private void initPlansView(View parent) {
      setupToolbar(parent);

      Service service = getArgs().getParcelable("extra_service");

      plansView = parent.findViewById(R.id.subscription_plans_view);
      plansView.setSubscriptionPlansViewListener(new SubscriptionPlansView.PlanSelectionListener() {

         @Override
         public void onPlanSelected(Subscription subscription) {
            Intent data = new Intent().putExtra("selected_subscription", subscription);
            setResultAndFinish(Activity.RESULT_OK, data);
         }

         @Override
         public void onPlansShown() {
            // Runs after the view shows its plans and asks the dialog layout to refresh.
            DialogControllerKt.refreshDialogLayout(SubscriptionPlansFragment.this);
         }
      });

      List<Subscription> subscriptions = getArgs().getParcelableArrayList("subscription_list");
      // May be null when the caller passed no selection. It is handed unchanged to the plans view
      // on both paths.
      String selectedSubscriptionId = getArgs().getString("selected_subscription");
      // Both a missing list and an empty list start the remote load. Only a non-empty list is
      // shown directly.
      if (subscriptions == null || subscriptions.isEmpty()) {
         // no plans passed in, load them from the repository
         disposables.add(plansRepository
             .getSubscriptions(service, true)
             .subscribeOn(io.reactivex.schedulers.Schedulers.io())
             .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
             .subscribe(plans -> showPlans(selectedSubscriptionId, plans), throwable -> finishCancelled()));
      } else {
         plansView.showPlans(subscriptions, selectedSubscriptionId, false);
      }
   }

   private void onCloseClicked(View v) {
      finishCancelled();
   }

   private void showPlans(String selectedSubscriptionId, List<Subscription> subscriptions) {
      plansView.showPlans(subscriptions, selectedSubscriptionId, false);
   }

   @Override
   protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Injection has to run before initPlansView, which may use plansRepository for the remote
      // load.
      ComponentInjector.Companion.getComponent().injectPaywall(this);

      View v = inflater.inflate(R.layout.dialog_fragment_subscription_plans, container, false);
      initPlansView(v);
      return v;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // clear() disposes a load still in flight, so its callbacks will not touch the destroyed
      // view. The container also stays reusable.
      disposables.clear();
   }

   @Override
   public void onPointSelected(int position, Point outPoint) {
      View view = getView();
      if (view != null) {
         // y is the plans view's reported height plus the toolbar's height, and x is the default
         // padding. outPoint is left unchanged when there is no view.
         outPoint.y = plansView.getViewHeight() + toolbar.getHeight();
         outPoint.x = view.getResources().getDimensionPixelOffset(R.dimen.default_padding);
      }
   }
}
