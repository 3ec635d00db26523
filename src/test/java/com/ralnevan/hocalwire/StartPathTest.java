package com.ralnevan.hocalwire;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bluelinelabs.conductor.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as the phone does it (AppDriver): the host activity, then the reader opened through
 * the native module, showing the catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Test
    public void theModuleLaunchOpensTheReaderOnTheCatalog() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start();

        Activity reader = driver.top();
        assertEquals("com.evsanor.sdk.MainActivity", reader.getClass().getName());
        // By name: the test sources compile while these classes may still be left out of the build.
        Router router = (Router) reader.getClass().getMethod("getSecondRouter").invoke(reader);
        assertEquals(1, router.getBackstackSize());
        assertEquals("com.evsanor.pressreader.android.publications.viewcontroller.PublicationsHubViewController",
                router.getBackstack().get(0).controller().getClass().getName());
    }
}
