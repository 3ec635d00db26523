/*
 * Drives the reader that the ReaderApp rule opens against its stub server, starting each test from
 * the home feed. firstCard opens the feed, keeps the NativeSmartFlow in flow and binds the feed's
 * first card, so it has to run before top() is used. top() takes the flow's last child, the pane
 * in front, and tests wait on it changing as panes are pushed. Loading runs off the main thread,
 * so each check goes through app.waitFor, which idles the main looper and polls until the
 * condition holds or 20 s pass.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.GiftApi;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CopyArticleDialog;
import com.evsanor.pressreader.android.reading.nativeflow.flows.DataProviderView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowBlockListView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.HomeFeedView;
import com.evsanor.pressreader.android.reading.nativeflow.flows.SearchResultsView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.TokenedItem;
import com.evsanor.pressreader.android.reading.nativeflow.model.CampaignGift;
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.CampaignViewHolder;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** From the home feed's first card: its text view, its similar stories, copying it; the home feed's search box. */
@RunWith(RobolectricTestRunner.class)
public class NativeSmartFlowTest {
    @Rule
    public final ReaderApp app = new ReaderApp();
    /**
     * Set by firstCard; until then it is null and top() would fail.
     */
    private NativeSmartFlow flow;

    /** The home feed's first card, made and bound by the feed list's own adapter. */
    private View firstCard() throws Exception {
        // openHomeFeed returns only once the feed list holds articles, so position 0 exists for
        // the bind below.
        app.openHomeFeed();
        flow = app.reader.findViewById(R.id.smart_flow_native);
        // The card comes from the adapter's createViewHolder and bindViewHolder and is not
        // attached to the list, but its click listeners are set by the bind, so performClick on it
        // acts as a tap would.
        return app.feedCard(0);
    }

    /**
     * With no children, getChildAt(-1) gives null, so an instanceof check on it is false and a
     * wait keeps polling rather than throwing.
     */
    private View top() {
        return flow.getChildAt(flow.getChildCount() - 1);
    }

    @Test
    public void tappingAFeedArticleShowsItsText() throws Exception {
        // The click pushes the article pane onto the flow asynchronously, so the checks below wait
        // for it.
        firstCard().performClick();

        assertTrue(app.waitFor(() -> top() instanceof ArticlesView));
        // The shown texts are the message, so a failure lists what the window held instead of the
        // headline.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Harbour bridge reopens after two years of repairs")));
        // The text view covers the feed, opaque, and its article list takes most of it.
        ArticlesView pane = (ArticlesView) top();
        assertNotNull(pane.getChildAt(0).getBackground());
        View articles = pane.findViewById(R.id.articles);
        // Heights exist only after layout passes, which the waits' looper idling lets run. For
        // example, with a flow 1000 px high the pane must be 1000 px and its article list over 500
        // px.
        assertTrue(app.waitFor(() -> pane.getHeight() == flow.getHeight() && articles.getHeight() > flow.getHeight() / 2));
    }

    @Test
    public void selectAllInTheCopyDialogCopiesTheArticle() throws Exception {
        firstCard().performClick();
        // The pane can be on top before its toolbar is inflated, so the wait also needs the more
        // button.
        assertTrue(app.waitFor(() -> top() instanceof ArticlesView && top().findViewById(R.id.article_tools_more) != null));

        top().findViewById(R.id.article_tools_more).performClick();
        // The more button shows a PopupWindow, found through the application's shadow.
        assertTrue(app.waitFor(() -> shadowOf(app.app).getLatestPopupWindow() != null));
        // tap searches from the popup's root view, so Copy is found anywhere in the popup's tree.
        ReaderApp.tap(shadowOf(app.app).getLatestPopupWindow().getContentView().getRootView(), "Copy");
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CopyArticleDialog));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView text = dialog.findViewById(R.id.article_text);
        // The dialog fills its text after it shows, so this waits for a phrase from the article
        // body.
        assertTrue(app.waitFor(() -> text.getText().toString().contains("Ferry operators")));
        // Headline, subtitle, the publication and the byline on lines of their own, then the text.
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Harbour bridge reopens after two years of repairs\n\n"
                + "Commuters return to the east crossing\n\n Daily Ledger\nMira Ostrander\n"));

        // Select all sets the selection that the Copy action then copies.
        dialog.findViewById(R.id.select_all).performClick();
        // The selection's Copy action.
        text.onTextContextMenuItem(android.R.id.copy);
        ClipboardManager clipboard = app.app.getSystemService(ClipboardManager.class);
        // The clip must equal the whole text, which holds only if the selection spanned all of it.
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theSimilarStoriesCountListsTheServersSimilarArticles() throws Exception {
        View card = firstCard();
        TextView count = card.findViewById(R.id.like_count);
        // Only the leading digit is checked, so the count text may go on after the number.
        assertTrue(count.getText().toString().startsWith("2"));
        count.performClick();

        assertTrue(app.waitFor(() -> top() instanceof DataProviderView));
        DataProviderView similar = (DataProviderView) top();
        // The similar list is a DataProviderView in Similar mode.
        assertEquals(ArticleHtmlController.ViewMode.Similar, similar.getMode());
        // The tapped article as header, then the two of its section that the server counts as similar.
        assertEquals(3, app.feedArticles(similar).size());
    }

    @Test
    public void theSearchKeyListsTheArticlesThatHoldTheTypedWord() throws Exception {
        // Called only to open the feed and set flow; the card it binds is not used.
        firstCard();
        TextView field = ((FlowBlockListView) top()).getSearchView().getTextView();
        field.setText("harbour");
        // After the settle the feed is still in front, so typing alone starts no search; only the
        // search key below does.
        app.settle(300);
        assertTrue(top() instanceof HomeFeedView);

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(app.waitFor(() -> top() instanceof SearchResultsView));
        // feedArticles waits until the results list has loaded articles, so the count is checked
        // on loaded results.
        List<Article> found = app.feedArticles(top());
        assertEquals(1, found.size());
        // "Harbour bridge reopens after two years of repairs", the only article that holds the word
        assertEquals("dled2024050301", found.get(0).getRootArticleId());

        // The hit opens its article: under the toolbar, tools and page preview, its headline is in sight
        ((RecyclerView) top().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // A page preview with a height shows the pane has been laid out.
        assertTrue(app.waitFor(() -> top() instanceof ArticlesView && top().findViewById(R.id.page_preview).getHeight() > 0));
        View headline = top().findViewById(R.id.article_title);
        // The extra settle lets the pane finish placing its list before positions are compared.
        app.settle(300);
        // A headline bottom above 0 shows it is laid out, and comparing screen bottoms keeps it
        // inside the pane. For example, a pane ending at y 1800 passes with a headline ending at
        // 600.
        assertTrue(headline.getBottom() > 0 && bottomOnScreen(headline) <= bottomOnScreen(top()));
    }

    @Test
    public void aSecondSearchInTheBoxOffersTheFirst() throws Exception {
        firstCard();
        com.evsanor.pressreader.android.search.SearchView box = ((FlowBlockListView) top()).getSearchView();
        // An AutoCompleteTextView shows its drop-down only while it has focus, so focus comes
        // before the text.
        box.getTextView().requestFocus();
        box.getTextView().setText("harbour");
        box.getTextView().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(app.waitFor(() -> top() instanceof SearchResultsView));
        // Back pops the results pane, leaving the same search box on the home feed.
        app.reader.onBackPressed();
        assertTrue(app.waitFor(() -> top() instanceof HomeFeedView));

        // Typed again, the box drops down its list with the search made, from the account's history.
        box.getTextView().requestFocus();
        // "har" is a prefix of the earlier search, so the history row can match it.
        box.getTextView().setText("har");
        // The rows must hold both the History header and the earlier word.
        assertTrue(app.waitFor(() -> box.isPopupShowing() && rows(box).containsAll(List.of("History", "harbour"))));
    }

    private static List<String> rows(com.evsanor.pressreader.android.search.SearchView box) {
        // The cast needs the search view's text view to be an AutoCompleteTextView, whose adapter
        // feeds the drop-down.
        ListAdapter list = ((AutoCompleteTextView) box.getTextView()).getAdapter();
        List<String> rows = new java.util.ArrayList<>();
        // Each row is built with getView with no parent, and its shown texts are collected, so a
        // row can add more than one string.
        for (int i = 0; i < list.getCount(); i++) rows.addAll(ReaderApp.texts(list.getView(i, null, null)));
        return rows;
    }

    @Test
    public void aWordNoArticleHoldsShowsNothingFound() throws Exception {
        firstCard();
        TextView field = ((FlowBlockListView) top()).getSearchView().getTextView();
        field.setText("qwertyuiop");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both conditions are waited for together because the results pane shows before its empty
        // state is drawn.
        assertTrue(app.waitFor(() -> top() instanceof SearchResultsView && ReaderApp.texts(top()).contains("Nothing found")));
    }

    /** A signed-in reader's tap on a campaign card whose gift is not an issue claims the gift. */
    @Test
    public void aCampaignCardWhoseGiftIsNoIssueClaimsItOnTap() {
        // The JSON keys are passed through JsonHelper.lowerCaseKeys before CampaignGift reads
        // them.
        CampaignGift gift = new CampaignGift(JsonHelper.lowerCaseKeys(JsonParser.parseString(
                "{\"CampaignId\": \"7001\", \"Status\": 40, \"GiftItem\": {\"GiftType\": 2}}").getAsJsonObject()));
        // A new Service with the RegisteredUser account type, not the one the rule registered, is
        // what the card is bound with.
        Service user = new Service();
        user.setAccountType(Service.AccountType.RegisteredUser);
        // The holder is made with a plain FrameLayout in the reader's context as parent, outside
        // any list.
        CampaignViewHolder card = CampaignViewHolder.create(new FrameLayout(app.reader));
        card.bindModel(user, new TokenedItem(gift, null), null, null, null, ArticleHtmlController.ViewMode.SmartFlow);

        card.itemView.findViewById(R.id.action_button).performClick();
        // Each poll fetches the promo block for campaign 7001 from the server with blockingGet
        // until it reads as claimed.
        assertTrue(app.waitFor(() -> GiftApi.getPromoBlock("7001").blockingGet().claimed));
    }

    /**
     * The screen y of the view's top plus its height gives its bottom on screen.
     */
    private static int bottomOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1] + view.getHeight();
    }
}
