package com.evsanor.pressreader.android.navigation;

import android.content.Intent;

import com.bluelinelabs.conductor.h_2;

/**
 * Gives access to two routers and a hook for forwarded activity results.
 */
public interface ActivityResultRouter {

    h_2 getFirstRouter();

    h_2 getSecondRouter();

    void onActivityResult2(int requestCode, int resultCode, Intent data);
}
