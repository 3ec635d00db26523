/*
 * Models one media spot on a page, which can be a video, YouTube, audio, gallery or web view, and
 * builds these items either from saved JSON or from XML inside a downloaded archive.
 * MediaIndexParser attaches SAX listeners to an index element. Each entry creates currentItem and
 * reads its rect and id. When the entry closes, a chain of listener classes fills the item from
 * nested archive files and remote descriptions, and addItem stores it. Images are downloaded to
 * the app cache under the path with slashes turned into underscores and decoded from there. Items
 * are drawn scaled by zoom and round-trip through toJson and the JSON constructor.
 */
package com.evsanor.pressreader.android.core.article;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;

public class PageMediaItem {
    /**
     * Kinds of panel reference read from the refType attribute: VideoUrl and YouTubeId carry their
     * address inline, while the other kinds point to a mediaContent file in the archive.
     */
    public enum ReferenceType {
        Form,
        MediaContent,
        VideoUrl,
        YouTubeId
    }

    /**
     * Media kinds whose ordinals are what toJson writes and fromOrdinal reads, so reordering or
     * inserting constants changes the meaning of saved JSON.
     */
    public enum MediaType2 {
        video,
        imageGallery,
        webView,
        youtube,
        audio;

        public static MediaType2 fromOrdinal(int ord) {
            // An ordinal outside 0..4 throws ArrayIndexOutOfBoundsException.
            return values()[ord];
        }

        /**
         * Tries the exact constant name first and then maps capitalized and numeric names; any
         * other text, such as "Video" or "10", falls through to video.
         */
        public static MediaType2 parse(String value) {
            // A failed valueOf is expected for capitalized or numeric names, so the exception is
            // swallowed and the switch below decides.
            try {
                return MediaType2.valueOf(value);
            } catch (Exception ex) {
            }

            // Fall back to capitalized and numeric type names
            switch (value) {
                case "Audio":
                    return audio;

                case "20":
                case "ImageGallery":
                    return imageGallery;
                case "30":
                case "WebView":
                    return webView;

                default:
                    return video;
            }
        }
    }

    protected int pageNumber;
    /**
     * The item's area on the page in layout units; drawing multiplies it by the zoom level.
     */
    protected PageRegion layoutRect;
    protected MediaType2 mediaType;
    /**
     * Path relative to xmlPrefix; when it is null, a type icon is drawn instead.
     */
    protected String thumbnail;
    /**
     * A direct video address, or an 11-character YouTube id when mediaType is youtube.
     */
    protected String videoUrl;
    /**
     * A prefix such as 7_2.xml/ that is put in front of thumbnail and gallery paths to form their
     * download and cache paths.
     */
    protected String xmlPrefix;
    protected String webViewUrl;
    protected ArrayList<String> galleryLinks;
    /**
     * Either the decoded thumbnail or the placeholder icon drawn at its intrinsic size.
     */
    protected Bitmap thumbnailBitmap;
    /**
     * The last bitmap drawn; when there is a placeholder, it is reused while the zoomed size stays
     * the same.
     */
    protected Bitmap cachedBitmap;
    /**
     * Set only for items without a thumbnail; drawContent checks it before thumbnailBitmap.
     */
    protected Drawable placeholderDrawable;
    protected String mediaObjectId;

    /**
     * Left empty for MediaIndexParser, whose listeners fill the fields one at a time.
     */
    public PageMediaItem() {
    }

    /**
     * Rebuilds an item from toJson output: page_number, layout_rect and media_type are required
     * and a missing one throws, while the other keys may be absent.
     */
    public PageMediaItem(JsonObject json) {
        pageNumber = json.get("page_number").getAsInt();
        layoutRect = PageRegion.parse(json.get("layout_rect").getAsString());
        // media_type is stored as an ordinal, so a value outside the enum's range throws here.
        mediaType = MediaType2.fromOrdinal(json.get("media_type").getAsInt());
        xmlPrefix = getStringOrNull(json, "xml_prefix");
        thumbnail = getStringOrNull(json, "thumbnail");
        videoUrl = getStringOrNull(json, "video_url");
        webViewUrl = getStringOrNull(json, "web_view_url");

        // Video links pointing to YouTube are stored as YouTube ids
        String youTubeId = extractYouTubeId(videoUrl);
        // A saved youtube item already holds a bare id, which does not start with http, so
        // extraction returns empty and the stored id is kept.
        if ((mediaType == MediaType2.video || mediaType == MediaType2.youtube) && !Values.isEmpty(youTubeId)) {
            mediaType = MediaType2.youtube;
            videoUrl = youTubeId;
        }

        // toJson writes gallery_links only when the list is non-null, so an absent key restores a
        // null list.
        if (json.has("gallery_links")) {
            galleryLinks = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("gallery_links")) {
                galleryLinks.add(element.getAsString());
            }
        }
        // When a thumbnail is set, this may download the image if it is not yet in the cache
        // directory.
        loadThumbnail(this);
    }

    /**
     * Returns the 11-character id captured after a known path marker such as youtu.be/, v/, embed/
     * or watch?, taking the text up to the next #, & or ?. It returns an empty string for null,
     * blank, non-http or non-matching input.
     */
    static String extractYouTubeId(String url) {
        String youTubeId = "";
        if (url != null && url.trim().length() > 0 && url.startsWith("http")) {
            String expression = "^.*(?:youtu.be\\/|v\\/|\\/u\\/\\w\\/|embed\\/|watch\\?|shared\\?)\\??(?:v)?(?:ci)?=?([^#\\&\\?]*)[^$]*";
            CharSequence input = url;
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(1);
                // A capture of any other length, for example 10 characters, is rejected and the
                // result stays empty.
                if (groupIndex1 != null && groupIndex1.length() == 11)
                    youTubeId = groupIndex1;
            }
        }
        return youTubeId;
    }

    public static Bitmap loadBitmap(String path) {
        // Passing -1 for both sizes tells decodeScaledBitmap to keep the decoded size.
        return loadScaledBitmap(path, -1, -1);
    }

    @SuppressWarnings("WeakerAccess")
    static void loadThumbnail(PageMediaItem item) {
        if (item.thumbnail == null) {
            int stubDrawable = 0;
            switch (item.mediaType) {
                case video:
                case youtube:
                case audio:
                    stubDrawable = DrawableIds.VIDEO_ICON;
                    break;
                case imageGallery:
                    stubDrawable = DrawableIds.GALLERY_ICON;
                    break;
                case webView:
                    stubDrawable = DrawableIds.WEB_VIEW_ICON;
                    break;
            }

            if (stubDrawable != 0) {
                item.placeholderDrawable = ContextCompat.getDrawable(AppContainer.peekInstance().getAppContext(), stubDrawable);
                // Below API 21 the drawable is wrapped and mutated so that its state is its own
                // and not shared with other drawables from the same resource.
                if (Build.VERSION.SDK_INT < 21) {
                    item.placeholderDrawable = DrawableCompat.wrap(item.placeholderDrawable).mutate();
                }
                // The icon is drawn at its intrinsic size here; drawContent draws it again at the
                // zoomed size.
                item.thumbnailBitmap = drawToBitmap(item.placeholderDrawable, item.placeholderDrawable.getIntrinsicWidth(), item.placeholderDrawable.getIntrinsicHeight());
            }
        } else {
            // The same joined path, for example 7_2.xml/t.jpg, serves as both the remote path and
            // the cache key.
            item.thumbnailBitmap = loadBitmap(item.xmlPrefix + item.thumbnail);
        }
    }

    /**
     * Stretches the drawable over the whole ARGB_8888 bitmap; a width or height of zero or less
     * makes createBitmap throw.
     */
    public static Bitmap drawToBitmap(Drawable f, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        f.setBounds(0, 0, c.getWidth(), c.getHeight());
        f.draw(c);
        return b;
    }

    public Bitmap scaleBitmap(Bitmap sourceBitmap, RectF destinationRect) {
        // Uses only the rectangle's size, dropping any fraction; its position is ignored.
        return Bitmap.createScaledBitmap(sourceBitmap, (int) destinationRect.width(), (int) destinationRect.height(), false);
    }

    /**
     * The cache name is the path with slashes replaced by underscores, so 7_2.xml/a.jpg becomes
     * 7_2.xml_a.jpg, the same name downloadMedia writes. A missing file is downloaded
     * synchronously before decoding.
     */
    public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
        String fileName = path.replace("/", "_");
        File file = new File(AppContainer.peekInstance().getAppContext().getCacheDir(), fileName);
        if (!file.exists()) {
            downloadMedia(path);
        }
        // If the download failed, the file is absent and decoding gives null.
        return decodeScaledBitmap(file, maxWidth, maxHeight);
    }

    /**
     * Returns null for an absent key, and also for a value that cannot be read as a string, such
     * as a JSON object, after printing the error.
     */
    private String getStringOrNull(JsonObject j, String key) {
        if (!j.has(key)) {
            return null;
        }
        try {
            return j.get(key).getAsString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Grows drawRect outward in place, so the caller's rectangle changes; a left edge of 100 with
     * a margin of 10 becomes 90. Nothing is drawn if the grown rectangle has no width or no
     * height.
     */
    public void drawWithMargins(Canvas c, Paint p, float zoomLevel, RectF drawRect, Rect margins) {
        drawRect.left -= margins.left;
        drawRect.right += margins.right;
        drawRect.top -= margins.top;
        drawRect.bottom += margins.bottom;
        if (drawRect.width() <= 0 || drawRect.height() <= 0) {
            return;
        }
        drawContent(c, p, zoomLevel, drawRect);
    }

    public void attachView(ViewGroup container) {
    }

    public boolean isInteractive(ViewGroup container) {
        return false;
    }

    /**
     * The size is layoutRect times zoom with a floor of 60 by 50 layout units, so a width of 40 at
     * zoom 2 is drawn 120 pixels wide.
     */
    protected void drawContent(Canvas c, Paint p, float zoomLevel, RectF drawRect) {
        int drawItemWidth = (int) (Math.max(layoutRect.width, 60) * zoomLevel);
        int drawItemHeight = (int) (Math.max(layoutRect.height, 50) * zoomLevel);
        if (placeholderDrawable != null) {
            // The placeholder is drawn again only when the zoomed size changes, so panning at a
            // fixed zoom reuses the cached bitmap.
            if (cachedBitmap == null || drawItemWidth != cachedBitmap.getWidth() || drawItemHeight != cachedBitmap.getHeight()) {
                cachedBitmap = drawToBitmap(placeholderDrawable, drawItemWidth, drawItemHeight);
            }
        } else {
            if (thumbnailBitmap == null) {
                return;
            }
            // Only this rectangle's size matters to scaleBitmap, and the thumbnail is rescaled on
            // every call.
            RectF sourceRect =  new RectF(drawRect.left, drawRect.top, drawRect.left + drawItemWidth, drawRect.top + drawItemHeight);
            cachedBitmap = scaleBitmap(thumbnailBitmap, sourceRect);
        }
        // Draws at drawRect's top-left corner at the bitmap's own size, without stretching it to
        // drawRect.
        c.drawBitmap(cachedBitmap, drawRect.left, drawRect.top, p);
    }

    public ArrayList<String> getGalleryLinks() {
        return galleryLinks;
    }

    public PageRegion getLayoutRect() {
        return layoutRect;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public MediaType2 getMediaType() {
        return mediaType;
    }

    public boolean isPlayable() {
        // Video, YouTube and audio count as playable, and addItem sends exactly these through the
        // license manager.
        return (mediaType == MediaType2.video || mediaType == MediaType2.youtube || mediaType == MediaType2.audio);
    }

    public void recycle() {
    }

    public void setPageNumber(int newValue) {
        pageNumber = newValue;
    }

    private void addOptionalProperty(JsonObject j, String key, String value) {
        if (value != null) {
            j.addProperty(key, value);
        }
    }

    /**
     * Writes the keys the JSON constructor reads: media_type as an ordinal, with null optional
     * strings left out.
     */
    public String toJson() {
        JsonObject json = new JsonObject();

        json.addProperty("page_number", pageNumber);
        json.addProperty("layout_rect", layoutRect.format());

        addOptionalProperty(json, "xml_prefix", xmlPrefix);
        addOptionalProperty(json, "thumbnail", thumbnail);
        addOptionalProperty(json, "video_url", videoUrl);
        addOptionalProperty(json, "web_view_url", webViewUrl);

        json.addProperty("media_type", mediaType.ordinal());

        if (galleryLinks != null) {
            JsonArray array = new JsonArray();
            for (String link : galleryLinks) {
                array.add(link);
            }
            json.add("gallery_links", array);
        }

        return json.toString();
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    /**
     * Streams the remote file at this relative path into the cache directory under the
     * slash-to-underscore name that loadScaledBitmap looks for, using a 256 KB buffer. On an
     * IOException the partial file is deleted, so a later call downloads again instead of decoding
     * a truncated file.
     */
    public static void downloadMedia(String absoluteZipPath) {
        FileOutputStream fileOutputStream = null;
        ReadableByteChannel readableByteChannel = null;
        FileChannel fileChannel = null;
        InputStream is = null;
        File f = null;

        URL context = null;
        try {
            // The path is appended to a fixed service base, so callers pass a relative path with
            // spaces already escaped.
            context = new URL("https://download.media-host.example/mediaservice/" + absoluteZipPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            is = context.openStream();
            readableByteChannel = Channels.newChannel(is);
            f = new File(AppContainer.peekInstance().getAppContext().getCacheDir(), absoluteZipPath.replace("/", "_"));
            fileOutputStream = new FileOutputStream(f);
            fileChannel = fileOutputStream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
            while (readableByteChannel.read(buffer) != -1) {
                // flip switches the buffer from filling to draining so write sends exactly the
                // bytes just read, and clear readies it for the next read.
                buffer.flip();
                fileChannel.write(buffer);
                buffer.clear();
            }
            buffer.flip();
        } catch (IOException e1) {
            e1.printStackTrace();
            // The output stream is closed before the delete so the file is not held open; closing
            // it again in finally does no harm.
            StreamUtils.closeQuietly(fileOutputStream);
            if (f != null) {
                f.delete();
            }
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(readableByteChannel);
            StreamUtils.closeQuietly(fileOutputStream);
            StreamUtils.closeQuietly(fileChannel);
        }
    }

    /**
     * Returns the decoded bitmap unscaled only when both sizes are -1. Otherwise it scales to
     * exactly maxWidth by maxHeight, ignoring the aspect ratio, and recycles the full-size bitmap.
     * Any error, including running out of memory, is printed and null is returned.
     */
    private static Bitmap decodeScaledBitmap(File f, int maxWidth, int maxHeight) {

        Bitmap b = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap realSizeBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (maxWidth != -1 || maxHeight != -1) {
                b = Bitmap.createScaledBitmap(realSizeBitmap, maxWidth, maxHeight, false);
                realSizeBitmap.recycle();
            } else {
                b = realSizeBitmap;
            }
        } catch (OutOfMemoryError | Exception ex) {
            ex.printStackTrace();
        }

        return b;
    }

    /**
     * Holds the parse state shared by every listener class. currentItem is the item being built,
     * and mediaObjectId, refUrl, refType, version and fileId are overwritten by each entry, so
     * they describe only the entry being parsed.
     */
    public static class MediaIndexParser {
        PageMediaItem currentItem;
        String mediaObjectId;
        String refUrl;
        ReferenceType refType;
        String version;
        String fileId;

        /**
         * Stays null until the first addItem, and clearItems sets it back to null.
         */
        private List<PageMediaItem> items = null;
        private String mediaUrl = null;

        /**
         * Attaches listeners to the caller's index element. Its start creates a new currentItem,
         * so every later listener for that entry writes into the same object. Its end runs
         * MediaXmlEndListener, which needs downloadedFile to read the entry's XML from the
         * archive.
         */
        public MediaIndexParser(File downloadedFile, Element mediaIndexChild) {
            mediaIndexChild.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    currentItem = new PageMediaItem();
                }
            });
            mediaIndexChild.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentItem.layoutRect = PageRegion.parse(body);
                    // Enforce a minimum size for the item's area
                    if (currentItem.layoutRect != null) {
                        // A 30 by 20 rect becomes 60 by 50, the same floor that drawContent
                        // applies.
                        if (currentItem.layoutRect.width < 60) {
                            currentItem.layoutRect.width = 60;
                        }
                        if (currentItem.layoutRect.height < 50) {
                            currentItem.layoutRect.height = 50;
                        }
                    }
                }
            });
            mediaIndexChild.getChild("mediaObjectId").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    currentItem.mediaObjectId = body;
                }
            });

            mediaIndexChild.setEndElementListener(new MediaXmlEndListener(this, downloadedFile));
        }

        /**
         * Playable items are replaced by whatever the license manager resolves, such as a
         * VideoBlock, while other items are stored as parsed, in the order addItem is called.
         */
        final void addItem() {
            if (items == null) {
                items = new ArrayList<>();
            }

            if (currentItem.isPlayable()) {
                items.add(AppContainer.peekInstance().getLicenseManager().resolve(currentItem));
            } else {
                items.add(currentItem);
            }
        }

        public List<PageMediaItem> getItems() {
            return items;
        }

        public boolean hasItems() {
            // False both before any item is added and after clearItems.
            return items != null && items.size() > 0;
        }

        /**
         * Parses one named entry of a zip file with the root's handlers. Any exception is printed
         * and ignored, and the stream and the zip are closed in finally.
         */
        public void parseZipEntry(File f, String zipPath, RootElement root) {
            InputStream stream = null;
            ZipFile zip = null;
            try {
                zip = new ZipFile(f);
                stream = zip.getInputStream(zip.getEntry(zipPath));
                // Listeners fired during this parse may call parseZipEntry again for another
                // entry, which opens its own ZipFile while this one is still open.
                Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    }
                }
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        /**
         * Like parseZipEntry but for a stream the caller has already opened, which this method
         * closes whatever the outcome.
         */
        public void parseStream(InputStream stream, RootElement root) {
            try {
                Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        public void clearItems() {
            this.items = null;
        }
    }
}
