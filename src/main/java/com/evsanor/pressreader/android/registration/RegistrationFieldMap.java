/*
 * Collects form values as (xml key, value) pairs keyed by field view id and decides what to
 * submit. If any supported field is present and both the card number and the security code contain
 * an asterisk, only the billing address pairs go out, led by an "only-address"=1 marker. Otherwise
 * every pair is sent, with the card number's masked middle rewritten.
 */
package com.evsanor.pressreader.android.registration;

import android.util.Pair;

import com.evsanor.pressreader.android.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationFieldMap {

    /**
     * Putting the same id again replaces the earlier pair.
     */
    private Map<Integer, Pair<String, String>> fields = new HashMap<>();

    private boolean hasMask(int key) {
        Pair<String, String> value = fields.get(key);
        // A field counts as masked when its value text contains an asterisk.
        return value != null && value.second.contains("*");
    }

    public void putField(int id, String xmlKey, String value) {
        fields.put(id, new Pair<>(xmlKey, value));
    }

    public List<Pair<String, String>> getFieldsForSubmit() {
        // containsAddressFields is true for any supported id, card fields included.
        if (containsAddressFields() && isMaskedPayment()) {
            // The marker pair is always first, followed by billing fields in billingFieldIds
            // order.
            List<Pair<String, String>> addressFields = new ArrayList<Pair<String, String>>() {
                {
                    add(new Pair<>("only-address", "1"));
                }
            };
            for (int id : RegistrationConfig.billingFieldIds) {
                Pair<String, String> value = fields.get(id);
                if (value != null) {
                    addressFields.add(value);
                }
            }
            return addressFields;
        } else {
            // reformat the masked card number
            int paymentId = ViewIds.cardNumber;
            if (hasMask(paymentId)) {
                Pair<String, String> value = fields.get(paymentId);
                // E.g. "4111********1111" becomes "4111-####-####-1111". The map itself is
                // updated, and the result has no asterisk, so later calls leave it as is.
                fields.put(paymentId, new Pair<>(value.first, value.second.replace("********", "-####-####-")));
            }
            // HashMap gives no particular order for the submitted pairs.
            return new ArrayList<>(fields.values());
        }
    }

    public boolean isMaskedPayment() {
        return hasMask(ViewIds.cardSecurityCode) && hasMask(ViewIds.cardNumber);
    }

    public boolean containsAddressFields() {
        for (int id : fields.keySet()) {
            if (RegistrationConfig.allFieldIds.contains(id)) {
                return true;
            }
        }
        return false;
    }
}
