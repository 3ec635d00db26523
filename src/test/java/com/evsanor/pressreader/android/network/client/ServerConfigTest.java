/*
 * Checks ServerConfig's debug-mode server choice against the "PressReader" shared preferences. The
 * stored server mode decides the URL when the config is built, and selecting a server both changes
 * the URL and writes its name back.
 */
package com.evsanor.pressreader.android.network.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void debugModeSelectsTheStoredServerAndSelectingWritesItBack() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("PressReader", Context.MODE_PRIVATE);
        // Both values are in place before getOrCreate reads the preferences. The stored "test/qa"
        // mode comes back with "/services" appended.
        prefs.edit().putBoolean("debug_mode", true).putString("debug_mode.server_mode", "test/qa").commit();

        ServerConfig config = ServerConfig.Companion.getOrCreate("http://127.0.0.1:8080/dq", prefs);
        assertEquals("test/qa/services", config.getServerUrl());

        config.selectServer("Productive");
        assertEquals("http://127.0.0.1:8080/dq", config.getServerUrl());
        assertEquals("Productive", prefs.getString("debug_mode.server_mode", null));
        // A name that matches no server leaves an empty URL.
        config.selectServer("unknown");
        assertEquals("", config.getServerUrl());
    }
}
