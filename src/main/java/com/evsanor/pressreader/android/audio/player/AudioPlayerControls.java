package com.evsanor.pressreader.android.audio.player;

import android.content.Context;

import com.evsanor.pressreader.android.radio.model.RadioArticle;

/**
 * What the radio's PlaybackController drives: a media player for recorded audio (AudioPlayer) or
 * text-to-speech (PlayerAdapter). Speeds are percentages, 100 being normal.
 */
public interface AudioPlayerControls {

    void prepare(Context context, String language, boolean resume);

    void load(Context context, RadioArticle article);

    void start();

    void pause();

    void reset();

    void release();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    void seekTo(long position);

    int getPlaybackSpeed();

    void setSpeed(int speed);
}
