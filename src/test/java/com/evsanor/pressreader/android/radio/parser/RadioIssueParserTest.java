/*
 * A radio issue answer is built as an XML string, parsed into an XmlNode and handed to
 * RadioIssueParser, which is built from the app container's catalog meta provider. The checks then
 * read the parsed sections, the article count, the page looked up from an article's page number,
 * and the page image URL. The article helper writes one self-closing element with fixed position
 * and votes; only its id and page number vary.
 */
package com.evsanor.pressreader.android.radio.parser;

import static org.junit.Assert.assertEquals;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.radio.model.IssueData;
import com.evsanor.pressreader.android.radio.model.RadioArticle;
import com.evsanor.pressreader.android.radio.model.RadioPage;
import com.evsanor.pressreader.android.util.xml.XmlNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The server's radio issue (get-newspaper-radio) as the player reads it: a section without
 * articles is left out, and each article finds its page (size and image) by its page number.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioIssueParserTest {

    /**
     * Every id-based attribute comes from the id: for id "2" on page 3, the key is 'k2', the title
     * 'T2', the audio file 2.wav and page-number '3'.
     */
    private static String article(String id, int page) {
        return "<article article-id='" + id + "' article-id-long='" + id + "' article-key='k" + id + "' title='T" + id
                + "' article-x='10' article-y='20' article-width='300' article-height='400'"
                + " article-audio-url='http://127.0.0.1/radio/" + id + ".wav' user-vote='0' like-it-votes='2'"
                + " hate-it-votes='1' page-number='" + page + "'/>";
    }

    @Test
    public void emptySectionsAreLeftOutAndArticlesFindTheirPages() throws Exception {
        XmlNode answer = new XmlNode();
        // Sport's articles element is empty, both News and Business have articles on page 3, and
        // the pages list holds only pages 1 and 3.
        answer.parseString("<nd><issue free-play-duration='3600' free-articles='3' vote-disabled='0'/>"
                + "<page-image-url>http://127.0.0.1/getimage.aspx?cid=xx</page-image-url>"
                + "<pages><page page-number='1' page-name='A1' page-width='1000' page-height='1500'/>"
                + "<page page-number='3' page-name='A3' page-width='1200' page-height='1600'/></pages>"
                + "<sections><section name='News'><articles>" + article("1", 1) + article("2", 3) + "</articles></section>"
                + "<section name='Sport'><articles/></section>"
                + "<section name='Business'><articles>" + article("3", 3) + "</articles></section></sections></nd>");

        // parseIssue gets the parsed answer, the cid "xx", the current date and null.
        IssueData issue = new RadioIssueParser(AppContainer.getInstance(RuntimeEnvironment.getApplication()).getCatalogMetaProvider())
                .parseIssue(answer, "xx", new Date(), null);

        // Sport is left out, so two sections remain and index 1 is Business, not Sport.
        assertEquals(2, issue.sections.size());
        assertEquals("Business", issue.getSection(1).getTitle());
        assertEquals(3, issue.getArticleCount());

        // Section 0, index 1 is article 2, on page 3, so the page found is 1200 by 1600 and not
        // page 1's 1000 by 1500.
        RadioArticle second = issue.getArticle(0, 1);
        RadioPage page = issue.getPageState(second.getPageNumber());
        assertEquals(1200, page.getWidth());
        assertEquals(1600, page.getHeight());
        // The page image: height first, then the page number.
        assertEquals("http://127.0.0.1/getimage.aspx?cid=xx&height=800&page=3", issue.buildUrl(800, second.getPageNumber()));
    }
}
