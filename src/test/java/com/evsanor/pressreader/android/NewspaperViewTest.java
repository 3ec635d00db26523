package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J24: the downloaded issue opens in the page reader on its first page, with room for the page, and
 * turns to the next; its table of contents lists the sections and opens one.
 */
@RunWith(RobolectricTestRunner.class)
public class NewspaperViewTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void theIssueOpensOnItsFirstPageAndTurnsToTheNext() throws Exception {
        Activity reader = app.launch(OpenNewspaperHelperTest.openIssue(app, "dled"));
        assertFalse(reader.isFinishing());

        BaseRenderView[] pages = new BaseRenderView[1];
        assertTrue("pages shown", app.waitFor(() -> {
            pages[0] = ReaderApp.find(reader.getWindow().getDecorView(), BaseRenderView.class);
            return pages[0] != null && pages[0].getCurrentPage() != null;
        }));
        assertEquals(1, pages[0].getCurrentPage().getNumber());
        // The stand-in's articles are long enough to read: page 1 keeps both of its News articles.
        assertEquals(2, pages[0].getCurrentPage().getArticles().size());
        assertTrue("room for the page", pages[0].getHeight() > reader.getWindow().getDecorView().getHeight() / 3);

        assertTrue(pages[0].scrollToNext());
        assertTrue("next page", app.waitFor(() -> pages[0].getCurrentPage().getNumber() > 1));
        // The toolbar's label follows the page.
        TextView label = reader.findViewById(R.id.page_number);
        assertTrue(label.getText().toString(), app.waitFor(() -> label.getText().toString().contains("Page 2 of ")));

        reader.findViewById(R.id.page_slider_button).performClick();
        PopupWindow[] contents = new PopupWindow[1];
        assertTrue("the contents list the sections", app.waitFor(() -> {
            contents[0] = shadowOf(app.app).getLatestPopupWindow();
            return contents[0] != null && ReaderApp.texts(contents[0].getContentView()).containsAll(Arrays.asList("News", "Business"));
        }));
        ReaderApp.tap(contents[0].getContentView(), "News");
        assertTrue("the section's page", app.waitFor(() -> pages[0].getCurrentPage().getNumber() == 1));
    }
}
