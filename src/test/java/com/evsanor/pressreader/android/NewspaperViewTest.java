package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: the downloaded issue opens in the page reader on its first page and turns to the next. */
@RunWith(RobolectricTestRunner.class)
public class NewspaperViewTest {
    private ReaderStart start;

    @Before
    public void setUp() throws Exception {
        start = new ReaderStart();
    }

    @After
    public void tearDown() {
        start.stop();
    }

    @Test
    public void theIssueOpensOnItsFirstPageAndTurnsToTheNext() throws Exception {
        Activity reader = ReaderStart.start(OpenNewspaperHelperTest.openIssue(start, "dled"));
        assertFalse(reader.isFinishing());

        BaseRenderView[] pages = new BaseRenderView[1];
        assertTrue("pages shown", start.waitFor(() -> {
            pages[0] = find(reader.getWindow().getDecorView());
            return pages[0] != null && pages[0].getCurrentPage() != null;
        }));
        assertEquals(1, pages[0].getCurrentPage().getNumber());

        assertTrue(pages[0].scrollToNext());
        assertTrue("next page", start.waitFor(() -> pages[0].getCurrentPage().getNumber() > 1));
    }

    private static BaseRenderView find(View view) {
        if (view instanceof BaseRenderView && view.isShown()) return (BaseRenderView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BaseRenderView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
