/*
 * Dagger factory for CreditUpdateParser. One shared factory instance comes from getInstance(),
 * created on first use through the holder class, and every get() constructs a new parser without
 * caching it.
 */
package com.evsanor.pressreader.android.core.net.parser;

import dagger.internal.Factory;

public final class CreditUpdateParserFactory implements Factory<CreditUpdateParser> {

    private static final class Holder {
        private static final CreditUpdateParserFactory instance = new CreditUpdateParserFactory();
    }
    
    public static CreditUpdateParserFactory getInstance() {
        return Holder.instance;
    }
    
    public static CreditUpdateParser newInstance() {
        return new CreditUpdateParser();
    }
    
    @Override
    public CreditUpdateParser get() {
        return newInstance();
    }

}
