// Stand-in for Microsoft's CodePush: with no update downloaded, the JS bundle is the one in the app's assets.
package com.microsoft.codepush.react;

public class CodePush {
    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
