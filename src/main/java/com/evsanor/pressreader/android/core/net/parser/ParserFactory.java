/*
 * Dagger factory for IapResponseParser. getInstance() returns a single lazily created factory
 * through the holder class, and get() builds a new parser on every call.
 */
package com.evsanor.pressreader.android.core.net.parser;

import dagger.internal.Factory;

public final class ParserFactory implements Factory<IapResponseParser> {

    private static final class Holder {
        private static final ParserFactory instance = new ParserFactory();
    }
    
    public static ParserFactory getInstance() {
        return Holder.instance;
    }
    
    public static IapResponseParser newInstance() {
        return new IapResponseParser();
    }
    
    @Override
    public IapResponseParser get() {
        return newInstance();
    }

}
