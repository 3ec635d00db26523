package com.evsanor.pressreader.android.reading.nativeflow.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.net.CommentApi;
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

import java.util.ArrayList;
import java.util.List;

/** J37: an opinion filed with a comment on a feed article, its feed (with its follower as leader) opened in the reader, then unfollowed. */
@RunWith(RobolectricTestRunner.class)
public class OpinionViewTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theOpinionsFeedListsItsHeaderAndTheArticleCommentedUnderIt() throws Exception {
        Article article = app.openHomeFeed().get(0);
        // As the opinion composer and then the comment composer send them.
        Opinion opinion = OpinionApi.postComment("Long overdue", "Bridges matter").blockingGet();
        assertTrue(opinion.followedByCurrentUser);
        CommentApi.createComment(app.service, "PostComment", null, null, article.getTitle(), article.getTitle(),
                "Long overdue", opinion, new ArrayList<>()).blockingGet();

        NativeSmartFlow flow = app.reader.findViewById(R.id.smart_flow_native);
        flow.setOpinion(opinion);
        assertTrue(app.waitFor(() -> flow.getChildAt(flow.getChildCount() - 1) instanceof OpinionView));
        View opinions = flow.getChildAt(flow.getChildCount() - 1);
        app.feedArticles(opinions);
        List<Object> items = ReaderApp.items(opinions);
        assertTrue(items.toString(), items.get(0) instanceof OpinionLeadersItem);
        assertEquals("Bridges matter", ((OpinionLeadersItem) items.get(0)).getOpinion().text);
        int at = items.indexOf(items.stream().filter(i -> i instanceof ArticleBlock
                && article.getTitle().equals(((ArticleBlock) i).getArticle().getTitle())).findFirst().orElse(null));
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
