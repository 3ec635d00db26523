package com.evsanor.pressreader.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bluelinelabs.conductor.Controller;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.evsanor.pressreader.android.article.SettingsHostFragment;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsListController;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.sdk.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// A tall phone screen: the settings list shows all its rows at once.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    private void openSettings() {
        app.tap("More");
        app.settle(300);
        Dialog menu = ShadowDialog.getLatestDialog();
        ReaderApp.tap(menu.getWindow().getDecorView(), "Settings");
        app.waitFor(() -> app.texts().contains("Auto download"));
    }

    /** On a phone, the back arrow of the auto-translation page goes back to the settings, not out of them. */
    @Test
    public void theBackArrowOfTheAutoTranslationPageGoesBackToTheSettings() {
        openSettings();
        SettingsHostFragment settings = (SettingsHostFragment) ReaderApp.topOf(app.router());
        settings.onResetClicked();
        app.settle(300);
        Toolbar toolbar = settings.getView().findViewById(ViewIds.toolbar);
        View back = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) back = child;
        }
        back.performClick();
        app.settle(300);
        assertTrue(ReaderApp.topOf(app.router()) instanceof SettingsHostFragment);
        assertTrue(app.texts().toString(), app.texts().contains("Auto download"));
    }

    /** The start page picked in Settings is the first screen of the next start. */
    @Test
    public void theStartPageSettingDecidesTheFirstScreen() {
        openSettings();
        app.tap("Start page");
        app.settle(300);
        ListView choices = ReaderApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        choices.performItemClick(null, 0, 0);
        app.settle(300);
        assertEquals("My library", ((TextView) choices.getAdapter().getView(0, null, choices)).getText().toString());

        MainActivity reader = (MainActivity) app.launch(new Intent(app.app, MainActivity.class));
        assertTrue(ReaderApp.topOf(reader.getSecondRouter()) instanceof MyLibraryController);
        reader.finish();
        // The settings outlive the test in the app's container: back to no choice.
        AppContainer.peekInstance().getUserProvider().getPreferences().edit().remove("user_start_activity").commit();
    }

    /** With the start page Favorites, the next start lists the titles added to favourites; a removed one leaves. */
    @Test
    public void theFavoritesStartPageListsTheFavouriteTitles() {
        favourite("Daily Ledger", "dled", "Add to favorites");
        favourite("Courrier du Nord", "cnpo", "Add to favorites");
        openSettings();
        app.tap("Start page");
        app.settle(300);
        ReaderApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 3, 3);
        app.settle(300);
        assertEquals(Arrays.asList("Courrier du Nord", "Daily Ledger"), startTitles());

        favourite("Courrier du Nord", "cnpo", "Remove from favorites");
        assertEquals(Arrays.asList("Daily Ledger"), startTitles());
        AppContainer.peekInstance().getUserProvider().getPreferences().edit().remove("user_start_activity").commit();
    }

    /** Taps the favourite button of the title's page, opened through the app's navigator. */
    private void favourite(String title, String cid, String button) {
        AppContainer.peekInstance().getThemeHolder().openIssueDetails(app.router(), title, cid, null, app.service.getName(), false, -1);
        assertTrue(app.waitFor(() -> app.texts().contains(button)));
        app.tap(button);
        app.settle(1000);
        app.router().popCurrentController();
    }

    /** The catalog's titles on the first screen of a new start, sorted. */
    private List<String> startTitles() {
        MainActivity reader = (MainActivity) app.launch(new Intent(app.app, MainActivity.class));
        List<String> titles = new ArrayList<>();
        app.waitFor(() -> {
            Controller top = ReaderApp.topOf(reader.getSecondRouter());
            titles.clear();
            if (top instanceof PublicationsListController && top.getView() != null) {
                for (String text : ReaderApp.texts(top.getView())) {
                    if (Arrays.asList("Daily Ledger", "Weekend Review", "Courrier du Nord", "Sport Weekly").contains(text)) titles.add(text);
                }
            }
            return !titles.isEmpty();
        });
        reader.finish();
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void theUsersChoiceInSettingsIsKeptAndWinsOverAutomaticChanges() throws Exception {
        openSettings();

        AppSettings settings = AppContainer.peekInstance().getUserProvider();
        assertFalse(settings.isAutoDelivery());
        app.tap("Auto download");
        assertTrue(settings.isAutoDelivery());
        // Kept in the settings' own file (the container's, which outlives one test's application).
        assertTrue(settings.getPreferences().getBoolean("auto_delivery", false));

        // Switched off by the user: an automatic change (the first auto-delivery subscription) leaves it off.
        app.tap("Auto download");
        settings.setAutoDelivery(true, false);
        assertFalse(settings.isAutoDelivery());

        // The screen sleep row sets the sleep delay.
        app.tap("Screen sleep delay");
        app.settle(300);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int oneMinute = Arrays.asList(settings.getPostponeLabels()).indexOf("1 minute");
        choices.performItemClick(null, oneMinute, oneMinute);
        assertEquals(60000, AppSettings.POSTPONE_DELAYS_MS[settings.getPostponeIndex()]);
    }
}
