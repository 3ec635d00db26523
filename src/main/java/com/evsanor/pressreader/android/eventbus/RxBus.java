package com.evsanor.pressreader.android.eventbus;

import g.b.i_2;
import g.b.j0.a;

/**
 * Process-wide bus: post and ofType share one subject held by the static instance.
 */
public class RxBus {

    private static RxBus instance = new RxBus();

    public static RxBus getInstance() {
        return instance;
    }

    private final a<Object> subject = g.b.j0.b.a0().Y();

    public <E> i_2<E> ofType(final Class<E> eventClass) {
        return subject.D(eventClass);
    }

    public void post(Object object) {
        subject.c(object);
    }
}
