/*
 * List item of type 7 pairing a CampaignGift with its feed token.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;

public class TokenedItem implements ListItem {
    private CampaignGift model;
    private String token;

    public TokenedItem(CampaignGift gift, String token) {
        model = gift;
        this.token = token;
    }

    @Override
    public String getToken() {
        return token;
    }

    public CampaignGift getModel() {
        return model;
    }

    @Override
    public long getItemId() {
        // Items with equal campaign ids share an id; a null campaignId throws here.
        return model.campaignId.hashCode();
    }

    @Override
    public int getType() {
        return 7;
    }
}
