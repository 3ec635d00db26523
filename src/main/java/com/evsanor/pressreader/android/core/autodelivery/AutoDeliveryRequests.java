/*
 * Builds the XML extra content for three server calls made through HttpRequestHelper:
 * create-order2, delete-order and get-subscriptions. createOrder reads the response's status text,
 * reduces any failure to a ResponseException with code -1, and on success runs a blocking
 * AutoDeliveryManager refresh, so it must be called off the main thread. getSubscriptions parses
 * each subscription element into the caller's list. deleteOrder sends its request without
 * inspecting the response.
 */
package com.evsanor.pressreader.android.core.autodelivery;

import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

class AutoDeliveryRequests {

    void createOrder(String cid, boolean subscribeOnly, Service service) throws ResponseException {
        try {
            // A single Calendar serves both dates: the start date is today, and the end date is
            // exactly one year later, both formatted as MM/dd/yyyy with the US locale.
            Calendar endDate = Calendar.getInstance();
            SimpleDateFormat serverFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            MutableRef<String> status = new MutableRef<>();
            HttpRequestHelper request = new HttpRequestHelper("create-order2");
            // The listener writes the status element's text into the shared ref; if the response
            // has no status element the value stays null and the check below fails.
            request.getResponseElement().getChild("status").setEndTextElementListener(text -> status.value = text);

            StringBuilder extra = new StringBuilder();
            extra.append("<activation-id>").append(service.getActivationId()).append("</activation-id>")
                    .append("<CID>").append(cid).append("</CID>")
                    .append("<subscribe-only>1</subscribe-only>")
                    .append("<start-date>").append(serverFormat.format(endDate.getTime())).append("</start-date>");
            // The year is added only after the start date has been formatted, because both dates
            // come from the same Calendar.
            endDate.add(Calendar.YEAR, 1);
            extra.append("<end-date>").append(serverFormat.format(endDate.getTime())).append("</end-date>")
                    .append(String.format(Locale.US, "<include-supplements>%s</include-supplements>",
                            subscribeOnly ? "1" : "0"))
                    .append("<print-copies>0</print-copies>")
                    .append("<schedule-Mon>1</schedule-Mon>")
                    .append("<schedule-Tue>1</schedule-Tue>")
                    .append("<schedule-Wed>1</schedule-Wed>")
                    .append("<schedule-Thu>1</schedule-Thu>")
                    .append("<schedule-Fri>1</schedule-Fri>")
                    .append("<schedule-Sat>1</schedule-Sat>")
                    .append("<schedule-Sun>1</schedule-Sun>");
            request.setExtraContent(extra.toString());
            request.request(service);

            // Only the exact text "AddOrder OK" counts as success; any other status, including a
            // missing one, becomes a ResponseException.
            if (!"AddOrder OK".equals(status.value)) {
                throw new ResponseException(-1, "Failed");
            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            Logger.error("AutoDelivery", e);
            throw new ResponseException(-1, "Failed");
        }

        // Reached only after a successful order, and it blocks until every service has been
        // re-synced.
        AutoDeliveryManager.refreshSubscriptions().blockingGet();
    }

    /**
     * The item id is always sent; with parentOnly the cid and include-supplements=1 are added, and
     * keep-parent is added only when keepSubscribed is also true. Exceptions from the request
     * propagate to the caller.
     */
    void deleteOrder(Service service, long id, String cid, boolean parentOnly, boolean keepSubscribed) {
        HttpRequestHelper request = new HttpRequestHelper("delete-order");
        StringBuilder extra = new StringBuilder();
        extra.append("<item-id>").append(id).append("</item-id>");
        if (parentOnly) {
            extra.append(" <CID>").append(cid).append("</CID>");
            extra.append(" <include-supplements>1</include-supplements>");
            if (keepSubscribed) {
                extra.append(" <keep-parent>1</keep-parent>");
            }
        }
        request.setExtraContent(extra.toString());
        request.request(service);
    }

    /**
     * Rows are appended to the caller's list as each subscription element is parsed and are
     * stamped with this service's name rather than a value from the response. item-id must parse
     * as a long.
     */
    void getSubscriptions(Service service, List<AutoDeliverySubscription> subscriptions) {
        HttpRequestHelper request = new HttpRequestHelper("get-subscriptions");
        request.setExtraContent("<subscription-type>All</subscription-type>");
        request.getResponseElement()
                .getChild("subscription")
                .setStartElementListener(attributes -> {
                    AutoDeliverySubscription s = new AutoDeliverySubscription(Long.parseLong(attributes.getValue("item-id")),
                            service.getName(),
                            attributes.getValue("cid"),
                            attributes.getValue("title"),
                            attributes.getValue("country"),
                            attributes.getValue("language"));
                    subscriptions.add(s);
                });
        request.performRequest(service, null, 3000, 30000);
    }
}
