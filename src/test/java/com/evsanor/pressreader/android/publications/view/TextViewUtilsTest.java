package com.evsanor.pressreader.android.publications.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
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
}
