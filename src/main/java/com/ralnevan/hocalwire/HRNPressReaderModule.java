/*
 * React Native bridge module that JavaScript reaches under the name returned by getName. Its
 * single method opens the SDK's MainActivity.
 */
package com.ralnevan.hocalwire;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class HRNPressReaderModule extends ReactContextBaseJavaModule {
    HRNPressReaderModule(ReactApplicationContext context){
        super(context);
    }

    @ReactMethod
    public void hrnPressReaderLaunch() {
        Intent myIntent = new Intent(getReactApplicationContext(), com.evsanor.sdk.MainActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity, and TASK_ON_HOME makes back return to the home screen.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        getReactApplicationContext().startActivity(myIntent);
    }
    @Override
    public String getName() {
        return "HRNPressReaderModule";
    }
}
