/*
 * A contract for objects that draw a CampaignGift into a container and later release their
 * resources, with a callback for reporting lost network and a factory for creating renderers.
 */
package com.evsanor.pressreader.android.rendering;

import android.view.ViewGroup;

import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;

public interface PageRenderer {
    void render(ViewGroup container, CampaignGift pageItem, RenderCallback callback);
    void release();

    interface RenderCallback {

        void showNoNetwork();
    }

    interface RendererFactory {
        PageRenderer create();
    }
}
