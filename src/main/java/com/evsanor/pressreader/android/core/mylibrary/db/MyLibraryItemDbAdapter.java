/*
 * Maps MyLibraryItem objects onto rows of the my_library_items table through static helpers, and
 * each helper fetches the database from the app container on every call. Full inserts and updates
 * go through buildValues, which writes every stored column at once. The narrower updates write
 * only one or two columns of an existing row, found by its SQLite ROWID. Most writers return -1 or
 * false, or just return, when the database is unavailable or the write throws; they log SQLite
 * errors and print other exceptions. Reads return the raw cursor from queryAll to the caller.
 */
package com.evsanor.pressreader.android.core.mylibrary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.catalog.db.DatabaseTable;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyLibraryItemDbAdapter extends DatabaseTable {
    private static final String TAG = "MyLibraryItemDbAdapter";

    /**
     * Gives each thread its own date-only formatter, created on that thread's first get(), because
     * a SimpleDateFormat instance keeps mutable state while it formats. The output is a four-digit
     * year, a month and a day joined by hyphens, and it is used for download_date.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    /**
     * Formats expiration_date as an ISO-style timestamp with milliseconds. The 'Z' is quoted, so
     * it is printed as a literal letter and is not derived from a time zone.
     */
    public static final SimpleDateFormat utcTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);


    /**
     * Selects every row and puts ROWID first in the projection. Callers can then read the key that
     * every update and delete below matches on.
     */
    public static Cursor queryAll() {
        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        return query(db, "my_library_items", new String[]{"ROWID", "*"}, null, null, null);
    }

    /**
     * Inserts a full row built by buildValues and returns the new row ID from
     * SQLiteDatabase.insert. It returns -1 when the database is missing, the insert reports an
     * error, or any exception is thrown.
     */
    public static long insert(MyLibraryItem info) {
        final ContentValues values = buildValues(info);

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return -1;
        }

        try {
            return db.insert("my_library_items", null, values);
        } catch (SQLiteException e) {
            Logger.error(TAG, "Inserting my library item into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Overwrites every column of the row whose ROWID equals info.getRowId() with the values from
     * buildValues. It returns false when the database is missing or the update throws.
     */
    public static boolean update(MyLibraryItem info) {
        final ContentValues values = buildValues(info);

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return false;
        }

        try {
            // The row ID is concatenated into the where clause rather than bound, so it must be
            // the numeric ROWID read back through queryAll or returned by insert.
            return db.update("my_library_items", values, "ROWID = " + info.getRowId(), null) != -1;
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating my library item with id = " + info.getRowId() + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes only is_opened and leaves the rest of the row untouched, so an item can be marked
     * read without rebuilding all its columns.
     */
    public static boolean updateReadState(MyLibraryItem info) {
        final ContentValues values = new ContentValues();
        values.put("is_opened", info.isOpened() ? 1 : 0);

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return false;
        }

        try {
            return db.update("my_library_items", values, "ROWID = " + info.getRowId(), null) != -1;
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating my library item with id = " + info.getRowId() + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the reading position using only the row ID, so the caller does not need a loaded
     * MyLibraryItem.
     */
    public static boolean updateCurrentPage(long id, int currentPage) {
        final ContentValues values = new ContentValues();
        values.put("current_page_number", currentPage);

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return false;
        }

        try {
            return db.update("my_library_items", values, "ROWID = " + id, null) != -1;
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating my library item with id = " + id + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the item's last-read date in download_date, using the date-only format, with no time
     * part. Failures are logged or printed but not reported back to the caller.
     */
    public static void updateDownloadDate(MyLibraryItem info) {
        ContentValues values = new ContentValues();
        values.put("download_date",
                dateFormat.get().format(info.getLastReadDate()));

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.update("my_library_items", values, "ROWID = " + info.getRowId(), null);
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating my library item with id = " + info.getRowId() + " in DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes prevent_cleanup for every item in one transaction. If any update throws,
     * endTransaction runs without setTransactionSuccessful, and every change in the batch rolls
     * back. An empty list returns before the database is touched.
     */
    public static void updatePreventCleanup(List<MyLibraryItem> infos) {
        if (infos.isEmpty()) {
            return;
        }

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        db.beginTransaction();

        // One ContentValues is reused for the whole loop; each put replaces the previous item's
        // prevent_cleanup value before the next update.
        ContentValues values = new ContentValues();
        try {
            for (MyLibraryItem info : infos) {
                values.put("prevent_cleanup", info.isPreventCleanup() ? 1 : 0);
                AppContainer.peekInstance().getConfigHolder().getDatabase().update("my_library_items", values, "ROWID = " + info.getRowId(), null);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only the preview width and height columns. Any Throwable, including one from fetching
     * the database, is printed and the method returns false.
     */
    public static boolean updateDimensions (MyLibraryItem info) {
        ContentValues values = new ContentValues();
        values.put("width", info.getPreviewWidth());
        values.put("height", info.getPreviewHeight());

        try {
            return AppContainer.peekInstance().getConfigHolder().getDatabase()
                    .update("my_library_items", values, "ROWID = " + info.getRowId(), null) != -1;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        return false;
    }

    /**
     * Sets the state column, which buildValues fills from getFlags(), so the two writers share
     * that column's meaning.
     */
    public static boolean updateState (long rowId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);

        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return false;
        }

        try {
            return db.update("my_library_items", values, "ROWID = " + rowId, null) != -1;
        } catch (SQLiteException e) {
            Logger.error(TAG, "Updating my library item with id = " + rowId + " in DB failed", e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the row matching the item's ROWID. Failures are logged or printed and otherwise
     * ignored.
     */
    public static void delete(MyLibraryItem info) {
        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }

        try {
            db.delete("my_library_items",
                    "ROWID = " + info.getRowId(),
                    null);
        } catch (SQLiteException e) {
            Logger.error(TAG, "Deleting my library item with id = " + info.getRowId() + " from DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full column set that insert and update share, storing booleans as 1 or 0. Several
     * column names differ from the getters that feed them: country takes getOwnerName, language
     * takes getSectionName, parent_name takes getSourceId and is_vote_disabled takes isCompressed.
     * Code that reads rows back must use the same pairing.
     */
    private static ContentValues buildValues(MyLibraryItem info) {
        final ContentValues values = new ContentValues();

        values.put("issue_id", info.getIssueId());
        values.put("title", info.getTitle());
        values.put("pages_count", info.getPageCount());
        values.put("enable_smart", info.getEnableSmart());
        values.put("parent_name", info.getSourceId());
        values.put("country", info.getOwnerName());
        values.put("language", info.getSectionName());
        values.put("state", info.getFlags());
        values.put("license_urls", info.joinLabels());
        values.put("current_page_number", info.getCurrentPage());
        values.put("certificate", info.getCertificate());
        values.put("advice", info.isProcessing() ? 1 : 0);
        values.put("is_right_to_left", info.isRightToLeft() ? 1 : 0);
        values.put("message_id", info.getMessageId());
        // A missing last-read date falls back to the current day, so this path never writes
        // download_date as null.
        values.put("download_date", dateFormat.get().format(info.getLastReadDate() == null ? new Date() : info.getLastReadDate()));
        // A missing purchase date is replaced by the date from farFutureDate, so expiration_date
        // always gets a formatted value.
        values.put("expiration_date", utcTimestampFormat.format(info.getPurchaseDate() == null ? farFutureDate() : info.getPurchaseDate()));
        values.put("prevent_cleanup", info.isPreventCleanup() ? 1 : 0);
        values.put("service_name", info.getServiceName());
        values.put("sound_disabled", info.getSoundDisabled());
        values.put("layout_version", info.getLayoutVersion());
        values.put("language_support", info.getLanguageSupport());
        values.put("is_opened", info.isOpened() ? 1 : 0);
        values.put("is_smartflow_disabled", info.isSmartflowDisabled() ? 1 : 0);
        values.put("is_bookmarks_restricted", info.isBookmarksDisabled() ? 1 : 0);
        values.put("is_page_printing_disabled", info.isPagePrintingDisabled() ? 1 : 0);
        values.put("is_article_printing_disabled", info.isArticlePrintingDisabled() ? 1 : 0);
        values.put("is_comments_disabled", info.isCommentingDisabled() ? 1 : 0);
        values.put("is_article_email_sharing_disabled", info.isEmailSharingDisabled() ? 1 : 0);
        values.put("is_diggit_disabled", info.isDiggitDisabled() ? 1 : 0);
        values.put("is_delicious_disabled", info.isDeliciousDisabled() ? 1 : 0);
        values.put("is_facebook_disabled", info.isFacebookSharingDisabled() ? 1 : 0);
        values.put("is_twitter_disabled", info.isTwitterSharingDisabled() ? 1 : 0);
        values.put("is_livejournal_disabled", info.isLivejournalDisabled() ? 1 : 0);
        values.put("is_wordpress_disabled", info.isWordpressDisabled() ? 1 : 0);
        values.put("is_evernote_disabled", info.isEvernoteSharingDisabled() ? 1 : 0);
        values.put("is_instapaper_disabled", info.isInstapaperSharingDisabled() ? 1 : 0);
        values.put("is_onenote_disabled", info.isOnenoteSharingDisabled() ? 1 : 0);
        values.put("is_translation_disabled", info.isTranslationDisabled() ? 1 : 0);
        values.put("is_translation_disabled_by_publisher", info.isTranslationDisabledByPublisher() ? 1 : 0);
        values.put("is_copy_article_disabled", info.isCopyingDisabled() ? 1 : 0);
        values.put("is_vote_disabled", info.isCompressed() ? 1 : 0);
        values.put("enc_type", info.encryptionMode);
        values.put("is_tracked", info.isTracked() ? 1 : 0);
        values.put("parent_cid", info.getParentCid());
        values.put("supplement_name", info.getShortTitle());
        values.put("background_color", info.getBackgroundColor());
        values.put("width", info.getPreviewWidth());
        values.put("height", info.getPreviewHeight());
        values.put("message_date", info.getMessageDate());
        values.put("expunge_version", info.getExpungeVersion());
        values.put("sent_time", info.getSentTime());
        // Stores the enum's ordinal, so reordering its constants changes the meaning of rows
        // already saved. A null publication type stores NULL.
        values.put("mylibrary_type",
                info.getPublicationType() == null ? null : info.getPublicationType().ordinal());
        values.put("schedule", info.getSchedule());
        values.put("disable_feature1", info.getScreenshotProtection());
        values.put("additional_raw_data", info.getExternalId());
        values.put("is_sample_content", info.isSampleContent() ? 1 : 0);
        values.put("renew_error", info.isRenewError() ? 1 : 0);

        // The local directory is stored as an absolute path, or as NULL when the item has none.
        final File localDir = info.getLocalDir();
        values.put("base_dir", localDir != null ? localDir.getAbsolutePath() : null);

        return values;
    }

    /**
     * Calendar.set changes only the year, month and day, so the hour, minute, second and
     * milliseconds keep the current time's values. The date is built in the default time zone.
     */
    private static Date farFutureDate() {
        Calendar c = Calendar.getInstance();
        c.set(2100, Calendar.JANUARY, 1);
        return c.getTime();
    }
}
