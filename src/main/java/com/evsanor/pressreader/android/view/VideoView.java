/*
 * Inline media player built around the platform VideoView, with a control bar, seek bar, time
 * label, play/pause, replay and fullscreen buttons and a loading indicator. startPlayback sets the
 * source and starts it; once the player is prepared it wires up the touch, button and seek
 * listeners and starts a one-second progress loop that runs until stopPlayback removes it. The
 * fullscreen button animates the view's margins and size between the layout it had before and the
 * full screen, or closes the player through the cancel listener when it was opened in fullscreen
 * mode. Audio-only playback keeps the video surface transparent unless expanded, and tracking
 * events are sent on first start, on each play/pause tap and on completion.
 */
package com.evsanor.pressreader.android.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.evsanor.pressreader.android.MediaInfo;
import com.evsanor.pressreader.android.core.article.PageMediaItem;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.newspaperview.ColorIds;
import com.evsanor.pressreader.android.newspaperview.DrawableIds;
import com.evsanor.pressreader.android.newspaperview.ViewIds;
import com.evsanor.pressreader.android.newspaperview.LayoutIds;

@SuppressLint("ViewConstructor")
public class VideoView extends BaseVideoView {

    private LinearLayout controlBar;
    /**
     * Updates the time label and seek bar from the current position, then reposts itself on the
     * seek bar every 1000 ms; it starts in onPrepared and only stopPlayback removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            timeLabel.setText(String.format("%s", formatTime(videoView.getCurrentPosition())));
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    private MediaInfo trackingInfo;
    private android.widget.VideoView videoView;
    private TextView timeLabel;
    private SeekBar seekBar;
    private ImageView playButton;
    private ImageView fullscreenButton;
    private ImageView replayButton;
    private View loadingView;
    /**
     * Margins and size from before the latest expansion, which the collapse animation returns to.
     */
    private CoordinatorLayout.LayoutParams savedLayoutParams;

    private TrackerDispatcher tracker = AppContainer.peekInstance().getPermissionsAdapter();

    private boolean audioOnly;

    /**
     * fullscreenMode and listener are fields inherited from BaseVideoView; they are set before the
     * views are inflated.
     */
    public VideoView(Context context, boolean fullscreen, boolean audioOnly, BaseVideoView.OnCancelListener listener, MediaInfo trackingInfo) {
        super(context);
        this.trackingInfo = trackingInfo;
        fullscreenMode = fullscreen;
        this.audioOnly = audioOnly;
        this.listener = listener;
        initViews(context);
    }

    /**
     * Time is in milliseconds: 125000 gives 2 minutes and 125 % 60 = 5 seconds, shown as "2:05".
     * Minutes are not wrapped into hours, so 3725000 gives "62:05".
     */
    public String formatTime(int time) {
        int minutes = time / 60000;
        int seconds = ((time / 1000) % 60);
        return String.format("%d:%02d", minutes, seconds);
    }

    @Override
    public boolean isExpanded() {
        return fullscreenMode || expanded;
    }

    @Override
    public void startPlayback(String url) {

        videoView.setVideoPath(url);
        videoView.requestFocus();
        videoView.start();
        replayButton.setVisibility(View.GONE);
        // Playback starts at once, so the button shows pause before the player is even prepared.
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        
        // Audio-only: the control bar and spinner are shown while loading, play and fullscreen are
        // hidden, and the video surface is transparent unless the player is in fullscreen mode.
        if (audioOnly) {
            controlBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            fullscreenButton.setVisibility(View.GONE);
            if (!fullscreenMode) {
                videoView.setAlpha(0f);
            }
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                
                loadingView.setVisibility(View.GONE);
                // Play reappears once prepared; fullscreen stays hidden for audio-only playback.
                playButton.setVisibility(View.VISIBLE);

                // A tap toggles the control bar for video; a shown bar hides itself after 3 s
                // unless tapped away first. Returning expanded consumes touches only while
                // expanded, so inline touches carry on to other views.
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!audioOnly && event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (controlBar.getVisibility() == View.GONE) {
                                controlBar.setVisibility(View.VISIBLE);
                                controlBar.postDelayed(hideControlsTask, 3000);
                            } else {
                                controlBar.setVisibility(View.GONE);
                                controlBar.removeCallbacks(hideControlsTask);
                            }
                        }
                        return expanded;
                    }
                });

                // Max is the duration in milliseconds, so seek bar progress and seekTo share that
                // unit.
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.postDelayed(progressUpdater, 1000);

                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is read from the MediaPlayer itself; the replay overlay
                        // appears on pause only for inline video.
                        if (mediaPlayer.isPlaying()) {
                            playButton.setImageResource(android.R.drawable.ic_media_play);
                            videoView.pause();
                            if (!isExpanded() && !audioOnly) {
                                replayButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            resumePlayback();
                        }

                        // The same action is tracked whether the tap paused or resumed.
                        tracker.trackPageAction(audioOnly ? PageMediaItem.MediaType2.audio : PageMediaItem.MediaType2.video, "pauseReStart", trackingInfo.getSourceId(), trackingInfo.getIssueId(), trackingInfo.getArticleId());
                    }
                });

                replayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resumePlayback();
                    }
                });

                fullscreenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opened in fullscreen mode, the button closes the player through the
                        // listener rather than animating.
                        if (fullscreenMode) {
                            if (playbackStarted) {
                                listener.onCancel();
                            }
                            return;
                        }
                        // The view's current params are animated in place, so they must be margin
                        // params.
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                        ValueAnimator va = createAnimator();
                        Point screenSize = DisplayUtils.getScreenSize(getContext());
                        // Expanding always makes the video visible; collapsing hides it again for
                        // audio-only.
                        if (!expanded) {
                            videoView.setAlpha(1f);
                            animateToFullscreen(lp, va, screenSize);
                        } else {
                            animateToOriginal(lp, va, screenSize);
                            if (audioOnly) {
                                videoView.setAlpha(0f);
                            }
                        }
                        // The flag flips at once while the animation still runs, so a second tap
                        // reverses from the new state.
                        expanded = !expanded;
                    }
                });

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only user drags seek, so the progress loop's own setProgress calls never
                        // trigger a seek.
                        if (b)
                            mediaPlayer.seekTo(i);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                mediaPlayer.setOnCompletionListener(player ->
                        tracker.trackPageAction(audioOnly ? PageMediaItem.MediaType2.audio : PageMediaItem.MediaType2.video, "complete", trackingInfo.getSourceId(), trackingInfo.getIssueId(), trackingInfo.getArticleId()));

                tracker.trackPageAction(audioOnly ? PageMediaItem.MediaType2.audio : PageMediaItem.MediaType2.video, "firstStart", trackingInfo.getSourceId(), trackingInfo.getIssueId(), trackingInfo.getArticleId());
            }

            private void resumePlayback() {
                playButton.setImageResource(android.R.drawable.ic_media_pause);
                videoView.start();
                replayButton.setVisibility(View.GONE);
            }
        });
        // Fullscreen mode starts directly at screen size with zero margins and counts as expanded
        // from the start.
        if (fullscreenMode) {
            fullscreenButton.setImageResource(DrawableIds.ic_fullscreen_exit);
            expanded = true;
            Point screenSize = DisplayUtils.getScreenSize(getContext());
            ViewGroup.MarginLayoutParams lp = new CoordinatorLayout.LayoutParams(screenSize.x, screenSize.y);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            setLayoutParams(lp);
        }
        // Set last, so the fullscreen button can close the player only after this method has
        // finished.
        playbackStarted = true;
    }

    private ValueAnimator createAnimator() {
        // Runs from 0 to 1 over 350 ms, accelerating; a new animator per tap keeps old update
        // listeners from piling up.
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(350);
        va.setInterpolator(new AccelerateInterpolator());
        va.setRepeatCount(0);
        return va;
    }

    private void animateToFullscreen(final ViewGroup.MarginLayoutParams mlp, ValueAnimator va, final Point mScreenSize) {
        // Created once, then refreshed on every expansion, so collapsing returns to the layout
        // from just before the latest expansion.
        if (savedLayoutParams == null)
            savedLayoutParams = new CoordinatorLayout.LayoutParams(mlp.width, mlp.height);
        savedLayoutParams.leftMargin = mlp.leftMargin;
        savedLayoutParams.topMargin = mlp.topMargin;
        savedLayoutParams.width = mlp.width;
        savedLayoutParams.height = mlp.height;

        ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float progress = (float) valueAnimator.getAnimatedValue();

                // Margins shrink to 0 and size grows to the screen: with leftMargin 40, width 300
                // and screen width 1080, progress 0.5 gives margin 20 and width 690.
                mlp.leftMargin = savedLayoutParams.leftMargin - (int) (savedLayoutParams.leftMargin * progress);
                mlp.topMargin = savedLayoutParams.topMargin - (int) (savedLayoutParams.topMargin * progress);
                mlp.width = savedLayoutParams.width + (int) ((mScreenSize.x - savedLayoutParams.width) * progress);
                mlp.height = savedLayoutParams.height + (int) ((mScreenSize.y - savedLayoutParams.height) * progress);
                setLayoutParams(mlp);
            }
        };

        va.addUpdateListener(listener);
        fullscreenButton.setImageResource(DrawableIds.ic_fullscreen_exit);
        va.start();
    }

    private void animateToOriginal(final ViewGroup.MarginLayoutParams mlp, ValueAnimator va, final Point mScreenSize) {
        ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float progress = (float) valueAnimator.getAnimatedValue();

                // The reverse path: with the same numbers, progress 0.5 gives margin 20 and width
                // 1080 - 390 = 690, ending at the saved values.
                mlp.leftMargin = (int) (savedLayoutParams.leftMargin * progress);
                mlp.topMargin = (int) (savedLayoutParams.topMargin * progress);
                mlp.width = mScreenSize.x - (int) ((mScreenSize.x - savedLayoutParams.width) * progress);
                mlp.height = mScreenSize.y - (int) ((mScreenSize.y - savedLayoutParams.height) * progress);
                setLayoutParams(mlp);
            }
        };
        va.addUpdateListener(listener);
        fullscreenButton.setImageResource(DrawableIds.ic_fullscreen);
        va.start();
    }

    @Override
    public void stopPlayback(ViewGroup root) {
        // The progress loop is removed first, so no further update runs against a stopped player.
        seekBar.removeCallbacks(progressUpdater);
        videoView.stopPlayback();
    }

    @Override
    public void onBoundsChanged(RectF bounds) {
    }

    /**
     * Posted 3 s after the bar is shown by a tap, and removed when a tap hides it first.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            controlBar.setVisibility(View.GONE);
        }
    };

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this view, so the lookups below find its children.
        inflater.inflate(LayoutIds.video_view, this);

        videoView = findViewById(ViewIds.video_view);
        controlBar = findViewById(ViewIds.control_bar);
        timeLabel = findViewById(ViewIds.time_label);
        seekBar = findViewById(ViewIds.seek_bar);
        playButton = findViewById(ViewIds.play_button);
        fullscreenButton = findViewById(ViewIds.fullscreen_button);
        replayButton = findViewById(ViewIds.replay_button);
        loadingView = findViewById(ViewIds.loading_view);

        // Tints the seek bar's progress drawable with the video seek bar colour, using multiply
        // blending.
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(ColorIds.video_seek_bar), PorterDuff.Mode.MULTIPLY);

    }
}
