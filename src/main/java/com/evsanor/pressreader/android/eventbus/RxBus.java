/*
 * Process-wide event bus. post sends any object into a serialized PublishProcessor, so posts from
 * several threads are delivered one at a time, and ofType gives subscribers only events of a given
 * class posted after they subscribe.
 */
package com.evsanor.pressreader.android.eventbus;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

public class RxBus {

    private static RxBus instance = new RxBus();

    public static RxBus getInstance() {
        return instance;
    }

    private final FlowableProcessor<Object> subject = PublishProcessor.create().toSerialized();

    public <E> Flowable<E> ofType(final Class<E> eventClass) {
        return subject.ofType(eventClass);
    }

    public void post(Object object) {
        subject.onNext(object);
    }
}
