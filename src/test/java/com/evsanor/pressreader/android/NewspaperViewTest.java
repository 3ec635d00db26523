package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: the downloaded issue opens in the page reader on its first page and turns to the next. */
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

        assertTrue(pages[0].scrollToNext());
        assertTrue("next page", app.waitFor(() -> pages[0].getCurrentPage().getNumber() > 1));
        // The toolbar's label follows the page.
        TextView label = reader.findViewById(R.id.page_number);
        assertTrue(label.getText().toString(), app.waitFor(() -> label.getText().toString().contains("Page 2 of ")));
    }
}
