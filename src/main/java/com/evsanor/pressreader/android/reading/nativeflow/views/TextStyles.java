/*
 * Applies the reader's text styles to TextViews. Every size is a fixed base in sp plus a user
 * scale step read from AppSettings through AppContainer, so one step changes every style by 1sp.
 * increaseTextScale and decreaseTextScale move that step between -3 and 3, save it and post a
 * TextSizeChangedEvent on RxBus. Views that were already styled keep their sizes until they are
 * styled again, and each styling method does nothing for a null view.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evsanor.pressreader.android.FontIds;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;

public final class TextStyles {
    /**
     * The single shared instance; the private constructor prevents any other from being made.
     */
    public static final TextStyles instance = new TextStyles();

    private TextStyles() {
        // Restrict to instance
    }

    public final int getBodyTextSize() {
        // E.g. scale -2 gives 14sp, and scale 3 gives 19sp.
        return 16 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative();
    }

    public final void styleBody(TextView target) {
        if (target == null) {
            return;
        }

        target.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBodyTextSize());
        // The bundled main font is set only when the font settings do not ask for the system font;
        // otherwise the view keeps its current typeface.
        if (!AppContainer.peekInstance().getCoreServices().getFontSettings().useSystemFont()) {
            target.setTypeface(ResourcesCompat.getFont(target.getContext(), FontIds.mainView));
        }

        // 1.2 multiplies the line height, with no extra spacing added.
        target.setLineSpacing(0, 1.2f);
    }

    /**
     * The views map to styles by position: title to setTitleSize (26sp bold), subtitle to
     * setSectionTitleSize (18sp), headline to setSubtitleSize (14sp) and caption to setQuoteSize
     * (16sp); null views are skipped.
     */
    public final void applyHeadingStyles(TextView title, TextView subtitle, TextView headline, TextView caption) {
        setTitleSize(title);
        setSectionTitleSize(subtitle);
        setSubtitleSize(headline);
        setQuoteSize(caption);
    }

    public final void setCaptionSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            target.setLineSpacing(0, 1.1f);
        }
    }

    public final void setBodySize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
        }
    }

    public final void setHeroTitleSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            target.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public final void setLargeTitleSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
        }
    }

    public final void setNormalSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            if (!AppContainer.peekInstance().getCoreServices().getFontSettings().useSystemFont()) {
                target.setTypeface(ResourcesCompat.getFont(target.getContext(), FontIds.mainView));
            }
        }
    }

    /**
     * sizeDp is used as an sp base, like the other sizes.
     */
    public final void setBoldTextSize(TextView target, int sizeDp) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDp + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            target.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public final void setOffsetTextSize(TextView target, int offset) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, offset + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
        }
    }

    public final void setTitleSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            target.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public final void setSubtitleSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
        }
    }

    public final void setHeadlineSize(TextView target) {
        if (target != null) {
            final int scale = AppContainer.peekInstance().getUserProvider().getTextViewScaleNative();

            // A null typeface with BOLD keeps the default family and asks for its bold style.
            target.setTypeface(null, Typeface.BOLD);
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22 + scale);

            target.setLineSpacing(0, 1.2f);
        }
    }

    public final void setSubheadlineSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            target.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public final void setSectionTitleSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            target.setLineSpacing(0, 1.2f);
        }
    }

    public final void setQuoteSize(TextView target) {
        if (target != null) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 + AppContainer.peekInstance().getUserProvider().getTextViewScaleNative());
            if (!AppContainer.peekInstance().getCoreServices().getFontSettings().useSystemFont()) {
                target.setTypeface(ResourcesCompat.getFont(target.getContext(), FontIds.mainView));
            }
            target.setLineSpacing(0, 1.3f);
        }
    }

    public final void decreaseTextScale() {
        AppSettings prefs = AppContainer.peekInstance().getUserProvider();
        int current = prefs.getTextViewScaleNative();

        // At -3 nothing is saved and no event is posted; from 0 the step becomes -1 and one event
        // goes out. The bound only stops further decreases, so a stored value already below -3
        // stays until it is increased.
        if (current <= -3) {
            return;
        }

        prefs.setTextViewScaleNative(--current);

        RxBus.getInstance().post(new TextSizeChangedEvent());
    }

    public final void increaseTextScale() {
        AppSettings prefs = AppContainer.peekInstance().getUserProvider();
        int current = prefs.getTextViewScaleNative();

        // The same bound at +3: at 3 nothing is saved and no event is posted.
        if (current >= 3) {
            return;
        }

        prefs.setTextViewScaleNative(++current);

        RxBus.getInstance().post(new TextSizeChangedEvent());
    }

    /**
     * Carries no data; it only signals that the stored scale changed.
     */
    public static final class TextSizeChangedEvent {

    }
}
