/*
 * Produces JPEG files for article regions and whole pages of an issue. It reuses files already
 * cached on disk, and otherwise renders them from the issue PDF, cuts them from page images stored
 * in zip archives, or downloads them. getPageImageFromQuery parses a query string (the artId/regid
 * form comes from buildArticleQuery) and sends it either to page thumbnail loading or to
 * getArticleImageFile. getScaledImageFile goes through getOrRenderImageFile, which tries a PDF
 * slice render, then downloadImageFile, then getArticleImageFile. The cache files, whose names
 * encode issue, article, region and size, are the only state shared between calls.
 */
package com.evsanor.pressreader.android.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.glide.ImageLoaderManager;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.url.UrlQueryParser;

import pdf.odyssey.PdfDocument;
import pdf.odyssey.PdfDocumentController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArticleImageUtils {

    /**
     * Draws the placeholder icon, tinted solid white, as a 48dp square centred on the given
     * bitmap, which must be mutable because a Canvas draws into it. For example, where 48dp is
     * 96px and the bitmap is 200px wide, the icon starts at x = (200 - 96) / 2 = 52.
     */
    public static void drawPlaceholder(Bitmap bitmap) {
        Drawable drawable = ContextCompat.getDrawable(AppContainer.peekInstance().getAppContext(), DrawableIds.image_placeholder);

        int width = DisplayUtils.dpToPx(48);
        int height = width;
        Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        drawable.setBounds(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight());
        drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        drawable.draw(tempCanvas);
        tempCanvas.setBitmap(null);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(tempBitmap, (canvas.getWidth() - width) * 1f / 2f, (canvas.getHeight() - height) * 1f / 2f, null);
        canvas.setBitmap(null);

        tempBitmap.recycle();
    }

    /**
     * Returns a cached or newly built JPEG of the block's region, or null when the block or its
     * rectangle is missing or any exception or out-of-memory error occurs. Only scale 400 is
     * distinct: every other value shares the "100" cache file and uses the plain page-image path.
     */
    public static File getArticleImageFile(PdfDocumentController document, ImageBlock article, int scale) {
        if (article == null || article.getRect() == null) {
            return null;
        }
        Article issue = article.getIssue();
        Page page = issue.getAltLayout();
        int pagenumber = page.getNumber();
        File cacheDir = issue.getSource().getLibraryItem().getSubDir("article_html_image/");
        // The cache name joins issue id, display name, region guid and scale tag, and any
        // non-empty file with that name counts as complete.
        File articleImageFile = new File(cacheDir, String.format(Locale.US, "%s_%s_%s_%s", issue.getSource().getIssueId(), issue.getDisplayName(), article.getRegionGuid(), scale == 400 ? "400" : "100"));

        if (articleImageFile.exists() && articleImageFile.length() != 0) {
            return articleImageFile;
        }
        Bitmap out = null;
        ZipFile zipFile = null;
        BitmapFactory.Options options = null;
        InputStream inputStream = null;
        try {
            if (scale == 400) {
                // At 400 the PDF page is rendered directly at 4x: the bitmap is four times the
                // rectangle size, and the slice origin is the rectangle origin times four, clamped
                // to 0.
                if (document != null && PdfDocument.isPDFSupported() && issue.getSource().getLibraryItem().hasPdfFile() && document.getDocument(pagenumber) != null) {
                    out = Bitmap.createBitmap((int)(article.getRect().width * 4f), (int)(article.getRect().height * 4f), Bitmap.Config.RGB_565);
                    PdfDocument pdfDocument = document.getDocument(pagenumber);
                    if (pdfDocument.renderPageSliceToBitmap(out, pagenumber, Math.max(0, (int)(article.getRect().x * 4f)), Math.max(0, (int)(article.getRect().y * 4f)), article.getRect().width, article.getRect().height, 4f, 4f)) {
                        FileOutputStream fileOutputStream = new FileOutputStream(articleImageFile);
                        try {
                            out.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                            out.recycle();
                        }finally {
                            fileOutputStream.close();
                        }
                        if (articleImageFile.exists() && articleImageFile.length() > 0) {
                            return articleImageFile;
                        }
                    } else {
                        out.recycle();
                        out = null;
                    }
                } else if (issue.getSource().getLibraryItem().getZoomsDir().exists()) {
                    out = PageBitmaps.decodeZipEntry(issue.getSource().getLibraryItem().getZoomsDir(), "p" + pagenumber + "_bg.jpg");
                }
            }

            // Reached for scale 100, or at 400 when neither PDF rendering nor the zooms archive
            // produced a bitmap.
            if (out == null){
                zipFile = new ZipFile(issue.getSource().getLibraryItem().getPagesDir());
                // Looks for p<n>.jpg first, then p<n>.png, then the background layer p<n>_bg.jpg.
                ZipEntry entry = zipFile.getEntry("p" + pagenumber + ".jpg");
                if (entry == null) {
                    entry = zipFile.getEntry("p" + pagenumber + ".png");

                    // if png not exists get background page image
                    if (entry == null) {
                        entry = zipFile.getEntry("p" + pagenumber + "_bg.jpg");
                    }
                }

                options = new BitmapFactory.Options();
                // Decoding as mutable lets the foreground layer be drawn straight onto the page
                // bitmap.
                options.inMutable = true;
                inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                out = BitmapFactory.decodeStream(inputStream, null, options);

                ZipEntry foregroundLayerZipEntry = zipFile.getEntry("p" + pagenumber + "_fg.png");
                if (foregroundLayerZipEntry != null) {

                    // If the decoder still returned an immutable bitmap, it is copied into a
                    // mutable RGB_565 one, since a Canvas cannot draw into an immutable bitmap.
                    if (!out.isMutable()) {
                        Bitmap tmp = out.copy(Bitmap.Config.RGB_565, true);
                        out.recycle();
                        out = tmp;
                    }

                    Canvas canvas = new Canvas(out);
                    InputStream input = null;
                    try {
                        input = new BufferedInputStream(zipFile.getInputStream(foregroundLayerZipEntry));
                        Bitmap fgBitmap = BitmapFactory.decodeStream(input);
                        canvas.drawBitmap(fgBitmap, 0, 0, null);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Ratio of decoded pixels to page layout units, which converts the article rectangle.
            // For example, a 2000px-wide image of a page 1000 units wide gives 2.
            float scale1 = out.getWidth() * 1f / page.getBounds().width;
            RectF scaledRect = article.getRect().toRectF(scale1);
            // Clamping keeps the crop inside the bitmap, since Bitmap.createBitmap throws when the
            // region extends past its edges.
            if (scaledRect.right > out.getWidth()) {
                scaledRect = new RectF(scaledRect.left, scaledRect.top, out.getWidth(), scaledRect.bottom);
            }
            if (scaledRect.bottom > out.getHeight()) {
                scaledRect = new RectF(scaledRect.left, scaledRect.top, scaledRect.right, out.getHeight());
            }
            if (scaledRect.left < 0) {
                scaledRect.left = 0;
            }

            if (scaledRect.top < 0) {
                scaledRect.top = 0;
            }
            // The full page bitmap is recycled right after cropping, and the crop right after
            // compressing.
            Bitmap target = Bitmap.createBitmap(out, (int) scaledRect.left, (int) scaledRect.top, (int) scaledRect.width(), (int) scaledRect.height());
            out.recycle();

            FileOutputStream fileOutputStream = new FileOutputStream(articleImageFile);
            try {
                target.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                target.recycle();
            }finally {
                fileOutputStream.close();
            }
        } catch (OutOfMemoryError | Exception e){
            e.printStackTrace();
            return null;
        }
        finally {
            // Closes the page stream and the zip on every path, including the early return from
            // the PDF branch.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return articleImageFile;
    }

    /**
     * Passes useRenderer as true, so a fallback download asks for a renderer-scaled image.
     */
    @Deprecated
    public static File getScaledImageFile(PdfDocumentController document, ImageBlock article, int width, int height) {
        return getOrRenderImageFile(document, article, width, height, true);
    }

    @Deprecated
    private static File getOrRenderImageFile(PdfDocumentController document, ImageBlock article, int width, int height, boolean useRenderer) {
        if (article == null || article.getRect() == null) {
            return null;
        }
        Article issue = article.getIssue();
        // Without an issue, source or library item there are no local files to use, so only the
        // network copy is tried.
        if (issue == null || issue.getSource() == null || issue.getSource().getLibraryItem() == null) {
            return downloadImageFile(article, width, useRenderer);
        }

        Page page = issue.getAltLayout();

        File cacheDir = issue.getSource().getLibraryItem().getSubDir("article_html_image/");
        // Cached by requested width and height, in files named apart from the scale-tagged files
        // of getArticleImageFile.
        File articleImageFile = new File(cacheDir, String.format(Locale.US, "%s_%s_%s_w%sh%s", issue.getSource().getIssueId(), issue.getDisplayName(),
                article.getRegionGuid(), width, height));

        if (articleImageFile.exists() && articleImageFile.length() != 0) {
            return articleImageFile;
        }
        try {
            if (PdfDocument.isPDFSupported() && document != null &&  document.getDocument(page.getNumber()) != null) {
                // Renders the rectangle inset by 2 units on each side, scaled so its width fills
                // the requested width. For example, width 296 and a 152-unit rectangle give scale
                // 296 / 148 = 2, and x = 10 starts the slice at (10 + 2) * 2 = 24.
                float scale = width * 1f / (article.getRect().width - 4);
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                if (document.getDocument(page.getNumber()).renderPageSliceToBitmap(bitmap, page.getNumber(),
                        Math.max(0, (int) ((article.getRect().x + 2) * scale)),
                        Math.max(0, (int) ((article.getRect().y + 2) * scale)),
                        (int) (article.getRect().width - 4),
                        (int) (article.getRect().height - 4), scale, scale)) {
                    FileOutputStream out = new FileOutputStream(articleImageFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        bitmap.recycle();
                    }finally {
                        out.close();
                    }
                    if (articleImageFile.exists() && articleImageFile.length() > 0) {
                        return articleImageFile;
                    }
                }
            }

            // When no PDF render was written, a downloaded copy is preferred, and the locally cut
            // 400-scale image is the last resort.
            File imageFile = downloadImageFile(article, width, useRenderer);
            if (imageFile != null) {
                return imageFile;
            }
            return getArticleImageFile(document, article, 400);
        } catch (Throwable t){
            t.printStackTrace();
        }
        return downloadImageFile(article, width, useRenderer);
    }

    /**
     * Looks in the "common" directory for a file named by hashing the full image URL, so each
     * scale is cached separately, and returns it if non-empty. Otherwise it downloads only while
     * the network is connected, and returns null when the block has no URL, the download fails or
     * anything throws.
     */
    @Deprecated
    public static File downloadImageFile(ImageBlock article, int width, boolean useRenderer){
        if (!TextUtils.isEmpty(article.getUrl())) {
            try {
                String url = buildImageUrl(article, width, useRenderer);
                URL link = new URL(url);
                File imageFile = new File(DataStorageHelper.getSubDirectory("common"), ImageLoaderManager.hashUrl(link.toString()));
                if (imageFile.length() > 0) {
                    return imageFile;
                } else if (NetworkMonitor.isNetworkConnected() && HttpRequestHelper.downloadFile(AppContainer.peekInstance().getAccount().getCurrentService(), url, imageFile)) {
                    return imageFile;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Produces the artId/regid form that getPageImageFromQuery parses back to find the same block.
     */
    public static String buildArticleQuery(ImageBlock article) {
        return String.format("artId=%s&regid=%s", article.getIssue().getDisplayName(), article.getRegionGuid());
    }

    /**
     * A query with both page and width takes precedence over one with regid and artId, and any
     * other query yields null. Non-numeric page, width or scale values throw NumberFormatException
     * out of this method.
     */
    public static File getPageImageFromQuery(PdfDocumentController document, IssueLayout issue, String query) {
        Map<String, String> params = UrlQueryParser.parse(query);
        if (params.containsKey("page") && params.containsKey("width")) {
            int width = Integer.parseInt(params.get("width"));
            int pagenumber = Integer.parseInt(params.get("page"));
            // The thumbnail file serves as the cache: an existing non-empty one is returned
            // without decoding anything.
            File imageFile = issue.getLibraryItem().getThumbnailFileFor(true, pagenumber, width, 0);
            if (imageFile.exists() && imageFile.length() > 0) {
                return imageFile;
            }

            PageBitmaps.PageOptions options = new PageBitmaps.PageOptions();
            options.cacheEnabled = false;
            options.resizeCache = true;
            options.decodeOptions = new BitmapFactory.Options();
            options.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            if (document != null) {
                options.document = document.getDocument(pagenumber);
            }

            try {
                ZipFile zipFile = new ZipFile(issue.getLibraryItem().getPagesDir());
                try {
                    PageBitmaps.loadPageBitmap(imageFile, issue.getLibraryItem(), pagenumber, zipFile, width, 0, options);
                } finally {
                    zipFile.close();
                }
                // Once loading finishes without an IOException the file is returned; an
                // IOException falls through to null.
                return imageFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (params.containsKey("regid") && params.containsKey("artId")) {
            String key = params.get("artId");
            String region = params.get("regid");
            // Defaults to 100, and getArticleImageFile treats any scale other than 400 as 100.
            int size = 100;
            if (params.containsKey("scale")) {
                size = Integer.parseInt(params.get("scale"));
            }
            ImageBlock article = issue.findArticle(key).findBlock(region);
            return getArticleImageFile(document, article, size);
        }
        return null;
    }

    /**
     * Null or empty URLs come back unchanged. With useRender and positive rectangle and target
     * widths, it appends a scale percentage capped at 400: width 600 over a 200-unit rectangle
     * gives scale=300, while width 1000 gives 500, which is sent as 400.
     */
    public static String buildImageUrl(ImageBlock article, int width, boolean useRender) {
        String url = article.getUrl();

        if (TextUtils.isEmpty(url)) {
            return url;
        }

        if (useRender) {
            if (article.getRect() != null && article.getRect().width > 0 && width > 0) {
                // Uses & when the URL already has a query string, otherwise starts one with ?.
                url += url.contains("?") ? "&" : "?";
                int scale = width * 100 / article.getRect().width;
                url += "scale=" + Math.min(400, scale);
            }
        }

        // Protocol-relative URLs get http: in front. Any remaining URL not starting with http (a
        // test that https also passes) counts as relative and gets the current service's online
        // view base URL in front.
        if (url.startsWith("//")) {
            url = "http:" + url;
        }

        if (!url.startsWith("http")) {
            url = ResourceCategory.onlineView.getBaseUrl(AppContainer.peekInstance().getAccount().getCurrentService()) + url;
        }
        return url;
    }

}
