/*
 * Carries the server's answer for an issue: a string metadata map plus in-app and bundle products,
 * the service it belongs to and a few flags. Typed getters read values such as cid, date and price
 * out of the metadata map. bindProductDetails attaches billing-library ProductDetails to the
 * in-app products and drops those with no details. The object travels as a Parcelable, so
 * writeToParcel and fromParcel must list fields in the same order.
 */
package com.evsanor.pressreader.android.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.ProductDetails;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.IssueApi;
import com.evsanor.pressreader.android.core.purchase.BundleProduct;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.iap.IapProduct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GetIssuesResponse implements Parcelable {
    private HashMap<String, String> metadata;
    private List<IapProduct> iapProducts;
    private List<BundleProduct> bundleProducts;
    private Service service;
    private boolean readOnly;
    private boolean cacheable;
    private boolean sponsored;
    private String edition;

    /**
     * Leaves cacheable false and edition null.
     */
    public GetIssuesResponse(HashMap<String, String> metadata,
                             List<IapProduct> iapProducts,
                             List<BundleProduct> bundleProducts,
                             Service service,
                             boolean readOnly,
                             boolean sponsored) {
        this(metadata, iapProducts, bundleProducts, service, readOnly, sponsored, false);
    }

    /**
     * Leaves edition null.
     */
    public GetIssuesResponse(HashMap<String, String> metadata,
                             List<IapProduct> iapProducts,
                             List<BundleProduct> bundleProducts,
                             Service service,
                             boolean readOnly,
                             boolean sponsored,
                             boolean cacheable) {
        this(metadata, iapProducts, bundleProducts, service, readOnly, sponsored, cacheable, null);
    }

    /**
     * Builds an empty response for the account's current service, marked sponsored but neither
     * read-only nor cacheable. It relies on AppContainer.peekInstance returning a container.
     */
    public GetIssuesResponse() {
        this(new HashMap<>(), new ArrayList<>(), new ArrayList<>(), AppContainer.peekInstance().getAccount().getCurrentService(), false, true, false, null);
    }

    public GetIssuesResponse(HashMap<String, String> metadata,
                             List<IapProduct> iapProducts,
                             List<BundleProduct> bundleProducts,
                             Service service,
                             boolean readOnly,
                             boolean sponsored,
                             boolean cacheable,
                             String edition) {
        this.metadata = metadata;
        // Both the constructor and setIapProducts replace a null product list with an empty list,
        // so iapProducts stays non-null. metadata and bundleProducts are stored as given.
        this.iapProducts = iapProducts == null ? new LinkedList<>() : iapProducts;
        this.bundleProducts = bundleProducts;
        this.service = service;
        this.readOnly = readOnly;
        this.sponsored = sponsored;
        this.cacheable = cacheable;
        this.edition = edition;
    }

    public static final Creator<GetIssuesResponse> CREATOR = new Creator<GetIssuesResponse>() {
        @Override
        public GetIssuesResponse createFromParcel(Parcel in) {
            return GetIssuesResponse.fromParcel(in);
        }

        @Override
        public GetIssuesResponse[] newArray(int size) {
            return new GetIssuesResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the order writeToParcel writes them, including edition before cacheable; a
     * mismatch would shift every later value.
     */
    public static GetIssuesResponse fromParcel(Parcel in) {
        HashMap<String, String> metadata = new HashMap<>();
        List<IapProduct> iapProducts = new ArrayList<>();
        List<BundleProduct> bundleProducts = new ArrayList<>();
        // metadata is read into a fresh map, so a response built from a Parcel has a non-null map.
        in.readMap(metadata, HashMap.class.getClassLoader());
        in.readTypedList(iapProducts, IapProduct.CREATOR);
        in.readTypedList(bundleProducts, BundleProduct.CREATOR);
        Service service = in.readParcelable(Service.class.getClassLoader());
        boolean readOnly = in.readInt() == 1;
        boolean sponsored = in.readInt() == 1;
        String edition = in.readString();
        boolean cacheable = in.readInt() == 1;
        return new GetIssuesResponse(metadata, iapProducts, bundleProducts, service, readOnly, sponsored, cacheable, edition);
    }

    public void setIapProducts(List<IapProduct> iapProducts) {
        this.iapProducts = iapProducts == null ? new LinkedList<>() : iapProducts;
    }

    public void setCacheable(boolean isCacheable) {
        cacheable = isCacheable;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    /**
     * Copies every entry into the existing map and overwrites keys already present; metadata must
     * be non-null.
     */
    public void addMetadata(HashMap<String, String> additionalMetadata) {
        final Set<String> keySet = additionalMetadata.keySet();
        for (String key : keySet) {
            metadata.put(key, additionalMetadata.get(key));
        }
    }

    public List<BundleProduct> getBundleProducts() {
        return bundleProducts;
    }

    /**
     * Returns product names in list order; an empty product list gives an empty list.
     */
    public List<String> getIapProductIds() {
        final int count = iapProducts != null ? iapProducts.size() : 0;
        final List<String> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(iapProducts.get(i).getProductName());
        }
        return list;
    }

    public List<IapProduct> getIapProducts() {
        return iapProducts;
    }

    public String getCid() {
        return metadata.get("cid");
    }

    /**
     * A ParseException is logged and rethrown as a RuntimeException, so callers get either a Date
     * or an exception.
     */
    public Date getDate() {
        try {
            return IssueApi.getIssueDateFormat().parse(metadata.get("date"));
        } catch (ParseException e) {
            Logger.error("No valid issue data", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Prefers the server's price-formatted string; otherwise it formats price with two decimals in
     * the default locale, so 3.5 becomes 3.50, or 3,50 in some locales. Any failure, such as a
     * missing or non-numeric price, yields an empty string.
     */
    public String getPriceFormatted() {
        try {
            String priceFormatted = metadata.get("price-formatted");
            if (priceFormatted == null) {
                float price = Float.parseFloat(metadata.get("price"));
                priceFormatted = String.format(Locale.getDefault(), "%.2f", price);
            }
            return priceFormatted;
        } catch (Exception ignore) {
            return "";
        }
    }

    public String getIssueTitle() {
        return metadata.get("issue-title");
    }

    /**
     * Returns null when the key is absent.
     */
    public String getPriceCurrency() {
        try {
            return metadata.get("price-currency");
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Returns 0 when price is missing or not a number.
     */
    public double getPrice() {
        try {
            double price = Float.parseFloat(metadata.get("price"));
            return price;
        } catch (Exception ignore) {
            return 0;
        }
    }

    public HashMap<String, String> getMetadata() {
        return metadata;
    }

    public Service getService() {
        return service;
    }

    public String getEdition() {
        return edition;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    /**
     * Booleans are written as the ints 1 or 0, and fromParcel treats only 1 as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(metadata);
        dest.writeTypedList(iapProducts);
        dest.writeTypedList(bundleProducts);
        dest.writeParcelable(service, flags);
        dest.writeInt(readOnly ? 1 : 0);
        dest.writeInt(sponsored ? 1 : 0);
        dest.writeString(edition);
        dest.writeInt(cacheable ? 1 : 0);
    }

    public void setBundleProducts(List<BundleProduct> bundleProducts) {
        this.bundleProducts = bundleProducts;
    }

    /**
     * Keeps only the products whose name maps to details in productDetailsMap and removes the
     * others in place through the iterator, so any caller holding the same list sees it shrink.
     * For example, products A and B with details only for A leave just A, bound to its details.
     */
    public void bindProductDetails(Map<String, ProductDetails> productDetailsMap) {
        if (iapProducts != null) {
            Iterator<IapProduct> iterator = iapProducts.iterator();
            while (iterator.hasNext()) {
                IapProduct iapProduct = iterator.next();
                ProductDetails productDetails = productDetailsMap.get(iapProduct.getProductName());
                if (productDetails != null) {
                    iapProduct.bindProductDetails(productDetails);
                } else {
                    iterator.remove();
                }
            }
        }
    }
}
