/*
 * Describes one store product: its id, name, trial, promo and renewal flags, an optional trial
 * start date and an extra string, plus price data taken from a Play Billing ProductDetails. The
 * trial-day constructor sets the trial start that many days before now. The Date constructor,
 * which readFromParcel uses, keeps the date it is given. bindProductDetails later fills in price,
 * formatted price, currency and pricingPhases. Only the seven constructor values go into a Parcel,
 * so an unparceled copy has no ProductDetails, price 0, a null formatted price, the initial
 * currency and pricingPhases false until it is bound again.
 */
package com.evsanor.pressreader.android.iap;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.ProductDetails;
import com.evsanor.pressreader.android.util.Values;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IapProduct implements Parcelable {

    /**
     * Starts as the id passed to the constructor, but bindProductDetails replaces it with the
     * ProductDetails title.
     */
    private String productId;
    private String productName;
    private boolean freeTrial;
    private boolean promoFlag;
    private boolean renewable;
    private boolean pricingPhases;
    /**
     * Null when no trial start was computed or given; a parcel stores null as -1.
     */
    private Date trialStartDate;
    private String extraData;
    private String currencyCode = "";
    private double price = 0;
    private String formattedPrice;
    private ProductDetails productDetails;

    /**
     * trialStartDate is set only when pFreeTrial is true, trialDays is non-empty and
     * parseIntOrDefault returns something other than -1. With trialDays "7" it becomes the current
     * time minus seven days. In every other case, or if the Calendar calls throw, it stays null.
     */
    public IapProduct(String pId, String pName, boolean pFreeTrial, boolean pPromoFlag, boolean pRenewable, String trialDays, String extraData) {
        productId = pId;
        productName = pName;
        freeTrial = pFreeTrial;
        promoFlag = pPromoFlag;
        renewable = pRenewable;
        this.extraData = extraData;

        if (freeTrial && !Values.isEmpty(trialDays)) {
            int trialPeriodDays = Values.parseIntOrDefault(trialDays, -1);
            if (trialPeriodDays != -1) {
                try {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, -trialPeriodDays);
                    trialStartDate = c.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Date toDate(long value) {

        return value == -1 ? null : new Date(value);
    }

    /**
     * Takes the trial start as given, null included, and does not check pFreeTrial, so a parceled
     * date comes back unchanged instead of being recomputed from the current time.
     */
    public IapProduct(String pId, String pName, boolean pFreeTrial, boolean pPromoFlag, boolean pRenewable, Date pFreeTrialDate, String extraData) {
        productId = pId;
        productName = pName;
        freeTrial = pFreeTrial;
        promoFlag = pPromoFlag;
        renewable = pRenewable;
        this.trialStartDate = pFreeTrialDate;
        this.extraData = extraData;
    }

    private void setPricingPhases(boolean pricingPhases) {

        this.pricingPhases = pricingPhases;
    }

    public String getCurrencyCode() {

        return currencyCode;
    }

    public String getProductId() {
        return productId;
    }


    public double getPrice() {
        return price;

    }


    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getProductName() {
        return productName;
    }


    public ProductDetails getProductDetails() {

        return productDetails;
    }

    public Date getTrialStartDate() {
        return trialStartDate;
    }

    public boolean hasPricingPhases() {

        return pricingPhases;
    }

    public boolean isFreeTrial() {
        return freeTrial;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeInt(freeTrial ? 1 : 0);
        dest.writeInt(promoFlag ? 1 : 0);
        dest.writeInt(renewable ? 1 : 0);
        dest.writeLong(trialStartDate == null ? -1 : trialStartDate.getTime());
        dest.writeString(extraData);
    }

    public static IapProduct readFromParcel(Parcel dest) {

        // Java evaluates these arguments left to right, so the reads happen in the same order
        // writeToParcel wrote them.
        return new IapProduct(
                dest.readString(),
                dest.readString(),
                dest.readInt() == 1,
                dest.readInt() == 1,
                dest.readInt() == 1,
                toDate(dest.readLong()),
                dest.readString());
    }

    /**
     * Android looks up a public static field with this exact name to rebuild instances, and this
     * one hands off to readFromParcel.
     */
    public static final Parcelable.Creator<IapProduct> CREATOR = new Parcelable.Creator<IapProduct>() {
        @Override
        public IapProduct createFromParcel(Parcel source) {
            return IapProduct.readFromParcel(source);
        }

        @Override
        public IapProduct[] newArray(int size) {
            return new IapProduct[size];
        }
    };

    /**
     * A non-empty subscription offer list selects the subscription path and sets pricingPhases to
     * true; a null or empty list falls back to the one-time purchase details. Both paths overwrite
     * productId with the title.
     */
    public void bindProductDetails(ProductDetails productDetails) {

        this.productDetails = productDetails;

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        boolean hasOffers = offers != null && !offers.isEmpty();
        setPricingPhases(hasOffers);
        if (hasOffers) {
            ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
            List<ProductDetails.PricingPhase> pricingPhases = offer.getPricingPhases().getPricingPhaseList();
            // Only the last phase of the first offer is used, so that offer needs at least one
            // phase; earlier phases in the list do not affect the stored price.
            ProductDetails.PricingPhase pricingPhase = pricingPhases.get(pricingPhases.size() - 1);
            setFormattedPrice(pricingPhase.getFormattedPrice());
            setProductId(productDetails.getTitle());
            // Converts micros to major units by dividing by one million; for example, 4,990,000
            // micros gives about 4.99.
            setPrice((float) pricingPhase.getPriceAmountMicros() / 1000000);
            setCurrencyCode(pricingPhase.getPriceCurrencyCode());
        } else {
            ProductDetails.OneTimePurchaseOfferDetails b = productDetails.getOneTimePurchaseOfferDetails();
            setFormattedPrice(b.getFormattedPrice());
            setProductId(productDetails.getTitle());
            setPrice((float) b.getPriceAmountMicros() / 1000000);
            setCurrencyCode(b.getPriceCurrencyCode());
        }
    }
}
