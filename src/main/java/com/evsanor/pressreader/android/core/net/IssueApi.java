/*
 * Issue-level calls to the server: issue dates, issue metadata, per-issue restrictions, and
 * purchase or entitlement requests. XML calls go through HttpRequestHelper. The body is assembled
 * as a string, listeners are registered on response elements, and request then runs and fills the
 * local lists or MutableRefs that those listeners share. JSON calls go through ApiRequest and
 * return Singles. Several methods share getIssueDateFormat and applyIssueDateAttributes, so
 * changes to either one affect both date-list endpoints and the purchase bodies.
 */
package com.evsanor.pressreader.android.core.net;

import io.reactivex.schedulers.Schedulers;

import android.sax.Element;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.articleview.ActionsConfig;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.purchase.BundleProduct;
import com.evsanor.pressreader.android.core.analytics.branch.BranchPrefs;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.util.xml.XmlNode;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.payment.threeds.model.DqResponseWithOptional3ds;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class IssueApi {
    /**
     * Null or empty input returns without any request. Each id becomes a message element with a
     * single-quoted id attribute, so ids 4 and 9 give <message id='4'/><message id='9'/>.
     */
    public static void deleteMessages(final Service service, List<Long> ids){
        if (ids == null || ids.size() == 0){
            return;
        }

        StringBuilder builder = new StringBuilder();

        for (long id : ids) {
            builder.append("<message id=\'").append(id).append("'/>");
        }

        new HttpRequestHelper("delete-messages").setExtraContent(builder.toString()).request(service);
    }

    /**
     * This is the raw JSON source for getIssueRestrictions. The issue id is passed as the "issues"
     * query parameter.
     */
    private static Single<JsonElement> getContentRestrictions(Service service, String issueId) {
        return new ApiRequest(service, "contentRestrictions/issues")
                .addQueryParam("issues", issueId)
                .get2();
    }

    /**
     * Each call returns a new formatter, so callers never share one SimpleDateFormat, which is not
     * thread-safe.
     */
    public static SimpleDateFormat getIssueDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static List<IssueDateInfo> getIssueDates(final String cid, final Service service,
        int maxDate, final Date begDate) {
        HttpRequestHelper helper;

        // The body is CID, then an optional end-date, then the fixed simple format, then an
        // optional limit. A maxDate of zero or less sends no limit.
        String content = "<CID>" + cid + "</CID>";

        if (begDate != null) {
            SimpleDateFormat format = getIssueDateFormat();
            String date = format.format(begDate);
            content += "<end-date>" + date + "</end-date>";
        }

        content += "<format>simple</format>";

        if (maxDate > 0) {
            content += "<limit>" + (maxDate) + "</limit>";
        }

        final List<IssueDateInfo> datesResult = new ArrayList<IssueDateInfo>();
        // The start listener and the end-text listener share info. The start listener creates and
        // stores a fresh entry, and the end-text listener then sets the date on that same entry.
        // This relies on each date element's start firing before its text.
        final MutableRef<IssueDateInfo> info = new MutableRef<IssueDateInfo>();

        datesResult.clear();
        helper = new HttpRequestHelper("get-issue-dates");
        helper.setExtraContent(content);

        Element dateElement = helper.getResponseElement().getChild("date");

        dateElement.setStartElementListener(attrs -> {
            info.value = new IssueDateInfo();

            applyIssueDateAttributes(info, attrs);

            datesResult.add(info.value);
        });

        // A date text that fails to parse is only logged, and that entry's date stays at whatever
        // IssueDateInfo holds by default.
        dateElement.setEndTextElementListener(body -> {
            try {
                info.value.date = (Date) getIssueDateFormat().parse(body);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        });

        helper.request(service);

        // The list is sorted newest first.
        Collections.sort(datesResult, (lhs, rhs) -> rhs.date.compareTo(lhs.date));

        // The server already received begDate as end-date, and this filter also drops anything
        // after begDate on the client. For example, with begDate on day 10, entries for days 12,
        // 10 and 8 leave 10 and 8.
        if (begDate != null) {
            final List<IssueDateInfo> result = new ArrayList<IssueDateInfo>();

            for (IssueDateInfo d : datesResult) {
                if (!d.date.after(begDate)) {
                    result.add(d);
                }
            }

            return result;
        }

        return datesResult;
    }

    public static Single<JsonElement> getIssueInfo(Service service, String issueId) {
        // This is a plain GET with the issue id as the "issue" query parameter, and it returns the
        // JSON unparsed.
        return new ApiRequest(service, "IssueInfo/GetIssueInfo/")
                .addQueryParam("issue", issueId)
                .get2();
    }

    public static Single<XmlNode> getLatestIssueInfo(final Service service, final List<Publication> publications) {
        // Nothing is sent until the Single is subscribed. The blocking request then runs on the io
        // scheduler and emits the parsed response model.
        return Single.fromCallable(() -> {
            HttpRequestHelper helper = new HttpRequestHelper("get-latest-issue-info", false, true);

            StringBuilder builder = new StringBuilder();

            // There is one cid element per publication. An empty list sends an empty body.
            for (Publication item : publications) {
                String itemTag = "<cid>%s</cid>";

                builder.append(String.format(Locale.US, itemTag, item.getCid()));
            }

            helper.setExtraContent(builder.toString());

            helper.request(service);

            return helper.getModelResponse();
        })
        .subscribeOn(Schedulers.io());
    }

    public static List<IssueDateInfo> getMultipleIssueDates(List<String> cids, Date begDate, int maxDate, int offset, final Service service) {
        HttpRequestHelper helper;
        // All cids go into a single comma-joined element. For example, cids a and b give
        // <CIDs>a,b</CIDs>.
        String content = "<CIDs>" + TextUtils.join(",", cids) + "</CIDs>";

        // The end-date and page-size are sent only when maxDate is positive, so begDate is ignored
        // otherwise. The skip offset is always sent. Unlike getIssueDates, there is no client-side
        // filtering by begDate.
        if (maxDate > 0) {
            if (begDate != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String date = format.format(begDate);
                content += "<end-date>" + date + "</end-date>";
            }
            content += "<page-size>" + maxDate + "</page-size>";
        }

        content += "<skip>" + offset + "</skip>";

        List<IssueDateInfo> datesResult = new ArrayList<IssueDateInfo>();

        MutableRef<IssueDateInfo> info = new MutableRef<IssueDateInfo>();

        datesResult.clear();
        helper = new HttpRequestHelper("get-multiple-issue-dates");
        helper.setExtraContent(content);

        Element dateElement = helper.getResponseElement().getChild("date");

        // The listeners work the same way as in getIssueDates: start creates the entry, and the
        // text sets its date on the shared ref.
        dateElement.setStartElementListener(attrs -> {
            info.value = new IssueDateInfo();

            applyIssueDateAttributes(info, attrs);

            datesResult.add(info.value);
        });

        dateElement.setEndTextElementListener(body -> {
            try {
                info.value.date = (Date) getIssueDateFormat().parse(body);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        });

        helper.request(service);

        // The list is sorted newest first, in the same order as getIssueDates.
        Collections.sort(datesResult, (lhs, rhs) -> (rhs.date.compareTo(lhs.date)));

        return datesResult;
    }

    public static Single<JsonElement> getPagesMetadata(Service service, String issueId, int... pages) {
        StringBuilder pageBuilder = new StringBuilder();

        boolean start = true;
        // Pages are comma-joined with no trailing comma, so pages 1, 2 and 5 give "1,2,5". Calling
        // with no pages sends an empty pagenumbers value.
        for (int current : pages) {
            if (start) {
                start = false;
            } else {
                pageBuilder.append(",");
            }

            pageBuilder.append(current);
        }

        return new ApiRequest(service, "pagesmetadata")
                .addQueryParam("issue", issueId)
                .addQueryParam("pagenumbers", pageBuilder.toString()).get2();
    }

    /**
     * Api for getting restrictions for issue; the restrictions are also saved to a file
     * if none was saved before.
     * @param issueId id of selected issue
     * @param myLibraryItem passed on to the parsed restrictions
     * @param service currently service for selected Issue
     * @return restrictions for selected Issue
     */
    public static Single<ActionsConfig> getIssueRestrictions(final String issueId,
                                                           final MyLibraryItem myLibraryItem,
                                                           final Service service) {
        return getContentRestrictions(service, issueId).map(issueApiResponse -> {
            // Only the first array element is read, and its "issue" field must match the requested
            // id before the restrictions are used.
            JsonArray restrictionsArray = issueApiResponse.getAsJsonArray();
            JsonObject restrictionsJson = restrictionsArray.get(0).getAsJsonObject();
            String result = restrictionsJson.get("issue").getAsString();
            if (result.equals(issueId)) {
                restrictionsJson = restrictionsJson.get("restrictions").getAsJsonObject();
                try {
                    // createNewFile returns false when the file already exists, so a restrictions
                    // file that was saved earlier is never overwritten. An IOException is
                    // swallowed, so a failed save still lets the parsed config be returned.
                    File file = new File(DataStorageHelper.getSubDirectory("restrictions"), issueId);
                    if (file.createNewFile()) {
                        StreamUtils.writeToFile(restrictionsJson.toString(), file);
                    }
                } catch (IOException e) {

                }
                return ActionsConfig.fromJson(restrictionsJson,
                        myLibraryItem, service);
            }
            // When the issue id does not match, the mapper returns null instead of building an
            // ActionsConfig.
            return null;
        });
    }

    /**
     * expunge-id takes priority over expunge-version for schedule. When neither is present,
     * schedule is left untouched.
     */
    private static void applyIssueDateAttributes(MutableRef<IssueDateInfo> info, Attributes attrs) {
        if (attrs.getIndex("expunge-id") != -1) {
            info.value.schedule = attrs.getValue("expunge-id");
        } else if (attrs.getIndex("expunge-version") != -1) {
            info.value.schedule = attrs.getValue("expunge-version");
        }

        // Integer.parseInt throws NumberFormatException for a missing attribute as well as for a
        // non-numeric one, so in both cases the version keeps its earlier value.
        try {
            info.value.version = Integer.parseInt(attrs.getValue("issue-version"));
        } catch (NumberFormatException ignored) {}

        // The cid attribute is present in multi-cid responses and is stored as the entry's name.
        if (attrs.getIndex("cid") != -1) {
            info.value.name = attrs.getValue("cid");
        }
    }

    public static DqResponseWithOptional3ds purchaseIssue(final String cid, final Date date,
                                                final boolean includeSupplements,
                                                final MutableRef<String> description,
                                                final Service service, boolean skipMessages) {
        // The body always asks for purchase confirmation and challenge support. Supplements and
        // message-queue skipping are added only when their flags are set.
        String content = "<CID>" + (cid) + "</CID>" + "<issueDate>"
            + getIssueDateFormat().format(date)
            + "</issueDate>"
            + "<enable-purchase-confirmed>1</enable-purchase-confirmed>"
            + (includeSupplements ? "<include-supplements>1</include-supplements>" : "");

        if (skipMessages) {
            content += ("<skip-message-queue>1</skip-message-queue>");
        }

        content += "<checkout-challenge-support>1</checkout-challenge-support>";
        // result starts as true and becomes false only when an issue element reports result "7".
        MutableRef<Boolean> result = new MutableRef<>(true);
        HttpRequestHelper helper = new HttpRequestHelper("get-issues").setExtraContent(content);
        helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Request-access codes 102 and 103 are turned into localized strings. Any other
                // value falls back to the server's full result description.
                if ("7".equals(attributes.getValue("result"))) {
                    result.value = false;
                }

                if ("102".equals(attributes.getValue("request-access-result"))) {
                    description.value = AppContainer.peekInstance().getAppContext().getString(StringIds.requestAccessResult102);
                } else if ("103".equals(attributes.getValue("request-access-result"))) {
                    description.value = AppContainer.peekInstance().getAppContext().getString(StringIds.requestAccessResult103);
                } else {
                    description.value = attributes.getValue("result-full-description");
                }
            }
        });
        // isPending starts as an empty string so that the equals check below does not hit null
        // when no status element arrives. challengeUrl and orderId stay null when their elements
        // are absent.
        MutableRef<String> isPending = new MutableRef<>("");
        helper.getResponseElement().getChild("status").setEndTextElementListener(body -> isPending.value = body);
        MutableRef<String> challengeUrl = new MutableRef<>();
        helper.getResponseElement().getChild("challengeUrl").setEndTextElementListener(body -> challengeUrl.value = body);
        MutableRef<String> orderId = new MutableRef<>();
        helper.getResponseElement().getChild("orderId").setEndTextElementListener(body -> orderId.value = body);

        // Both Errors of type AssertionError and any Exception from the request are only logged.
        // The method then returns a response built from whatever was parsed before the failure,
        // and result stays true if nothing was parsed.
        try {
            helper.request(service);
        } catch (AssertionError error) {
            error.printStackTrace();
        } catch (Exception error) {
            error.printStackTrace();
        }

        // The response is pending only when the status text is exactly "pending".
        return new DqResponseWithOptional3ds(result.value, isPending.value.equals("pending"),
                service.name, challengeUrl.value, orderId.value, true);
    }

    public static GetIssuesResponse getIssues(final String cid, final Date date,
                                              final boolean includeSupplements,
                                              final Service service, IapData data, boolean skipMessages) {
        // Every attribute of the issue element is copied into this map by name. If several issue
        // elements arrive, a later value replaces an earlier one with the same name.
        final HashMap<String, String> issueAttributes = new HashMap<>();
        String content = "<CID>" + (cid) + "</CID>" + "<issueDate>"
            + getIssueDateFormat().format(date) + "</issueDate>"
            + (includeSupplements ? "<include-supplements>1</include-supplements>" : "");

        String sku = null;
        String token = null;

        // The Google Play fields are sent only when the feature flag is on. sku and token are
        // added only when both are non-null, and userid is added only when it is non-empty.
        if (AppContainer.peekInstance().getCoreServices().getFeatureFlags().isGooglePlayEnabled()) {
            content += "<google-store>1</google-store>";

            if (data != null) {
                sku = data.getSku();
                token = data.getToken();

                if (sku != null && token != null) {
                    content += String.format("<sku>%s</sku>", sku);
                    content += String.format("<token>%s</token>", token);

                    if (!TextUtils.isEmpty(data.getUserId())){
                        content += String.format("<userid>%s</userid>", data.getUserId());
                    }
                }
            }
        }
        if (skipMessages) {
            content += "<skip-message-queue>1</skip-message-queue>";
        }
        // For PressDisplay services the body also carries the advertising id and the Android id.
        if (service.isPressDisplay()) {
            content += "<advertising-id>" + AppContainer.peekInstance().getSettings().getAdvertisingId() + "</advertising-id>";
            content += "<vendor-id>" + AppContainer.peekInstance().getSettings().getAndroidId() + "</vendor-id>";

            BranchPrefs prefs = new BranchPrefs(AppContainer.peekInstance().getAppContext());
            // The force-update flag is cleared as soon as it is added to the body, before the
            // request is sent. A later call therefore omits it unless something sets it again,
            // even if this request fails.
            if(prefs.getForceUpdatingIds()){
                content += "<force-update-ids>1</force-update-ids>";
                prefs.setForceUpdatingIds(false);
            }
        }

        HttpRequestHelper helper = new HttpRequestHelper("get-issues");
        helper.setExtraContent(content);

        helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes a) {
                for (int i = 0; i < a.getLength(); i++) {
                    String name = a.getLocalName(i);
                    String value = a.getValue(i);

                    issueAttributes.put(name, value);
                }
            }
        });

        final List<IapProduct> productResult = new LinkedList<IapProduct>();
        final List<BundleProduct> bundleResult = new LinkedList<BundleProduct>();
        // Each product-id element becomes an IapProduct with its flags read from "1" values.
        helper.getResponseElement().getChild("products").getChild("product-id").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attrs) {
                IapProduct product = new IapProduct(attrs.getValue("product-name"),
                    attrs.getValue("sku"),
                    "1".equals(attrs.getValue("is-subscription")),
                    "1".equals(attrs.getValue("non-consumable")),
                    "1".equals(attrs.getValue("is-renewable")),
                    attrs.getValue("back-issues"),
                    attrs.getValue("internal-bundle-id"));

                Date trialStartDate = product.getTrialStartDate();
                // A free-trial product that has a trial start date is kept only when the requested
                // issue date is after that start. Every other product is kept.
                if (!product.isFreeTrial() || trialStartDate == null || date.after(trialStartDate)) {
                    productResult.add(product);
                }
            }
        });

        helper.getResponseElement().getChild("internal-bundle-products").getChild("bundle").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attrs) {
                // The bundle id goes through Integer.valueOf, so a missing or non-numeric id
                // throws from inside the parse listener.
                bundleResult.add(new BundleProduct(Integer.valueOf(attrs.getValue("id")),
                        attrs.getValue("product-name"),
                        "1".equals(attrs.getValue("is-subscription")),
                        "1".equals(attrs.getValue("non-consumable")),
                        "1".equals(attrs.getValue("is-renewable")),
                        attrs.getValue("price"),
                        new BundleProduct.Period(Values.parseIntRadixOrDefault(attrs.getValue("issue-date-to"), 10, 1), attrs.getValue("issue-date-to-type"))));
            }
        });

        helper.getResponseElement().getChild("external-service").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attrs) {
                // The external service's response is stored in the same attribute map under its
                // own key, so it sits alongside the issue attributes.
                issueAttributes.put("external-service-response", attrs.getValue("response"));
            }
        });

        helper.request(service);
        List<IapProduct> validProducts = null;

        // Products are only returned when no purchase data was sent with the request
        if (productResult.size() > 0 && sku == null && token == null) {
            validProducts = productResult;
        }

        // validProducts is null when no products came back or when any purchase data was sent. The
        // bundle list is passed through as parsed, possibly empty.
        GetIssuesResponse response = new GetIssuesResponse(issueAttributes, validProducts,
                bundleResult, service, includeSupplements, skipMessages);

        return response;
    }
}
