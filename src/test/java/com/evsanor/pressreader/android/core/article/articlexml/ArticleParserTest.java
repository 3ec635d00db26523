package com.evsanor.pressreader.android.core.article.articlexml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evsanor.pressreader.android.core.article.Article;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An article in the modern schema (keyed by "Id") and the same article in the legacy one (lower-case
 * keys) give the same id, text, votes, counts and languages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleParserTest {

    private static Object[] read(String json) {
        Article a = ArticleParser.parseArticle(new JsonParser().parse(json).getAsJsonObject());
        return new Object[]{a.getRootArticleId(), a.getLead().getText(), a.lines.get(0).getText(),
                a.getSpanX(), a.getSpanY(), a.getSpanZ(), a.getCommentCount(), a.priority, a.getKicker(), a.getOriginalLanguage()};
    }

    @Test
    public void theModernAndTheLegacySchemaGiveTheSameArticle() {
        Object[] expected = {"a-key", "Headline", "Body", -1, 5, 2, 3, 4, "en", "fr"};
        assertArrayEquals(expected, read("{\"Id\":\"1001\",\"ArticleId\":\"a-key\",\"Title\":\"Headline\",\"Blocks\":[\"Body\"],"
                + "\"Rate\":1.0,\"LikeItVotes\":5,\"HateItVotes\":2,\"CurrentUserVote\":-1,\"PostsCount\":3,"
                + "\"SimilarsCount\":4,\"Language\":\"en\",\"OriginalLanguage\":\"fr\"}"));
        assertArrayEquals(expected, read("{\"id\":\"a-key\",\"title\":\"Headline\",\"shortContent\":\"Body\","
                + "\"votes\":{\"likes\":5,\"dislikes\":2,\"userVote\":-1},\"comments\":{\"count\":3},"
                + "\"similars\":{\"count\":4},\"language\":\"en\",\"originalLanguage\":\"fr\"}"));
    }

    /** A search hit's issue (legacy schema, "issueVer") keeps its version in the issue id, as the catalog's ids have it. */
    @Test
    public void theLegacyArticlesIssueIdCarriesItsVersion() {
        Article a = ArticleParser.parseArticle(new JsonParser().parse("{\"id\":\"a-key\",\"title\":\"Headline\",\"shortContent\":\"Body\","
                + "\"issue\":{\"issueVer\":1,\"date\":\"20240503\",\"newspaper\":{\"cid\":\"dled\",\"name\":\"Daily Ledger\"}}}").getAsJsonObject());
        assertEquals("dled2024050300000001001001", a.getSource().getIssueId());
        assertEquals(1, a.getSource().getSmartVersion());
    }
}
