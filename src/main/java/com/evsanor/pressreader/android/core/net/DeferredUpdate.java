package com.evsanor.pressreader.android.core.net;

import java.util.concurrent.Callable;

/**
 * When called, applies one key/value update to state and returns that same state object.
 */
public final class DeferredUpdate implements Callable {

    public final GiftAccessManager.GiftAccessState state;
    public final String key;
    public final String value;

    public DeferredUpdate(GiftAccessManager.GiftAccessState state, String key, String value) {
        this.state = state;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object call() {
        GiftAccessManager.GiftAccessState state = this.state;
        GiftAccessManager.applyUpdate(state, key, value);
        return state;
    }

}
