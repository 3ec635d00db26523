package com.evsanor.pressreader.android.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.article.model.Article;
import com.evsanor.pressreader.android.article.model.ArticleDraft;
import com.evsanor.pressreader.android.core.net.PostService;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A post written in the block editor is saved and published, and the server holds it. */
@RunWith(RobolectricTestRunner.class)
public class PostEditorFragmentTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void aPostWrittenInTheEditorIsSavedAndPublished() throws Exception {
        // A new draft on the server, opened for editing as the editor's article_id argument does.
        String id = PostService.getPosts(app.service).blockingGet().getArticleId();
        ViewGroup blocks = open(id, 2);

        ((EditText) blocks.getChildAt(0)).setText("Harbour reopens");
        ((EditText) blocks.getChildAt(1)).setText("Ferries run again from Monday.");
        app.tap("Save");

        // Published, the editor closes.
        assertTrue(app.waitFor(() -> app.reader.findViewById(ViewIds.blockContainer) == null));
        ArticleDraft post = PostService.getPost(app.service, id).blockingGet();
        assertTrue(post.isPublished());
        assertEquals("Harbour reopens", post.getContent().getTitle().getText());
        assertEquals("Ferries run again from Monday.", post.getContent().getParagraphs().get(0).getText());
    }

    /** A new post: the editor opens on one new draft of the server's. */
    @Test
    public void aNewPostMakesOneDraft() throws Exception {
        long before = Long.parseLong(PostService.getPosts(app.service).blockingGet().getArticleId());
        open(null, 2);
        long after = Long.parseLong(PostService.getPosts(app.service).blockingGet().getArticleId());
        assertEquals(before + 2, after);
    }

    /** A media block before the cursor: the first backspace selects it (its overlay shows), the second removes it. */
    @Test
    public void backspaceSelectsThenRemovesTheMediaBlockBefore() throws Exception {
        ArticleDraft draft = PostService.getPosts(app.service).blockingGet();
        Article.ContentBlock image = ArticleDraft.createImageBlock();
        image.setImageId("photo-1");
        Article.ContentBlock text = ArticleDraft.createTextBlock();
        text.setText("Below the photo");
        draft.getContent().setTitle(ArticleDraft.createTitleBlock("Quay"));
        draft.getContent().setParagraphs(Arrays.asList(image, text));
        PostService.updatePost(app.service, draft).blockingAwait();
        ViewGroup blocks = open(draft.getArticleId(), 3);

        View media = blocks.getChildAt(1);
        EditText after = (EditText) blocks.getChildAt(2);
        after.setSelection(0);
        after.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(media.isSelected());
        assertEquals(View.VISIBLE, media.findViewById(ViewIds.overlay).getVisibility());
        after.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(2, blocks.getChildCount());
        assertSame(after, blocks.getChildAt(1));
    }

    /** Opens the editor on a post through the navigator and waits until it shows the post's blocks. */
    private ViewGroup open(String id, int blockCount) throws Exception {
        Bundle args = new Bundle();
        args.putString("article_id", id);
        AppContainer.peekInstance().getThemeHolder().showController(app.router(), PostEditorFragment.class, args);
        assertTrue(app.waitFor(() -> {
            ViewGroup blocks = app.reader.findViewById(ViewIds.blockContainer);
            return blocks != null && blocks.getChildCount() == blockCount;
        }));
        app.settle(300);
        return app.reader.findViewById(ViewIds.blockContainer);
    }
}
