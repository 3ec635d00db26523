/*
 * Shows the user's services as a ListView. The default service comes first, then the remaining
 * services, then an optional sign-in row, and last an optional accounts row supplied by the
 * personalization source. reloadServices rebuilds the row list, recording each service's position
 * in a map. It then picks a selection and reports it to the parent controller, which is cast to
 * ServicePickerListener and so must implement it. The adapter reads the shared items list on every
 * call, so any change to items is followed by notifyDataSetChanged. Single-panel mode turns off
 * row highlighting and selection reporting.
 */
package com.evsanor.pressreader.android.account.details.controller;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.evsanor.pressreader.android.account.AccountViewIds;
import com.evsanor.pressreader.android.resids.AuthIcons;
import com.evsanor.pressreader.android.resids.AuthStrings;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.article.BaseController;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.personalization.PersonalizationSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServicePickerFragment extends BaseController {

    /**
     * Contract the parent controller must satisfy; the code here casts getParentController() to
     * it, so any other parent fails with a ClassCastException when a service is clicked or
     * services reload.
     */
    public interface ServicePickerListener {

        void openManageTrial();

        void openSecurity();

        Service getSelectedService();

        void setSelectedService(Service service);
    }

    private ListView listView;
    /**
     * Rows in display order. Index 0 holds the default service when there is one, and the sign-in
     * row, if added, is last. The accounts row is not stored here; it sits at position
     * items.size().
     */
    private ArrayList<ServiceItem> items = new ArrayList<>(3);
    /**
     * When true, selectItem does nothing and reloadServices neither highlights nor reports a
     * selection; the flag survives recreation through the saved bundle.
     */
    private boolean isSinglePanel;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());

        // May be null. The accounts row is only counted when it is non-null and available, so
        // getView only calls it for a row that exists.
        final PersonalizationSource personalization = AppContainer.peekInstance().getActiveMediaRoute();

        BaseAdapter adapter = new BaseAdapter() {

            // True only when the source is available, the default service reports trial
            // eligibility marked eligible, and there are no active services. It is checked on
            // every getCount, so the row can appear or vanish between refreshes.
            private boolean shouldShowAccountsRow() {
                final PersonalizationSource source = personalization;
                final ServiceRepository repository = AppContainer.peekInstance().getAccount();

                return (source != null && source.isAvailable()
                        && repository.getDefaultService() != null
                        && repository.getDefaultService().getTrialEligibility() != null
                        && repository.getDefaultService().getTrialEligibility().eligible
                        && repository.getActiveServices().size() == 0);
            }

            @Override
            public int getViewTypeCount() {
                // Three types: 0 for a service row, 1 for the sign-in row (null service), 2 for
                // the accounts row. The login branch in getView hides the icon and account name
                // and shows the sign-in indicator; because recycled views only come back for the
                // same type, those changes never reach service rows.
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                // Only the extra row that getCount appends can have this index.
                if (position == items.size()) {
                    return 2;
                }

                Service service = items.get(position).service;
                return service == null ? 1 : 0;
            }

            // Taps on disabled rows are ignored entirely. The highlight is updated before the
            // row's own listener runs.
            private void onItemClicked(ServiceItem item, int position, View view) {
                if (item.enabled) {
                    selectItem(items, position);
                    item.clickListener.onClick(view);
                }
            }

            @Override
            public int getCount() {
                return items.size() + (shouldShowAccountsRow() ? 1 : 0);
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The accounts row is built fresh on every call and ignores convertView. Its
                // listener wraps this adapter.
                if (position == items.size()) {
                    return personalization.createView(parent, new AccountsViewListener(this), AnalyticsTracker.Tab.Accounts);
                }

                ServiceItem item;

                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.serviceItemLayout, parent, false);
                }

                item = items.get(position);

                convertView.setEnabled(item.enabled);
                convertView.setSelected(item.selected);

                TextView textName = convertView.findViewById(AccountViewIds.serviceName);
                textName.setText(item.title);
                // The title serves as the content description for the sign-in row; for service
                // rows the next branch replaces it with the service's own description.
                convertView.setContentDescription(item.title);
                if (item.service != null) {
                    convertView.setContentDescription(item.service.getContentDescription());
                    TextView accountName = convertView.findViewById(AccountViewIds.accountName);

                    // A null or empty account name hides the subtitle rather than leaving a blank
                    // line.
                    if (TextUtils.isEmpty(item.subtitle)) {
                        accountName.setVisibility(View.GONE);
                    } else {
                        accountName.setVisibility(View.VISIBLE);
                        accountName.setText(item.subtitle);
                    }
                } else {
                    convertView.findViewById(AccountViewIds.signInIndicator).setVisibility(View.VISIBLE);
                    convertView.findViewById(AccountViewIds.serviceIcon).setVisibility(View.GONE);
                    convertView.findViewById(AccountViewIds.accountName).setVisibility(View.GONE);
                }

                // The listener is rebound on every bind because a recycled view may still carry
                // another row's item and position.
                convertView.setOnClickListener(v -> onItemClicked(item, position, v));

                ImageView icon = convertView.findViewById(AccountViewIds.serviceIcon);

                // A remote logo is loaded only for registered users whose extra info is non-empty;
                // every other row gets the placeholder resource, including the sign-in row, whose
                // icon is hidden.
                if (item.service != null && item.service.isRegisteredUser() && !TextUtils.isEmpty(item.service.getExtraInfo())) {
                    String serviceLogoUrl = item.service.getExtraInfo();
                    // The size query is appended with "&" if the address already has a query
                    // string, otherwise with "?".
                    String separator = serviceLogoUrl.contains("?") ? "&" : "?";
                    int dpSize = DisplayUtils.dp(40);
                    // The %2$d is used twice, so width and height share one value. For example,
                    // "logo" with dpSize 80 becomes "logo?width=80&height=80".
                    serviceLogoUrl = String.format("%1$s" + separator + "width=%2$d&height=%2$d", serviceLogoUrl, dpSize);
                    ((RequestBuilder) Glide.with(icon).load(serviceLogoUrl).placeholder(AuthIcons.placeholder)).into(icon);
                } else {
                    icon.setImageResource(AuthIcons.placeholder);
                }

                return convertView;
            }
        };

        listView.setAdapter(adapter);

        // Only an empty list triggers a load here, with isInitialLoad true so the selection is
        // re-chosen from the offline services. If items survived, onViewInflated still refreshes
        // them later.
        if (items.isEmpty()) {
            reloadServices(true);
        }

        return listView;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The key must match the one written in onSaveInstanceState; if it is absent, single-panel
        // mode defaults to off.
        isSinglePanel = bundle.getBoolean("mIsSinglePanel", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsSinglePanel", isSinglePanel);
    }

    private void onServiceClicked(Service service, View view) {
        ((ServicePickerListener) getParentController()).setSelectedService(service);
    }

    private void onLoginClicked(View view) {
        Bundle args = new Bundle();
        // Skips straight to email login only when a default service exists and belongs to a
        // registered user.
        boolean isToLoginAccount = AppContainer.peekInstance().getAccount().getDefaultService() != null
                && AppContainer.peekInstance().getAccount().getDefaultService().isRegisteredUser();
        args.putBoolean("is_skipping_to_email_login", isToLoginAccount);

        args.putBoolean("toLocalStore", true);
        // Hands the arguments and Activity.RESULT_OK, together with the activity router, to the
        // object from getThemeHolder().
        AppContainer.peekInstance().getThemeHolder().pushWithBundleAndResult(getActivityRouter(), args, Activity.RESULT_OK);
    }

    /**
     * Marks only the row at position as selected and clears every other row. A position outside
     * the list just clears all highlights. It then scrolls there and refreshes the adapter.
     */
    private void selectItem(List<ServiceItem> items, int position) {
        if (isSinglePanel) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            ServiceItem serviceItem = items.get(i);
            serviceItem.selected = i == position;
        }

        listView.setSelection(position);
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds one service row and records its index in indexMap, so reloadServices can later find
     * which row holds the selected service.
     */
    private void addServiceItem(Service service, HashMap<Service, Integer> indexMap) {
        String name;

        // Offline services stay tappable even when the subscriptions provider is not online.
        boolean isEnabled = service.isOffline() || AppContainer.peekInstance().getSubscriptionsProvider().isOnline();

        // Services that are neither registered nor offline are shown under the generic default
        // title instead of their own label.
        if (!service.isRegisteredUser() && !service.isOffline()) {
            name = getDefaultTitle();
        } else {
            name = service.getLabel();
        }

        ServiceItem serviceItem = new ServiceItem(
                service,
                name,
                service.isDeviceAccount() ? AppContainer.peekInstance().getAppContext().getString(AuthStrings.deviceAccountName) : service.getAccountName(),
                isEnabled,
                v -> onServiceClicked(service, v));

        items.add(serviceItem);
        indexMap.put(service, items.size() - 1);

    }

    protected String getDefaultTitle() {
        return getResources().getString(AuthStrings.defaultTitle);
    }

    /**
     * Rebuilds items from scratch and then settles the selection. With isInitialLoad true, the
     * first offline service is preferred; otherwise the parent's current selection is kept.
     */
    public void reloadServices(boolean isInitialLoad) {

        List<Service> services = AppContainer.peekInstance().getAccount().getAllServices();
        items.clear();
        HashMap<Service, Integer> serviceItemIndexMap = new HashMap<>();
        Service defaultService = AppContainer.peekInstance().getAccount().getDefaultService();

        if (defaultService != null) {
            // Removed before the loop so the default service appears exactly once, at index 0.
            services.remove(defaultService);
            addServiceItem(defaultService, serviceItemIndexMap);
        }

        for (Service service : services) {
            addServiceItem(service, serviceItemIndexMap);
        }

        // The sign-in row needs all four conditions: the local store is allowed, the network is
        // connected, a current service exists, and the subscriptions provider is online.
        if (canShowLocalStore()
                && NetworkMonitor.isNetworkConnected()
                && AppContainer.peekInstance().getAccount().getCurrentService() != null
                && AppContainer.peekInstance().getSubscriptionsProvider().isOnline()) {
            // The label is loginLabel when an unfinished service exists, and emailLoginLabel
            // otherwise.
            boolean isToLoginAccount = AppContainer.peekInstance().getAccount().getHasUnfinishedService();
            ServiceItem serviceItem = new ServiceItem(
                    null,
                    getResources().getString(isToLoginAccount ? AuthStrings.loginLabel : AuthStrings.emailLoginLabel),
                    null,
                    true,
                    (view) -> onLoginClicked(view));
            items.add(serviceItem);
        }

        ((BaseAdapter)this.listView.getAdapter()).notifyDataSetChanged();

        // Falls back to the default service when no offline service is found
        Service selectedService = defaultService;
        Service currentService = ((ServicePickerListener) getParentController()).getSelectedService();
        // With no parent selection, or on the first load, the first offline service from the
        // subscriptions provider wins. If none is offline, the default service set above stays.
        if (currentService == null || isInitialLoad) {
            for (Service service : AppContainer.peekInstance().getSubscriptionsProvider().getServices()) {
                if (service.isOffline()) {
                    selectedService = service;
                    break;
                }
            }
        } else {
            selectedService = currentService;
        }

        // A service with no row in the map, for example one that comes only from the subscriptions
        // provider, leaves the highlight and the parent untouched. Lookup goes through HashMap, so
        // equals and hashCode decide the match.
        if (!isSinglePanel && selectedService != null && serviceItemIndexMap.containsKey(selectedService)) {
            selectItem(items, serviceItemIndexMap.get(selectedService));

            // On the first load the parent is always told. Later it is told only when its
            // selection is a different object, because != compares references.
            if (isInitialLoad || ((ServicePickerListener) getParentController()).getSelectedService() != selectedService) {
                ((ServicePickerListener) getParentController()).setSelectedService(selectedService);
            }
        }
    }

    public void setSinglePanel(boolean value) {
        isSinglePanel = value;
    }

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        // Refreshes rows once the view exists, keeping whatever selection the parent already
        // holds.
        reloadServices(false);
    }

    /**
     * Override hook that controls whether the sign-in row may be added; here it always allows it.
     */
    protected boolean canShowLocalStore() {
        return true;
    }

    /**
     * Row model. A null service marks the sign-in row. selected is changed in place by selectItem,
     * and enabled gates clicks.
     */
    private class ServiceItem {
        public ServiceItem(Service service, String name, String accountName, boolean isEnabled, View.OnClickListener clickListener) {
            this.service = service;
            this.title = name;
            this.subtitle = accountName;
            this.enabled = isEnabled;
            this.clickListener = clickListener;
        }

        Service service;
        String title;
        String subtitle;
        public boolean selected;
        public boolean enabled;
        View.OnClickListener clickListener;
    }
}
