package com.evsanor.pressreader.android.core.net;

import java.util.concurrent.Callable;

/**
 * When called, sends one manage-gifted-access update (key = the element, value = the token) and
 * returns that same state object.
 */
public final class DeferredUpdate implements Callable {

    public final GiftApi.GiftAccessState state;
    public final String key;
    public final String value;

    public DeferredUpdate(GiftApi.GiftAccessState state, String key, String value) {
        this.state = state;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object call() {
        GiftApi.GiftAccessState state = this.state;
        GiftApi.manageGiftedAccess(state, key, value);
        return state;
    }

}
