// Stand-in for React Native's ReactInstanceManager: builds the context and every package's native modules, as the JS side would see them.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    /**
     * Builds the context and its modules on first call; React Native instead returns null until
     * its background start creates one.
     */
    public ReactContext getCurrentReactContext() {
        if (mCurrentReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
            for (ReactPackage reactPackage : mPackages) {
                context.addNativeModules(reactPackage.createNativeModules(context));
            }
            mCurrentReactContext = context;
        }
        return mCurrentReactContext;
    }
}
