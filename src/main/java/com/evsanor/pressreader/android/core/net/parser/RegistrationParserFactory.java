/*
 * Dagger factory for RegistrationParser. The holder class creates one shared factory the first
 * time getInstance() runs, and each get() call constructs and returns a new RegistrationParser.
 */
package com.evsanor.pressreader.android.core.net.parser;

import dagger.internal.Factory;

public final class RegistrationParserFactory implements Factory<RegistrationParser> {

    private static final class Holder {
        private static final RegistrationParserFactory instance = new RegistrationParserFactory();
    }
    
    public static RegistrationParserFactory getInstance() {
        return Holder.instance;
    }
    
    public static RegistrationParser newInstance() {
        return new RegistrationParser();
    }
    
    @Override
    public RegistrationParser get() {
        return newInstance();
    }

}
