/*
 * Holds one purchasable bundle offer (id, name, flags, a display price string and a billing
 * period) and passes it between Android components as a Parcelable. The numeric amount and the
 * currency symbol are not stored; both are worked out from the formatted price string when asked
 * for. When parcelled, the period is reduced to a count plus a one-letter unit code.
 */
package com.evsanor.pressreader.android.core.purchase;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.util.Values;

public class BundleProduct implements Parcelable {

    private int productId;
    private String name;
    private boolean featured;
    private boolean recurring;
    private boolean available;
    private String price;
    private Period period;

    public BundleProduct() {
    }

    /**
     * Keeps only digits and dots, so "$4.99" gives "4.99" and "1,234.50 €" gives "1234.50".
     */
    private String getNumericPart() {
        return price.replaceAll("[^\\d.]+","");
    }

    public String getCurrencySymbol() {
        double priceValue = getPriceValue();
        String value = getNumericPart();
        // Returns empty when the price is zero or unreadable. It also returns empty when stripped
        // characters, such as a thousands comma, stop the numeric part from appearing as is in the
        // price: "1,234.50 €" yields "" while "$4.99" yields "$".
        if ((priceValue <= 0) || !price.contains(value)) {
            return "";
        }
        return price.replace(value, "").trim();
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public Period getPeriod() {
        return period;
    }

    public String getPrice() {
        return price;
    }

    public double getPriceValue() {
        // Passes 0 as the default for prices with no readable number.
        return Values.parseDoubleOrDefault(getNumericPart(), 0);
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isFeatured() {
        return featured;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; the period is written as its
        // count followed by "d" for days or "m" for months.
        dest.writeInt(this.productId);
        dest.writeString(this.name);
        dest.writeInt(this.featured ? 1 : 0);
        dest.writeInt(this.recurring ? 1 : 0);
        dest.writeInt(this.available ? 1 : 0);
        dest.writeString(this.price);
        dest.writeInt(this.period.count);
        dest.writeString((this.period.unit == Period.TimeUnit.Days) ? "d" : "m");
    }

    public BundleProduct(int productId,
                         String name,
                         boolean featured,
                         boolean recurring,
                         boolean available,
                         String formattedPrice,
                         Period period) {
        this.productId = productId;
        this.name = name;
        this.featured = featured;
        this.recurring = recurring;
        this.available = available;
        this.price = formattedPrice;
        this.period = period;
    }

    protected BundleProduct(Parcel in) {
        this.productId = in.readInt();
        this.name = in.readString();
        this.featured = in.readInt() == 1;
        this.recurring = in.readInt() == 1;
        this.available = in.readInt() == 1;
        this.price = in.readString();
        // Reads the count before the unit code, in the same order writeToParcel wrote them.
        this.period = new Period(in.readInt(), in.readString());
    }

    public static final Parcelable.Creator<BundleProduct> CREATOR = new Parcelable.Creator<BundleProduct>() {
        @Override
        public BundleProduct createFromParcel(Parcel source) {
            return new BundleProduct(source);
        }

        @Override
        public BundleProduct[] newArray(int size) {
            return new BundleProduct[size];
        }
    };

    public static class Period {

        public enum TimeUnit {
            Days,
            Months
        }

        public int count;
        public TimeUnit unit;

        /**
         * Any unit code other than "d", including null, becomes Months.
         */
        public Period(int count, String unit) {
            this.count = count;
            this.unit = "d".equals(unit) ? TimeUnit.Days : TimeUnit.Months;
        }

    }

}
