package com.evsanor.pressreader.android.publications.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Publication headers (details screen, issue order page) pass "" when there is no masthead logo:
 * the title must then be shown as text, with no leading image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextViewUtilsTest {

    @Test
    public void emptyLogoUrlShowsTheTitle() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());

        TextViewUtils.setLeadingImageOrText(view, "", "Daily Times");

        assertEquals("Daily Times", view.getText().toString());
        assertNull(view.getCompoundDrawables()[0]);
    }

    /** A masthead logo that fails to load gives way to the title as text. */
    @Test
    public void aLogoThatFailsToLoadShowsTheTitle() throws InterruptedException {
        TextView view = new TextView(RuntimeEnvironment.getApplication());

        TextViewUtils.setLeadingImageOrText(view, "file:///no/such/logo.png", "Daily Times");
        for (int i = 0; i < 100 && view.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Daily Times", view.getText().toString());
    }
}
