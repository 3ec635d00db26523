package com.evsanor.pressreader.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.evsanor.pressreader.android.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * What a billing update sends. A stored card is shown masked (BillingInfoView); left as it is,
 * only the address goes to the server; with a new security code the stored number goes in the
 * server's own masked form, never with the stars the form shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationFieldMapTest {

    private static RegistrationFieldMap storedCard(String securityCode) {
        RegistrationFieldMap map = new RegistrationFieldMap();
        map.putField(ViewIds.cardNumber, "card-number", "4111********1111");
        map.putField(ViewIds.cardSecurityCode, "card-security-code", securityCode);
        map.putField(ViewIds.address, "address", "1 High Street");
        map.putField(ViewIds.city, "city", "Leeds");
        return map;
    }

    @Test
    public void anUnchangedStoredCardSendsOnlyTheAddress() {
        List<Pair<String, String>> sent = storedCard("***").getFieldsForSubmit();
        assertEquals(new Pair<>("only-address", "1"), sent.get(0));
        assertEquals(new HashSet<>(Arrays.asList(new Pair<>("only-address", "1"), new Pair<>("address", "1 High Street"),
                new Pair<>("city", "Leeds"))), new HashSet<>(sent));
    }

    @Test
    public void aNewSecurityCodeSendsTheStoredNumberInTheServersMaskedForm() {
        List<Pair<String, String>> sent = storedCard("321").getFieldsForSubmit();
        assertTrue(sent.toString(), sent.contains(new Pair<>("card-number", "4111-####-####-1111")));
        assertTrue(sent.contains(new Pair<>("card-security-code", "321")));
        assertFalse(sent.contains(new Pair<>("only-address", "1")));
    }
}
