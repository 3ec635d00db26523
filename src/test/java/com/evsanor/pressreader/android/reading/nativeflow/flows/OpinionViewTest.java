package com.evsanor.pressreader.android.reading.nativeflow.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.OpinionApi;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock;
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.OpinionLeadersItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * An opinion filed from the comment composer (its opinion page) with a comment on a feed
 * article; a tap on it under the comment opens its feed (its header, its follower as leader, the
 * article) in the reader, where it is unfollowed.
 */
@RunWith(RobolectricTestRunner.class)
public class OpinionViewTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theOpinionsFeedListsItsHeaderAndTheArticleCommentedUnderIt() throws Exception {
        Article article = app.openHomeFeed().get(0);
        assertTrue(app.waitFor(() -> ReaderApp.find(app.reader.getWindow().getDecorView(), "The cycle path alone was worth the wait.") != null));
        app.tap("The cycle path alone was worth the wait.");
        View panel = shadowOf(app.app).getLatestPopupWindow().getContentView();
        assertTrue(app.waitFor(() -> ReaderApp.find(panel, "Jonas Pell") != null));
        // As a user files it: the composer, its opinion page, the opinion posted, then the comment.
        panel.findViewById(R.id.action_button).performClick();
        panel.findViewById(R.id.add_opinion_button).performClick();
        EditText opinionInput = panel.findViewById(R.id.opinion_input);
        assertTrue(app.waitFor(opinionInput::isShown));
        opinionInput.setText("Bridges matter");
        panel.findViewById(R.id.action_button).performClick();
        EditText input = panel.findViewById(R.id.comment_input);
        assertTrue(app.waitFor(input::isShown));
        // The opinion page, opened again, suggests the opinion filed; picking it attaches it again.
        panel.findViewById(R.id.add_opinion_button).performClick();
        View suggestions = panel.findViewById(R.id.opinions_list);
        assertTrue(app.waitFor(() -> ReaderApp.find(suggestions, "Bridges matter (+1)") != null));
        ReaderApp.tap(suggestions, "Bridges matter (+1)");
        assertTrue(app.waitFor(input::isShown));
        input.setText("Long overdue");
        panel.findViewById(R.id.action_button).performClick();
        assertTrue(app.waitFor(() -> ReaderApp.find(panel, "Bridges matter (+1)") != null));
        ReaderApp.tap(panel, "Bridges matter (+1)");

        NativeSmartFlow flow = app.reader.findViewById(R.id.smart_flow_native);
        assertTrue(app.waitFor(() -> flow.getChildAt(flow.getChildCount() - 1) instanceof OpinionView));
        View opinions = flow.getChildAt(flow.getChildCount() - 1);
        app.feedArticles(opinions);
        List<Object> items = ReaderApp.items(opinions);
        assertTrue(items.toString(), items.get(0) instanceof OpinionLeadersItem);
        Opinion opinion = ((OpinionLeadersItem) items.get(0)).getOpinion();
        assertEquals("Bridges matter", opinion.text);
        assertTrue(opinion.followedByCurrentUser);
        // The header shows, its leaders' section with it.
        assertTrue(app.waitFor(() -> ReaderApp.find(opinions, "Top writers") != null));
        int at = items.indexOf(items.stream().filter(i -> i instanceof ArticleBlock
                && article.getRootArticleId().equals(((ArticleBlock) i).getArticle().getRootArticleId())).findFirst().orElse(null));
        assertTrue(items.toString(), at >= 0);
        // The article's card, as the feed's list binds it, shows the comment under it with a reply button;
        // the feed's back button leaves the list uncovered.
        RecyclerView list = opinions.findViewById(R.id.recycler_view);
        RecyclerView.ViewHolder card = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(at));
        list.getAdapter().bindViewHolder(card, at);
        assertTrue(ReaderApp.texts(card.itemView).toString(), ReaderApp.find(card.itemView, "Long overdue") != null);
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.reply_button).getVisibility());
        assertTrue(opinions.findViewById(R.id.opinion_nav_button).getHeight() < list.getHeight());

        // The follow button's call: the reply's state is copied into the same opinion.
        assertEquals(opinion, OpinionApi.setFollowed(opinion, false).blockingGet());
        assertFalse(opinion.followedByCurrentUser);
        assertEquals(0, opinion.followerCount);
    }
}
