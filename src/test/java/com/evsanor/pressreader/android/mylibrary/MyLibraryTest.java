package com.evsanor.pressreader.android.mylibrary;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ReaderStart;
import com.evsanor.pressreader.android.article.MyLibraryController;
import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.navigation.ActivityResultRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J49: the nav bar's Library button shows My Library with the downloaded issue. */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {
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
    public void theLibraryButtonShowsTheDownloadedIssue() throws Exception {
        OpenNewspaperHelperTest.openIssue(start, "dled");

        View button = start.shell.findViewById(com.rani.android.R.id.navigation_button_library);
        // The button takes its clicks on its inner container.
        button.findViewById(com.rani.android.R.id.container).performClick();
        Router router = ((ActivityResultRouter) start.shell).getSecondRouter();
        boolean shown = start.waitFor(() -> router.getBackstackSize() > 0
                && router.getBackstack().get(router.getBackstackSize() - 1).controller() instanceof MyLibraryController);
        assertTrue("my library", shown);
        View screen = router.getBackstack().get(router.getBackstackSize() - 1).controller().getView();
        DownloadedView downloads = screen.findViewById(com.rani.android.R.id.downloadsView);
        assertTrue("the issue is listed", start.waitFor(() -> count(downloads) == 1));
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
