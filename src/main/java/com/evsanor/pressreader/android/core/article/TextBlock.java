/*
 * Holds one text fragment of an article: its string, the page rectangles it covers, a block-level
 * FORMATTING_* code and a list of inline markups. A block is built from JSON, where the role or
 * type and the markups decide the formatting, or from an XML stream through TextBlockParser.
 * TextBlockParser registers SAX listeners on an Element and fills a fresh block for each start
 * tag. Markups carry character ranges and optional href, html and size attributes, and markups
 * with empty ranges are dropped while parsing.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.Element;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class TextBlock {
    private final List<PageRegion> rects = new ArrayList<>();
    private String text;
    /**
     * Holds one of the FORMATTING_* codes below, starting at FORMATTING_DEFAULT (0) until the role
     * or a markup changes it.
     */
    private int formatting = FORMATTING_DEFAULT;
    private List<Markup> markups = new ArrayList<>();

    public static final int FORMATTING_DEFAULT = 0;
    public static final int FORMATTING_QUOTE = 1;
    public static final int FORMATTING_TITLE = 2;
    public static final int FORMATTING_SAFE = 3;

    public List<Markup> getMarkups() {
        return markups;
    }

    public enum MarkupType {
        UNDEFINED(0),
        BOLD(1),
        ITALIC(2),
        LINK(3),
        QUOTE(4),
        UPPERCASE(5),
        LOWERCASE(6),
        HTML(7);

        public final int value;

        MarkupType(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's own valueOf(String) with a linear scan over the numeric codes, and
         * any unmatched number falls back to UNDEFINED: 4 gives QUOTE, 9 gives UNDEFINED.
         */
        public static MarkupType valueOf(int value) {
            for (MarkupType mt : MarkupType.values()) {
                if (mt.value == value) {
                    return mt;
                }
            }
            return UNDEFINED;
        }
    }

    public static class Markup {
        private final int start;
        private final int end;
        private final int width;
        private final int height;
        private final MarkupType formatting;
        private final String href;
        private final String html;

        /**
         * Missing start, end and formatting keys read as 0, so a markup with no formatting becomes
         * UNDEFINED. All four attribute fields are final, so both branches must assign each one,
         * and without an attributes object href and html are null and the size is 0 by 0.
         */
        public Markup(JsonElement jMarkup) {
            start = JsonHelper.getInt(jMarkup, "start", 0);
            end = JsonHelper.getInt(jMarkup, "end", 0);
            formatting = MarkupType.valueOf(JsonHelper.getInt(jMarkup, "formatting", 0));
            JsonObject jAtts = JsonHelper.getJsonObject(jMarkup, "attributes");
            if (jAtts != null) {
                href = JsonHelper.getString(jAtts,"href");
                html = JsonHelper.getString(jAtts, "html");
                width = JsonHelper.getIntOrZero(jAtts, "width");
                height = JsonHelper.getIntOrZero(jAtts, "height");
            } else {
                href = null;
                html = null;
                height = 0;
                width = 0;
            }
        }

        public int getEnd() {
            return end;
        }

        public String getHtml() {
            return html;
        }

        public int getStart() {
            return start;
        }

        public MarkupType getFormatting() {
            return formatting;
        }

        public String getHref() {
            return href;
        }

        /**
         * Only the range-based kinds (bold, italic, link, uppercase, lowercase) need end greater
         * than start, while QUOTE, HTML and UNDEFINED pass whatever their range: bold with start 5
         * and end 5 fails, and quote with 0 and 0 passes.
         */
        public boolean isValid() {
            return !(formatting == MarkupType.BOLD
                || formatting == MarkupType.ITALIC
                || formatting == MarkupType.LINK
                || formatting == MarkupType.UPPERCASE
                || formatting == MarkupType.LOWERCASE) || end > start;
        }
    }

    public List<PageRegion> getRects() {
        return rects;
    }

    public int getFormatting() {
        return formatting;
    }

    public String getText() {
        return text;
    }

    /**
     * True only when the text is null or empty and no rectangle was added, and
     * TextBlockParser.build uses this to reject empty blocks.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(text) && rects.size() == 0;
    }

    public TextBlock() {
    }

    public TextBlock(String text) {
        this.text = text;
    }

    /**
     * A JSON primitive becomes the whole text with the default formatting. An object takes its
     * text from Text or text, with "" as the fallback. Any other element kind leaves the text
     * null.
     */
    public TextBlock(JsonElement reply) {
        if (reply.isJsonPrimitive()) {
            this.text = reply.getAsString();
        } else if (reply.isJsonObject()) {
            JsonObject jo = reply.getAsJsonObject();
            this.text = JsonHelper.firstString(jo, "", "Text", "text");
            String blockType = JsonHelper.firstString(jo, null, "Role", "type");

            // Markups are parsed only when a Role or type is present, and role values other than
            // the three listed keep the default formatting.
            if (blockType != null) {
                switch (blockType) {
                    case "title":
                        formatting = FORMATTING_TITLE;
                        break;
                    case "annotation":
                        formatting = FORMATTING_QUOTE;
                        break;
                    case "paratitle":
                        formatting = FORMATTING_TITLE;
                        break;
                }
                parseMarkups(jo);
            }
        }
    }

    /**
     * Entries that are not objects and markups failing isValid are skipped. A QUOTE or HTML markup
     * overrides the role-derived formatting, and the last such markup wins: role title followed by
     * an HTML markup ends as FORMATTING_SAFE.
     */
    private void parseMarkups(JsonObject object) {
        JsonArray markupsArray = JsonHelper.firstJsonArray(object, "markups", "Markups");
        if (markupsArray != null) {
            for (JsonElement item : markupsArray) {
                if (item.isJsonObject()) {
                    Markup markup = new Markup(item);
                    if (!markup.isValid()) {
                        continue;
                    }
                    markups.add(markup);
                    if (markup.formatting == MarkupType.QUOTE) {
                        formatting = FORMATTING_QUOTE;
                    } else if (markup.formatting == MarkupType.HTML) {
                        formatting = FORMATTING_SAFE;
                    }
                }
            }
        }
    }

    /**
     * One parser is reused for every matching element, since each start tag replaces the current
     * block. Callers read the result with build and can drop it with reset.
     */
    public static class TextBlockParser {

        private TextBlock block;

        public TextBlockParser(Element element) {

            // Starting a new block at every start tag keeps the text and rectangles of consecutive
            // elements from mixing.
            element.setStartElementListener((Attributes s) -> startBlock(s));

            element.getChild("text")
                    .setEndTextElementListener((s) -> { setText(s); });

            element.getChild("rect")
                    .setEndTextElementListener((s) -> { addRect(s); });
        }

        private void startBlock(Attributes attrs) {
            block = new TextBlock();
        }

        /**
         * Relies on the start listener having created the block first, because a text child is
         * only reached inside its element.
         */
        private void setText(String text) {
            block.text = text;
        }

        /**
         * Rectangles that PageRegion.parse returns as null are dropped.
         */
        private void addRect(String rect) {
            PageRegion r = PageRegion.parse(rect);
            if (r != null) {
                block.rects.add(r);
            }
        }

        /**
         * Returns null when no element has started since the last reset, or when the block has
         * neither text nor rectangles.
         */
        public TextBlock build() {
            return block != null && !block.isEmpty() ? block : null;
        }

        public void reset() {
            block = null;
        }
    }

    /**
     * Returns the raw text, which is null for blocks made with the empty constructor before any
     * text is set.
     */
    @Override
    public String toString() {
        return text;
    }
}
