/*
 * Static helpers that define which registration and billing form fields are supported and that
 * load per-field settings from XML raw resources. loadFields parses a resource's item elements
 * into RegistrationField objects keyed by resolved view id. toBillingInfo then copies the default
 * values of supported fields into a BillingInfoUiData. The id arrays feed getSupportedFieldIds,
 * allFieldIds and isFieldEnabled, which RegistrationField and RegistrationFieldMap consult. It
 * also builds a sorted country list and splits "key;value" strings.
 */
package com.evsanor.pressreader.android.registration;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RegistrationConfig {

    /**
     * Card and address fields in form order; getSupportedFieldIds starts from this array.
     */
    public static int[] layoutIds = new int[]{
        ViewIds.cardHolderName,
        ViewIds.cardNumber,
        ViewIds.cardSecurityCode,
        ViewIds.cardExpiryMonth,
        ViewIds.cardExpiryYear,
        ViewIds.address,
        ViewIds.city,
        ViewIds.postalCode,
        ViewIds.state,
        ViewIds.country,
    };

    /**
     * The subset RegistrationFieldMap sends when only the address is submitted for an already
     * masked card.
     */
    public static int[] billingFieldIds = new int[]{
        ViewIds.address,
        ViewIds.city,
        ViewIds.postalCode,
        ViewIds.state,
        ViewIds.country,
        ViewIds.phone,
    };

    /**
     * Filled once by the static block below from getSupportedFieldIds, so it holds 13 entries,
     * with country twice.
     */
    public static List<Integer> allFieldIds = new ArrayList<>();

    static {
        // Static initializers run in textual order, so this block must stay below layoutIds;
        // placed above it, getSupportedFieldIds would read a null array.
        int[] fields = getSupportedFieldIds();
        for (int fieldId : fields) {
            allFieldIds.add(fieldId);
        }
    }

    /**
     * Copies each field's default value, not its entered value; only supported ids with a non-null
     * field appear, and a null array gives an empty map.
     */
    public static BillingInfoUiData toBillingInfo(SparseArray<RegistrationField> fields) {
        int[] ids = getSupportedFieldIds();
        Map<Integer, String> result = new HashMap<>();
        if (fields != null) {
            for (int i : ids) {
                RegistrationField field = fields.get(i);
                if (field != null) {
                    result.put(i, field.getDefaultValue());
                }
            }
        }
        return new BillingInfoUiData(result);
    }

    /**
     * Returns the part after the first semicolon, e.g. "CA;Canada" gives "Canada"; input without a
     * semicolon, including null or empty, is returned unchanged.
     */
    public static String extractValue(String data) {
        String value = data;
        if (!TextUtils.isEmpty(data) && data.contains(";")) {
            value = data.split(";")[1];
        }
        return value;
    }

    /**
     * Returns the part before the first semicolon, e.g. "CA;Canada" gives "CA"; otherwise the
     * input is returned unchanged.
     */
    public static String extractKey(String data) {
        String key = data;
        if (!TextUtils.isEmpty(data) && data.contains(";")) {
            key = data.split(";")[0];
        }
        return key;
    }

    /**
     * The 10 layout ids plus email, country and phone make 13 entries, so country appears twice; a
     * new array is built on every call.
     */
    public static int[] getSupportedFieldIds() {
        int[] ids = new int[layoutIds.length + 3];
        System.arraycopy(layoutIds, 0, ids, 0, layoutIds.length);
        ids[layoutIds.length] = ViewIds.email;
        ids[layoutIds.length + 1] = ViewIds.country;
        ids[layoutIds.length + 2] = ViewIds.phone;
        return ids;
    }

    /**
     * Each ISO code becomes an entry with id -1 and the code in both text fields.
     */
    public static List<CountryInfo> getCountries() {
        String[] isoCountries = Locale.getISOCountries();
        List<CountryInfo> list = new ArrayList<>(isoCountries.length);

        for (String code : isoCountries) {
            list.add(new CountryInfo(-1L, code, code));
        }

        final Collator collator = Collator.getInstance();
        // At SECONDARY strength the collator ignores case differences but still distinguishes
        // accents.
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(list, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo e1, CountryInfo e2) {
                return collator.compare(e1.getName(), e2.getName());
            }
        });
        return list;
    }

    /**
     * Returns every item element in document order. The stream is closed in finally, and the
     * NodeList stays usable because the document was fully parsed before the close. AppContainer
     * must already hold an instance.
     */
    public static NodeList loadConfigXml(int configId) throws IOException, ParserConfigurationException, SAXException {
        Resources resources = AppContainer.peekInstance().getAppContext().getResources();
        InputStream inputStream = resources.openRawResource(configId);
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            // normalize merges adjacent text nodes so element text reads as one node.
            document.getDocumentElement().normalize();
            return document.getElementsByTagName("item");
        } finally {
            inputStream.close();
        }
    }

    public static boolean isFieldEnabled(int id) {
        return Values.containsInt(id, getSupportedFieldIds());
    }

    /**
     * A resource id of 0 means no extra config and leaves fields untouched. An item whose
     * layout_id repeats an earlier one replaces it. Any failure, such as a missing resource or bad
     * XML, is logged and stops the loop, keeping the fields already put.
     */
    public static void loadFields(SparseArray<RegistrationField> fields, int configXmlResId) {
        if (configXmlResId == 0) {
            return;
        }
        try {
            NodeList fieldList = loadConfigXml(configXmlResId);
            int length = fieldList.getLength();
            for (int i = 0; i < length; i++) {
                Element element = (Element) fieldList.item(i);
                // Resolves the layout_id name to an id resource, matching the id RegistrationField
                // computes for itself.
                int fieldId = Values.getResourceId(AppContainer.peekInstance().getAppContext(), "id", element.getAttribute("layout_id"));
                fields.put(fieldId, new RegistrationField(element));
            }
        } catch (Exception e) {
            Logger.i("RegistrationActivity", "no extra registration config");
            e.printStackTrace();
        }

    }
}
