package com.evsanor.pressreader.android.di.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.media.MediaBrowserServiceCompat;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.events.UserSubscriptionLoadedEvent;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.radio.v2.service.RadioService;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.testing.ShadowMediaSessionService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The page reader's listen button opens the player, which loads the issue's radio sections
 * from the server and plays its first article; Next and Previous show each article's title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaSessionService.class)
public class AudioPlayerControllerTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void listeningPlaysTheFirstArticleOfTheServersRadioIssue() throws Exception {
        // Listening is for subscribers of an online service: the device's service is taken as
        // online, and the server (which sells nothing) is overruled by a paid status, as test code may.
        app.service.setOffline(false);
        Intent issue = OpenNewspaperHelperTest.openIssue(app, "dled");
        app.waitFor(() -> !(AppContainer.peekInstance().getLibraryRepo().getCurrentValue(app.service) instanceof Resource.Loading));
        IssueAccessState paid = new IssueAccessState();
        paid.setSubscribed(true);
        RxBus.getInstance().post(new UserSubscriptionLoadedEvent(app.service, paid));

        // The phone's part: the system binds the player's media browser to the radio service, and
        // its media framework plays any audio address for a minute.
        RadioService radio = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app.app).setComponentNameAndServiceForBindService(new ComponentName(app.app, RadioService.class),
                radio.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        List<String> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });

        Activity reader = app.launch(issue);
        View listen = reader.findViewById(R.id.radio);
        assertTrue("the listen button", app.waitFor(() -> listen.getVisibility() == View.VISIBLE && listen.isEnabled()));
        listen.performClick();

        MediaControllerCompat session = new MediaControllerCompat(app.app, radio.getSessionToken());
        assertTrue("playing", app.waitFor(() -> session.getPlaybackState() != null
                && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING));
        // While it plays, the play/pause button shows the pause icon.
        ImageView playPause = reader.findViewById(R.id.btn_play_pause);
        assertTrue(app.waitFor(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause));
        List<String> shown = ReaderApp.texts(reader.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Harbour bridge reopens after two years of repairs"));
        assertTrue("the player's controls on screen", reader.findViewById(R.id.btn_next).getHeight() > 0);
        assertEquals(1, played.size());
        assertTrue(played.get(0), played.get(0).startsWith("http://127.0.0.1:" + app.server.port() + "/radio/"));

        // Next, Next, Previous: each article's title on the player's page.
        reader.findViewById(R.id.btn_next).performClick();
        assertTrue(shownTitle(reader), app.waitFor(() -> shownTitle(reader).equals("Library extends evening hours for exam season")));
        reader.findViewById(R.id.btn_next).performClick();
        assertTrue(shownTitle(reader), app.waitFor(() -> shownTitle(reader).equals("Grain exporters report a record spring quarter")));
        reader.findViewById(R.id.btn_previous).performClick();
        assertTrue(shownTitle(reader), app.waitFor(() -> shownTitle(reader).equals("Library extends evening hours for exam season")));

        // Stop: the service releases its session, and the player's elapsed time stops with it.
        TextView elapsed = reader.findViewById(R.id.elapsed_time);
        assertTrue("counting", app.waitFor(() -> !elapsed.getText().toString().equals("0:00")));
        String stoppedAt = elapsed.getText().toString();
        reader.findViewById(R.id.btn_stop).performClick();
        app.settle(3000);
        assertEquals(stoppedAt, elapsed.getText().toString());
    }

    private static String shownTitle(Activity reader) {
        View page = ((ViewSwitcher) reader.findViewById(R.id.view_switcher)).getCurrentView();
        return ((TextView) page.findViewById(R.id.article_title)).getText().toString();
    }
}
