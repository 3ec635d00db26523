/*
 * Loads page images for a library item, either by rendering a PDF page or by decoding images
 * stored in a page zip archive, which may be encrypted. Zip pages are looked up as p<n>.jpg, then
 * p<n>.png, then p<n>_bg.jpg, and an optional p<n>_fg.png overlay may be drawn on top.
 * loadPageBitmap ties these together: it tries a JPEG cache file first, then the PDF renderer,
 * then the zip images, then scales the result and writes it back to the cache. Decoding failures
 * are swallowed throughout, so callers get null or a partly filled result instead of an exception.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.labels.LabelRenderer;
import com.evsanor.pressreader.android.core.labels.PageLabel;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import pdf.odyssey.PdfDocument;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PageBitmaps {
    /**
     * Config used for PNG layers in loadPageLayers; the static block sets it to RGB_565, the same
     * config used for JPEG backgrounds.
     */
    private static final Bitmap.Config preferredConfig;

    static {
        preferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Builds bounds-only decode options that carry a target size in outWidth and outHeight. Both
     * sizes are copied as given when both are positive or the item has no layout. Otherwise the
     * missing size is derived from the page bounds by aspect ratio, with integer truncation: width
     * 600, height 0 and bounds 1200x1600 give outHeight 600*1600/1200 = 800. If the layout has no
     * such page, both sizes stay 0.
     */
    public static BitmapFactory.Options createBoundsOptions(MyLibraryItem myLibraryItem, int page, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if ((width > 0 && height > 0) || myLibraryItem.getLayout() == null) {
            options.outHeight = height;
            options.outWidth = width;
        } else {
            Page pageInfo = myLibraryItem.getLayout().getPage(page);
            if (pageInfo == null) {
                return options;
            }
            options.outWidth = pageInfo.getBounds().width;
            options.outHeight = pageInfo.getBounds().height;
            if (height <= 0) {
                options.outHeight = (width * options.outHeight) / options.outWidth;
                options.outWidth = width;
            } else if (width <= 0) {
                options.outWidth = (height * options.outWidth) / options.outHeight;
                options.outHeight = height;
            }
        }
        return options;
    }

    /**
     * Decodes one named entry as RGB_565. Returns null when the entry is absent or anything fails,
     * and closes the archive on every path.
     */
    public static Bitmap decodeZipEntry(File zipFile, String path) {
        Bitmap bitmap = null;
        ZipFile pageZip = null;
        try {
            pageZip = new ZipFile(zipFile);
            ZipEntry bgEntry = pageZip.getEntry(path);
            if (bgEntry == null) {
                try {
                    pageZip.close();
                } catch (Throwable ignored) {
                }
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = decodeEntry(pageZip, bgEntry, options);
        } catch (Throwable ignored) {
        }

        try {
            if (pageZip != null) {
                pageZip.close();
            }
        } catch (Throwable ignored) {
        }
        return bitmap;
    }

    /**
     * Reads the entry as plain data when KeyProvider returns no key for the archive, otherwise
     * through DecryptingStream. Any error leaves the result null, and both streams are closed
     * afterwards.
     */
    private static Bitmap decodeEntry(ZipFile pageZip, ZipEntry bgEntry, BitmapFactory.Options options) {
        InputStream bgIs = null;
        ByteArrayOutputStream ms = null;
        Bitmap bitmapOrig = null;
        try {
            byte[] key = com.evsanor.pressreader.android.security.crypto.KeyProvider.getKey(pageZip);
            if (key == null) {
                bgIs = new BufferedInputStream(pageZip.getInputStream(bgEntry), 65536);
                bitmapOrig = BitmapFactory.decodeStream(bgIs, null, options);
            } else {
                // encrypted entries are read fully before decoding
                bgIs = new com.evsanor.pressreader.android.security.crypto.DecryptingStream(pageZip.getInputStream(bgEntry), 65536, key);

                byte[] buffer = new byte[8192];
                int readed;
                ms = new ByteArrayOutputStream(8192);
                // Stops at end of stream (-1) or on a zero-length read.
                while ((readed = bgIs.read(buffer)) > 0) {
                    ms.write(buffer, 0, readed);
                }

                bitmapOrig = BitmapFactory.decodeByteArray(ms.toByteArray(), 0, ms.size(), options);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (ms != null)
                ms.close();
        } catch (Throwable ignored) {
        }
        try {
            if (bgIs != null)
                bgIs.close();
        } catch (Throwable ignored) {
        }
        return bitmapOrig;
    }

    /**
     * Returns a two-slot array: slot 0 is the background, slot 1 is the _fg.png overlay or null.
     * Returns null if the file is missing or no background entry exists. A failure after that
     * point returns the array with the later slots still null.
     */
    public static Bitmap[] loadPageLayers(File zipFile, int pageNumber) {
        if (zipFile == null || !zipFile.exists())
            return null;
        Bitmap[] bitmaps = new Bitmap[2];
        ZipFile pageZip = null;
        try {
            pageZip = new ZipFile(zipFile);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The same options object is reused for the overlay decode below.
            options.inMutable = true;

            ZipEntry bgEntry = pageZip.getEntry("p" + pageNumber + ".jpg");
            if (bgEntry == null) {
                bgEntry = pageZip.getEntry("p" + pageNumber + ".png");
                if (bgEntry != null) {
                    options.inPreferredConfig = preferredConfig;
                } else {
                    bgEntry = pageZip.getEntry("p" + pageNumber + "_bg.jpg");
                    if (bgEntry == null) {
                        try {
                            pageZip.close();
                        } catch (Throwable ignored) {
                        }
                        return null;
                    }
                }
            }
            bitmaps[0] = decodeEntry(pageZip, bgEntry, options);

            bgEntry = pageZip.getEntry("p" + pageNumber + "_fg.png");
            if (bgEntry != null) {
                // Set again here because the options object is shared with the background decode.
                options.inPreferredConfig = preferredConfig;
                bitmaps[1] = decodeEntry(pageZip, bgEntry, options);
            } else {
                bitmaps[1] = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (pageZip != null) {
                pageZip.close();
            }
        } catch (Throwable ignored) {
        }
        return bitmaps;
    }

    /**
     * Returns null at once when neither requested size is positive. A single non-positive size is
     * derived from the other by aspect ratio.
     */
    public static Bitmap loadPageBitmap(File cacheFile, MyLibraryItem myLibraryItem,
                                        int pageNumber, ZipFile pageZip,
                                        int reqWidth, int reqHeight, PageBitmaps.PageOptions options) {
        if (reqWidth <= 0 && reqHeight <= 0)
            return null;

        Bitmap bitmap = null;
        if (cacheFile.exists() && cacheFile.length() > 0) {
            // With caching disabled, an existing cache file is not read and the method returns
            // null.
            if (!options.cacheEnabled)
                return null;
            try {
                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            } catch (Throwable ignored) {
            }
            if (bitmap != null) {
                return bitmap;
            }
            // A cache file that fails to decode is deleted so it can be rebuilt below.
            if (cacheFile.exists())
                cacheFile.delete();
        }

        if (options.document != null) {
            // A positive stored color is treated as 24-bit RGB; subtracting 0x1000000 sets the
            // alpha byte to 0xFF, so 0x336699 becomes 0xFF336699. Zero or a negative value gives
            // opaque white.
            int bgColor = myLibraryItem.getBackgroundColor() > 0 ? myLibraryItem.getBackgroundColor() - 0x1000000 : 0xffffffff;

            float realHeight = options.document.getHeight(pageNumber);
            float realWidth = options.document.getWidth(pageNumber);

            // the requested size stays untouched for the zip fallback below
            int renderWidth = reqWidth;
            int renderHeight = reqHeight;
            // Example: reqWidth 500, reqHeight 0 and a 1000x1400 page give renderHeight 700, and
            // below that scaleX = scaleY = 0.5.
            if (renderHeight <= 0) {
                renderHeight = (int) ((reqWidth * realHeight * 1.0f) / realWidth);
            } else if (renderWidth <= 0) {
                renderWidth = (int) ((reqHeight * realWidth * 1.0f) / realHeight);
            }
            if (renderWidth <= 0 || renderHeight <= 0)
                return null;
            try {
                bitmap = Bitmap.createBitmap(
                        renderWidth,
                        renderHeight,
                        Bitmap.Config.ARGB_8888);

                float scaleX = bitmap.getWidth() / realWidth;
                float scaleY = bitmap.getHeight() / realHeight;

                // A false return from the renderer discards the bitmap, so the zip fallback runs.
                if (!options.document.renderPageToBitmapWithBackground(bitmap, pageNumber, scaleX, scaleY, bgColor)) {
                    bitmap.recycle();
                    bitmap = null;
                } else if (myLibraryItem.getLayout() != null) {
                    List<PageLabel> labels = myLibraryItem.getLayout().getPage(pageNumber).getSections();
                    if (labels != null && !labels.isEmpty()) {
                        Canvas canvas = new Canvas(bitmap);
                        for (PageLabel pageLabel : labels) {
                            LabelRenderer.drawLabels(pageLabel, canvas, 0, 0, scaleX);
                        }
                    }
                }
            } catch (OutOfMemoryError ignored) {
                bitmap = null;
            } catch (Throwable ignored) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }

        boolean cacheExists = false;
        // Zip fallback, used when no PDF document is set or rendering gave no bitmap. Any cache
        // file is deleted first because it will be rewritten.
        if (bitmap == null && pageZip != null) {
            Bitmap bgImage = null;
            Bitmap resizedBitmap = null;
            BitmapFactory.Options decodeOptions = options.decodeOptions;
            if (cacheFile.exists())
                cacheFile.delete();
            InputStream imageStream = null;
            boolean decoded = false;
            try {
                ZipEntry bgEntry = pageZip.getEntry("p" + pageNumber + ".jpg");
                if (bgEntry == null) {
                    bgEntry = pageZip.getEntry("p" + pageNumber + ".png");
                    if (bgEntry == null) {
                        bgEntry = pageZip.getEntry("p" + pageNumber + "_bg.jpg");
                        if (bgEntry == null) {
                            return null;
                        }
                    }
                }
                imageStream = pageZip.getInputStream(bgEntry);
                bitmap = BitmapFactory.decodeStream(imageStream, null, decodeOptions);

                // Closed and nulled here so the catch block does not close the stream a second
                // time.
                imageStream.close();
                imageStream = null;

                if (bitmap == null)
                    return null;

                // Drawing the overlay needs a mutable bitmap, so an immutable decode is copied as
                // mutable RGB_565 and the original is recycled.
                if (bitmap.isMutable()) {
                    bgImage = bitmap;
                } else {
                    bgImage = bitmap.copy(Bitmap.Config.RGB_565, true);
                    bitmap.recycle();
                }
                ZipEntry fgEntry = pageZip.getEntry("p" + pageNumber + "_fg.png");
                if (fgEntry != null) {
                    Canvas canvas = new Canvas(bgImage);
                    imageStream = pageZip.getInputStream(fgEntry);
                    Bitmap fgImage = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
                    imageStream.close();
                    imageStream = null;
                    canvas.drawBitmap(fgImage, 0, 0, null);
                    fgImage.recycle();
                }

                // The missing requested size comes from the decoded image's aspect ratio: reqWidth
                // 400 and an 800x1200 image give reqHeight 600.
                if (reqHeight <= 0) {
                    reqHeight = (reqWidth * bgImage.getHeight()) / bgImage.getWidth();
                } else if (reqWidth <= 0) {
                    reqWidth = (reqHeight * bgImage.getWidth()) / bgImage.getHeight();
                }
                decoded = true;
            } catch (Throwable e) {
                // a background decoded before the failure is still used
                bitmap = bgImage;
                try {
                    if (imageStream != null)
                        imageStream.close();
                } catch (Throwable ignored) {
                }
            }

            if (decoded) {
                try {
                    // With resizeCache set, scaleBitmap both scales the image and writes
                    // cacheFile. The result is kept only if the file exists, caching is enabled
                    // and a bitmap came back. Otherwise it is recycled, unless it is bgImage
                    // itself.
                    if (options.resizeCache) {
                        resizedBitmap = scaleBitmap(bgImage, reqWidth, reqHeight, cacheFile);
                        cacheExists = cacheFile.exists();
                        if (!cacheFile.exists() || !options.cacheEnabled || resizedBitmap == null) {
                            if (resizedBitmap != null && !resizedBitmap.isRecycled() && resizedBitmap != bgImage) {
                                resizedBitmap.recycle();
                            }
                            resizedBitmap = null;
                        }
                    }
                } catch (Throwable e) {
                    return null;
                }

                try {
                    if (resizedBitmap == null) {
                        // When there is no kept resize, the image is scaled with filtering.
                        // bgImage is recycled unless the same object came back.
                        resizedBitmap = Bitmap.createScaledBitmap(bgImage, reqWidth, reqHeight, true);
                    }

                    if (resizedBitmap != bgImage) {
                        bgImage.recycle();
                    }
                } catch (Throwable ignored) {
                }

                bitmap = resizedBitmap;
            }
        }

        // Written as a quality-100 JPEG unless scaleBitmap already produced the cache file.
        if (!cacheExists && bitmap != null) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (Throwable ignored) {
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Throwable ignored) {
            }
        }

        // With caching disabled, the result is still written to the cache file above, but it is
        // recycled here and null is returned.
        if (!options.cacheEnabled) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Returns src untouched, and writes nothing, when it is null or recycled or a target size is
     * non-positive. On a size mismatch it draws src into a new filtered RGB_565 bitmap and does
     * not recycle src. The result, scaled or not, is saved as a quality-100 JPEG when saveTo is
     * given. If scaling throws, the original is returned without being saved.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height, File saveTo) {
        if (src == null || src.isRecycled() || height <= 0 || width <=0) {
            return src;
        }
        if (src.getWidth() != width || src.getHeight() != height) {
            try {
                Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                Paint paint = new Paint();
                paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

                Canvas canvas = new Canvas(scaledBitmap);
                canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, width, height), paint);
                src = scaledBitmap;
            } catch (Throwable e) {
                e.printStackTrace();
                return src;
            }
        }
        OutputStream outputStream = null;
        if (saveTo != null) {
            try {
                outputStream = new FileOutputStream(saveTo);
                src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (Throwable ignored) {
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Throwable ignored) {
            }
        }
        return src;
    }

    /**
     * Settings for loadPageBitmap: an optional PDF document, the options used for zip decodes, and
     * the two cache flags.
     */
    public static class PageOptions {
        public final boolean ready = true;
        public PdfDocument document;
        public BitmapFactory.Options decodeOptions;
        public boolean cacheEnabled;
        public boolean resizeCache;

        public PageOptions() {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            // An inSampleSize of 2 halves each side of the zip images, so 2000x3000 decodes to
            // 1000x1500 before scaling to the requested size.
            decodeOptions.inSampleSize = 2;
        }
    }

}
