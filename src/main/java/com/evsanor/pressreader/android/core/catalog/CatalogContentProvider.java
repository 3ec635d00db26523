/*
 * Serves catalog data through Android content URIs and answers each query with an in-memory
 * MatrixCursor built from the account's current service. onCreate builds a UriMatcher under the
 * authority "<package>.catalogprovider". query maps the matched code to one cursor builder and
 * passes it the URI's last path segment. Each builder reads the current service from the shared
 * AppContainer instance on every call, and those that check for it return an empty cursor when
 * none is set. delete accepts only the service URI, which deauthorizes the current service and
 * broadcasts the change; insert and update always throw.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evsanor.pressreader.android.di.AppContainer;

import java.util.ArrayList;
import java.util.List;

public class CatalogContentProvider extends ContentProvider {

    /**
     * Match codes handed to UriMatcher; each addURI pairing in buildUriMatcher decides which
     * branch query, getType and delete take for a URI.
     */
    private static final int RECENTS = 0x0; // READ ONLY
    private static final int SEARCH = 0x1; // READ ONLY
    private static final int ISSUES = 0x2; // READ ONLY
    private static final int ALL_COUNTRIES = 0x3; // READ_ONLY
    private static final int COUNTRY = 0x4;
    private static final int COUNTRY_NEWSPAPERS = 0x5; // READ_ONLY
    private static final int LANGUAGES = 0x6; // READ_ONLY
    private static final int SERVICE = 0x7; // USE WITH DELETE

    /**
     * Column names for newspaper cursors. newspaperRow must add its 17 values in exactly this
     * order, since MatrixCursor binds values to columns by position and rejects a row whose size
     * differs from the column count.
     */
    private static final String[] NEWSPAPER_COLUMNS = {
            "cid",
            "title",
            "parent_name",
            "date_latest",
            "issue_version",
            "background_color",
            "is_right_to_left",
            "rate",
            "supplement_name",
            "schedule",
            "subscribed",
            "country_iso_code",
            "title_is_free",
            "title_is_favorite",
            "language",
            "parent_cid",
            "language_iso"
    };

    /**
     * Two-column layout for country cursors; issueRow fills it with the iso code, then the name.
     */
    private static final String[] COUNTRY_COLUMNS = {
            "iso_code", "name"
    };

    /**
     * Built in onCreate, and read by query, getType and delete, so all three depend on onCreate
     * having run first.
     */
    private UriMatcher uriMatcher;

    /**
     * A "#" segment matches digits only and "*" matches any single segment. So newspapers/123
     * yields SEARCH and countries/ca yields COUNTRY, while newspapers/abc matches nothing and
     * makes query throw.
     */
    private UriMatcher buildUriMatcher(String auth) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(auth, "newspapers", RECENTS);
        matcher.addURI(auth, "newspapers/#", SEARCH);
        matcher.addURI(auth, "newspaper/countries/#", ISSUES);

        matcher.addURI(auth, "countries", ALL_COUNTRIES);
        matcher.addURI(auth, "countries/*", COUNTRY);
        matcher.addURI(auth, "country/newspapers/*", COUNTRY_NEWSPAPERS);

        matcher.addURI(auth, "languages", LANGUAGES);

        matcher.addURI(auth, "service", SERVICE);

        return matcher;
    }

    /**
     * Takes the filter createAllFilter returns and sets its service to the account's current
     * service; recentCursor and searchCursor both start from it.
     */
    private NewspaperFilter createFilter() {
        NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
        filter.setService(AppContainer.peekInstance().getAccount().getCurrentService());
        return filter;
    }

    /**
     * One row per country that CountryInfo.listByIds returns for the current service id; with no
     * current service the id array passed in is empty.
     */
    private Cursor allIssuesCursor() {
        List<CountryInfo> countries = CountryInfo.listByIds(currentNewspaperIds());
        MatrixCursor cursor = new MatrixCursor(COUNTRY_COLUMNS);
        for (CountryInfo country : countries) {
            cursor.addRow(issueRow(country));
        }

        return cursor;
    }

    /**
     * Returns at most one row: the country with this iso code under the current service, or no
     * rows when there is no service or no match.
     */
    private Cursor issueCursorById(String isoCode) {
        if (AppContainer.peekInstance().getAccount().getCurrentService() == null) {
            return new MatrixCursor(COUNTRY_COLUMNS);
        }
        CountryInfo country = CountryInfo.findById(AppContainer.peekInstance().getAccount().getCurrentService().getId(), isoCode);
        MatrixCursor cursor = new MatrixCursor(COUNTRY_COLUMNS);
        if (country != null) {
            cursor.addRow(issueRow(country));
        }

        return cursor;
    }

    /**
     * Runs the catalog provider's newspaper query for the current service and this country and
     * turns the result into Publication objects through readNewspapers. It then emits one
     * NEWSPAPER_COLUMNS row for each.
     */
    private Cursor newspapersForCountryCursor(String country) {
        List<Publication> newspapers = AppContainer.peekInstance().getCatalogMetaProvider()
                .readNewspapers(AppContainer.peekInstance().getCatalogProvider().queryNewspapers(currentNewspaperIds(), country, null, false, null, null), null);

        MatrixCursor cursor = new MatrixCursor(NEWSPAPER_COLUMNS);
        for (Publication np : newspapers) {
            cursor.addRow(newspaperRow(np));
        }
        return cursor;
    }


    /**
     * Row for COUNTRY_COLUMNS, with the iso code first and the name second, matching that array's
     * order.
     */
    private List<Object> issueRow(CountryInfo country) {
        final List<Object> row = new ArrayList<>();
        row.add(country.getIsoCode());
        row.add(country.getName());

        return row;
    }

    /**
     * Builds a two-value row from a LanguageInfo, iso code then name, for the ISO and NAME columns
     * of countriesCursor.
     */
    private List<Object> countryRow(LanguageInfo language) {
        final List<Object> row = new ArrayList<>();
        row.add(language.getIsoCode());
        row.add(language.getName());

        return row;
    }

    /**
     * Serves the LANGUAGES URI with one row per language from getLanguagesForServices, under its
     * own column names ISO and NAME rather than COUNTRY_COLUMNS. It is synchronized on the
     * provider instance, so two such queries run one at a time.
     */
    private synchronized Cursor countriesCursor() {
        final List<LanguageInfo> languages = AppContainer.peekInstance().getCatalogMetaProvider().getLanguagesForServices(currentNewspaperIds());
        final MatrixCursor cursor = new MatrixCursor(new String[]{"ISO", "NAME"});
        for (LanguageInfo lang : languages) {
            cursor.addRow(countryRow(lang));
        }
        return cursor;
    }

    /**
     * Narrows the service filter to a single cid, the numeric last segment of a newspapers/# URI,
     * and emits a row for each publication the filter yields.
     */
    private Cursor searchCursor(String query) {
        NewspaperFilter filter = createFilter();
        filter.setCid(query);
        List<Publication> newspapers = AppContainer.peekInstance().getCatalogMetaProvider().queryList(filter);
        MatrixCursor cursor = new MatrixCursor(NEWSPAPER_COLUMNS);
        for (Publication np : newspapers) {
            cursor.addRow(newspaperRow(np));
        }

        return cursor;
    }

    /**
     * Lists the countries the catalog provider returns for this cid under the current service,
     * read through CountryInfo.fromCursor. The cursor is empty when no service is set.
     */
    private Cursor issuesForNewspaperCursor(String cid) {
        if (AppContainer.peekInstance().getAccount().getCurrentService() == null) {
            return new MatrixCursor(COUNTRY_COLUMNS);
        }
        List<CountryInfo> countries = CountryInfo.fromCursor(AppContainer.peekInstance().getCatalogProvider()
                .getCountriesForNewspaper(AppContainer.peekInstance().getAccount().getCurrentService().getId(), cid));
        MatrixCursor cursor = new MatrixCursor(COUNTRY_COLUMNS);
        for (CountryInfo country : countries) {
            cursor.addRow(issueRow(country));
        }

        return cursor;
    }

    /**
     * Booleans go in as 1 or 0 and the issue date as epoch milliseconds from Date.getTime, because
     * a cursor column holds numbers, strings or blobs, not booleans or dates. The language column
     * gets the language's name, while language_iso gets its code.
     */
    private List<Object> newspaperRow(Publication np) {
        final List<Object> row = new ArrayList<>();
        row.add(np.getCid());
        row.add(np.getTitle());
        row.add(np.getParentName());
        row.add(np.getIssueDate().getTime());
        row.add(np.getIssueVersion());
        row.add(np.getColor());
        row.add(np.isRightToLeft() ? 1 : 0);
        row.add(np.getRate());
        row.add(np.getSupplementName());
        row.add(np.getSchedule());
        row.add(np.isSubscribed() ? 1 : 0);
        row.add(np.getCountryIsoCode());
        row.add(np.isFree() ? 1 : 0);
        row.add(np.isFavorite() ? 1 : 0);
        row.add(np.getLanguage().getName());
        row.add(np.getParentCid());
        row.add(np.getLanguageIsoCode());

        return row;
    }

    /**
     * Serves the bare newspapers URI with one row for every publication the current service's
     * filter yields.
     */
    private Cursor recentCursor() {
        MatrixCursor cursor = new MatrixCursor(NEWSPAPER_COLUMNS);
        NewspaperFilter filter = createFilter();

        List<Publication> newspapers = AppContainer.peekInstance().getCatalogMetaProvider().queryList(filter);

        for (Publication np : newspapers) {
            cursor.addRow(newspaperRow(np));
        }

        return cursor;
    }

    /**
     * Returns a one-element array holding the current service id, or an empty array when no
     * service is set. listByIds, queryNewspapers and getLanguagesForServices all take the array
     * form.
     */
    private Long[] currentNewspaperIds() {
        if (AppContainer.peekInstance().getAccount().getCurrentService() != null) {
            return new Long[]{AppContainer.peekInstance().getAccount().getCurrentService().getId()};
        }
        return new Long[]{};
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int uriCode = uriMatcher.match(uri);

        switch (uriCode) {
            // Deauthorizes the account's current service, broadcasts USER_ACCOUNT_DEAUTHORIZED and
            // reports one affected row. Any exception from either step is rethrown as
            // IllegalStateException.
            case SERVICE: {
                try {
                    AppContainer.peekInstance().getAuthenticator()
                            .deauthorize(AppContainer.peekInstance().getAccount().getCurrentService());
                    getContext().sendBroadcast(new Intent("com.evsanor.pressreader.android.USER_ACCOUNT_DEAUTHORIZED"));
                    return 1;
                } catch (Exception e) {
                    throw new IllegalStateException("IOException occurred while deauthorizing user account");
                }
            }

            default:
                throw new IllegalStateException("Unknown Delete URL: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // MIME types follow Android's convention: vnd.android.cursor.dir for URIs that return a
        // set of rows, vnd.android.cursor.item for a single item.
        switch (uriMatcher.match(uri)) {
            case ALL_COUNTRIES:
                return "vnd.android.cursor.dir/vnd.evsanor.countries";
            case COUNTRY:
                return "vnd.android.cursor.item/vnd.evsanor.countries";
            case ISSUES:
                return "vnd.android.cursor.dir/vnd.evsanor.newspapers.countries";
            case RECENTS:
                return "vnd.android.cursor.dir/vnd.evsanor.newspapers";
            case SEARCH:
                return "vnd.android.cursor.item/vnd.evsanor.newspapers";
            case COUNTRY_NEWSPAPERS:
                return "vnd.android.cursor.dir/vnd.evsanor.countries.newspapers";
            case LANGUAGES:
                return "vnd.android.cursor.dir/vnd.evsanor.languages";
            case SERVICE:
                return "vnd.android.cursor.item/vnd.evsanor.service";
            default:
                throw new IllegalArgumentException("Unknown URL: " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        throw new UnsupportedOperationException("Invalid method: insert(Uri, ContentValues)");
    }

    @Override
    public boolean onCreate() {
        uriMatcher = buildUriMatcher(getContext().getPackageName() + ".catalogprovider");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        // projection, selection, selectionArgs and sortOrder are not read; every branch returns
        // its builder's full column set in the builder's own order.
        Cursor cursor;

        int uriCode = uriMatcher.match(uri);
        // For the parameterised URIs this is the cid or iso code segment, e.g. ca for
        // countries/ca; the builders for the bare URIs ignore it.
        String last = uri.getLastPathSegment();

        switch (uriCode) {
            case ALL_COUNTRIES:
                cursor = allIssuesCursor();
                break;
            case COUNTRY:
                cursor = issueCursorById(last);
                break;
            case ISSUES:
                cursor = issuesForNewspaperCursor(last);
                break;
            case RECENTS:
                cursor = recentCursor();
                break;
            case SEARCH:
                cursor = searchCursor(last);
                break;
            case COUNTRY_NEWSPAPERS:
                cursor = newspapersForCountryCursor(last);
                break;
            case LANGUAGES:
                cursor = countriesCursor();
                break;
            // SERVICE has no branch here, so querying it throws just as an unmatched URI does.
            default:
                throw new IllegalStateException("Unknown URL: " + uri);
        }

        if (cursor != null) {
            // Registers the URI so that observers of it are told when a notifyChange is issued for
            // it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Invalid method: update(Uri, ContentValues, String, String[])");
    }
}
