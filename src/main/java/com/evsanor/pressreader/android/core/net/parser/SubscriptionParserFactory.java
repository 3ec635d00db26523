/*
 * Dagger factory for SubscriptionParser. getInstance() hands out a single factory that the holder
 * class creates lazily, and get() returns a new parser each time it is called.
 */
package com.evsanor.pressreader.android.core.net.parser;

import dagger.internal.Factory;

public final class SubscriptionParserFactory implements Factory<SubscriptionParser> {

    private static final class Holder {
        private static final SubscriptionParserFactory instance = new SubscriptionParserFactory();
    }
    
    public static SubscriptionParserFactory getInstance() {
        return Holder.instance;
    }
    
    public static SubscriptionParser newInstance() {
        return new SubscriptionParser();
    }
    
    @Override
    public SubscriptionParser get() {
        return newInstance();
    }

}
