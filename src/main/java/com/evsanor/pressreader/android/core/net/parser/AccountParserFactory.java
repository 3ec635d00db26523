/*
 * Dagger factory for AccountParser. getInstance() returns one shared factory, which the holder
 * class creates lazily and thread-safely, and get() returns a new parser on each call.
 */
package com.evsanor.pressreader.android.core.net.parser;

import dagger.internal.Factory;

public final class AccountParserFactory implements Factory<AccountParser> {

    private static final class Holder {
        private static final AccountParserFactory instance = new AccountParserFactory();
    }
    
    public static AccountParserFactory getInstance() {
        return Holder.instance;
    }
    
    public static AccountParser newInstance() {
        return new AccountParser();
    }
    
    @Override
    public AccountParser get() {
        return newInstance();
    }

}
