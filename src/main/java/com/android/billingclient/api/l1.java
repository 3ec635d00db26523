/*
 * Defers a call to p.H with the stored q and r so it can run as a Callable; the result is always
 * null.
 */
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class l1 implements Callable {
    public final d_2 p;

    public final h_2 q;

    public final i_2 r;

    public l1(d_2 client, h_2 params, i_2 listener) {
        p = client;
        q = params;
        r = listener;
    }

    @Override
    public final Object call() {
        p.H(q, r);
        return null;
    }
}
