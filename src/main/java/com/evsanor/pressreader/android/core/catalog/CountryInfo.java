/*
 * Models a catalog country keyed by its lower-case ISO code, built from database cursors, XML
 * nodes or the device's network and locale. The constructors replace the given name with a
 * localized one when the code is "_i" or a JDK ISO country. All cursor lookups go through
 * fromCursor, which closes the cursor and sorts by that name.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.catalog.db.CountriesTable;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.xml.XmlNode;
import com.evsanor.pressreader.android.StringIds;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CountryInfo extends BaseItem implements Cloneable {

    /**
     * Lower-case codes from Locale.getISOCountries, filled by the static block and read by
     * isValidCountry.
     */
    private static final Set<String> countryCodes = new HashSet<>();

    static {
        loadCountryCodes();
    }

    private final String isoCode;
    private String name;
    private int newsCount = 0;

    public CountryInfo(String isoCode, String name, int newsCount) {
        this.name = name;
        // isoCode must be non-null, or toLowerCase throws NullPointerException; lower-casing makes
        // "US" and "us" equal under equals and hashCode.
        this.isoCode = isoCode.toLowerCase();
        this.newsCount = newsCount;
        if (!TextUtils.isEmpty(this.isoCode)) {
            // The pseudo-code "_i" takes the localized "international" string resource instead of
            // a locale-derived name.
            if ("_i".equalsIgnoreCase(this.isoCode)) {
                this.name = AppContainer.peekInstance().getAppContext().getResources().getString(StringIds.international);
            } else if (isValidCountry(isoCode)) {
                try {
                    // Display name in the device language, e.g. "de" under an English default
                    // locale yields "Germany"; on any exception the passed name is kept.
                    this.name =  new java.util.Locale(Locale.getDefault().getLanguage(), this.isoCode).getDisplayCountry();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public CountryInfo(long id, String name, String isoCode){
        this(isoCode, name, 0);
        this.id = id;
    }

    public static CountryInfo fromJsonEntry(long id, XmlNode source) {
        // Strips one leading and one trailing whitespace character from the name attribute; for
        // valid codes the constructor overwrites that name anyway.
        return new CountryInfo(id,
                source.getAttribute("name").replaceAll("(^\\s)|(\\s$)", ""),
                source.getAttribute("ISOCode"));
    }

    public static List<CountryInfo> fromCursor(Cursor cursor){
        final List<CountryInfo> list = new ArrayList<>();
        if (cursor == null){
            return list;
        }
        try {
            int colServiceId = cursor.getColumnIndex("service_id");
            int colCode = cursor.getColumnIndex("iso_code");
            int colName = cursor.getColumnIndex("name");
            int newsCount = cursor.getColumnIndex("news_count");
            // moveToNext starts before the first row, so every row is read, and the finally block
            // closes the cursor even if a column read throws.
            for (;cursor.moveToNext();){

                CountryInfo c = new CountryInfo(colServiceId >=0 ? cursor.getLong(colServiceId) : -1, cursor.getString(colName), cursor.getString(colCode));
                if (newsCount > 0){
                    c.newsCount = cursor.getInt(newsCount);
                }
                list.add(c);
            }
        } finally{
            cursor.close();
        }
        // SECONDARY strength ignores case but not accents, so "chad" and "Chad" compare equal
        // while "e" and "é" differ.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(list, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo o1, CountryInfo o2) {
                return collator.compare(o1.getName(), o2.getName());
            }
        });
        return list;
    }

    public static List<CountryInfo> listByIds(Long[] ids){
        return fromCursor(CountriesTable.queryByServiceIds(ids));
    }

    /**
     * Returns the first matching row, or null when the cursor is null or has no rows.
     */
    public static CountryInfo findById(Long id, String isoCode){
        final List<CountryInfo> countries = fromCursor(CountriesTable.queryByIsoCode(id, isoCode));
        if (countries != null && !countries.isEmpty()){
            return countries.get(0);
        }
        return null;
    }

    /**
     * Return current country
     *
     * @return {@link CountryInfo}
     */
    public static CountryInfo fromNetworkCountry() {
        final TelephonyManager telephonyManager = ((TelephonyManager) AppContainer.peekInstance().getAppContext().
                getSystemService(Context.TELEPHONY_SERVICE));
        String countryCode = telephonyManager != null ? telephonyManager.getNetworkCountryIso() : "";

        // Falls back to the configured locale's country when there is no telephony service or the
        // network reports no country.
        if (TextUtils.isEmpty(countryCode)){
            countryCode = AppContainer.peekInstance().getAppContext().getResources().getConfiguration().locale.getCountry();
        }

        if (!TextUtils.isEmpty(countryCode)) {
            // The "Unknown" name is replaced by the constructor when the code is a known ISO
            // country; null is returned when neither source gives a code.
            return new CountryInfo(0, "Unknown", countryCode.toLowerCase());
        }
        return null;
    }

    public static boolean isValidCountry(String iso){
        final Set<String> codes = countryCodes;
        // Refills the set if it is empty; null or empty input is never valid, and the lookup
        // ignores case.
        if (codes.isEmpty()){
            loadCountryCodes();
        }
        return !TextUtils.isEmpty(iso) && codes.contains(iso.toLowerCase());
    }

    private static void loadCountryCodes() {
        for (final String c : Locale.getISOCountries()) {
            if (!TextUtils.isEmpty(c)) {
                countryCodes.add(c.toLowerCase());
            }
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || CountryInfo.class != obj.getClass()) {
            return false;
        }
        CountryInfo other = (CountryInfo) obj;
        // Only the ISO code counts, so entries that differ in name, id or news count are equal and
        // collapse in hash sets.
        return isoCode.equals(other.isoCode);
    }

    @Override
    public int hashCode() {
        return isoCode.hashCode();
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    public int getNewsCount() {
        return newsCount;
    }

    @Override
    public String toString() {
        return name;
    }
}
