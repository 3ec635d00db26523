package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.mylibrary.OpenNewspaperHelperTest;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.PageViewToolbar;
import com.evsanor.pressreader.android.newspaperview.ViewIds;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.PagesView;
import com.evsanor.pressreader.android.view.profile.ProfileCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * The downloaded issue opens in the page reader on its first page, with room for the page, and
 * turns to the next; its table of contents lists the sections and opens one. The favourite button
 * floats clear of the toolbar's bottom bar, whose buttons answer a finger. Its text view (the
 * toolbar's button, the article popup's item) covers the page with the web flow, and Back returns.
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

        // Fingers on the favourite button and on the bottom bar's More reach each, not the other.
        assertTrue("the page toolbar", reader.findViewById(R.id.toolbar_bottom).isShown());
        ImageView favourite = reader.findViewById(R.id.favorite_button);
        int off = shadowOf(favourite.getDrawable()).getCreatedFromResId();
        touchCentre(reader, favourite);
        assertTrue("the favourite toggled", app.waitFor(() -> shadowOf(favourite.getDrawable()).getCreatedFromResId() != off));
        touchCentre(reader, reader.findViewById(R.id.more_bottom));
        PopupWindow[] more = new PopupWindow[1];
        assertTrue("the More menu", app.waitFor(() -> (more[0] = shadowOf(app.app).getLatestPopupWindow()) != contents[0] && more[0].isShowing()));
        more[0].dismiss();

        // Its text view (the toolbar's button, an article popup's item) covers the page, and Back returns to it.
        View page = reader.findViewById(R.id.main_container);

        touchCentre(reader, reader.findViewById(R.id.text_view_button));
        ArticleHtmlWebViewRoot[] flow = new ArticleHtmlWebViewRoot[1];
        assertTrue("the text view over the page", app.waitFor(() -> page.getVisibility() == View.INVISIBLE
                && (flow[0] = ReaderApp.find(reader.getWindow().getDecorView(), ArticleHtmlWebViewRoot.class)) != null));
        WebView web = flow[0].findViewById(R.id.webView);
        // Robolectric's WebView hands its frame to a provider that sets none: the layout's part is the size it measures.
        assertTrue("the web view takes the room under the toolbar", web.getMeasuredHeight() > 0 && web.getMeasuredWidth() > 0);
        assertTrue(shadowOf(web).getLastLoadedUrl() != null);

        reader.onBackPressed();
        assertTrue("back on the page", app.waitFor(() -> page.isShown() && !flow[0].isShown()));

        // A long press on an article opens its popup, whose text view item opens the article there.
        pages[0].getListener().onTap(pages[0].getCurrentPage().getArticles().get(0), new PointF(10, 10), 1);
        PopupWindow[] popup = new PopupWindow[1];
        assertTrue("the article's popup", app.waitFor(() -> (popup[0] = shadowOf(app.app).getLatestPopupWindow()) != more[0] && popup[0].isShowing()));
        ReaderApp.tap(popup[0].getContentView(), "Text view");
        assertTrue("the text view again", app.waitFor(() -> flow[0].isShown() && page.getVisibility() == View.INVISIBLE));
    }

    /** A masthead file that does not decode leaves the issue's text title in the page toolbar. */
    @Test
    public void anUndecodableMastheadLeavesTheTitleShown() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        PageViewToolbar bar = new PageViewToolbar(app.reader, null);
        File masthead = new File(app.reader.getCacheDir(), "masthead.png");
        Files.write(masthead.toPath(), "not an image".getBytes());

        bar.setMastHead(masthead);
        assertEquals(View.VISIBLE, bar.findViewById(ViewIds.title).getVisibility());
        assertEquals(View.GONE, bar.findViewById(ViewIds.masthead).getVisibility());
    }

    /**
     * A page picker's thumbnail bound again to page 2 while its load of page 1 still runs keeps
     * page 2's image when that load ends.
     */
    @Test
    public void aReboundPageThumbnailKeepsItsNewPage() throws Exception {
        // Downloaded afresh: an earlier test's files went with its sandbox.
        AppContainer.peekInstance().getLibrary().getItemsCopy().forEach(MyLibraryItem::deleteIssue);
        MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase(
                OpenNewspaperHelperTest.openIssue(app, "dled").getStringExtra("issue_id"));
        assertTrue("the page images", app.waitFor(() -> item.getPagesDir().exists()));
        PagesView picker = picker();
        picker.onUserLoaded(item);
        assertTrue(app.waitFor(() -> picker.getAdapter() != null));
        RecyclerView.Adapter adapter = picker.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(picker, 0);
        ImageView thumbnail = holder.itemView.findViewById(R.id.selectablePage);

        TestScheduler slow = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> slow);
        try {
            adapter.bindViewHolder(holder, 0);
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        adapter.bindViewHolder(holder, 1);
        Supplier<Bitmap> shown = () -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertTrue("page 2", app.waitFor(() -> shown.get() != null));
        Bitmap page2 = shown.get();
        slow.triggerActions();
        app.settle(200);
        assertSame(page2, shown.get());
    }

    /** A second issue's pages in the same page picker get one edge spacing, not two. */
    @Test
    public void aSecondIssueInThePagePickerKeepsOneEdgeSpacing() {
        PagesView picker = picker();
        picker.onChoicesSelected(new ProfileCallback.ChoiceState(Arrays.asList("p1", "p2"), false));
        picker.onChoicesSelected(new ProfileCallback.ChoiceState(Arrays.asList("p1", "p2", "p3"), false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picker.getItemDecorationCount());
    }

    /** A page picker shown in the window, as the page set popup shows it. */
    private PagesView picker() {
        PagesView picker = new PagesView(app.reader, null);
        ((ViewGroup) app.reader.findViewById(android.R.id.content)).addView(picker);
        return picker;
    }

    /** A finger at the middle of the view, sent through the reader's window as a touch screen would. */
    private static void touchCentre(Activity reader, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        ReaderApp.touch(reader.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }
}
