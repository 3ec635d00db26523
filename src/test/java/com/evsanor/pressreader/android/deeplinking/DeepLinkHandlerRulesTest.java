/*
 * Resolves command URIs through DeepLinkHandler.handleDeepLink and checks the Intent each yields:
 * which screen name from the ViewControllerFactory sits under forceOpenViewController and which
 * extras carry the command's arguments, or null when no screen opens. There is no ReaderApp rule
 * here; the @Before step starts the SDK and keeps the container and screen factory the tests
 * share. Global parameters are checked through their effects on the default Locale and the SDK
 * mode options, which the test restores itself. The last test builds its own handler over an
 * AppConfig whose resources report sdk_mode_simplified as true.
 */
package com.evsanor.pressreader.android.deeplinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.controllers.factory.ViewControllerFactory;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.sdk.PressReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The commands the host sends (and the links that become them) and the screen each opens,
 * with the arguments that screen reads; the parameters every command may carry; and the app mode
 * without sign-in, which takes only the basic commands.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerRulesTest {
    private AppContainer container;
    private ViewControllerFactory screens;

    @Before
    public void start() {
        // The SDK is started before the container is looked up, so peekInstance below has an
        // instance to return.
        PressReader.get(RuntimeEnvironment.getApplication());
        container = AppContainer.peekInstance();
        screens = container.getThemeHolder().getViewControllerFactory();
    }

    /** The intent a command gives, as PressReader.sendCommand builds its address. */
    private static Intent resolve(DeepLinkHandler handler, String command) {
        // blockingGet waits for the handler's result; value is null when the command opens no
        // screen, which the null assertions rely on.
        return handler.handleDeepLink(Uri.parse(command)).blockingGet().value;
    }

    private Intent resolve(String command) {
        return resolve(container.getDeeplinkProvider(), command);
    }

    @Test
    public void issueCommandsOrderWhatTheLibraryLacks() {
        // download keeps cid and date exactly as given, date in its compact form, and opens the
        // library screen.
        Intent download = resolve("http:/download?cid=dled&date=20240503");
        assertEquals(screens.getMyLibraryControllerName(), download.getStringExtra("forceOpenViewController"));
        assertEquals("dled", download.getStringExtra("cid"));
        assertEquals("20240503", download.getStringExtra("date"));

        // "order" takes the publication as spcontentid too; forceDownload=1 asks to download at once.
        Intent order = resolve("http:/order?spcontentid=dled&date=2024-05-03&forceDownload=1");
        // new_order_cid and new_order_date are the keys the order screen reads; the date keeps its
        // dashed form here.
        assertEquals(screens.getNewOrderControllerName(), order.getStringExtra("forceOpenViewController"));
        assertEquals("dled", order.getStringExtra("new_order_cid"));
        assertEquals("2024-05-03", order.getStringExtra("new_order_date"));
        assertTrue(order.getBooleanExtra("forceDownload", false));

        // A purchase names its command as the link's host, its publication as maincid, and "order=1".
        Intent purchase = resolve("pressreader://purchase?maincid=dled&date=20240503&order=1");
        // The purchase goes to the same order screen as order, and order=1 sets forceDownload just
        // as forceDownload=1 did above.
        assertEquals(screens.getNewOrderControllerName(), purchase.getStringExtra("forceOpenViewController"));
        assertEquals("dled", purchase.getStringExtra("new_order_cid"));
        assertTrue(purchase.getBooleanExtra("forceDownload", false));

        // A document the library lacks is looked for in the catalog.
        Intent document = resolve("http:/open?document-id=77");
        // The id becomes the string extra document_id on the store screen.
        assertEquals(screens.getLocalStoreControllerName(), document.getStringExtra("forceOpenViewController"));
        assertEquals("77", document.getStringExtra("document_id"));

        // "open" with an article is not the issue command, and no other command.
        assertNull(resolve("http:/open?cid=dled&date=20240503&article_id=5"));
    }

    @Test
    public void signInAndTrialCarryTheirArgumentsUnderTheScreensKeys() {
        // The link's arguments are URL-encoded; the extras must hold them decoded, and user-name
        // must arrive under the key username.
        Intent signIn = resolve("http:/sign-in?server=http%3A%2F%2F127.0.0.1%2Fdq&user-name=ann%40example.org&provider=acme");
        assertEquals(screens.getAuthorizationControllerName(), signIn.getStringExtra("forceOpenViewController"));
        assertEquals("http://127.0.0.1/dq", signIn.getStringExtra("SERVER_URL"));
        assertEquals("ann@example.org", signIn.getStringExtra("username"));
        assertEquals("acme", signIn.getStringExtra("provider"));
        // The link gives no password, so none may appear as an extra.
        assertFalse(signIn.hasExtra("password"));

        Intent trial = resolve("http:/premiumtrial-try");
        assertEquals(screens.getLocalStoreControllerName(), trial.getStringExtra("forceOpenViewController"));
        // The command's own name is passed on as trial_path.
        assertEquals("premiumtrial-try", trial.getStringExtra("trial_path"));
    }

    @Test
    public void globalParametersApplyWhateverTheCommand() {
        // These settings are global, so their old values are saved and put back in finally;
        // otherwise later tests would run in fr-CA or with a changed exit button or wake lock.
        AppConfig config = container.getCoreServices();
        Locale before = Locale.getDefault();
        String exitBefore = config.getSdkModeOptions().getExitButtonText();
        try {
            // reloadCatalog is copied into the intent, while language, exit_button and wakelock
            // act on the Locale and the SDK mode options directly.
            Intent download = resolve("http:/download?cid=dled&reloadCatalog=1&language=fr-CA&exit_button=Back&wakelock=on");
            assertTrue(download.getBooleanExtra("reloadCatalog", false));
            assertEquals(new Locale("fr", "CA"), Locale.getDefault());
            assertEquals("Back", config.getSdkModeOptions().getExitButtonText());
            assertTrue(config.getSdkModeOptions().isForceWakeLock());

            // No command opens nothing, but its settings still apply.
            assertNull(resolve("http:/no-such-command?exit_button=Close"));
            assertEquals("Close", config.getSdkModeOptions().getExitButtonText());
        } finally {
            config.getSdkModeOptions().setExitButtonText(exitBefore);
            config.getSdkModeOptions().setForceWakeLock(false);
            // setLocale takes a language-country tag, so the saved Locale is put back as, for
            // example, en-US.
            config.setLocale(before.getLanguage() + "-" + before.getCountry());
        }
    }

    @Test
    public void theModeWithoutSignInTakesOnlyTheBasicCommands() {
        Application app = RuntimeEnvironment.getApplication();
        // A build whose sdk_mode_simplified resource is true.
        Resources base = app.getResources();
        // This subclass answers true for sdk_mode_simplified and leaves every other id to the real
        // resources.
        Resources simplified = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.sdk_mode_simplified || super.getBoolean(id);
            }
        };
        // The AppConfig gets a context wrapper that hands out the patched resources, so only this
        // config sees the simplified mode and the shared container is left unchanged.
        AppConfig config = new AppConfig(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return simplified;
            }
        });
        // A separate handler is built over that config; the container's own handler reads the
        // unpatched one.
        DeepLinkHandler handler = new DeepLinkHandler(config, container.getThemeHolder(), container.getLibrary());

        // In the simplified mode sign-in and channel resolve to null, while download still opens
        // the library.
        assertNull(resolve(handler, "http:/sign-in?user-name=ann"));
        assertNull(resolve(handler, "http:/channel?profileId=reader"));
        assertEquals(screens.getMyLibraryControllerName(),
                resolve(handler, "http:/download?cid=dled").getStringExtra("forceOpenViewController"));
    }
}
