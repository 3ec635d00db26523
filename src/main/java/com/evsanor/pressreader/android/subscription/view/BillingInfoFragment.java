/*
 * Shows the billing-info form, validates it and submits it through BillingInfoViewModel, then
 * returns the saved data to the caller as an OK result. onCreateView injects the view-model
 * factory, creates the view model, observes its loading, error and billing-info LiveData, and then
 * inflates and binds the view from the arguments. Saving runs the view's submit check first, and
 * the view model is called only when that check passes. planSparseArray and billingTracker are
 * created in initViews and shared by the view's validation and the view-model call.
 */
package com.evsanor.pressreader.android.subscription.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.evsanor.pressreader.android.accounts.payment.view.BillingInfoView;
import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFormValidator;
import com.evsanor.pressreader.android.accounts.registration.view.RegistrationFieldHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.article.PointCallback;
import com.evsanor.pressreader.android.subscription.R;
import com.evsanor.pressreader.android.billing.viewmodel.BillingInfoViewModel;
import com.evsanor.pressreader.android.component.ComponentInjector;
import com.evsanor.pressreader.android.registration.fields.FormFieldReader;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.registration.BillingInfoUiData;
import com.evsanor.pressreader.android.registration.Subscription;

public class BillingInfoFragment extends BaseController implements PointCallback {
   private BillingInfoView billingInfoView;
   private SparseArray<FormFieldReader> planSparseArray;

   private BillingInfoUiData billingInfo;
   private Service service;
   private Subscription promoSubscription;
   private boolean isNavigateToTrialDialog;
   /**
    * Read in the field initializer, so AppContainer must already hold an instance when this
    * controller is constructed, before onCreateView.
    */
   private AnalyticsTracker analytics = AppContainer.peekInstance().getPermissionsAdapter();
   private RegistrationFormValidator billingTracker;
   private Toolbar toolbar;

   /**
    * Package-private so BillingInfoFragmentInjector can set it. It stays null until
    * injectSubscription runs in onCreateView.
    */
   ViewModelProvider.Factory viewModelFactory;
   private BillingInfoViewModel viewModel;

   public BillingInfoFragment(Bundle arguments) {
      super(arguments);
   }

   private void setupToolbar(View parent) {
      toolbar = parent.findViewById(R.id.toolbar);

      // save button saves the billing info
      TextView button = toolbar.findViewById(R.id.icon_button);
      if (button != null) {
         button.setText(R.string.save);
         button.setOnClickListener(this::onCloseClicked);
      }

      TextView title = parent.findViewById(R.id.title);
      title.setText(R.string.word_billing_info);

      // back button
      ImageView back = toolbar.findViewById(R.id.back);
      if (back != null) {
         back.setOnClickListener(this::onBackClicked);
      }
   }

   private void initViews(View parent) {
      planSparseArray = new SparseArray<>();
      billingTracker = new RegistrationFormValidator();

      setupToolbar(parent);

      // These argument keys must match what the launching code puts in the bundle. A missing key
      // yields null, and a missing boolean yields false.
      billingInfo = getArgs().getParcelable("billing_info");
      service = getArgs().getParcelable("extra_service");
      promoSubscription = getArgs().getParcelable("promo_subscription");
      RegistrationFieldHelper.loadExtraConfig(planSparseArray, R.raw.trial);
      isNavigateToTrialDialog = getArgs().getBoolean("navigate_to_trial_dialog", false);

      billingInfoView = parent.findViewById(R.id.billing_info_view);
      // The view's cancel callback is bound to onBillingCancel, which saves instead of discarding
      // the form.
      billingInfoView.bind(getActivity(), billingTracker, billingInfo, promoSubscription, isNavigateToTrialDialog, this::onBillingCancel);
   }

   /**
    * Save validates and saves rather than just dismissing. Only the back button cancels without
    * saving.
    */
   private void onCloseClicked(View v) {
      tryToSave();
   }

   private void onBackClicked(View v) {
      finishCancelled();
   }

   /**
    * Called by the view's cancel callback. Like the save button, it attempts a save.
    */
   private void onBillingCancel() {
      tryToSave();
   }

   private void onSaveResult(Boolean progressVisible) {
      if (progressVisible) {
         showProgressDialog(null, true);
      } else {
         dismissProgressDialog();
      }
   }

   /**
    * Uses the same "billing_info" key as the argument read in initViews, so the caller reads the
    * updated data back the same way it passed it in.
    */
   private void onBillingInfoUpdated(BillingInfoUiData billingInfo) {
      Intent data = new Intent();
      data.putExtra("billing_info", billingInfo);
      setResultAndFinish(Activity.RESULT_OK, data);
   }

   private void tryToSave() {
      // Nothing is sent to the view model unless submit returns true.
      if (billingInfoView.submit(getActivity(), planSparseArray, billingTracker)) {
         saveBilling();
      }
   }

   private void saveBilling() {
      // The progress dialog appears before the view model's loading LiveData emits, so it shows
      // without delay. onSaveResult(false) dismisses it later.
      showProgressDialog(null, true);
      billingInfoView.attachValidators(planSparseArray);
      viewModel.submitUpdate(service, isNavigateToTrialDialog, billingTracker, planSparseArray, billingInfo, getActivity());
   }

   @Override
   protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Must come first, because viewModelFactory is null until injection and ViewModelProvider
      // needs it on the next line.
      ComponentInjector.Companion.getComponent().injectSubscription(this);

      viewModel = new ViewModelProvider(getViewModelStore(), viewModelFactory).get(BillingInfoViewModel.class);
      // The observers are registered before the view is inflated, so every emission from a save
      // started later reaches these handlers.
      viewModel.isLoading().observe(getLifecycleWrapper(), this::onSaveResult);
      viewModel.getErrorMessage().observe(getLifecycleWrapper(), this::showErrorMessage);
      viewModel.getBillingInfo().observe(getLifecycleWrapper(), this::onBillingInfoUpdated);

      View v = inflater.inflate(R.layout.dialog_fragment_billing_info, container, false);
      initViews(v);
      analytics.dismiss();
      return v;
   }

   @Override
   public void onPointSelected(int position, Point outPoint) {
      View view = getView();
      if (view != null) {
         ViewGroup parent = view.findViewById(R.id.field_parent_view);
         outPoint.y = parent.getChildAt(0).getHeight() + toolbar.getHeight();
         outPoint.x = view.getResources().getDimensionPixelOffset(R.dimen.default_padding);
      }
   }
}
