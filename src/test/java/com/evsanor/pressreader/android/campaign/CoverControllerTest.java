package com.evsanor.pressreader.android.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.net.GiftApi;
import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gift campaign's calls as the cover screen makes them: the promo block, then the claim. */
@RunWith(RobolectricTestRunner.class)
public class CoverControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void loadThePromoBlockAndClaimTheGift() throws Exception {
        CampaignGift gift = GiftApi.getPromoBlock("7001").blockingGet();
        assertEquals("7001", gift.campaignId);
        assertEquals("wkrv", gift.giftIssue.cid);
        assertFalse(gift.claimed);

        GiftApi.allocateGiftWithMessage(gift.campaignId, gift.profileId, gift.profileId).blockingAwait();
        CampaignGift after = GiftApi.getPromoBlock("7001").blockingGet();
        assertTrue(after.claimed);
        assertEquals(gift.remainingClaims - 1, after.remainingClaims);
    }
}
