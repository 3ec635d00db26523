/*
 * Registers HRNPressReaderModule with React Native: each call to createNativeModules makes one new
 * module for the given context. The package supplies no view managers.
 */
package com.ralnevan.hocalwire;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HRNPressReaderPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new HRNPressReaderModule(reactContext));
        return modules;
    }
}
