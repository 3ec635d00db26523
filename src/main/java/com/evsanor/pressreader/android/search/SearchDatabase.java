/*
 * Keeps an on-device SQLite full-text index of downloaded issue articles, plus a suggestions index
 * and a search history table, all FTS4 virtual tables created on construction when absent.
 * indexIssue walks an issue's pages and writes each article into full_text_search and, under the
 * same docid, into suggestions; removeIssue deletes both by issue. findArticles and countMatches
 * run one MATCH query capped at 1000 rows, which queryMaps turns into column-name-to-string maps.
 * History and suggestions are read through RxJava Singles on the io scheduler.
 */
package com.evsanor.pressreader.android.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.TextBlock;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.SearchApi;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SearchDatabase {
    /**
     * Single handle taken from the helper and used by every query and write in this class.
     */
    final SQLiteDatabase database;

    public SearchDatabase(DatabaseHelper helper) {
        this.database = helper.getDatabase();
        // Tables must exist before any query runs; createTables checks sqlite_master first, so
        // building a second instance does not recreate them.
        createTables();
    }

    private void createTables() {
        String ftsSql;

        // Names are read once, and each CREATE runs only when its table is missing, so an existing
        // table keeps whatever schema it already has.
        HashSet<String> tables = tableNames();
        if (!tables.contains("full_text_search")) {
            // The porter tokenizer stems words, so a search for "running" also matches rows
            // containing "run".
            ftsSql = "CREATE VIRTUAL TABLE full_text_search USING FTS4 (" +
                    "issue_id TEXT NOT NULL," +
                    "issue_title TEXT NOT NULL," +
                    "issue_publish_date TEXT NOT NULL," +
                    "language_code TEXT," +
                    "article_id TEXT NOT NULL," +
                    "article_title TEXT," +
                    "article_subtitle TEXT," +
                    "article_annotation TEXT," +
                    "article_text TEXT" +
                    ", tokenize=porter);";

            database.execSQL(ftsSql);
        }

        if (!tables.contains("suggestions")) {
            // The simple tokenizer does no stemming, so prefix terms in loadSuggestions match
            // words as stored.
            ftsSql = "CREATE VIRTUAL TABLE suggestions USING " +
                    "FTS4 (" +
                    "article_title TEXT,article_text TEXT" +
                    ", tokenize=simple);";

            database.execSQL(ftsSql);
        }

        if (!tables.contains("full_text_search_history")) {
            database.execSQL("CREATE VIRTUAL TABLE full_text_search_history USING " +
                    "FTS4 (" +
                    "history_text TEXT, history_time LONG" +
                    ");");
        }

        if (!tables.contains("full_text_search_index")) {
            // FTS4AUX exposes per-term document and occurrence counts of the suggestions index as
            // rows.
            database.execSQL("CREATE VIRTUAL TABLE full_text_search_index USING " +
                    "FTS4AUX (" +
                    "suggestions);");
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal, e.g.
     * O'Neil becomes O''Neil.
     */
    private String escapeQuotes(String v) {
        String r = v.replace("'", "''");
        return r;
    }

    /**
     * MATCH on the table name searches every column, and FTS syntax in the query text, such as OR,
     * quotes or a trailing *, is passed through; the 1000-row cap is applied both in SQL and in
     * queryMaps.
     */
    private List<HashMap<String, String>> queryFullText(SearchQuery q) {


        String query =
                "SELECT " +
                        "issue_id, " +
                        "issue_title, " +
                        "issue_publish_date, " +
                        "language_code, " +
                        "article_id, " +
                        "article_title, " +
                        "article_subtitle, " +
                        "article_annotation, " +
                        "article_text " +
                        " from full_text_search where full_text_search MATCH '" + escapeQuotes(q.getQuery()) + "' " +
                        "LIMIT 1000";

        return queryMaps(query, 1000);
    }

    /**
     * Every SQL type is returned as a string; a NULL becomes the four-character text "null", not a
     * Java null, and integers are read through getInt.
     */
    private String readColumn(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_BLOB:
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                return String.valueOf(cursor.getFloat(index));
            case Cursor.FIELD_TYPE_INTEGER:
                return String.valueOf(cursor.getInt(index));
            case Cursor.FIELD_TYPE_NULL:
                return "null";
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
        }

        // Reached for blob columns, which fall out of the switch.
        throw new RuntimeException("Conversion not supported (" + cursor.getType(index) + ")");
    }

    /**
     * Returns 0 when both rows were written and -1 when the article's lines cannot be read or an
     * insert fails; indexIssue ignores the result.
     */
    private long indexArticle(Article a) {

        StringBuilder articleText = new StringBuilder();
        List<String> paragraphs;
        try {
            paragraphs = a.getLines();
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }

        // Paragraphs are joined with single spaces, e.g. ["A", "B"] gives "A B"; a null or empty
        // list leaves the text empty.
        if (paragraphs != null && !paragraphs.isEmpty()) {
            for (String p : paragraphs) {
                if (articleText.length() > 0)
                    articleText.append(' ');
                articleText.append(p);
            }
        }

        Issue ip = a.getSource();
        String iid = ip.getIssueId();
        TextBlock t = a.getTitleText();
        // This value, the article's original language, is stored in the article_subtitle column.
        String st = a.getOriginalLanguage();
        TextBlock an = a.getSummary();

        // The US locale keeps the yyyy-MM-dd digits ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            String sql = "REPLACE INTO " +
                    "full_text_search(" +
                    "issue_id, issue_title, issue_publish_date, language_code, " +
                    "article_id, article_title, article_subtitle, article_annotation, article_text)" +
                    " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);";

            String title = t == null ? "" : t.getText();
            String subtitle = st == null ? "" : st;
            String annotation = an == null ? "" : an.getText();
            String text = articleText.toString();

            // String.valueOf turns a null issue id, language or URL into the text "null".
            database.execSQL(sql, new Object[]{
                    String.valueOf(iid),
                    ip.getTitle(),
                    dateFormat.format(ip.getDate()),
                    String.valueOf(ip.getLanguage()),
                    String.valueOf(a.getUrl()),
                    title,
                    subtitle,
                    annotation,
                    text
            });

            // The suggestion row shares the docid of the full text row just inserted
            sql = "REPLACE INTO suggestions(docid, article_title, article_text) VALUES(last_insert_rowid(), ?, ?);";

            database.execSQL(sql, new Object[]{title, text});

            // Reached only after both inserts succeed.
            return 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Deletes every history row; failures are only logged.
     */
    private void clearHistory() {
        try {
            database.delete("full_text_search_history", null, null);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null query lists all history, newest first; otherwise a prefix MATCH is used,
     * e.g. "cli" becomes MATCH 'cli*' and finds "climate change". GROUP BY collapses repeated
     * texts, and the limit is applied in queryMaps, not in SQL. On error the rows read so far are
     * returned.
     */
    private List loadHistory(String query, int limit) {
        List items = new ArrayList();
        try {

            String sql = TextUtils.isEmpty(query) ? "SELECT " +
                         "history_text, history_time " +
                         "FROM full_text_search_history " +
                         "group by history_text " +
                         "order by history_time DESC"
                         :
                         "SELECT " +
                         "history_text, history_time " +
                         "FROM full_text_search_history " +
                         "where history_text MATCH '" + escapeQuotes(query) + "*' " +
                         "group by history_text " +
                         "order by history_time DESC";

            List<HashMap<String, String>> results = queryMaps(sql, limit);

            for(HashMap<String, String> row : results) {
                // Only the text is kept; history_time serves just for ordering.
                items.add(new HistoryEntry(row.get("history_text")));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return items;
    }

    private List loadSuggestions(String query, int limit) {
        // Checked before cleanup because the trim below removes the trailing space.
        boolean lastSpace = query != null && query.length() > 0 && query.charAt(query.length() - 1) == ' ';

        // Turn every word into a prefix term of the FTS query
        query = query.replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim();
        // Example: "Climate ch" gives chunks [Climate, ch] and the query "Climate* ch*"; with a
        // trailing space, "climate " gives "climate*" and a chunk count of 2, so the snippet also
        // takes the next word. A null query throws here, and suggestionsObservable turns that into
        // an empty list.
        String[] chunks = query.split("\\s");
        StringBuilder sb = new StringBuilder();

        int chunksCount = chunks.length;
        for (int i = 0; i < chunksCount; i++) {
            String chunk = chunks[i];
            sb.append(chunk);
            sb.append("*");

            if (i < chunksCount - 1)
                sb.append(" ");
        }

        query = sb.toString();
        chunksCount += (lastSpace ? 1 : 0);
        List<SearchApi.Suggestion> ss = new ArrayList<>();

        // The stars are counted, so "a" gives "a*" (2 chars) and returns nothing while "ab" gives
        // "ab*" and runs; an empty input gives "*" and returns nothing.
        if (query.length() < 3) {
            return ss;
        }

        // The snippet is as many tokens long as the typed words (plus one after a trailing space)
        String sql = "SELECT DISTINCT (snippet(suggestions,'','','', -1, " + chunksCount + ")) AS term FROM suggestions WHERE suggestions MATCH '" + query + "' LIMIT " + limit + ";";
        HashSet<String> dedup = new HashSet<>();
        Cursor c = database.rawQuery(sql, null);
        while (c.moveToNext()) {
            // Snippets are cleaned like the input, and lower-case deduplication keeps only the
            // first casing seen, so "Climate" and "climate" give one suggestion.
            String term = c.getString(0).replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim();

            if (TextUtils.isEmpty(term) || dedup.contains(term.toLowerCase()))
                continue;

            dedup.add(term.toLowerCase());
            ss.add(new SearchApi.Suggestion(term));
        }
        c.close();
        return ss;
    }

    /**
     * A limit of -1 reads every row.
     */
    private List<HashMap<String, String>> rawQueryMaps(String query) {
        return queryMaps(query, -1);
    }

    /**
     * A limit of zero or less means no limit; otherwise reading stops once that many rows are
     * collected, e.g. limit 5 returns 5 rows even if the cursor holds more. The limit is tested
     * before moveToNext, and the cursor is closed even when a column conversion throws.
     */
    private List<HashMap<String, String>> queryMaps(String query, int limit) {
        Cursor cursor = database.rawQuery(query, null);
        List<HashMap<String, String>> items = new ArrayList<>();
        try {
            String[] names = cursor.getColumnNames();

            while ((limit <= 0 || limit > items.size()) && cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>(names.length);

                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], readColumn(cursor, i));
                }

                items.add(row);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public Completable clearHistoryAsync() {
        // Nothing is deleted until the Completable is subscribed; the work then runs on the io
        // scheduler.
        return Completable.fromAction(this::clearHistory).subscribeOn(Schedulers.io());
    }

    /**
     * Suggestion rows are deleted first, by the docids they share with full_text_search; deleting
     * the full-text rows first would lose those docids. LIKE without wildcards acts as an ASCII
     * case-insensitive equality on issue_id. Errors are logged and leave the rest undone.
     */
    public void removeIssue(MyLibraryItem issue) {
        try {
            String issueId = String.valueOf(issue.getIssueId());
            String sql = "SELECT docid from full_text_search WHERE issue_id LIKE ?";
            Cursor cursor = database.rawQuery(sql, new String[]{issueId});

            while(cursor.moveToNext()) {
                sql = "DELETE FROM suggestions WHERE docid = " + cursor.getInt(0);
                database.execSQL(sql);
            }
            cursor.close();

            sql = "DELETE FROM full_text_search WHERE issue_id LIKE ?";
            database.execSQL(sql, new Object[]{issueId});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each article is indexed once, the first time it is met; at that point every URL in its chain
     * (getChain(true)) is recorded, so chain members met on later pages are skipped. Any
     * exception, such as a layout that fails to load, stops indexing the rest of the issue and is
     * only logged.
     */
    public void indexIssue(MyLibraryItem issue) {
        try {
            IssueLayout layout = IssueLayout.load(issue);
            List edxedArticles = new ArrayList();

            for (int i = 0, s = layout.getPages().size(); i < s; i++) {
                Page p = layout.getPage(i);
                // Pages without articles, or missing pages, are skipped.
                if (p == null || p.getArticles() == null) {
                    continue;
                }

                for (int j = 0, c = p.getArticles().size(); j < c; j++) {
                    Article a = (Article) p.getArticles().get(j);
                    if (a == null || edxedArticles.contains(a.getUrl())) {
                        continue;
                    }

                    List<Article> chained = a.getChain(true);
                    for (Article ca : chained) {
                        String articleId = ca.getUrl();
                        if (edxedArticles.contains(articleId)) {
                            continue;
                        }

                        edxedArticles.add(articleId);
                    }

                    indexArticle(a);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each hit is resolved by finding its issue in the library by id, ignoring case, then the
     * article by the UUID in article_id; hits whose issue or article cannot be found are dropped.
     * An article_id that is not a UUID makes UUID.fromString throw to the caller.
     */
    public List<Article> findArticles(SearchQuery q) {
        List<Article> articles = new ArrayList<>();
        List<HashMap<String, String>> results = queryFullText(q);

        if (results != null)
            for (HashMap<String, String> res : results) {
                String id = res.get("article_id");
                String issueId = res.get("issue_id");

                MyLibraryItem issue = AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase(issueId);

                if (issue != null) {
                    // The loaded layout is stored on the library item, so later hits from the same
                    // issue reuse it.
                    if (issue.getLayout() == null)
                        issue.setLayout(IssueLayout.load(issue));

                    if (issue.getLayout() != null) {
                        Article a = issue.getLayout().getArticleById(UUID.fromString(id));

                        if (a != null) {
                            articles.add(a);
                        }
                    }
                }
            }

        return articles;
    }

    public Single<List<HistoryEntry>> historyObservable(String query, int limit) {
        // loadHistory catches its own errors, so the Single emits whatever rows were read.
        return Single.<List<HistoryEntry>>fromCallable(()-> loadHistory(query, limit)).subscribeOn(Schedulers.io());
    }

    public Single<List<SearchApi.Suggestion>> suggestionsObservable(String query, int limit) {
        // Any error, including a null query, is replaced by an empty list.
        return Single.<List<SearchApi.Suggestion>>fromCallable(() -> loadSuggestions(query, limit)).onErrorReturnItem(new ArrayList<>()).subscribeOn(Schedulers.io());
    }

    HashSet<String> tableNames() {
        HashSet<String> names = new HashSet<>();
        // Virtual tables are listed in sqlite_master with type 'table', so the FTS tables created
        // above appear here.
        List<HashMap<String, String>> res = rawQueryMaps("SELECT name FROM sqlite_master WHERE type = 'table'");

        for(HashMap<String, String> r : res) {
            names.add(r.get("name"));
        }

        return names;
    }

    /**
     * Each call adds a new row stamped with the current time in milliseconds; repeats of the same
     * text stay as separate rows, which loadHistory's GROUP BY collapses.
     */
    public void saveHistory(String query) {
        long currentTime = System.currentTimeMillis();
        query = escapeQuotes(query);
        String sql = "REPLACE INTO full_text_search_history(history_text, history_time) " +
                "VALUES('" + query + "', " + currentTime + ");";
        try {
            database.execSQL(sql);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * totalCount counts every hit, up to the 1000-row cap; issueCount counts hits whose issue_id
     * equals the given issue's id exactly, case-sensitive unlike findArticles; cidCount counts
     * those whose first four characters equal the issue's cid, e.g. id "ab12xyz" with cid "ab12".
     * With a null issue, only totalCount grows.
     */
    public SearchController.SearchCounts countMatches(SearchQuery query, MyLibraryItem issue) {
        SearchController.SearchCounts counts = new SearchController.SearchCounts();
        List<HashMap<String, String>> matches = queryFullText(query);
        for(HashMap<String, String> match : matches) {
            String issueId = match.get("issue_id");
            counts.totalCount++;

            if (issue != null && issue.getIssueId().equals(issueId)) {
                counts.issueCount++;

                if (issue.getCid().equals(issueId.substring(0, 4)))
                    counts.cidCount++;
            }
        }

        return counts;
    }
}
