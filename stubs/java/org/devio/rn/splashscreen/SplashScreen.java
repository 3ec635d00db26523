// Stand-in for react-native-splash-screen: the splash dialog waits for the JS side to hide it, which is not run here, so none is shown.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity, int themeResId) {
    }
}
