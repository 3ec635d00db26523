/*
 * Holds one page of an issue: its number, name, section, bounds, article list, word links and
 * media items, plus the IssueLayout whose page list it belongs to. The position queries (first,
 * last, left, right, spread edge, preceding, following) read that layout's page count and
 * right-to-left flag without null checks, so issueLayout must be set before they are called. Hit
 * testing walks the article rects to find the article under a point or the region nearest a
 * viewport. The article-point methods turn an article's lead and body rects into a target point
 * just above and beside the article's start.
 */
package com.evsanor.pressreader.android.core.article;

import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.labels.PageLabel;
import com.evsanor.pressreader.android.core.pages.db.PageDb;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Page{

    public String name;
    public String section;
    private boolean flagged;

    public PageRegion bounds;
    public List<Link> words;
    public List<PageMediaItem> annotations;
    public int number;
    public List<Article> articles;
    public ArrayList<PageLabel> sections;
    public MyLibraryItem issue;
    public IssueLayout issueLayout;
    public int[] indexes;

    // index is zero-based, pages are numbered from 1
    private Page pageAt(int index) {
        // Checks the index against the layout's page list, so an out-of-range index yields null
        // instead of throwing; for example, -1 is the index before page 1.
        if (index >= 0 && index < issueLayout.getPages().size()) {
            return issueLayout.getPages().get(index);
        }

        return null;
    }

    /**
     * Reads only the first row of the issue's page query and builds a region at the origin from
     * its width and height. A null issue, a null cursor or an empty result gives null.
     */
    public static PageRegion readBounds(MyLibraryItem issue)
    {
        if (issue == null)
            return null;

        Cursor layoutCursor = PageDb.queryPages(issue);
        if (layoutCursor == null)
            return null;

        try
        {
            int widthIndex = layoutCursor.getColumnIndex("width");
            int heightIndex = layoutCursor.getColumnIndex("height");

            if (layoutCursor.moveToNext())
            {
                int width = layoutCursor.getInt(widthIndex);
                int height = layoutCursor.getInt(heightIndex);
                // The text passed to PageRegion.parse is "0 0 width height"; for example, a 1200
                // by 1600 row gives "0 0 1200 1600".
                return PageRegion.parse("0 0 " + width + " " + height);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            // The finally block closes the cursor on every path, including the null return for an
            // empty result.
            layoutCursor.close();
        }
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    /**
     * Writes the number to the layout's library item, not to the issue field.
     */
    public void commitNumber() {
        issueLayout.getLibraryItem().setCurrentPage(number);
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public void setAnnotations(List<PageMediaItem> value) {
        this.annotations = value;
    }

    /**
     * Linear search for the first page whose number equals num, returning its list position or -1.
     * num is unboxed for the comparison, so a null num throws NullPointerException.
     */
    public static int indexOfPage(List<Page> list, Integer num) {
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getNumber() == num) {
                return i;
            }
        }
        return -1;
    }

    public Page(){ }

    public Page(int number) {
        this.number = number;
    }

    public void setIssueLayout(IssueLayout value) {
        issueLayout = value;
    }

    public List<PageLabel> getSections() {
        return sections;
    }

    public IssueLayout getIssueLayout() {
        return issueLayout;
    }

    /**
     * Two pages match when this page has a non-empty section equal to the other's, or when their
     * numbers are equal. A null or empty section on this page leaves only the number test.
     */
    public boolean matches(Page page) {
        boolean res = getSection() != null && getSection().length() != 0 && getSection().equals(page.getSection());

        return res || (getNumber() == page.getNumber());
    }

    /**
     * Stricter than matches: the numbers must be equal, and both pages must carry a non-null issue
     * with equal issue ids. The issue field is compared here, not issueLayout.
     */
    public boolean isSamePage(Page other){
        if (other == null || number != other.number)
            return false;
        if (issue == null || other.issue == null || !issue.getIssueId().equals(other.issue.getIssueId()))
            return false;
        return true;
    }

    public List<PageMediaItem> getAnnotations() {
        return annotations;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public void setName(String value){
        name = value;
    }

    public void setNumber(int value){
        number = value;
    }

    public PageRegion getBounds(){
        return bounds;
    }

    public boolean isLeftPage() {
        return !isRightPage();
    }

    /**
     * Reading order in right-to-left layouts ends at page 1, so page 1 is last there. Otherwise
     * the last page is the one whose number equals the page count, for example page 24 of 24.
     */
    public boolean isLastPage() {
        if (issueLayout.isRightToLeft()) {
            return number == 1;
        } else {
            return number == issueLayout.getPages().size();
        }
    }

    /**
     * This is the mirror of isLastPage: the highest number is first in right-to-left layouts, and
     * page 1 is first otherwise.
     */
    public boolean isFirstPage() {
        if (issueLayout.isRightToLeft()) {
            return number == issueLayout.getPages().size();
        } else {
            return number == 1;
        }
    }

    public boolean isPlaceholder(){
        return false;
    }

    /**
     * Left-to-right, page 1 and every odd page are right pages, for example 1, 3 and 5.
     * Right-to-left, even pages other than 1 are right pages, for example 2 and 4. isLeftPage is
     * the exact complement.
     */
    public boolean isRightPage() {
        if (!issueLayout.isRightToLeft()) {
            return number == 1 || number % 2 != 0;
        }

        return number != 1 && number % 2 == 0;
    }

    /**
     * With an even count, for example 24, the edge is page 24 left-to-right or page 1
     * right-to-left. With an odd count, for example 25, left-to-right accepts both 25 and 24,
     * while right-to-left accepts only page 1.
     */
    public boolean isSpreadEdge() {
        if (issueLayout.getPages().size() % 2 == 0) {
            if (!issueLayout.isRightToLeft()) {
                return number == issueLayout.getPages().size();
            } else {
                return number == 1;
            }
        }

        if (!issueLayout.isRightToLeft()) {
            return number == issueLayout.getPages().size() || number + 1 == issueLayout.getPages().size();
        }

        return number == 1;
    }

    public int[] getIndexes(){
        return indexes;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String value) {
        section = value;
    }

    /**
     * Numbers are 1-based and indexes 0-based: here page 5 gives index 3 (page 4), and
     * getFollowingPage gives index 5 (page 6). Right-to-left swaps the two, as its reading order
     * runs from the highest number down.
     */
    public Page getPrecedingPage() {
        return pageAt(!issueLayout.isRightToLeft() ? number - 2 : number);
    }

    public Page getFollowingPage() {
        return pageAt(issueLayout.isRightToLeft() ? number - 2 : number);
    }

    /**
     * Collects the rects of every article into one list, skipping null or empty rect lists. With
     * no articles the list is empty and the result is null.
     */
    public PageRegion findRegion(View v, float zoom, float x, float y) {
        List<PageRegion> contours = new ArrayList<PageRegion>();
        if(getArticles() != null) {
            for (Article article : getArticles()) {
                List<PageRegion> articleRects = article.getRects();
                if (articleRects != null && !articleRects.isEmpty()) {
                    contours.addAll(articleRects);
                }
            }
        }
        return findClosestRegion(v ,contours, zoom, x, y);
    }

    /**
     * The viewport spans from x,y in page units, with the view's size divided by zoom. A contour
     * is kept only if it overlaps that box on both axes. Among kept contours, left-to-right picks
     * the left edge nearest x, while right-to-left picks the right edge nearest the viewport's
     * right edge. On a tie the earlier contour stays.
     */
    public PageRegion findClosestRegion(View v, List<PageRegion> contours, float zoom, float x, float y) {
        PageRegion closestContour = null;
        for (PageRegion contour : contours) {
            // For example, a view 800 high at zoom 2 covers y to y+400, so a contour ending above
            // y or starting below y+400 is skipped.
            if (contour.y + contour.height < y || contour.y > y + v.getHeight()/ zoom) continue;
            if (contour.x + contour.width < x || contour.x >= x + v.getWidth()/ zoom) continue;

            if (closestContour == null) {
                closestContour = contour;
            } else {

                float distance = 0f;
                float distance2 = 0f;

                if (getIssueLayout().isRightToLeft()) {
                    // The right-to-left distance is the gap between the contour's right edge and x
                    // + width/zoom, the viewport's right edge.
                    distance = Math.abs((contour.x + contour.width) - x - v.getWidth()/ zoom);
                    distance2 = Math.abs((closestContour.x + closestContour.width) - x - v.getWidth()/ zoom);

                } else {
                    distance = Math.abs(contour.x - x);
                    distance2 = Math.abs(closestContour.x - x);
                }

                if (distance < distance2)
                    closestContour = contour;
            }

        }

        return closestContour;
    }

    /**
     * Returns the first article, in list order, whose rects contain the point. Coordinates are
     * truncated to int first, so 10.9 is tested as 10.
     */
    public Article findArticleAt(float x, float y) {
        if(getArticles() != null) {
            for (Article article : getArticles()) {
                List<PageRegion> articleRects = article.getRects();
                if (articleRects != null && !articleRects.isEmpty()) {
                    for(PageRegion region : articleRects){
                        if(region.contains((int) x, (int) y)) return article;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Without an article, one is looked up at point. Without a lead block that has rects, point
     * comes back unchanged. The start rect begins as the first lead rect. If the article's bounds
     * begin at or above the bottom of the lead's union, those bounds replace it and no rects are
     * merged.
     */
    public PointF computeArticlePoint(Article article, PointF point) {
        if (article == null && point != null) 
            article = findArticleAt(point.x, point.y);
        if (article == null || article.getLeadOrFallback(false) == null)
            return point;
        if (article.getLeadOrFallback(false).getRects() == null || article.getLeadOrFallback(false).getRects().isEmpty())
            return point;
        
        Rect startRect = article.getLeadOrFallback(false).getRects().get(0).toRect();
        List<PageRegion> newFlowRects = new ArrayList<PageRegion>(article.getLeadOrFallback(false).getRects());
        if (article.getRects() != null)
            newFlowRects.addAll(article.getRects());
        Rect startRect1 = article.getBounds(false);
        Rect rect = Article.unionBounds(article.getLeadOrFallback(false).getRects());
        if(startRect1 != null && rect != null && rect.bottom >= startRect1.top ) {
            newFlowRects.clear();
            startRect = startRect1;
        }
        
        // Only the top and the reading-start edge are widened, right in right-to-left and left
        // otherwise. Bottom and the far edge keep the start rect's values.
        for (PageRegion region : newFlowRects) {
            Rect rect2 = region.toRect();
            startRect.top = Math.min(startRect.top, rect2.top);
            if (getIssueLayout().isRightToLeft()) {
                startRect.right = Math.max(startRect.right, rect2.right);
            } else {
                startRect.left = Math.min(startRect.left, rect2.left);
            }
        }
        PointF newPoint = new PointF(point.x, point.y);

        float x = 0;
        // Right-to-left: if at least 70 units remain between the right edge and the page width, x
        // is the right edge plus 10 (for example, 500 on width 1000 gives 510); otherwise x is the
        // page width. Left-to-right: a left edge of 35 or more gives left minus 10 (for example,
        // 200 gives 190); otherwise x is 0.
        if (getIssueLayout().isRightToLeft()) {
            if (getBounds().width - startRect.right >= 70) {
                x = startRect.right + 10;
            } else {
                x = getBounds().width;
            }
            newPoint.x = x;
        } else {
            if (startRect.left >= 35) {
                x = startRect.left - 10;
            } else {
                x = 0f;
            }
            newPoint.x = x;
        }

        float y = 0;
        // A top of 30 or more gives a y of 10 units above it, for example 120 gives 110. A smaller
        // top snaps to 0.
        if (startRect.top >= 30) {
            y = startRect.top - 10;
        } else {
            y = 0f;
        }
        newPoint.y = y;

        return newPoint;
    }

    /**
     * Uses the same lookup and early returns as computeArticlePoint, then keeps the smaller of the
     * computed x and the first lead rect's left. The lead rect's top replaces the computed y. For
     * example, computed x 190 and lead left 220 give x 190.
     */
    public PointF clampPoint(Article article, PointF point) {
        if (article == null && point != null)
            article = findArticleAt(point.x, point.y);
        if (article == null || article.getLeadOrFallback(false) == null)
            return point;
        if (article.getLeadOrFallback(false).getRects() == null || article.getLeadOrFallback(false).getRects().isEmpty())
            return point;
        
        Rect rect = article.getLeadOrFallback(false).getRects().get(0).toRect();
        
        PointF newPoint = computeArticlePoint(article, point);
        
        point = new PointF(Math.min(newPoint.x, (float) rect.left), (float) rect.top);

        return point;
    }

    /**
     * Comma-joins indexes with no spaces, for example {3, 7, 12} gives "3,7,12". An empty array
     * gives an empty string.
     */
    public String joinIndexes() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i : indexes) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }

            sb.append(i);
        }
        return sb.toString();
    }

    public List<Link> getWords() {
        return words;
    }

    @Override
    public String toString() {
        // The name is shown only when it is non-empty and differs from the number text, so page 5
        // named "5" prints just "Page 5".
        return "Page " +
                number + " " +
                ((TextUtils.isEmpty(name) || String.valueOf(number).equals(name)) ? "" : name) +
                (TextUtils.isEmpty(section)? "" : " Section=" + section) +
                ((issueLayout==null || issueLayout.getLibraryItem() == null) ? "" : "From Issue Layout: " + issueLayout.getLibraryItem().getIssueId()) +
                ((issue == null) ? "" : " From Issue: " + issue.getIssueId());
    }

    public static File getIndexDirectory() {
        return DataStorageHelper.getSubDirectory("temp/index_word_highlight");
    }

    public File getIndexFile() {
        // The file name is the layout item's issue id, "_p", the page number and ".words.xml"; for
        // example, id X and page 7 give X_p7.words.xml. Locale.US fixes the formatting.
        return new File(getIndexDirectory(), String.format(Locale.US, "%s_p%s.words.xml", getIssueLayout().getLibraryItem().getIssueId(), getNumber()));
    }

    @Override
    public int hashCode() {
        // This is the usual 17/31 accumulation, with 0 standing for a null field. flagged,
        // articles, words, annotations and indexes do not contribute.
        int hash = 17;
        hash = hash * 31 + (issueLayout != null ? issueLayout.hashCode() : 0);
        hash = hash * 31 + (issue != null ? issue.hashCode() : 0);
        hash = hash * 31 + number;
        hash = hash * 31 + (name != null ? name.hashCode() : 0);
        hash = hash * 31 + (section != null ? section.hashCode() : 0);
        hash = hash * 31 + (bounds != null ? bounds.hashCode() : 0);
        return hash;
    }

}
