package com.evsanor.pressreader.android.readaloud.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.radio.events.ArticleChangedEvent;
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader;
import com.evsanor.pressreader.android.radio.model.RadioPreconditions;
import com.evsanor.pressreader.android.radio.model.RadioSection;
import com.evsanor.pressreader.android.radio.v2.service.RadioService;
import com.evsanor.sdk.PressReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stub.server.StubServer;

/**
 * The player's queue over the server's radio issue of the Daily Ledger of 3 May 2024 (News:
 * two articles, Business: one): where it starts, and the moves of the player's buttons across
 * sections, up to the ends of the issue.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePresenterTest {
    private static final String BRIDGE = "Harbour bridge reopens after two years of repairs";
    private static final String LIBRARY = "Library extends evening hours for exam season";
    private static final String GRAIN = "Grain exporters report a record spring quarter";

    private StubServer server;
    private Service service;
    private RadioItemLoader loader;
    private final List<String> moves = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PressReader.get(app);
        AppContainer container = AppContainer.peekInstance();
        String name = container.getSettings().getServiceName();
        // The container outlives one test: the device account of an earlier server goes first.
        container.getAccount().removeService(name, false);
        service = container.getAuthenticator().registerDevice(
                "http://127.0.0.1:" + server.port() + "/services/DeliveryQueue.ashx", name);
        loader = Robolectric.buildService(RadioService.class).create().get().getRadioRepository();
    }

    @After
    public void stop() {
        server.stop();
    }

    private IssuePresenter load(RadioPreconditions start) throws Exception {
        IssuePresenter queue = new IssuePresenter(null, service, loader, "dled",
                new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20240503"), start);
        List<Object> loaded = new ArrayList<>();
        queue.subscribeItems(loaded::add, loaded::add);
        queue.subscribeReady(this::record);
        assertTrue("the issue loads", idleUntil(() -> !loaded.isEmpty()));
        assertTrue(String.valueOf(loaded.get(0)), queue.getSections() != null);
        return queue;
    }

    /** The article a move lands on, and its reason (which way the player's page slides). */
    private void record(ArticleChangedEvent event) {
        moves.add(event.getArticle().getTitle() + " " + event.getReason().getClass().getSimpleName());
    }

    /** The moves the queue reported for the buttons pressed since the last call. */
    private List<String> moves() {
        idleUntil(() -> false, 200);
        List<String> done = new ArrayList<>(moves);
        moves.clear();
        return done;
    }

    @Test
    public void nextAndPreviousCrossSectionsAndStopAtTheEnds() throws Exception {
        IssuePresenter queue = load(new RadioPreconditions(null, 0));
        List<String> sections = new ArrayList<>();
        for (RadioSection section : queue.getSections()) sections.add(section.getTitle());
        assertEquals(Arrays.asList("News", "Business"), sections);

        // Next article, twice: into the next section; at the issue's last article, "empty".
        queue.nextPage();
        queue.nextPage();
        queue.nextPage();
        assertEquals(Arrays.asList(LIBRARY + " PendingState", GRAIN + " PendingState", GRAIN + " EmptyState"), moves());

        // Previous article: back to the last article of the previous section.
        queue.startPlayback();
        assertEquals(Collections.singletonList(LIBRARY + " FailedState"), moves());

        // Previous section: none before the first; next section; then back to the first's start.
        queue.stopPlayback();
        queue.previousPage();
        queue.stopPlayback();
        assertEquals(Arrays.asList(GRAIN + " ReadyState", BRIDGE + " CancelledState"), moves());

        // No article before the first.
        queue.startPlayback();
        assertEquals(Collections.emptyList(), moves());
    }

    @Test
    public void theQueueStartsAtTheReadersArticleBeforeItsPage() throws Exception {
        // The reader's article (its key, in any case) wins over its page (page 2 holds the Business article).
        IssuePresenter queue = load(new RadioPreconditions("DLED2024050302", 2));
        queue.reload();
        assertEquals(Collections.singletonList(LIBRARY + " CompletedState"), moves());
    }

    @Test
    public void theListeningPositionIsSavedAndRestored() throws Exception {
        IssuePresenter queue = load(new RadioPreconditions(null, 0));
        queue.nextPage();
        moves();
        // Closing the player saves where it stood; the issue loaded again starts there.
        queue.release();
        IssuePresenter again = load(new RadioPreconditions(null, 0));
        again.reload();
        assertEquals(Collections.singletonList(LIBRARY + " CompletedState"), moves());
        // Back to the first article for the other tests, which share the saved positions.
        again.startPlayback();
        again.release();
    }

    /** With no library item, the issue is read aloud in the language of its own title (the French one here). */
    @Test
    public void anIssueFetchedByCidReadsInItsCatalogLanguage() throws Exception {
        assertTrue("the catalog syncs",
                idleUntil(() -> AppContainer.peekInstance().getCatalogMetaProvider().findByCid("cnpo") != null));
        IssuePresenter queue = new IssuePresenter(null, service, loader, "cnpo",
                new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20240503"), null);
        List<Object> loaded = new ArrayList<>();
        queue.subscribeItems(loaded::add, loaded::add);
        assertTrue("the issue loads", idleUntil(() -> !loaded.isEmpty()));
        assertEquals("fr", queue.getIssueTitle());
    }

    private static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        return idleUntil(condition, 20_000);
    }

    /** Runs the main looper while the request goes on in the background. */
    private static boolean idleUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
