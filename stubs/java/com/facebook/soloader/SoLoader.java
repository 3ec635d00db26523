// Stand-in for Facebook's SoLoader: loads React Native's native libraries, which are not run here.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
