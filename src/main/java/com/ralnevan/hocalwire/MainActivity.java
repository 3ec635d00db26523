/*
 * React activity that renders the JavaScript component "hocalwire". The splash screen and the SDK
 * entry point are set up before super.onCreate, and the Facebook SDK is initialised and activation
 * logged afterwards.
 */
package com.ralnevan.hocalwire;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.ReactActivity;
import com.evsanor.sdk.PressReader;
import com.rani.android.R;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
  @Override
  protected String getMainComponentName() {
    return "hocalwire";
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.show(this, R.style.SplashTheme);
    PressReader.get(this.getApplication());
    super.onCreate(savedInstanceState);
    FacebookSdk.sdkInitialize(getApplicationContext());
    AppEventsLogger.activateApp(this);
  }
}
