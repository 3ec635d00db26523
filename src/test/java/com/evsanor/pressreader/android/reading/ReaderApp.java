package com.evsanor.pressreader.android.reading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.sdk.MainActivity;
import com.evsanor.sdk.PressReader;
import com.facebook.react.ReactApplication;
import com.ralnevan.hocalwire.HRNPressReaderModule;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * The start as on the phone, against a stub server on a free port, for each test
 * ({@code @Rule public final ReaderApp app = new ReaderApp();}): the launcher activity, the device
 * registered with that server (as a host's sign-in with a server URL does), then the reader opened
 * through the native module.
 */
public final class ReaderApp extends ExternalResource {
    public StubServer server;
    public Application app;
    /** The host's launcher activity. */
    public Activity host;
    public Activity reader;
    public Service service;

    private boolean wifi;
    private boolean signedOut;
    /** The activities started so far, the front one last. */
    private final List<Activity> activities = new ArrayList<>();

    /**
     * One server for the test run: the app's container and its registered service outlive a test
     * in the Robolectric sandbox, so they keep pointing at the server they were registered with.
     */
    private static StubServer shared;

    private static synchronized StubServer sharedServer() throws Exception {
        if (shared == null) {
            shared = StubServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
        }
        return shared;
    }

    /** The phone is on Wi-Fi (Robolectric's default network is mobile data). */
    public ReaderApp onWifi() {
        wifi = true;
        return this;
    }

    /**
     * Only the launcher activity, with no account (none left from an earlier test: the container is
     * static), against a server of the test's own, for tests that sign in themselves (they register
     * the same user again). Commands start their activities from the launcher activity.
     */
    public ReaderApp signedOut() {
        signedOut = true;
        return this;
    }

    @Override
    protected void before() throws Exception {
        server = signedOut ? StubServer.start(0) : sharedServer();
        app = RuntimeEnvironment.getApplication();
        startManifestProviders(app);
        if (wifi) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppContainer container = AppContainer.peekInstance();
        if (signedOut) {
            ServiceRepository account = container.getAccount();
            for (Service s : new ArrayList<>(account.getAllServices())) account.removeService(s.getName(), false);
            PressReader.Companion.storeContextReference(new WeakReference<>(host));
            return;
        }
        service = container.getAuthenticator().registerDevice(dqUrl(), container.getSettings().getServiceName());
        // The app orders an issue only through a service its reachability list holds (IssueOrderHelper.chooseService);
        // the list learns of the new account from the account's event on a worker thread, and an order before that goes
        // to the app's own server setting (productive_server_url), where this server is not, and ends there. On the
        // phone the sign-in is done long before a tap; here the start ends when the list holds the account.
        waitFor(() -> container.getSubscriptionsProvider().isReachable(service));
        HRNPressReaderModule module = (HRNPressReaderModule) ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule("HRNPressReaderModule");
        module.hrnPressReaderLaunch();
        reader = launch(nextStarted(host));
        settle(500);
    }

    /**
     * Runs the main looper a little before the test ends: Robolectric drops what is left on it, and
     * an Rx observeOn(main) of the app's static parts whose drain is dropped stays stuck in the
     * tests that follow. Leaves the reader; the shared server stays for the other tests of the run.
     */
    @Override
    protected void after() {
        settle(500);
        if (reader != null) reader.finish();
        if (signedOut) server.stop();
    }

    /**
     * The phone creates the manifest's androidx.startup provider as the app starts, and it runs the
     * initializers its meta-data names (Joda's zone data); Robolectric creates no manifest provider.
     */
    public static void startManifestProviders(Application app) {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    /** The server's address with the given path. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    /** The server's XML service, the one the device is registered with. */
    public String dqUrl() {
        return url("/services/DeliveryQueue.ashx");
    }

    /** Posts one XML request ({@code <request type=..>..</request>}) to the server, returns its answer. */
    public String dq(String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(dqUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<nd>" + request + "</nd>").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts an activity as the system would (for a tapped notification, a link...). */
    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            activities.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked for, from the application or the given activity. */
    public Intent nextStarted(Activity from) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null || from == null ? next : shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activities the app has asked for, as the system would; returns the one in front. */
    public Activity follow() {
        while (true) {
            Intent next = shadowOf(app).getNextStartedActivity();
            for (int i = activities.size() - 1; next == null && i >= 0; i--) {
                next = shadowOf(activities.get(i)).getNextStartedActivity();
            }
            if (next == null) break;
            if (next.getComponent() != null) launch(next);
        }
        activities.removeIf(activity -> activity.isFinishing() || activity.isDestroyed());
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The reader's screens (its second router). */
    public Router router() {
        return ((MainActivity) reader).getSecondRouter();
    }

    /** The reader's dialogs and sheets (its first router). */
    public Router firstRouter() {
        return ((MainActivity) reader).getFirstRouter();
    }

    /** The controller on top of the router, or null. */
    public static Controller topOf(Router router) {
        return router == null || router.getBackstackSize() == 0 ? null
                : router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    /** Taps a view of the reader window that shows the given text (a nav bar button...). */
    public void tap(String text) {
        tap(reader.getWindow().getDecorView(), text);
    }

    /** Taps a view under root (a dialog's window...) that shows the given text. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("Nothing shows " + text + ": " + texts(root));
        if (touchLink(view)) return;
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** A text with a link: a finger's touch on the link's first letter (false when it has none). */
    public static boolean touchLink(View view) {
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) return false;
        TextView text = (TextView) view;
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        Layout layout = text.getLayout();
        if (links.length == 0 || layout == null) return false;
        int start = spanned.getSpanStart(links[0]);
        int line = layout.getLineForOffset(start);
        float x = text.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + 1)) / 2;
        float y = text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        touch(text, x, y);
        return true;
    }

    /** A finger's touch (down, then up) at x, y in the view's own coordinates. */
    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The shown text view under root with the given text, or null. */
    public static View find(View view, String text) {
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

    /** The first shown view of the type under root, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A card of the shown article list, made and bound by the list's own adapter. */
    public View feedCard(int position) {
        RecyclerView list = reader.findViewById(ViewIds.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The items of the first article list under root (none while it has no adapter). */
    public static List<Object> items(View root) {
        List<Object> items = new ArrayList<>();
        RecyclerView list = root.findViewById(ViewIds.recycler_view);
        if (list != null && list.getAdapter() instanceof ArticleListAdapter) {
            for (ListItem item : ((ArticleListAdapter) list.getAdapter()).getItems()) items.add(item.getItem());
        }
        return items;
    }

    /** The articles the first article list under root holds, once it has loaded some. */
    public List<Article> feedArticles(View root) {
        List<Article> articles = new ArrayList<>();
        waitFor(() -> {
            articles.clear();
            for (Object item : items(root)) {
                if (item instanceof ArticleBlock) articles.add(((ArticleBlock) item).getArticle());
            }
            return !articles.isEmpty();
        });
        return articles;
    }

    /** The articles the shown article list holds, once it has loaded some. */
    public List<Article> feedArticles() {
        return feedArticles(reader.getWindow().getDecorView());
    }

    /** Opens the home feed as the nav bar's Home button does (its click listener's call) and returns its articles. */
    public List<Article> openHomeFeed() throws Exception {
        AppContainer.peekInstance().getThemeHolder().openDefaultHome(router());
        return feedArticles();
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

    /** The texts of the reader window's shown text views, in layout order. */
    public List<String> texts() {
        return texts(reader.getWindow().getDecorView());
    }

    /** The texts of the shown text views under root (a window's decor view...), in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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
