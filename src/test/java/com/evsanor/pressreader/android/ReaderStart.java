package com.evsanor.pressreader.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.facebook.react.ReactApplication;
import com.ralnevan.hocalwire.HRNPressReaderModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * The program's start for the reader tests, against the stub server on a free port: the launcher
 * activity, the device registered with that server's URL (as a sign-in with a server URL does, so
 * the service's own URL points there), then the reader shell opened through the native module.
 */
public final class ReaderStart {
    public final StubServer server;
    public final Application app;
    public final Service service;
    public Activity shell;

    public ReaderStart() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The phone is on Wi-Fi (Robolectric's default network is mobile data).
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity host = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppContainer container = AppContainer.peekInstance();
        service = container.getAuthenticator().registerDevice(
                "http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx",
                container.getSettings().getServiceName());
        HRNPressReaderModule module = (HRNPressReaderModule) ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule("HRNPressReaderModule");
        module.hrnPressReaderLaunch();
        shell = start(nextStarted(host));
        settle(300);
    }

    /** Starts an activity as the system would for the intent. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app asked for, from the application or the given activity. */
    public Intent nextStarted(Activity from) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null || from == null ? next : shadowOf(from).getNextStartedActivity();
    }

    /** The texts of the shown text views under the activity's window, in layout order. */
    public static java.util.List<String> texts(Activity activity) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(android.view.View view, java.util.List<String> texts) {
        if (view == null || !view.isShown()) return;
        if (view instanceof android.widget.TextView) {
            String text = String.valueOf(((android.widget.TextView) view).getText()).trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper while background work goes on, until the condition holds or 20 s pass. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
