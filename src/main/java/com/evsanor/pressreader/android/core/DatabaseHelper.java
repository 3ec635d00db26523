/*
 * Creates the whole schema in one pass the first time the database file is opened. It runs every
 * CREATE TABLE statement in TABLES, then every statement from the table classes' arrays in
 * INDEXES. Callers reach the connection through getDatabase, which opens it writable and so
 * triggers that creation on first use. The Context kept by the constructor is used only to
 * broadcast catalog changes through the content resolver.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.evsanor.pressreader.android.core.catalog.bundles.storage.NewspapersToBundlesTable;
import com.evsanor.pressreader.android.core.catalog.db.CategoriesTable;
import com.evsanor.pressreader.android.core.catalog.db.CountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.LatestDateTable;
import com.evsanor.pressreader.android.core.catalog.db.MyLibraryRecentOrdersTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperCountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperEditionSchema;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperSupplementTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTable;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.expunge.db.ExpungeDb;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.pages.db.PageDb;
import com.evsanor.pressreader.android.core.readingmap.ReadingMapStats;

/**
 * The app's SQLite database, named after AppConfig.databaseName. It holds the tables of the
 * catalog, the library, pages and expunges, services, subscriptions, offline actions, radio
 * positions, cached articles and books, and reading statistics. The full-text search tables are
 * created by SearchDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper stores this number in the database file. onCreate runs only for a file that
     * does not exist yet, and onUpgrade runs only when this number is higher than the one already
     * stored.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Statements run in array order on an empty database. Only services and offline_actions have
     * autoincrement primary keys. articles has a composite key of article_id and collection_id, so
     * one article can be cached once per collection, and a plain insert of an existing pair fails.
     * Every other table has no key, so identical rows can coexist unless an index statement from
     * INDEXES adds a unique constraint.
     */
    private static final String[] TABLES = {
            "CREATE TABLE newspapers (service_id INTEGER, cid TEXT, title TEXT, parent_name TEXT,"
                    + " reading_allowed INTEGER, printing_allowed INTEGER, export_allowed INTEGER,"
                    + " enable_smart INTEGER, background_color INTEGER, media TEXT, is_right_to_left INTEGER,"
                    + " rate INTEGER, supplement_name TEXT, schedule TEXT, subscribed INTEGER,"
                    + " country_iso_code TEXT, title_is_free INTEGER, title_is_favorite INTEGER,"
                    + " title_is_featured INTEGER, featured_order_num INTEGER, language TEXT, parent_cid TEXT,"
                    + " regional_parent_cid TEXT, regional_parent_name TEXT, is_language_supported INTEGER,"
                    + " language_iso TEXT, preview_width INTEGER, preview_height INTEGER, date_latest INTEGER,"
                    + " date_activated INTEGER, type INTEGER, layout_version TEXT, expunge_version TEXT,"
                    + " radio_disabled INTEGER, issue_version TEXT, alternative_name TEXT, slug TEXT,"
                    + " order_num INTEGER, visibility INTEGER)",
            "CREATE TABLE newspaper_supplement (service_id INTEGER, cid TEXT, parent_cid TEXT)",
            "CREATE TABLE newspaper_group (service_id INTEGER, name TEXT, min_items INTEGER, cids TEXT)",
            "CREATE TABLE newspaper_edition (service_id INTEGER, cid TEXT, parent_cid TEXT, order_num INTEGER)",
            "CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER, newspaper_cid TEXT,"
                    + " category_name TEXT, newspaper_order INTEGER)",
            "CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER, newspaper_cid TEXT,"
                    + " country_iso_code TEXT)",
            "CREATE TABLE newspapers_to_bundles (service_id INTEGER, cid TEXT, bundle_id TEXT)",
            "CREATE TABLE bundles (service_id INTEGER, id TEXT)",
            "CREATE TABLE newspapers_latest_date (service_id INTEGER, cid TEXT)",
            "CREATE TABLE categories (service_id INTEGER, id TEXT, name TEXT, display_name TEXT, slug TEXT,"
                    + " parent_name TEXT, category_order INTEGER)",
            "CREATE TABLE countries (service_id INTEGER, iso_code TEXT, name TEXT)",
            "CREATE TABLE my_library_recent_orders (service_id INTEGER, CID TEXT, issue_date INTEGER,"
                    + " width INTEGER, height INTEGER)",
            "CREATE TABLE my_library_items (issue_id TEXT, title TEXT, pages_count INTEGER, enable_smart INTEGER,"
                    + " parent_name TEXT, country TEXT, language TEXT, state INTEGER, license_urls TEXT,"
                    + " current_page_number INTEGER, certificate TEXT, advice INTEGER, is_right_to_left INTEGER,"
                    + " message_id INTEGER, download_date TEXT, expiration_date TEXT, prevent_cleanup INTEGER,"
                    + " service_name TEXT, sound_disabled TEXT, layout_version TEXT, language_support TEXT,"
                    + " is_opened INTEGER, is_smartflow_disabled INTEGER, is_bookmarks_restricted INTEGER,"
                    + " is_page_printing_disabled INTEGER, is_article_printing_disabled INTEGER,"
                    + " is_comments_disabled INTEGER, is_article_email_sharing_disabled INTEGER,"
                    + " is_diggit_disabled INTEGER, is_delicious_disabled INTEGER, is_facebook_disabled INTEGER,"
                    + " is_twitter_disabled INTEGER, is_livejournal_disabled INTEGER, is_wordpress_disabled INTEGER,"
                    + " is_evernote_disabled INTEGER, is_instapaper_disabled INTEGER, is_onenote_disabled INTEGER,"
                    + " is_translation_disabled INTEGER, is_translation_disabled_by_publisher INTEGER,"
                    + " is_copy_article_disabled INTEGER, is_vote_disabled INTEGER, enc_type INTEGER,"
                    + " is_tracked INTEGER, parent_cid TEXT, supplement_name TEXT, background_color TEXT,"
                    + " width INTEGER, height INTEGER, message_date INTEGER, expunge_version TEXT, sent_time INTEGER,"
                    + " mylibrary_type INTEGER, schedule TEXT, disable_feature1 INTEGER, additional_raw_data TEXT,"
                    + " is_sample_content INTEGER, renew_error INTEGER, base_dir TEXT)",
            "CREATE TABLE my_library_stats (issue_id TEXT, open_time TEXT, reported INTEGER)",
            "CREATE TABLE pages (my_library_item_id INTEGER, page_number INTEGER, page_name TEXT,"
                    + " section_name TEXT, width INTEGER, height INTEGER, zoom_scales TEXT)",
            "CREATE TABLE expunges (my_library_item_id INTEGER, page_number INTEGER, label TEXT,"
                    + " label_orientation INTEGER, font_name TEXT, font_size INTEGER, font_color INTEGER,"
                    + " border_style INTEGER, border_thickness INTEGER, border_color INTEGER, fill_color INTEGER,"
                    + " rects TEXT)",
            "CREATE TABLE services (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, display_name TEXT,"
                    + " client_name TEXT, url TEXT, application_url TEXT, user_name TEXT, activation_number TEXT,"
                    + " activation_type INTEGER, activation_id TEXT, online_view_url TEXT, logon_name TEXT,"
                    + " full_name TEXT, photo_url TEXT, account_number TEXT, user_info TEXT)",
            "CREATE TABLE subscriptions (id INTEGER, service_name TEXT, cid TEXT, title TEXT, country TEXT,"
                    + " language TEXT)",
            "CREATE TABLE offline_actions (action_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id INTEGER,"
                    + " action_type INTEGER, action_on_item TEXT, action_data TEXT)",
            "CREATE TABLE newspaper_radio (service_id INTEGER, issue_id TEXT, current_article INTEGER,"
                    + " current_section INTEGER, opened_articles TEXT)",
            "CREATE TABLE articles (article_id TEXT, collection_id TEXT, article_json TEXT,"
                    + " PRIMARY KEY (article_id, collection_id))",
            "CREATE TABLE books (cid TEXT)",
            "CREATE TABLE books_catalog (id TEXT)",
            "CREATE TABLE book_series (id TEXT)",
            "CREATE TABLE book_entity (id TEXT)",
            "CREATE TABLE book_entity_category (book_entity_id TEXT)",
            "CREATE TABLE book_entity_contributor (book_entity_id TEXT)",
            "CREATE TABLE book_entity_content (book_entity_id TEXT)",
            "CREATE TABLE book_entity_reference (book_entity_id TEXT)",
            "CREATE TABLE reading_map_sta (type INTEGER, message TEXT)",
    };

    /**
     * Each entry is an array of statements that belongs to a table class. All of them run after
     * every statement of TABLES, so any statement that refers to one of those tables finds it
     * already created. The statements inside each array run in array order.
     */
    private static final String[][] INDEXES = {
            NewspaperDao.INDEX_SQL,
            NewspaperSupplementTable.CREATE_INDEXES,
            NewspaperGroupTable.CREATE_INDEXES,
            NewspaperEditionSchema.indexStatements,
            NewspapersToCategoriesTable.CREATE_INDEXES,
            NewspaperCountriesTable.CREATE_INDEXES,
            NewspapersToBundlesTable.CREATE_INDEXES,
            LatestDateTable.CREATE_INDEXES,
            CategoriesTable.CREATE_INDEXES,
            CountriesTable.CREATE_INDEXES,
            MyLibraryRecentOrdersTable.CREATE_INDEXES,
            MyLibraryStatsDbAdapter.schemaStatements,
            PageDb.indexStatements,
            ExpungeDb.indexStatements,
            ReadingMapStats.indexStatements,
    };

    /**
     * Kept only for notifyDatabaseChanged, which needs the package name and the content resolver.
     */
    private final Context context;

    public DatabaseHelper(Context context, AppSettings settings, DeviceIdentifier deviceIdentifier, AppConfig appConfig) {
        // A null cursor factory gives the default SQLite cursors. This constructor does not open
        // the file; it is created or opened on the first getWritableDatabase call.
        super(context, AppConfig.databaseName, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction. If any statement throws, nothing is kept
     * and no version is recorded, so the next open starts the creation over on an empty file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first; INDEXES is not touched until every table exists.
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
        // Nested loop: the outer loop takes each class's array and the inner loop runs its
        // statements.
        for (String[] statements : INDEXES) {
            for (String sql : statements) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Runs only when DATABASE_VERSION is higher than the version stored in the file. After it
     * returns, the helper records the new version whatever the method did.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The helper caches the open connection, so repeated calls return the same database while it
     * stays open. The first call creates the file and runs onCreate, and a failure to open throws
     * SQLiteException.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * Tells the observers of the catalog provider's cursors that the catalog tables changed.
     */
    public void notifyDatabaseChanged() {
        context.getContentResolver().notifyChange(Uri.parse("content://" + context.getPackageName() + ".catalogprovider"), null);
    }
}
