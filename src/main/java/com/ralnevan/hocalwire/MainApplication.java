/*
 * Application that hosts React Native. Its host turns off developer support, takes the JavaScript
 * bundle path from CodePush, and registers the autolinked packages plus the bridge package.
 * onCreate initialises SoLoader so React's native libraries can load.
 */
package com.ralnevan.hocalwire;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        // With developer support off, the bundle is loaded from file rather than from a
        // development server.
        return false;
      }

      @Override
        protected String getJSBundleFile() {
        // CodePush supplies the bundle path, so a downloaded update can replace the packaged
        // bundle.
        return CodePush.getJSBundleFile();
        }

      @Override
      protected List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();
          // The bridge package is appended by hand to the autolinked list.
          packages.add(new HRNPressReaderPackage());
        return packages;
      }

      @Override
      protected String getJSMainModuleName() {
        return "index";
      }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
      return mReactNativeHost;
    }

    @Override
    public void onCreate() {
      super.onCreate();
      SoLoader.init(this, /* native exopackage */ false);
    }
  }
