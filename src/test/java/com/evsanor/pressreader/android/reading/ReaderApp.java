package com.evsanor.pressreader.android.reading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bluelinelabs.conductor.Router;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.di.AppContainer;
import com.facebook.react.ReactApplication;
import com.ralnevan.hocalwire.HRNPressReaderModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * The start as on the phone, against a stub server on a free port: the launcher activity, the
 * device registered with that server (as a host's sign-in with a server URL does), then the reader
 * opened through the native module.
 */
public final class ReaderApp {
    public final StubServer server;
    public final Application app;
    public Activity reader;
    public Service service;

    /**
     * One server for the test run: the app's container and its registered service outlive a test
     * in the Robolectric sandbox, so they keep pointing at the server they were registered with.
     */
    private static StubServer shared;

    private static synchronized StubServer server() throws Exception {
        if (shared == null) {
            shared = StubServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
        }
        return shared;
    }

    public ReaderApp() throws Exception {
        server = server();
        app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity host = start(launch);
        AppContainer container = AppContainer.peekInstance();
        service = container.getAuthenticator().registerDevice(
                "http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx",
                container.getSettings().getServiceName());
        HRNPressReaderModule module = (HRNPressReaderModule) ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule("HRNPressReaderModule");
        module.hrnPressReaderLaunch();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) next = shadowOf(host).getNextStartedActivity();
        reader = start(next);
        settle(500);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public Router router() throws Exception {
        return (Router) reader.getClass().getMethod("getSecondRouter").invoke(reader);
    }

    /** Taps a view of the reader window that shows the given text (a nav bar button...). */
    public void tap(String text) {
        tap(reader.getWindow().getDecorView(), text);
    }

    /** Taps a view under root (a dialog's window...) that shows the given text. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            throw new AssertionError("Nothing shows " + text + ": " + texts);
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The articles the shown article list holds, once it has loaded some. */
    public List<Article> feedArticles() {
        List<Article> articles = new ArrayList<>();
        waitFor(() -> {
            articles.clear();
            RecyclerView list = reader.findViewById(ViewIds.recycler_view);
            if (list != null && list.getAdapter() instanceof ArticleListAdapter) {
                for (ListItem item : ((ArticleListAdapter) list.getAdapter()).getItems()) {
                    if (item.getItem() instanceof ArticleBlock) articles.add(((ArticleBlock) item.getItem()).getArticle());
                }
            }
            return !articles.isEmpty();
        });
        return articles;
    }

    /** Opens the home feed as the nav bar's Home button does (its click listener's call) and returns its articles. */
    public List<Article> openHomeFeed() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openDefaultHome(router());
        return feedArticles();
    }

    /** Leaves the reader (the server stays for the other tests of the run). */
    public void stop() {
        reader.finish();
    }

    /** Runs the main looper while background work goes on, until the condition holds or 10 s pass. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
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

    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(reader.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = String.valueOf(((TextView) view).getText()).trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
