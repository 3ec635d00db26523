/*
 * Checks two CommentApi calls against ReaderApp's test server. An article's direct link must point
 * at that server and end in the given note key. A video comment must return the link it stored
 * exactly as sent.
 */
package com.evsanor.pressreader.android.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.reading.ReaderApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The direct link of a feed article, as the share and copy actions ask for it. */
@RunWith(RobolectricTestRunner.class)
public class CommentApiTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void theDirectLinkOfAnArticleEndsInTheNoteKey() throws Exception {
        Article article = app.openHomeFeed().get(0);
        String link = CommentApi.getDirectLink(app.service, article.getRootArticleId(), "note1").blockingGet();
        assertTrue(link, link.startsWith("http://127.0.0.1:" + app.server.port() + "/") && link.endsWith("/note1"));
    }

    @Test
    public void aVideoCommentKeepsTheWholeLinkWithItsQuery() throws Exception {
        // The link carries several query parameters joined by &, so any cut or re-encoding at & or
        // = would make the assertion fail.
        String url = "https://www.youtube.com/watch?v=dQw4w9WgXcQ&list=PL1&t=42";
        String sent = CommentApi.addVideoComment(app.service, url).blockingGet().getAsJsonObject().get("Uri").getAsString();
        assertEquals(url, sent);
    }
}
