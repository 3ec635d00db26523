package com.evsanor.pressreader.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

// A tall phone screen: the settings list shows all its rows at once.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theUsersChoiceInSettingsIsKeptAndWinsOverAutomaticChanges() throws Exception {
        app.tap("More");
        app.settle(300);
        Dialog menu = ShadowDialog.getLatestDialog();
        ReaderApp.tap(menu.getWindow().getDecorView(), "Settings");
        app.waitFor(() -> app.texts().contains("Auto download"));

        AppSettings settings = AppContainer.peekInstance().getUserProvider();
        assertFalse(settings.isAutoDelivery());
        app.tap("Auto download");
        assertTrue(settings.isAutoDelivery());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.databaseName, Context.MODE_PRIVATE)
                .getBoolean("auto_delivery", false));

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
