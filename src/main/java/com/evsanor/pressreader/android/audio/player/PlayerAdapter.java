/*
 * Adapts an ArticleSpeaker to the AudioPlayerControls interface by forwarding playback calls and
 * turning speech callbacks into Handler messages. prepare creates the speaker with the user's
 * stored playback rate. It must run before any other method, because each of them dereferences
 * player. After that, load sets the language and hands over an article. The caller learns of
 * progress, completion and failures only through the what codes posted to the handler.
 */
package com.evsanor.pressreader.android.audio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.radio.model.RadioArticle;
import com.evsanor.pressreader.android.readaloud.pacing.ArticleSpeaker;

public class PlayerAdapter implements AudioPlayerControls {

    private ArticleSpeaker player;
    private Handler handler;

    public PlayerAdapter(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getPlaybackSpeed() {
        return player.getSpeechRate();
    }

    @Override
    public void setSpeed(int progressValue) {
        player.setPace(progressValue);
    }

    @Override
    public void prepare(Context context, String language, boolean strictVoice) {
        // Each callback posts a Message that carries only a what code; onInitialized posts
        // nothing.
        player = new ArticleSpeaker(context, language, AppContainer.peekInstance().getUserProvider().getPlaybackRate(), strictVoice, new ArticleSpeaker.SpeechCallback() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onIndexChanged() {
                handler.sendMessage(Message.obtain(null, 106));
            }

            @Override
            public void onFinished() {
                handler.sendMessage(Message.obtain(null, 102));
            }

            @Override
            public void onUnsupportedLanguage() {
                handler.sendMessage(Message.obtain(null, 104));
            }

            @Override
            public void onInitFailed() {
                handler.sendMessage(Message.obtain(null, 103));
            }
        });
    }

    @Override
    public void load(Context context, RadioArticle item) {
        // Falls back to "en" when there is no source article or it has no source; a language read
        // from the source is passed on as is.
        String lang = item.getSourceArticle() != null && item.getSourceArticle().getSource() != null ? item.getSourceArticle().getSource().getLanguage() : "en";
        player.setLanguage(lang);
        player.loadArticle(item.getSourceArticle());
        // Posted right after loadArticle returns, separately from the codes the speaker callbacks
        // send later.
        handler.sendMessage(Message.obtain(null, 105));
    }

    @Override
    public long getCurrentPosition() {
        return player.getElapsedMillis();
    }

    @Override
    public long getDuration() {
        return player.getTotalMillis();
    }

    @Override
    public boolean isPlaying() {
        // Derived only from the speaker's pause flag; no separate playing state is kept here.
        return !player.isPaused();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void release() {
        // Stops, resets, then shuts down, in that order. player is not cleared, so reuse needs
        // prepare to build a new speaker.
        player.stopSpeaking();
        player.reset();
        player.shutdown();
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void start() {
        player.resume();
    }

    @Override
    public void seekTo(long progress) {
        player.seekTo(progress);
    }
}
