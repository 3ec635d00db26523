package com.evsanor.pressreader.android.mylibrary;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J49: the nav bar's Library button shows My Library with the downloaded issue, which opens from there. */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {
    @Rule
    public final ReaderApp app = new ReaderApp().onWifi();

    @Test
    public void theLibraryButtonShowsTheDownloadedIssue() throws Exception {
        OpenNewspaperHelperTest.openIssue(app, "dled");

        View button = app.reader.findViewById(com.rani.android.R.id.navigation_button_library);
        // The button takes its clicks on its inner container.
        button.findViewById(com.rani.android.R.id.container).performClick();
        boolean shown = app.waitFor(() -> ReaderApp.topOf(app.router()) instanceof MyLibraryController);
        assertTrue("my library", shown);
        View screen = ReaderApp.topOf(app.router()).getView();
        DownloadedView downloads = screen.findViewById(com.rani.android.R.id.downloadsView);
        assertTrue("the issue is listed", app.waitFor(() -> count(downloads) == 1));

        RecyclerView list = downloads.findViewById(com.rani.android.R.id.itemsList);
        assertTrue("its cover shows", app.waitFor(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(com.rani.android.R.id.thumbnail).getHeight() > 0));
        list.getChildAt(0).performClick();
        assertTrue("it opens in the reader", app.waitFor(() -> app.follow() instanceof NewspaperView));
    }

    private static int count(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }
        int found = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found += count(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
