/*
 * Drives the SDK reader through AppDriver. Each test starts the application and its launcher
 * activity, then taps the navigation bar by visible text or by resource id. It checks which screen
 * is on top of the reader's second router, which tab is marked active, and that Exit finishes the
 * activity.
 */
package com.evsanor.sdk.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsHubViewController;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.view.NavigationBarButton;
import com.evsanor.sdk.MainActivity;
import com.evsanor.sdk.R;
import com.ralnevan.hocalwire.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The reader's navigation shell: the nav bar the SDK options build, its "More" menu and Exit.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarControllerTest {
    /**
     * A new driver for each test; it keeps the started activities, and the last one is the reader.
     */
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.start();
    }

    @After
    public void stop() throws Exception {
        // Keeps the main looper running for half a second, so work posted by the test's last tap
        // is drained before Robolectric ends the test.
        driver.settle(500);
    }

    @Test
    public void exitClosesTheReader() throws Exception {
        Activity reader = driver.top();
        List<String> texts = driver.visibleTexts();
        // The bar's labels are the last five texts of the window, so the screen's own texts above
        // them don't affect this check.
        assertEquals(Arrays.asList("Exit", "Home", "Catalog", "Library", "More"),
                texts.subList(texts.size() - 5, texts.size()));

        driver.step("tap Exit");

        assertTrue(reader.isFinishing());
    }

    @Test
    public void theButtonsOpenTheirScreensAndMoreHoldsTheRest() throws Exception {
        MainActivity reader = (MainActivity) driver.top();

        driver.step("tap Library");
        assertTrue(ReaderApp.topOf(reader.getSecondRouter()) instanceof MyLibraryController);
        // The tab in use is marked.
        assertTrue(((NavigationBarButton) reader.findViewById(R.id.navigation_button_library)).isActive());
        driver.step("tap Catalog");
        assertTrue(ReaderApp.topOf(reader.getSecondRouter()) instanceof PublicationsHubViewController);
        assertTrue(((NavigationBarButton) reader.findViewById(R.id.navigation_button_local_store)).isActive());

        // Accounts and settings (and bookmarks, until the remote config turns them off in SDK
        // mode) wait under "More" on a phone in portrait.
        driver.step("tap #navigation_menu_button");
        // The texts now come from the window in front, the menu's popup or dialog, so its last two
        // rows are the menu's entries.
        List<String> menu = driver.visibleTexts();
        assertEquals(Arrays.asList("Accounts", "Settings"), menu.subList(menu.size() - 2, menu.size()));
    }
}
