/*
 * Parcelable model of a purchasable subscription plan: name, period, price text, display texts,
 * state flags and an optional PromoCampaign. The price helpers use regular expressions to derive
 * the currency, numeric value and suffix from the raw price string. formatTemplate fills the
 * {price}, {duration} and {start_date} placeholders of display strings. The parcel constructor and
 * writeToParcel must keep the same field order, with renewalText before discountText and the four
 * flags as bytes.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.util.StringTemplate;
import com.evsanor.pressreader.android.util.Values;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class Subscription implements Parcelable {

    private String name;
    private String period;
    private String price;
    private String description;
    private String discountText;
    private String trialPeriod;
    private String renewalText;
    private String formattedPrice;
    private boolean active;
    private boolean trial;
    private boolean expired;
    private String productId;
    private boolean promoApplied;
    private PromoCampaign promo;

    protected Subscription(Parcel in) {
        name = in.readString();
        period = in.readString();
        price = in.readString();
        description = in.readString();
        trialPeriod = in.readString();
        renewalText = in.readString();
        discountText = in.readString();
        formattedPrice = in.readString();
        productId = in.readString();
        active = in.readByte() != 0;
        trial = in.readByte() != 0;
        expired = in.readByte() != 0;
        promoApplied = in.readByte() != 0;
        // A null promo written by writeParcelable comes back as null.
        promo = in.readParcelable(PromoCampaign.class.getClassLoader());
    }

    /**
     * Keeps only digits and dots, e.g. "$4.99/mo" gives "4.99" and "1,299.00" gives "1299.00".
     */
    private String cleanPrice() {
        return price.replaceAll("[^\\d.]+", "");
    }

    private double parsePrice(String price) {
        // Uses -1.0 as the fallback, unlike getPriceValue's 0.0, so a price the helper cannot
        // parse is not reported as free.
        return Values.parseDoubleOrDefault(price.replaceAll("[^\\d.]+", ""), -1.0);
    }

    public void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setTrial(boolean isTrial) {
        this.trial = isTrial;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPromoApplied(boolean promoApplied) {
        this.promoApplied = promoApplied;
    }

    public void setPromo(PromoCampaign promo) {
        this.promo = promo;
    }

    public void setProductId(String id) {
        this.productId = id;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getId() {
        return productId;
    }

    /**
     * The currency as the price text writes it: whatever precedes the first digit, e.g. "$" for
     * "$4.99/mo". Empty when the price starts with its number.
     */
    public String getCurrency() {
        return price == null ? "" : price.replaceFirst("[\\d.,].*$", "").trim();
    }

    public String getDiscountText() {
        return discountText;
    }

    /**
     * E.g. "4.99 USD" yields "USD". "1,299.00 USD" yields "", because the stripped "1299.00" does
     * not occur in the original text.
     */
    public String getPriceSuffix() {
        double priceValue = getPriceValue();
        String numericalPrice = cleanPrice();
        String priceSuffix = "";
        // A zero or unparsable price leaves the suffix empty.
        if (priceValue > 0 && price.contains(numericalPrice)) {
            priceSuffix = price.replace(numericalPrice, "").trim();
        }
        return priceSuffix;
    }

    /**
     * {start_date} is today plus the promo duration in days, e.g. 30 days ahead, written as "d MMM
     * yyyy" in the default locale. Without a promo, both promo placeholders become empty strings.
     */
    public String formatTemplate(String str) {
        PromoCampaign promo = getPromo();

        HashMap<String, String> vars = new HashMap<>();
        vars.put("{price}", getPrice());

        if (promo != null) {
            Calendar startDate = Calendar.getInstance();
            startDate.add(Calendar.DAY_OF_MONTH, promo.getDuration());
            vars.put("{duration}", String.valueOf(promo.getDuration()));
            vars.put("{start_date}", new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(startDate.getTime()));
        } else {
            vars.put("{duration}", "");
            vars.put("{start_date}", "");
        }

        return StringTemplate.substitute(str, vars);
    }

    public String getName() {
        return name;
    }

    public String getPeriod() {
        return period;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Falls back to 0.0, which makes getPriceSuffix return an empty string.
     */
    public double getPriceValue() {
        return Values.parseDoubleOrDefault(cleanPrice(), 0.0);
    }

    public PromoCampaign getPromo() {
        return promo;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True only when the stripped price parses to exactly zero.
     */
    public boolean isFree() {
        return parsePrice(price) == 0.0;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrialPeriod(String trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    public void setRenewalText(String renewalText) {
        this.renewalText = renewalText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(period);
        dest.writeString(price);
        dest.writeString(description);
        dest.writeString(trialPeriod);
        dest.writeString(renewalText);
        dest.writeString(discountText);
        dest.writeString(formattedPrice);
        dest.writeString(productId);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (trial ? 1 : 0));
        dest.writeByte((byte) (expired ? 1 : 0));
        dest.writeByte((byte) (promoApplied ? 1 : 0));
        dest.writeParcelable(promo, flags);
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * Leaves every field unset until the setters fill it in.
     */
    public Subscription() {
    }
}
