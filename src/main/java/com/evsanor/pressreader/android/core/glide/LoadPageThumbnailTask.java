/*
 * Produces a thumbnail bitmap of one issue page for an image view. renderPage() gets the issue
 * layout and returns an existing thumbnail file when there is one. Otherwise it scales the page
 * bounds to the requested width and asks PageBitmaps to render the page, either from the given PDF
 * document or from the issue's pages zip archive. run() hands the result, which may be null, to
 * the holder.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import pdf.odyssey.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class LoadPageThumbnailTask extends ImageTask {

    private final MyLibraryItem issueData;
    private final PdfDocument document;
    private final Integer pageNumber;
    private final int size;

    public LoadPageThumbnailTask(PdfDocument document, ImageView view, MyLibraryItem issueData, int pageNumber,
                                 int size) {
        super("LoadPageThumbnailTask");

        holder.bind(view, pageNumber, true);
        this.pageNumber = pageNumber;
        this.issueData = issueData;
        this.size = size;
        this.document = document;
    }

    /**
     * With a PDF document, only the first file variant is used. Without one, the second variant is
     * used when the first does not exist.
     */
    private File getCacheFile() {
        File cacheFile = issueData.getTocThumbnailFileFor(true, pageNumber, 0, 0);
        if (document != null) {
            return cacheFile;
        }
        if (!cacheFile.exists()) {
            cacheFile = issueData.getTocThumbnailFileFor(false, pageNumber, 0, 0);
        }
        return cacheFile;
    }

    private Bitmap renderPage() {
        // The layout kept on the item is used first, and IssueLayout.load() is tried only when
        // that is null.
        IssueLayout contents = issueData != null ? issueData.getLayout() : null;

        if (contents == null && issueData != null) {
            contents = IssueLayout.load(issueData);
        }
        if (contents == null) {
            return null;
        }

        File cacheFile = getCacheFile();

        Bitmap bitmap;
        // An existing file is decoded without checking its size, and a decode failure yields null.
        if (cacheFile.exists()) {
            return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        }


        if (contents.getPage(pageNumber) == null) {
            return null;
        }

        ZipFile zipFile = null;
        PageRegion size = contents.getPage(pageNumber).getBounds();
        // The height keeps the page's aspect ratio: with size 200 and bounds of 1000 by 1500, the
        // height is 200 * 1500 / 1000 = 300. A zero-width page throws ArithmeticException here,
        // outside the try block.
        int height = this.size * size.height / size.width;

        PageBitmaps.PageOptions options = new PageBitmaps.PageOptions();
        options.cacheEnabled = true;
        options.document = document;

        try {
            // The zip archive is opened only when there is no PDF document, and the finally block
            // closes it.
            if (options.document == null) {
                zipFile = new ZipFile(issueData.getPagesDir());
            }

            bitmap = PageBitmaps.loadPageBitmap(cacheFile, issueData, pageNumber, zipFile, this.size, height, options);

            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        Bitmap bitmap = renderPage();
        // A null result is passed to the holder as well.
        holder.setBitmap(bitmap);
    }
}
