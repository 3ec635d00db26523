/*
 * Models one article of an issue: its text lines, page regions, image blocks and metadata, plus
 * links that chain it to the parts it continues from and into. Most lookups call collectChain,
 * which walks prevLink backwards and nextLink forwards from this article and returns the parts in
 * reading order. Text arrives lazily through loadFromZip, which fills lines and an optional
 * soft-hyphenated copy once, under a lock. Several getters keep the first value they compute in a
 * field and reuse it afterwards: the title, summary and lead borrowed from other parts, the
 * character count and the preview text.
 */
package com.evsanor.pressreader.android.core.article;

import android.graphics.Rect;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.FeedTag;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Article implements Cloneable {
    public TextBlock header;
    public TextBlock footer;
    /**
     * Null means the text has not been read yet; loadFromZip checks it outside the lock and again
     * inside, and being volatile lets that unlocked read see a finished list.
     */
    public volatile List<TextBlock> lines;
    /**
     * Same text as lines with U+00AD soft hyphens inserted. It refers to the very same list as
     * lines when the zip has no ".h" entry, and collectText falls back to lines while it is null.
     */
    public List<TextBlock> hyphenatedLines;
    public Page layout;
    public Page altLayout;
    public PageRef pageLayout;
    public double ratio;

    public String slug = "";
    /**
     * isComplete reports true only for the value 2, and copyFrom carries the value over from
     * another article.
     */
    public int state = 2;
    public final List<PageRegion> rects = new ArrayList<>();
    public List<ImageBlock> blocks = new ArrayList<>();
    public List<ImageBlock> contentBlocks;
    public List<Article> children;
    public List<HomeFeedItem> adverts;
    public List<com.evsanor.pressreader.android.core.analytics.tracker.TrackerConfig> attachments;
    public List<String> notes;
    public int priority;
    public int sortOrder;
    public int commentCount;
    public int spanX;
    public int spanY;
    public int spanZ;
    public Set<String> categories;
    public String textPath;
    public Author author;
    public ArrayList<Comment> pages;
    public IssueLayout format;
    public Issue source;
    public String url;
    public String name;
    public String displayName;
    @Deprecated
    public String legacyName;

    /**
     * First non-empty lead found along the chain. getLeadOrFallback fills it once and then returns
     * it without searching again.
     */
    private TextBlock leadFallback;
    /**
     * Filled by getTitleText and then reused; if no part has a title it stays null, so the search
     * runs again on every call.
     */
    public TextBlock inheritedTitle;
    public TextBlock inheritedSummary;
    /**
     * Zero means not counted yet, so a chain with no text is recounted on every call; copyFrom
     * resets it to zero.
     */
    private float charCount;
    /**
     * Filter ids; setIdsFromCollections and setIdsFromJson replace the whole set, and
     * matchesCollections compares against it.
     */
    private Set<String> ids = new HashSet<>();
    public boolean published;
    private HomeFeedSection homeFeedSection;
    private boolean visible = true;
    // regions found in the radio layout map (NewspaperView.markBookmarkedArticles)
    private boolean matched;
    private boolean groupMatched;

    /**
     * getIssue on these links returns the neighbouring Article, and collectChain follows them in
     * both directions.
     */
    public IssueRef prevLink;
    public IssueRef nextLink;

    public Page getPage() {
        return layout;
    }

    public Page getAltLayout() {
        return altLayout;
    }

    public TextBlock title;
    public TextBlock byline;
    public String originalLanguage;
    public TextBlock summary;
    public String kicker;
    public TextBlock lead;
    public List<ArticleImage> images;

    private List<Tag> sections = new ArrayList<>();
    private List<RelatedLink> categoryList = new ArrayList<>();

    private ImageBlock primaryBlock;

    /**
     * Preview built by getText, or set from outside through setCachedText; null means it gets
     * built on the next getText call.
     */
    private String cachedText;
    private boolean featured;
    private JsonElement extras;

    public List<PageRegion> getRects() {
        return rects;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    /**
     * An empty displayName counts as missing, so "" falls back to name just as null does.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return name;
    }

    public void setBlocks(List<ImageBlock> blocks) {
        this.blocks = blocks;
    }

    public String getName() {
        return name;
    }

    public List<ArticleImage> getImages() {
        return images;
    }

    /**
     * Uses the display name (the article id) of the first article in the chain, so every
     * continuation gives the root's id.
     */
    public String getRootArticleId() {
        Article ancestor = getRoot();
        if (ancestor != null) {
            return ancestor.getDisplayName();
        }
        return getDisplayName();
    }

    /**
     * Null when no section has been set.
     */
    public String getSectionName() {
        return homeFeedSection != null ? homeFeedSection.getTitle() : null;
    }

    public List<Tag> getSections() {
        return sections;
    }

    public void setSections(List<Tag> sections) {
        this.sections = sections;
    }

    public ImageBlock getPrimaryBlock() {
        return primaryBlock;
    }

    public IssueLayout getLayout() {
        return format;
    }

    /**
     * Copies references, so lists such as blocks and lines end up shared with from. charCount is
     * zeroed to force a recount. kicker and originalLanguage keep their current values when from has none.
     */
    public void copyFrom(Article from) {
        charCount = 0;
        lead = from.lead;
        format = from.format;
        altLayout = from.altLayout;
        header = from.header;
        footer = from.footer;
        title = from.title;
        byline = from.byline;
        summary = from.summary;
        blocks = from.blocks;
        lines = from.lines;
        hyphenatedLines = from.hyphenatedLines;
        published = from.published;
        spanZ = from.spanZ;
        spanY = from.spanY;
        spanX = from.spanX;
        if (!TextUtils.isEmpty(from.kicker)) {
            kicker = from.kicker;
        }
        if (!TextUtils.isEmpty(from.originalLanguage)) {
            originalLanguage = from.originalLanguage;
        }
        // Fields not listed above are left as they were, among them name, url, rects, the
        // prev/next links and the cached title, summary and lead.
        state = from.state;
    }

    /**
     * Joins the lines of every part in reading order; a part whose text is not loaded adds
     * nothing.
     */
    public List<TextBlock> getAllLines() {
        return collectLines(true, true);
    }

    private List<TextBlock> collectLines(boolean prev, boolean next) {
        List<TextBlock> result = new ArrayList<>();
        for (Article article : collectChain(prev, next)) {
            if (article.lines != null) {
                result.addAll(article.lines);
            }
        }
        return result;
    }

    public TextBlock getLead() {
        return getLeadOrFallback(true);
    }

    public TextBlock getHeader() {
        return header;
    }

    public TextBlock getFooter() {
        return footer;
    }

    /**
     * An empty summary borrows the first non-empty summary in the chain, searching from the first
     * part, and keeps it in inheritedSummary.
     */
    public TextBlock getSummary() {

        if ((summary == null || TextUtils.isEmpty(summary.getText()))) {
            if (inheritedSummary == null) {
                for (Article article : collectChain(true, true)) {
                    if (article.summary != null && !TextUtils.isEmpty(article.summary.getText())) {
                        inheritedSummary = article.summary;
                        break;
                    }
                }

            }
            // Null when no part in the chain has summary text.
            return inheritedSummary;
        }
        return summary;
    }

    /**
     * Works like getSummary: an empty title borrows the first non-empty title in the chain from
     * the first part onward and keeps it in inheritedTitle.
     */
    public TextBlock getTitleText() {

        if ((title == null || TextUtils.isEmpty(title.getText()))) {
            if (inheritedTitle == null) {
                for (Article article : collectChain(true, true)) {
                    if (article.title != null && !TextUtils.isEmpty(article.title.getText())) {
                        inheritedTitle = article.title;
                        break;
                    }
                }

            }
            return inheritedTitle;
        }
        return title;
    }

    /**
     * Sums the string lengths of every line across the whole chain, both directions and without
     * hyphens. For example, lines "ab" and "cde" give 5.
     */
    public float getCharCount() {

        if (charCount == 0) {
            for (String line : getLines()) {
                charCount += line.length();
            }
        }
        return charCount;
    }


    /**
     * Builds the preview from this part and the parts after it only, skipping empty lines and
     * ending each kept line with a newline.
     */
    public String getText() {
        if (cachedText == null) {
            List<String> lines = collectText(false, true, false);
            StringBuilder sb = new StringBuilder();
            int i = 0;
            // The limit is checked before each line is added, so the result can pass 700. At 690
            // characters, a 50-character line is still added, giving 741, and then the loop stops.
            while (sb.length() < summaryLimit && i < lines.size()) {
                String line = lines.get(i++);
                if (!line.isEmpty()) {
                    sb.append(line);
                    sb.append("\n");
                }
            }
            cachedText = sb.toString();
        }
        return cachedText;
    }

    /**
     * Returns plain text lines for the whole chain, both before and after this part.
     */
    public List<String> getLines() {
        return getLinesWith(true, false);
    }

    /**
     * next switches both directions at once; false gives this part's own lines only.
     */
    public List<String> getLinesWith(boolean next, boolean hyphens) {
        return collectText(next, next, hyphens);
    }

    List<String> collectText(boolean prev, boolean next, boolean hyphens) {
        List<String> result = new ArrayList<>();
        for (Article article : collectChain(prev, next)) {
            // Each part is handled on its own, so one part with hyphenated lines can sit next to
            // another that supplies only plain lines.
            List<TextBlock> lines = hyphens && article.hyphenatedLines != null ?
                    article.hyphenatedLines : article.lines;
            if (lines != null) {
                for (TextBlock line : lines) {
                    result.add(line.getText());
                }
            }
        }
        return result;
    }

    public String getUrl() {
        return url;
    }

    public List<Article> getChildren() {
        return children;
    }

    public IssueRef getPrevLink() {
        return prevLink;
    }

    public IssueRef getNextLink() {
        return nextLink;
    }

    /**
     * Double-checked locking: the outer test skips the lock once lines is set, and the inner test
     * stops a second thread from loading again.
     */
    void loadFromZip(ZipFile zf) {
        if (lines == null) {
            synchronized (this) {
                if (lines == null) {
                    List<TextBlock> loaded = new ArrayList<>();

                    // A missing or empty textPath counts as an article with no text; the empty
                    // list is stored, so no load is tried again.
                    if (textPath == null || textPath.length() == 0) {
                        lines = loaded;
                        return;
                    }

                    try {
                        InputStream is = null;
                        InputStreamReader isr = null;
                        BufferedReader br = null;
                        try {
                            is = zf.getInputStream(zf.getEntry(textPath));
                            isr = new InputStreamReader(is);
                            br = new BufferedReader(isr);
                            String line;
                            // Lines that are blank or only whitespace are dropped.
                            while ((line = br.readLine()) != null) {
                                if (!TextUtils.isEmpty(line.trim()))
                                    loaded.add(new TextBlock(line));
                            }

                        } finally {
                            StreamUtils.closeQuietly(br);
                            StreamUtils.closeQuietly(isr);
                            StreamUtils.closeQuietly(is);
                        }


                        // A companion entry named textPath plus ".h" holds the hyphenation offsets
                        // for this text.
                        ZipEntry hyphenEntry = zf.getEntry(textPath + ".h");
                        if (hyphenEntry == null) {
                            // With no offsets, both fields refer to the same list.
                            hyphenatedLines = loaded;
                        } else {
                            // Rejoins the kept lines with CRLF; the offsets read below are
                            // positions in this joined string.
                            StringBuilder source = new StringBuilder();
                            for (TextBlock line : loaded) {
                                source.append(line);
                                source.append("\r\n");
                            }
                            DataInputStream dis = null;
                            try {
                                String sourceString = source.toString();
                                dis = new DataInputStream(new BufferedInputStream(zf.getInputStream(hyphenEntry)));
                                // The .h entry holds little-endian 16-bit offsets where soft hyphens are inserted
                                long length = hyphenEntry.getSize() / 2;
                                StringBuilder sb = new StringBuilder();
                                int i = 0;
                                int s;
                                for (int j = 0; j < length; j++) {
                                    // Turns each little-endian value into an unsigned offset.
                                    // Offsets must come in ascending order, and any offset smaller
                                    // than the last one used is skipped. For example, offsets 5,
                                    // 3, 9 on a 20-character text put hyphens before positions 5
                                    // and 9 and ignore 3.
                                    if ((s = Short.reverseBytes(dis.readShort()) & 0xFFFF) < i)
                                        continue; //bad pattern
                                    // An offset past the end is skipped; an offset equal to the
                                    // length puts a hyphen at the very end.
                                    if (s > sourceString.length())
                                        continue;
                                    sb.append(sourceString.substring(i, s));
                                    sb.append('\u00AD');
                                    i = s;
                                }
                                // Copies the text after the last hyphen.
                                if (i < sourceString.length()) {
                                    sb.append(sourceString.substring(i));
                                }

                                // Splits again on the CRLF separators and drops blank lines, in
                                // the same way as the plain text.
                                List<TextBlock> hyphenated = new ArrayList<>();
                                br = new BufferedReader(new StringReader(sb.toString()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    if (!TextUtils.isEmpty(line.trim()))
                                        hyphenated.add(new TextBlock(line));
                                }
                                // Set only once the whole entry has been read. If reading fails,
                                // hyphenatedLines stays null and collectText uses the plain lines.
                                hyphenatedLines = hyphenated;

                            } finally {
                                StreamUtils.closeQuietly(br);
                                StreamUtils.closeQuietly(dis);
                            }
                        }
                    } catch (IOException e) {
                        // Whatever was read before the failure is still stored below, so a failed
                        // load is not tried again.
                        e.printStackTrace();
                    }
                    // Assigned last, so the volatile write also makes hyphenatedLines visible to
                    // threads that see lines set.
                    lines = loaded;

                }
            }
        }
    }

    /**
     * Puts contentBlocks first, then the chain's blocks; a block that is in both lists appears
     * twice.
     */
    private List<ImageBlock> collectBlocks() {
        List<ImageBlock> result = new LinkedList<>();
        if (contentBlocks != null) {
            result.addAll(contentBlocks);
        }
        result.addAll(getAllBlocks());
        return result;
    }


    /**
     * Gathers blocks from every part in reading order, leaving out null blocks and blocks with no
     * rect.
     */
    public List<ImageBlock> getAllBlocks() {
        List<ImageBlock> result = new ArrayList<>();
        for (Article article : getChain(true)) {
            if (article.blocks != null && !article.blocks.isEmpty()) {
                for (ImageBlock block : article.blocks) {
                    if (block != null && block.getRect() != null) {
                        result.add(block);
                    }
                }

            }
        }
        return result;
    }

    public List<Article> getChain(boolean recursive) {
        return collectChain(recursive, recursive);
    }

    /**
     * Builds the chain in reading order. For B with prev A and next C the result is [A, B, C].
     */
    private List<Article> collectChain(boolean prev, boolean next) {
        List<Article> chain = new ArrayList<>();
        chain.add(this);
        // Stops at a link with no target, or at an article already in the list, so a cycle of
        // links ends instead of looping.
        if (prev) {
            Article current = this;
            while (current.prevLink != null) {
                Article prevArticle = current.prevLink.getIssue();
                if (prevArticle != null && !chain.contains(prevArticle)) {
                    chain.add(0, prevArticle);
                } else {
                    break;
                }
                current = prevArticle;
            }
        }
        // The forward walk also checks the parts added by the backward walk.
        if (next) {
            Article current = this;
            while (current.nextLink != null) {
                Article nextArticle = current.nextLink.getIssue();
                if (nextArticle != null && !chain.contains(nextArticle)) {
                    chain.add(nextArticle);
                } else {
                    break;
                }
                current = nextArticle;
            }
        }

        return chain;
    }

    /**
     * The chain always contains this article, so index 0 exists.
     */
    private Article getRoot() {
        return getChain(true).get(0);
    }

    /**
     * With loadIfNull false, lead is returned as it is, even if null or empty. Otherwise an empty
     * lead is replaced by the first non-empty lead in the chain, which is kept in leadFallback;
     * the result is null if no part has one.
     */
    public TextBlock getLeadOrFallback(boolean loadIfNull) {
        if ((lead == null || TextUtils.isEmpty(lead.getText())) && loadIfNull) {
            if (leadFallback == null) {
                for (Article article : collectChain(true, true)) {
                    if (article.lead != null && !TextUtils.isEmpty(article.lead.getText())) {
                        leadFallback = article.lead;
                        break;
                    }
                }

            }
            return leadFallback;
        }
        return lead;
    }


    /**
     * Returns null for a null or empty list. Otherwise Rect.union grows the first region's rect to
     * cover each later one; for example, (0,0,10,10) and (5,5,20,20) give (0,0,20,20).
     */
    static Rect unionBounds(List<PageRegion> regions) {
        Rect rect = null;
        if (regions != null && !regions.isEmpty()) {
            for (PageRegion region : regions) {

                if (rect == null) {
                    rect = region.toRect();
                } else {
                    rect.union(region.toRect());
                }
            }
        }
        return rect;
    }

    /**
     * Either side may be null: the lead's bounds stand alone when the article has no regions, and
     * the result is null when neither has any.
     */
    public Rect getBounds(boolean withLead) {
        Rect rect = unionBounds(getRects());
        if (withLead && lead != null) {

            Rect leadBounds = unionBounds(lead.getRects());
            if (rect == null) {
                rect = leadBounds;
            } else if (leadBounds != null) {
                rect.union(leadBounds);
            }

        }
        return rect;
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public void setGroupMatched(boolean groupMatched) {
        this.groupMatched = groupMatched;
    }

    /**
     * Compares the item's id with each child's name; a null children list makes every item new.
     */
    public boolean isNewChild(HomeFeedItem child) {
        if (children != null) {
            for (Article article : children) {
                if (child.getId().equals(article.getName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Empties the lists in place; they stay non-null.
     */
    public void clearChildren() {
        if (children != null) {
            children.clear();
        }
        if (adverts != null) {
            adverts.clear();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public List<com.evsanor.pressreader.android.core.analytics.tracker.TrackerConfig> getAttachments() {
        return attachments;
    }

    public PageRef getPageLayout() {
        return pageLayout;
    }

    public String getKicker() {
        return kicker;
    }

    /**
     * A non-empty contentBlocks list takes priority over the blocks gathered from the chain.
     */
    public List<ImageBlock> getBlocks() {
        if (contentBlocks != null && !contentBlocks.isEmpty()) {
            return contentBlocks;
        }
        return getAllBlocks();
    }

    public void setKicker(String kicker) {
        this.kicker = kicker;
    }

    public double getRatio() {
        return ratio;
    }

    public void setCategories(List<RelatedLink> categories) {
        this.categoryList = categories;
    }

    public List<RelatedLink> getCategoryList() {
        return categoryList;
    }

    public Issue getSource() {
        return source;
    }

    public Author getAuthor() {
        return author;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares lists such as rects, blocks, lines
     * and ids with this article.
     */
    @Override
    public Article clone() {
        try {
            return (Article) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isComplete() {
        return state == 2;
    }

    /**
     * Replaces the current ids; duplicate ids collapse into one.
     */
    public void setIdsFromCollections(List<FeedTag> srcTags) {
        ids.clear();
        for (FeedTag feedTag : srcTags) {
            ids.add(feedTag.getId());
        }
    }

    /**
     * Same size plus containsAll amounts to set equality. {a,b} matches {b,a}, but {a} does not
     * match {a,b}.
     */
    public boolean matchesCollections(Set<Collection> collections) {
        Set<String> ids = Collection.collectIds(collections);
        return (this.ids.size() == ids.size() && this.ids.containsAll(ids));
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isFeatured() {
        return featured;
    }

    /**
     * Each element must be a JSON object with a string "id" member.
     */
    public void setIdsFromJson(JsonArray filters) {
        ids.clear();
        for (JsonElement el : filters) {
            ids.add(el.getAsJsonObject().get("id").getAsString());
        }
    }

    /**
     * Compares primaryBlockId with each block's region guid as a string across the whole chain and
     * returns the first match, or null. primaryBlockId must not be null.
     */
    public ImageBlock findBlock(String primaryBlockId) {
        for (ImageBlock block : getAllBlocks()) {

            if (primaryBlockId.equals((block.getRegionGuid().toString()))) {
                return block;
            }
        }
        return null;
    }

    @Deprecated
    public String getLegacyName() {
        return legacyName;
    }


    @Deprecated
    public void setLegacyName(String legacyName) {
        this.legacyName = legacyName;
    }

    /**
     * Returns the name of the first featured part in reading order, or else the first part's name.
     */
    public String getPrimarySlug() {
        List<Article> chain = getChain(true);
        for (Article article : chain) {
            if (article.isFeatured()) {
                return article.getName();
            }
        }
        return chain.get(0).getName();
    }

    public void setPrimaryBlock(ImageBlock primaryBlock) {
        this.primaryBlock = primaryBlock;
    }

    /**
     * Picks the widest block that has a rect. A block of equal width does not replace an earlier
     * one, and a block of zero width is never picked. Returns null if no block qualifies.
     */
    public ImageBlock findLargestBlock() {
        ImageBlock primary = null;
        int maxWidth = 0;
        List<ImageBlock> blocks = collectBlocks();
        for (ImageBlock block : blocks) {
            if (block.getRect() != null) {
                float ratio = block.getAspectRatio();
                // Skips blocks whose aspect ratio is 0 or above 7. A 300-wide block with ratio 8
                // therefore loses to a 200-wide block with ratio 1.5.
                if (ratio == 0 || ratio > 7) {
                    continue;
                }
                if (block.getRect().width > maxWidth) {
                    maxWidth = block.getRect().width;
                    primary = block;
                }
            }
        }
        return primary;
    }

    public void setCachedText(String text) {
        this.cachedText = text;
    }


    public String getOriginalLanguage() {
        return originalLanguage;
    }

    public void setOriginalLanguage(String originalLanguage) {
        this.originalLanguage = originalLanguage;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasIds() {
        return ids.size() > 0;
    }

    public Set<String> getIds() {
        return ids;
    }

    /**
     * Builds a prefix of either "channelId/yyyyMMdd/" from the author or "displayName/date/" from
     * the source, then adds the lead's own text; lead must not be null.
     */
    public String buildSlug() {
        String prefix = "";
        try {
            if (author != null) {
                prefix = String.format("%s/%s/", author.getChannelId(), author.formatDate("yyyyMMdd", Locale.US));
            } else if (source != null) {
                prefix = String.format("%s/%s/", source.getDisplayName(), source.getDateString());
            }
        } catch (Exception e) {
            // If formatting fails, prefix stays "" and the slug is just the lead text.
            Logger.error("Article slug", e);
        }
        // Cuts the slug to 100 characters; a 13-character prefix plus a 120-character lead (133 in
        // all) keeps only the first 100.
        String s = prefix + lead.getText();
        return s.length() > 100 ? s.substring(0, 100) : s;
    }

    public List<HomeFeedItem> getAdverts() {
        return adverts;
    }

    public boolean hasFirstPage() {
        return findVerifiedComment() != null;
    }

    /**
     * Returns the first comment from a verified user or with a highlighted opinion, in list order;
     * null when there is none or pages is null.
     */
    public Comment findVerifiedComment() {
        if (pages != null) {
            for (Comment comment : pages) {
                if (comment.isVerifiedUser()) {
                    return comment;
                } else if (comment.getOpinion() != null && comment.getOpinion().highlighted) {
                    return comment;
                }
            }
        }
        return null;
    }

    /**
     * Free builds never need a purchase. Other builds need one when there is no source, no library
     * item, or only sample content.
     */
    public boolean needsPurchase() {
        if (!AppContainer.peekInstance().getCoreServices().getOemBuildParams().isFreeApp()) {
            if (source == null || source.getLibraryItem() == null || source.getLibraryItem().isSampleContent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans a copy of the library for an item with the same issue id as source; source must not be
     * null.
     */
    public boolean isOwnedByTitle() {
        for (MyLibraryItem item : AppContainer.peekInstance().getLibrary().getItemsCopy()) {
            if (item.getIssueId().equals(source.getIssueId())) {
                return true;
            }
        }
        return false;
    }

    public HomeFeedSection getHomeFeedSection() {
        return homeFeedSection;
    }

    /**
     * Passes the new section on to each advert as well, so they stay in step with the article.
     */
    public void setHomeFeedSection(HomeFeedSection homeFeedSection) {
        this.homeFeedSection = homeFeedSection;
        if (adverts != null) {
            for (HomeFeedItem advert : adverts) {
                advert.setSection(homeFeedSection);
            }
        }
    }

    /**
     * Uses the author's creation date in yyyyMMdd with Locale.US, otherwise the source's date
     * string, otherwise "".
     */
    public String getDateString() {
        if (author != null) {
            return author.formatDate("yyyyMMdd", Locale.US);
        } else if (getSource() != null) {
            return getSource().getDateString();
        }
        return "";
    }

    /**
     * Uses the author's channel id, otherwise the source's display name, otherwise "".
     */
    public String getAuthorName() {
        if (author != null) {
            return author.getChannelId();
        }
        if (getSource() != null) {
            return getSource().getDisplayName();
        }
        return "";
    }

    public boolean isPublished() {
        return published;
    }

    /**
     * Needs at least three values, in x, y, z order; any extra values are ignored.
     */
    public void setSpanArray(int... span) {
        setSpan(span[0], span[1], span[2]);
    }

    public void setSpan(int spanX, int spanY, int spanZ) {
        this.spanX = spanX;
        this.spanY = spanY;
        this.spanZ = spanZ;
    }

    public JsonElement getExtras() {
        return extras;
    }

    public void setExtras(JsonElement extras) {
        this.extras = extras;
    }

    public int getSpanZ() {
        return spanZ;
    }

    public int getSpanY() {
        return spanY;
    }

    public int getSpanX() {
        return spanX;
    }

    /**
     * Searches the whole chain, ignoring case, and starts the snippet at the first line that
     * contains term.
     */
    public String findSnippet(String term) {
        List<String> lines = collectText(true, true, false);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int found = line.toLowerCase().indexOf(term.toLowerCase());
            if (found != -1) {
                StringBuilder sb = new StringBuilder();
                // A match more than 20 characters in starts 20 characters before the match, with a
                // leading ellipsis; a match at 50 keeps the line from 30 onward.
                if (found > snippetOffset) {
                    sb.append("\u2026" + line.substring(found - snippetOffset));
                } else {
                    sb.append(line);
                }
                if (i + 1 < lines.size()) {
                    sb.append("\n");
                    return appendLines(sb, i + 1, lines);

                } else {
                    return sb.toString();
                }
            }
        }
        // When nothing matches, the normal preview is returned.
        return getText();
    }

    /**
     * Length at which getText and appendLines stop adding lines; snippetOffset is how many
     * characters of context are kept before a match.
     */
    private final int summaryLimit = 700;
    private final int snippetOffset = 20;

    /**
     * Follows the same rule as getText: non-empty lines with a newline each, until the length
     * reaches summaryLimit or the lines run out.
     */
    private String appendLines(StringBuilder sb, int index, List<String> lines) {
        int i = index;
        while (sb.length() < summaryLimit && i < lines.size()) {
            String line = lines.get(i++);
            if (!line.isEmpty()) {
                sb.append(line);
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
