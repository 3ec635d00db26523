/*
 * Shows a page image preview using a front and a back image view, each with an overlay. It loads
 * the image with Glide and either swaps it in at once or slides the old side out and the new side
 * in. loadPage starts a load only for a new non-null URL and cancels any earlier pending request.
 * The Glide listener crops the result to the front image's size and posts each view change back to
 * the views. animateOverlays drives the overlays' alpha and this view's visibility together: both
 * hide methods use it to fade out, and a first show uses it to fade in.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.glide.util.GlideModels;

import pdf.odyssey.PdfDocumentController;

public class AnimatedPagePreview extends FrameLayout {

    private ImageView frontImage;
    private ImageView backImage;
    private View frontOverlay;
    private View backOverlay;
    /**
     * URL of the latest requested image. It is set to null on failure so that the same URL can be
     * requested again.
     */
    private String currentUrl;
    /**
     * The Glide request for currentUrl, kept so that a newer loadPage can cancel it.
     */
    private FutureTarget pendingRequest;
    /**
     * Passed to GlideModels.loadKey on each loadPage; it stays null until setPdfDocumentController
     * is called.
     */
    private PdfDocumentController pdfDocumentController;

    public AnimatedPagePreview(Context context) {
        super(context);
        initViews();
    }

    public AnimatedPagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AnimatedPagePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Combines a horizontal pixel offset slide, with no vertical movement, and a fade under one
     * duration. The set is created with shareInterpolator true, so both parts use the set's
     * interpolator.
     */
    private AnimationSet createSlideAnimation(float fromX, float toX, float fromAlpha, float toAlpha, int duration) {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translate = new TranslateAnimation(fromX, toX, 0, 0);
        AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
        animationSet.addAnimation(translate);
        animationSet.addAnimation(alpha);
        animationSet.setDuration(duration);
        return animationSet;
    }

    /**
     * Animates both overlays' alpha through the given values. Visibility is switched at the edge
     * where it matters. VISIBLE is applied at the start, to this view before the overlays, so the
     * fade-in can be seen. GONE is applied only at the end, to the overlays before this view, so
     * the fade-out plays first. Any other target visibility changes alpha only.
     */
    private void animateOverlays(int toVisibility, int animDuration, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(this::onAlphaUpdate);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (toVisibility == View.GONE) {
                    frontOverlay.setVisibility(toVisibility);
                    backOverlay.setVisibility(toVisibility);
                    setVisibility(toVisibility);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (toVisibility == View.VISIBLE) {
                    setVisibility(toVisibility);
                    frontOverlay.setVisibility(toVisibility);
                    backOverlay.setVisibility(toVisibility);
                }
            }
        });
        animator.start();
    }

    private void initViews() {
        // Inflates with this view as parent and attaches the result, so the four children can be
        // found by id right away.
        LayoutInflater.from(getContext()).inflate(ResIdsMain.animated_page_preview, this);
        frontImage = findViewById(ViewIds.page_preview_front_image);
        backImage = findViewById(ViewIds.page_preview_back_image);
        frontOverlay = findViewById(ViewIds.page_preview_front_overlay);
        backOverlay = findViewById(ViewIds.page_preview_back_overlay);
    }

    /**
     * Both overlays share one alpha value so they fade in step.
     */
    private void onAlphaUpdate(ValueAnimator animator) {
        float alpha = (Float) animator.getAnimatedValue();
        frontOverlay.setAlpha(alpha);
        backOverlay.setAlpha(alpha);
    }

    /**
     * Scales the bitmap to cover the front image's current size and crops what overflows. A bitmap
     * wider in proportion than the target is scaled to the target height and centred horizontally.
     * Any other bitmap is scaled to the target width and kept at the top, so its bottom is cut.
     * Example: a 200x100 bitmap in a 100x100 view gives 200*100 > 100*100, scale 100/100 = 1 and
     * dx = (100 - 200)*0.5 = -50, showing the middle 100 pixels. The source must be a
     * BitmapDrawable or the cast throws.
     */
    private Drawable cropToFit(Drawable source) {
        // prepare the transform matrix for fitting the source image to this view bounds
        int tWidth = frontImage.getWidth();
        int tHeight = frontImage.getHeight();
        if (tWidth == 0 || tHeight == 0) {
            // can't fit when target size is unknown
            return source;
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) source;

        Bitmap bm = bitmapDrawable.getBitmap();
        Matrix matrix = new Matrix();
        float sx = tWidth;
        float sy = tHeight;
        float dx = 0, dy = 0;
        // Cross-multiplying compares the aspect ratios without division. The test is true when the
        // bitmap's width/height is greater than tWidth/tHeight.
        if (bm.getWidth() * tHeight > bm.getHeight() * tWidth) {
            sx = sy = (float) tHeight / (float) bm.getHeight();
            dx = (tWidth - bm.getWidth() * sx) * 0.5f;
        } else {
            sx = sy = (float) tWidth / (float) bm.getWidth();
            dy = 0;
        }
        matrix.setScale(sx, sy);
        matrix.postTranslate((int) (dx + 0.5f), dy);

        // create a rescaled bitmap and apply the matrix to fit original content
        Bitmap transformedBitmap = Bitmap.createBitmap(tWidth, tHeight, bm.getConfig() != null ? bm.getConfig() : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(transformedBitmap);
        // Filtering smooths the scaled pixels and dithering reduces banding.
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bm, matrix, paint);
        canvas.setBitmap(null);
        return new BitmapDrawable(frontImage.getResources(), transformedBitmap);
    }

    public void loadPage(Article article, String imageUrl, boolean movingBack, boolean animate) {
        // A null URL, or the URL already loaded or loading, does nothing, so repeated calls for
        // the same page don't restart the load or the animation.
        if (imageUrl != null && !imageUrl.equals(currentUrl)) {
            if (pendingRequest != null) {
                // The older request is cancelled before it is replaced, so that only the newest
                // URL is meant to reach the views.
                pendingRequest.cancel(true);
            }
            currentUrl = imageUrl;
            // Submitted at original size, so the listener gets the full-resolution drawable for
            // cropToFit. Every view change in the callbacks is posted to the views rather than
            // done inline.
            pendingRequest = Glide.with(backImage.getContext())
                    .load(GlideModels.loadKey(pdfDocumentController, article, imageUrl))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Clearing currentUrl lets a later loadPage retry the same URL.
                            currentUrl = null;
                            post(() -> hideOnFailure());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Drawable cropped = cropToFit(resource);
                            if (!animate) {
                                frontImage.post(() -> showImmediately(cropped));
                                // Returning true marks the resource as handled here, so Glide does
                                // not also deliver it to the target.
                                return true;
                            }
                            // Both slides move half the view width. When moving back, the front
                            // overlay leaves to the left and the back overlay enters from the
                            // right; moving forward reverses this. Example: with width 600,
                            // halfWidth is 300. Moving back, the front goes from 0 to -300 while
                            // fading out over 400 ms, and the back goes from 300 to 0 while fading
                            // in over 266 ms.
                            int halfWidth = frontImage.getWidth() / 2;
                            AnimationSet frontSlide = createSlideAnimation(0, movingBack ? -halfWidth : halfWidth, 1, 0, 400);
                            AnimationSet backSlide = createSlideAnimation(movingBack ? halfWidth : -halfWidth, 0, 0, 1, 266);
                            frontSlide.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // When the front slide ends, the front image also takes the
                                    // new drawable, so front and back match before the next
                                    // transition.
                                    backImage.post(() -> applyImage(cropped));
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                private void applyImage(Drawable drawable) {
                                    frontImage.setImageDrawable(drawable);
                                    frontOverlay.setVisibility(View.VISIBLE);
                                }
                            });
                            // The slide starts from a post, so the image swap and both animations
                            // run on the view's thread together.
                            frontOverlay.post(() -> startSlide(cropped, frontSlide, backSlide));
                            return false;
                        }

                        private void hideOnFailure() {
                            hideImmediately();
                        }

                        private void showImmediately(Drawable drawable) {
                            frontImage.setImageDrawable(drawable);
                            backImage.setImageDrawable(drawable);
                            // Fades the preview in only if it was hidden; a preview that is
                            // already visible just swaps its images.
                            if (getVisibility() == View.GONE) {
                                animateOverlays(View.VISIBLE, 500, 0f, 1f);
                            }
                        }

                        private void startSlide(Drawable image, AnimationSet frontSlide, AnimationSet backSlide) {
                            // The back image gets the new drawable before either animation starts,
                            // so the incoming side already shows it.
                            backImage.setImageDrawable(image);
                            frontOverlay.startAnimation(frontSlide);
                            backOverlay.startAnimation(backSlide);
                        }
                    }).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    public void hideImmediately() {
        // A zero-length fade from 1 to 0 whose end callback sets the overlays and this view to
        // GONE.
        animateOverlays(View.GONE, 0, 1f, 0f);
    }

    public void hideAnimated() {
        // Same as hideImmediately but over 500 ms, so the preview fades out before it is set to
        // GONE.
        animateOverlays(View.GONE, 500, 1f, 0f);
    }

    public void setPdfDocumentController(PdfDocumentController pdfDocumentController) {
        // Read each time loadPage builds the Glide load key, so it should be set before loading.
        this.pdfDocumentController = pdfDocumentController;
    }
}
