/*
 * Splits a page into a grid of 200 by 200 pixel tiles and supplies each tile's bitmap on demand.
 * The constructor builds the grid and starts a background pass that copies every tile image out of
 * the issue's zoom archive into a tiles folder, decrypting when KeyProvider returns a key.
 * Tile.getBitmap returns whatever is already decoded and otherwise queues a decode on a shared
 * single-thread executor, which reads the extracted file first and the archive second, then
 * notifies the listener. release() is meant to end the cache's use: it stops the preload, recycles
 * bitmaps and closes the archive.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.security.crypto.DecryptingStream;
import com.evsanor.pressreader.android.security.crypto.KeyProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TileCache {
    /**
     * RGB_565 uses two bytes per pixel and no alpha, so a full 200 by 200 tile takes 80,000 bytes
     * instead of 160,000 with ARGB_8888.
     */
    private static final Bitmap.Config PREFERRED_CONFIG = Bitmap.Config.RGB_565;
    /**
     * Static, so every TileCache in the process shares one decode thread and tile decodes run one
     * at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    // Tiles are stored either as a foreground ("_fg") or a background layer;
    // the first one found decides which is used for the whole page.
    private enum TileLayer {
        UNKNOWN, FOREGROUND, BACKGROUND
    }

    public interface TileListener {
        void onTileLoaded();
    }

    private final File tileDir;
    private final Page page;

    /**
     * Stays null when the archive could not be opened and after release(); archive reads then
     * return null.
     */
    private ZipFile zipFile;
    /**
     * Shared by all tiles of this page and read from both background threads; once a lookup finds
     * a foreground or plain tile, the layer stays fixed for the page.
     */
    private TileLayer layer;
    /**
     * Checked by the preload and decode tasks so they stop or discard their work after release().
     */
    private boolean released;

    private final int tileWidth = 200;
    private final int tileHeight = 200;
    private final int rows;
    private final int cols;
    private final Tile[][] tiles;

    /**
     * Invoked from the decode thread after a tile's bitmap is set, not on the main thread.
     */
    private TileListener listener;

    public TileCache(Page page) {
        this.page = page;

        MyLibraryItem issue = page.getIssueLayout().getLibraryItem();
        this.tileDir = issue.getSubDir("/tiles/");
        try {
            this.zipFile = new ZipFile(issue.getZoomsDir());
        } catch (Exception e) {
            e.printStackTrace();
        }

        layer = TileLayer.UNKNOWN;

        // The grid size rounds up so partial edges get their own tile, e.g. a 450 by 620 page
        // gives cols = ceil(2.25) = 3 and rows = ceil(3.1) = 4.
        int width = page.getBounds().width;
        int height = page.getBounds().height;

        rows = (int) Math.ceil((float) height / tileHeight);
        cols = (int) Math.ceil((float) width / tileWidth);
        tiles = new Tile[rows][cols];

        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < cols; x++) {
                Rect rect = new Rect(x * tileWidth, y * tileHeight, (x + 1) * tileWidth, (y + 1) * tileHeight);

                // Edge tiles are clipped to the page, so in that example the last column spans 400
                // to 450 and the last row 600 to 620.
                if (rect.right > width) {
                    rect.right = width;
                }

                if (rect.bottom > height) {
                    rect.bottom = height;
                }

                tiles[y][x] = new Tile(rect);
            }
        }

        preloadTiles();
    }

    /**
     * Extracts every tile to disk in row order on the shared TaskExecutor. released is checked
     * before and after each copy, so release() stops the loop within one tile. An exception
     * escaping a tile ends the pass for all remaining tiles.
     */
    private void preloadTiles() {
        TaskExecutor.getShared().execute(new TaskExecutor.CancellableTask("PageCellManager putBitmapsIntoCache") {
            @Override
            public void run() {
                try {
                    for(int y = 0; y < rows; y++) {
                        for(int x = 0; x < cols; x++) {
                            if (released) return;

                            tiles[y][x].writeToFile();

                            if (released) return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public class Tile {
        /**
         * Identifies the tile within its page and names both its extracted file and its archive
         * entry.
         */
        private final String key;
        private final Rect bounds;

        public Bitmap bitmap;
        public boolean loading;

        public Tile(Rect bounds) {
            this.bounds = bounds;
            // For example, page 3, column 1 of a 350-pixel-wide page gives "p3_l200_t0_r350_b200".
            key = "p" + page.getNumber() + "_l"+bounds.left+"_t"+bounds.top+"_r"+bounds.right+"_b"+bounds.bottom;
        }

        /**
         * Resolves the extracted file path, with the issue id prefixed to the key. While the layer
         * is UNKNOWN it probes the foreground name, then the plain one, fixes the layer on the
         * first that exists and returns null if neither does. Once the layer is known, it returns
         * the path whether or not the file exists.
         */
        private File getFile() {
            File file = null;

            switch (layer) {
                case FOREGROUND:
                    file = new File(tileDir, page.getIssueLayout().getLibraryItem().getIssueInfo().getIssueId() + key + "_fg");
                    break;
                case BACKGROUND:
                    file = new File(tileDir, page.getIssueLayout().getLibraryItem().getIssueInfo().getIssueId() + key);
                    break;
                case UNKNOWN:
                    file = new File(tileDir, page.getIssueLayout().getLibraryItem().getIssueInfo().getIssueId() + key + "_fg");
                    if (file.exists()) {
                        layer = TileLayer.FOREGROUND;
                    } else {
                        file = new File(tileDir, page.getIssueLayout().getLibraryItem().getIssueInfo().getIssueId() + key);
                        if (file.exists()) {
                            layer = TileLayer.BACKGROUND;
                        } else {
                            file = null;
                        }
                    }
                    break;
            }

            return file;
        }

        private void startLoading() {
            // The loading flag keeps repeated getBitmap calls during one decode from queueing
            // duplicate decodes.
            if (loading || bitmap != null) return;

            loading = true;

            EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    if (released) return;

                    Bitmap bitmap = null;

                    try {
                        bitmap = decodeFromFile();

                        // The archive is read only when no extracted file is present or it fails
                        // to decode.
                        if (bitmap == null) {
                            bitmap = decodeFromZip();
                        }
                    }catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }

                    // The result is published under the same lock as release(), so a bitmap
                    // finished after release is recycled instead of being stored on a dropped
                    // cache.
                    synchronized (TileCache.this) {
                        if (!released) {
                            // loading is cleared even when decoding gave null, so the next
                            // getBitmap call tries again.
                            loading = false;
                            if (bitmap != null) {
                                Tile.this.bitmap = bitmap;
                                if (listener != null && !released) {
                                    listener.onTileLoaded();
                                }
                            }
                        } else {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    }
                }
            });
        }

        /**
         * Returns null when no extracted file exists or decoding fails; errors are logged, not
         * thrown.
         */
        private Bitmap decodeFromFile() {
            File file = getFile();
            if (file == null || !file.exists()) {
                return null;
            }

            InputStream jpegStream = null;

            Bitmap bitmap = null;
            BitmapFactory.Options decodingOptions;

            try {
                jpegStream = new BufferedInputStream(new FileInputStream(file), 65536);

                decodingOptions = new BitmapFactory.Options();
                decodingOptions.inPreferredConfig = PREFERRED_CONFIG;
                bitmap = BitmapFactory.decodeStream(jpegStream, null, decodingOptions);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (jpegStream != null) {
                    try {
                        jpegStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            return bitmap;
        }

        /**
         * Reads the tile straight from the archive. Without a key, the entry stream is decoded
         * directly. With a key, the decrypted bytes are collected into a buffer and decoded with
         * decodeByteArray.
         */
        private Bitmap decodeFromZip() {
            if (zipFile == null) {
                return null;
            }

            byte[] key = KeyProvider.getKey(zipFile);

            InputStream jpegStream = null;
            ByteArrayOutputStream jpegBytes = null;

            Bitmap bitmap = null;
            BitmapFactory.Options decodingOptions;

            try {
                decodingOptions = new BitmapFactory.Options();
                decodingOptions.inPreferredConfig = PREFERRED_CONFIG;

                if (key == null) {
                    jpegStream = new BufferedInputStream(openZipEntryStream(zipFile), 65536);

                    bitmap = BitmapFactory.decodeStream(jpegStream, null, decodingOptions);
                } else {
                    jpegStream = new DecryptingStream(openZipEntryStream(zipFile), 65536, key);

                    byte[] data = new byte [8192];
                    int read;

                    jpegBytes = new ByteArrayOutputStream(8192);
                    while ((read = jpegStream.read(data)) > 0) {
                        jpegBytes.write(data, 0, read);
                    }
                    bitmap = BitmapFactory.decodeByteArray(jpegBytes.toByteArray(), 0, jpegBytes.size(), decodingOptions);
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                // Running out of memory here frees every tile bitmap of this page on the main
                // thread; later getBitmap calls decode them again.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        recycleTiles();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (jpegBytes != null) {
                    try {
                        jpegBytes.close();
                    } catch (IOException ignore) {
                    }
                }

                if (jpegStream != null) {
                    try {
                        jpegStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            return bitmap;
        }

        /**
         * Looks up the archive entry named by the key plus ".png", probing the foreground name
         * before the plain one, as getFile does, and fixing the layer on the first hit. Returns
         * null when no entry matches or it cannot be opened.
         */
        private InputStream openZipEntryStream(ZipFile zipFile) {
            if (zipFile == null) return null;

            ZipEntry entry = null;

            switch (layer) {
                case FOREGROUND:
                    entry = zipFile.getEntry(key + "_fg" + ".png");
                    break;
                case BACKGROUND:
                    entry = zipFile.getEntry(key + ".png");
                    break;
                case UNKNOWN:
                    entry = zipFile.getEntry(key + "_fg" + ".png");
                    if (entry != null) {
                        layer = TileLayer.FOREGROUND;
                    } else {
                        entry = zipFile.getEntry(key + ".png");
                        if (entry != null) {
                            layer = TileLayer.BACKGROUND;
                        }
                    }
                    break;
            }

            if (entry == null) return null;

            InputStream stream = null;

            try {
                stream = zipFile.getInputStream(entry);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }

            return stream;
        }

        /**
         * Copies one tile from the archive into its extracted file unless that file already
         * exists, decrypting when a key is present.
         */
        private void writeToFile() {
            File file = getFile();

            if (file != null && file.exists()) {
                return;
            }

            byte[] key = KeyProvider.getKey(zipFile);

            InputStream jpegStream = null;
            OutputStream fileStream = null;
            File target = null;

            try {
                if (key == null) {
                    jpegStream = new BufferedInputStream(openZipEntryStream(zipFile), 65536);
                } else {
                    jpegStream = new DecryptingStream(openZipEntryStream(zipFile), 65536, key);
                }

                // getFile is asked again because opening the entry above may have fixed the layer,
                // which turns a null path into a usable one.
                target = file == null ? getFile() : file;
                fileStream = new FileOutputStream(target);

                byte[] data = new byte [8192];
                int read;

                while ((read = jpegStream.read(data)) > 0) {
                    fileStream.write(data, 0, read);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The partly written file is deleted so a later existence check does not treat a
                // truncated tile as already extracted.
                if (fileStream != null) {
                    target.delete();
                }
            } finally {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException ignore) {
                    }
                }

                if (jpegStream != null) {
                    try {
                        jpegStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        /**
         * Called from release() under the cache lock and from recycleTiles() without it.
         */
        private void releaseBitmap() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        /**
         * Returns null until the asynchronous decode finishes; callers redraw when the listener
         * fires and then ask again.
         */
        public Bitmap getBitmap() {
            if (bitmap == null) {
                startLoading();
            }

            return bitmap;
        }

        public Rect getBounds() {
            return bounds;
        }
    }

    /**
     * visibleRect is in scaled view coordinates; VisibleTiles divides by scale to map it back to
     * page pixels before picking tiles.
     */
    public VisibleTiles visibleTiles(RectF visibleRect, float scale) {
        return new VisibleTiles(visibleRect, scale);
    }

    /**
     * Shares its lock with the decode result step, so no bitmap is stored after this returns; the
     * preload loop also stops at its next check.
     */
    public synchronized void release() {
        released = true;
        listener = null;

        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < cols; x++) {
                tiles[y][x].releaseBitmap();
            }
        }

        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignore) {
            }
            zipFile = null;
        }
    }

    /**
     * Frees the bitmaps but keeps the archive and listener, so tiles decode again on the next
     * getBitmap.
     */
    public void recycleTiles() {
        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < cols; x++) {
                tiles[y][x].releaseBitmap();
            }
        }
    }

    public void setListener(TileListener listener) {
        this.listener = listener;
    }

    /**
     * Iterates the tiles that overlap a view rectangle, row by row and left to right within each
     * row.
     */
    public class VisibleTiles implements Iterable<Tile> {
            /**
             * The cursor lives on the VisibleTiles object, so every iterator obtained from it
             * continues from the current position.
             */
            private int currentRow;
            private int currentCol;
            private int startRow;
            private int startCol;
            private int endRow;
            private int endCol;

            public VisibleTiles(RectF visibleRect, float scale) {
                // Rows are clamped to the grid; e.g. top 300 and bottom 900 at scale 1.5 give
                // startRow = floor(1.0) = 1 and endRow = ceil(3.0) = 3, so rows 1 and 2 are
                // visited.
                startRow = (int) Math.floor(visibleRect.top / tileHeight / scale);
                if (startRow > rows)
                    startRow = rows;
                if (startRow < 0)
                    startRow = 0;
                endRow = (int) Math.ceil(visibleRect.bottom / tileHeight / scale);
                if (endRow > rows)
                    endRow = rows;
                if (endRow < 1)
                    startRow = 0;

                startCol = (int) Math.floor(visibleRect.left / tileWidth / scale);
                if (startCol < 0)
                    startCol = 0;
                if (startCol > cols)
                    endCol = cols;
                endCol = (int) Math.ceil(visibleRect .right / tileWidth / scale);
                if (endCol > cols)
                    endCol = cols;
                if (endCol < 0)
                    endCol = 0;

                currentRow = startRow;
                currentCol = startCol;
            }

            @Override
            public Iterator<Tile> iterator() {
                Iterator<Tile> iterator = new Iterator<Tile>() {
                    @Override
                    public boolean hasNext() {
                        // An empty row or column range makes this false at once, so nothing is
                        // returned.
                        return currentRow < endRow && currentCol < endCol;
                    }

                    @Override
                    public Tile next() {
                        Tile tile = tiles[currentRow][currentCol];
                        currentCol++;
                        // Wrapping to startCol moves on to the next row; after the last column of
                        // row endRow - 1, the row reaches endRow and hasNext turns false.
                        if (currentCol == endCol) {
                            currentCol = startCol;
                            currentRow++;
                        }

                        return  tile;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };

                return iterator;
            }
    }
}
