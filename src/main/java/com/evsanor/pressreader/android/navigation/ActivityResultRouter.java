/*
 * Contract for a host that exposes two Conductor routers and accepts activity results.
 */
package com.evsanor.pressreader.android.navigation;

import android.content.Intent;

import com.bluelinelabs.conductor.Router;

public interface ActivityResultRouter {

    Router getFirstRouter();

    Router getSecondRouter();

    void onActivityResult2(int requestCode, int resultCode, Intent data);
}
