/*
 * Reads and writes the newspapers table of the local catalog database, turning a NewspaperFilter
 * into SQL text with bound values and turning cursor rows back into Publication objects. Queries
 * flow through buildQuery, which picks a join and gets its WHERE text from appendFilterClauses,
 * then through readNewspapers; queryNewspapers then reorders featured items, links regional
 * parents, merges rows that share a cid and folds catalog groups into single entries. The Rx entry
 * points run that same path on the computation scheduler and check the emitter for disposal
 * between steps, so a disposed subscription stops early. The count methods reuse the filter
 * clauses inside grouped SELECTs, and the write methods change favorite, featured, date, order,
 * visibility and preview columns, some of them inside transactions.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.catalog.CatalogItem;
import com.evsanor.pressreader.android.core.catalog.CatalogNameCache;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.LanguageInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewspaperDao extends DatabaseTable {
    /**
     * One CREATE INDEX statement per listed column of the newspapers table, each naming its index
     * after the column.
     */
    public static final String[] INDEX_SQL = {
            "CREATE INDEX newspapers_idx_by_language_iso ON newspapers(language);",
            "CREATE INDEX newspapers_idx_by_cid ON newspapers(cid);",
            "CREATE INDEX newspapers_idx_by_parent_cid ON newspapers(parent_cid);",
            "CREATE INDEX newspapers_idx_by_country_iso_code ON newspapers(country_iso_code);",
            "CREATE INDEX newspapers_idx_by_title_is_free ON newspapers(title_is_free);",
            "CREATE INDEX newspapers_idx_by_title_is_favorite ON newspapers(title_is_favorite);",
            "CREATE INDEX newspapers_idx_by_rate ON newspapers(rate);",
            "CREATE INDEX newspapers_idx_by_title ON newspapers(title);",
            "CREATE INDEX newspapers_idx_by_title_is_featured ON newspapers(title_is_featured);",
            "CREATE INDEX newspapers_idx_by_alternative_name ON newspapers(alternative_name);",
    };

    /**
     * Default projection for buildQuery when the filter names no columns; readNewspapers looks
     * each column up by name, so columns such as reading_allowed or media, which insertAll writes
     * but this list omits, leave those Publication fields untouched on default queries.
     */
    public static final String[] COLUMNS = {
            "service_id", "cid", "title", "parent_name", "rate", "supplement_name", "country_iso_code",
            "title_is_free", "title_is_favorite", "language", "parent_cid", "regional_parent_cid",
            "type", "order_num", "language_iso",
            "date_latest", "date_activated",
            "preview_width", "preview_height", "layout_version",
            "issue_version", "expunge_version",
            "radio_disabled", "title_is_featured", "featured_order_num", "is_language_supported",
            "enable_smart", "schedule", "alternative_name", "slug"
    };

    /**
     * Resolves the service_id of each matching row to a Service in getServicesForCid; ids it
     * cannot resolve are dropped.
     */
    private final ServiceRepository services;
    /**
     * Gives the regional parent name for a cid; linkRegionalParents reads it and does nothing when
     * it holds no names.
     */
    private final CatalogNameCache regionalParents;
    /**
     * Only its custom categories switch is read, in appendFilterClauses, to decide whether to
     * require visibility=1.
     */
    private final AppConfig featureFlags;

    public NewspaperDao(ServiceRepository services, CatalogNameCache regionalParents, AppConfig featureFlags) {
        this.services = services;
        this.regionalParents = regionalParents;
        this.featureFlags = featureFlags;
    }


    /**
     * Shorthand for buildServiceClause on the unqualified service_id column, for queries that
     * touch one table only.
     */
    public static String serviceClause(Long[] serviceIds) {
        return buildServiceClause(serviceIds, "service_id");
    }

    /**
     * Builds an OR list of equality tests on the given column, wrapped in parentheses so it can be
     * ANDed safely; for ids {1, null, 3} the result is " ( service_id=1  OR service_id=3  ) ".
     */
    public static String buildServiceClause(Long[] serviceIds, String columnName) {
        // Null, empty or all-null input keeps this always-true clause, so the query is not
        // narrowed by service at all.
        String serviceClause = "1=1 ";
        if (serviceIds != null && serviceIds.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Long serviceId : serviceIds) {
                // Null entries are skipped rather than written as "=null", which would match
                // nothing.
                if (serviceId == null) continue;
                if (sb.length() > 0) {
                    sb.append(" OR ");
                }
                sb.append(columnName).append("=").append(serviceId).append(" ");
            }
            if (sb.length() > 0) {
                serviceClause = " ( " + sb.toString() + " ) ";
            }
        }
        return serviceClause;
    }

    // Quoted, escaped SQL list of values; an empty collection gives a single empty string literal
    private static String joinEscaped(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Quotes each value and doubles any single quote inside it, so ["a", "b'c"] becomes
            // 'a','b''c'.
            DatabaseUtils.appendEscapedSQLString(sb, String.valueOf(value));
        }
        if (sb.length() == 0) {
            sb.append("''");
        }
        return sb.toString();
    }


    /**
     * Sorts by the stored order number, smallest first.
     */
    public static class OrderNumComparator implements Comparator<Publication> {
        @Override
        public int compare(Publication lht, Publication rht) {
            return Long.compare(lht.getOrderNum(), rht.getOrderNum());
        }
    }

    /**
     * Puts visible publications first, then higher getMaxRate first, then the newer latest issue
     * date first.
     */
    public static class PriorityComparator implements Comparator<Publication> {
        @Override
        public int compare(Publication lht, Publication rht) {
            if (lht.visible != rht.visible) {
                return lht.visible ? -1 : 1;
            }

            int r = Integer.valueOf(rht.getMaxRate()).compareTo(lht.getMaxRate());
            if (r == 0) {
                // A missing issue date is treated as the epoch, so undated publications sort after
                // dated ones with the same rate.
                Date dll = lht.getLatestIssueDate() != null ? lht.getLatestIssueDate() : new Date(0);
                Date dlr = rht.getLatestIssueDate() != null ? rht.getLatestIssueDate() : new Date(0);
                r = dlr.compareTo(dll);
            }
            return r;
        }
    }

    /**
     * Natural String order of the display title, so upper and lower case letters compare by their
     * char values.
     */
    public static class SortKeyComparator implements Comparator<Publication> {
        @Override
        public int compare(Publication lht, Publication rht) {
            return lht.getDisplayTitle().compareTo(rht.getDisplayTitle());
        }
    }

    /**
     * Newest activation date first, since the right-hand date is compared against the left.
     */
    public static class ActivatedDateComparator implements Comparator<Publication> {
        @Override
        public int compare(Publication lht, Publication rht) {
            return rht.activatedDate.compareTo(lht.activatedDate);
        }
    }

    /**
     * Same visible-first rule as PriorityComparator but weighs the latest issue date before the
     * rate, which only breaks ties.
     */
    public static class FeaturedDateComparator implements Comparator<Publication> {
        @Override
        public int compare(Publication lht, Publication rht) {
            if (lht.visible != rht.visible) {
                return lht.visible ? -1 : 1;
            }

            Date dll = lht.getLatestIssueDate() != null ? lht.getLatestIssueDate() : new Date(0);
            Date dlr = rht.getLatestIssueDate() != null ? rht.getLatestIssueDate() : new Date(0);
            int r = dlr.compareTo(dll);
            if (r == 0) {
                r = Integer.valueOf(rht.getMaxRate()).compareTo(lht.getMaxRate());
            }

            return r;
        }
    }

    /**
     * Orders publications by a comma-separated cid list from the catalog settings; cids not in the
     * list sort after listed ones, and among listed cids a later position sorts earlier.
     */
    public static class CidPreferenceComparator implements Comparator<Publication> {
        List<String> preferredCids;
        String preferred;

        public CidPreferenceComparator() {
            // The setting is read once here, so an instance does not see later changes to it.
            preferred = AppContainer.peekInstance().getCoreServices().getCatalogSettings().getCidPrivilege();
            preferredCids = Arrays.asList(preferred.split(","));
        }

        @Override
        public int compare(Publication lht, Publication rht) {
            if (preferredCids.size() == 0) return 0;
            int li = preferredCids.indexOf(lht.getCid());
            int ri = preferredCids.indexOf(rht.getCid());
            if (li == ri) return 0;
            if (li == -1) return 1;
            if (ri == -1) return -1;
            // With the setting "x,y", comparing x (index 0) to y (index 1) returns 1, so y comes
            // before x.
            return li < ri ? 1 : -1;
        }
    }


    /**
     * A null emitter means a synchronous caller with no way to cancel, so it is never treated as
     * cancelled.
     */
    private boolean isCancelled(SingleEmitter<?> emitter) {
        return emitter != null && emitter.isDisposed();
    }

    /**
     * Runs the whole query path with the emitter so each step can stop early; if the subscriber
     * has already disposed, the empty list emitted is dropped by the emitter.
     */
    private void emitFiltered(NewspaperFilter filter, SingleEmitter<List<Publication>> emitter) {
        emitter.onSuccess(queryNewspapers(filter, emitter));
    }

    /**
     * Looks up one cid across all services with supplement counts filled in, and emits the first
     * row, or a wrapped null when there is none.
     */
    private void emitFirstByCid(String cid, SingleEmitter<Optional<Publication>> emitter) {
        NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
        filter.setCid(cid);
        filter.setAddSupplementCount(true);

        List<Publication> list = queryNewspapers(filter, emitter);
        Publication firstRes = !list.isEmpty() ? list.get(0) : null;
        emitter.onSuccess(Optional.of(firstRes));
    }

    /**
     * Writes the preview size now; persistPreviewAsync calls this on a background thread.
     */
    private void persistPreview(Publication p) {
        updatePreviewSize(p);
    }

    /**
     * Attaches a regional parent to each publication whose cache entry names a different cid, but
     * only when the parent has an issue date later than the child's or the child has no date at
     * all.
     */
    private void linkRegionalParents(List<Publication> publications) {
        if(!regionalParents.hasNames()) {
            return;
        }
        for (Publication newspaper : publications) {
            String parentName = regionalParents.nameOf(newspaper.getCid());
            if(!TextUtils.isEmpty(parentName) && !parentName.equals(newspaper.getCid())) {
                // Each link costs a full queryNewspapers call, which in turn runs
                // linkRegionalParents on the parent's own result.
                Publication parent = findByCid(parentName);
                // For a child dated day 10 and a parent dated day 12 the parent is linked; if the
                // parent is dated day 9, or has no date, it is not.
                if(parent != null && parent.issueDate != null && (newspaper.issueDate == null || parent.issueDate.after(newspaper.issueDate))) {
                    newspaper.parent = parent;
                }
            }
        }
    }

    /**
     * Optionally fills each publication's country breakdown, then folds publications that belong
     * to one catalog group into a single entry; it removes folded items from the list it was given
     * and returns that same list, or a new empty list when cancelled.
     */
    private List<Publication> applyGroups(@NonNull List<Publication> publications, @NonNull NewspaperFilter filter, SingleEmitter<?> emitter) {
        if(filter.getFillCountries()) {
            for (Publication r : publications) {
                // Works on a copy so that setting the cid does not narrow the caller's filter.
                NewspaperFilter f = filter.clone();
                f.setCid(r.getCid());
                r.issueGroups = getCountryCountsByLink(f);
            }
        }
        // Group folding runs only when the caller asked for grouped data and has not already
        // selected one group by name.
        if (filter.isGroupData() && TextUtils.isEmpty(filter.getGroup())) {
            if (isCancelled(emitter)) {
                return new ArrayList<>();
            }
            List<CatalogItem> g = AppContainer.peekInstance().getCatalogPageProvider().fromCursor(DatabaseTable.rawQuery("SELECT * FROM newspaper_group WHERE " + buildServiceClause(filter.getServiceIds(), "newspaper_group.service_id"), null));
            for (CatalogItem t : g) {
                if (isCancelled(emitter)) {
                    return new ArrayList<>();
                }
                // A group's tags hold the cids of its members.
                HashSet<String> cids = new HashSet<>(t.tags);
                List<Publication> groupData = new ArrayList<>();
                for (Publication r : publications) {
                    if (isCancelled(emitter)) {
                        return new ArrayList<>();
                    }
                    if (cids.contains(r.getCid())) {
                        groupData.add(r);
                    }
                }
                if (isCancelled(emitter)) {
                    return new ArrayList<>();
                }
                // Folds only when at least two members are present and at least the group's
                // issueCount of them are; for tags {a,b,c} with issueCount 2 and a, b present, the
                // pair folds.
                if (groupData.size() > 1 && groupData.size() >= t.issueCount && !groupData.isEmpty()) {
                    // The highest-priority member becomes the head: it takes the group name as its
                    // title, is flagged expunged, and holds the other members as related
                    // publications, which leave the top-level list.
                    Collections.sort(groupData, new PriorityComparator());
                    groupData.get(0).setTitle(t.name);
                    groupData.get(0).setExpunged(true);
                    for (int i = 1; i < groupData.size(); i++) {
                        groupData.get(0).getRelatedPublications().add(groupData.get(i));
                        publications.remove(groupData.get(i));
                    }
                }
            }
        }
        return publications;
    }

    /**
     * In Featured mode with services given, re-bases each row's featured order number by the
     * position of its service, then keeps one row per cid, the one with the lowest resulting
     * number.
     */
    private void applyFeaturedOrder(List<Publication> publications, NewspaperFilter filter, SingleEmitter<?> emitter) {
        if (NewspaperFilter.Mode.Featured.equals(filter.getMode())
                && filter.getServices() != null && !filter.getServices().isEmpty()) {
            Map<String, Publication> featured = new HashMap<>(publications.size() + 5);
            // Ordered by the position of the service first, then by the featured order number
            int serviceOrderIndex = filter.getServices().size() + 1;
            int orderNumIndex = 1;
            for (Service s : filter.getServices()) {
                if (s.isTrialEligible()) {
                    for (Publication p : publications) {
                        if (isCancelled(emitter)) {
                            return;
                        }
                        if (p.getId() == s.getId()) {
                            // This changes the featured order number on the Publication itself, so
                            // the caller sees the re-based value.
                            p.setFeaturedOrderNum((p.getFeaturedOrderNum()) + serviceOrderIndex * 100);
                            p.setTitle(p.getTitle());
                            // If another row of the same cid already has an equal or lower number
                            // it stays, and this row is dropped.
                            if (featured.get(p.getCid()) != null && (featured.get(p.getCid()).getFeaturedOrderNum() <= p.getFeaturedOrderNum())) {
                                continue;
                            }
                            featured.put(p.getCid(), p);
                        }
                    }
                } else {
                    for (Publication p : publications) {
                        if (isCancelled(emitter)) {
                            return;
                        }
                        if (p.getId() == s.getId()) {
                            if (isCancelled(emitter)) {
                                return;
                            }
                            p.setFeaturedOrderNum((p.getFeaturedOrderNum()) + orderNumIndex * 100);
                            p.setTitle(p.getTitle());
                            if (featured.get(p.getCid()) != null && (featured.get(p.getCid()).getFeaturedOrderNum() <= p.getFeaturedOrderNum())) {
                                continue;
                            }
                            featured.put(p.getCid(), p);
                        }
                    }
                    // Only non-trial services advance the position counter, so trial-eligible
                    // services do not push the others back.
                    orderNumIndex++;
                }
            }
            // The caller's list is refilled in place from the map, so its order follows HashMap
            // iteration and not the featured number.
            publications.clear();
            publications.addAll(featured.values());
        }
    }

    /**
     * Applies the filter clauses to the unaliased newspapers table, as every caller in this class
     * joins or selects from it by that name.
     */
    private void appendFilters(NewspaperFilter filter, StringBuilder condition, List<String> filterValues) {
        appendFilterClauses(filter, condition, filterValues, "newspapers");
    }

    /**
     * Appends AND-ed conditions for the filter to condition and the matching bound values to
     * filterValues, in the same order as their ? marks; callers must add any earlier placeholder
     * values first.
     */
    private void appendFilterClauses(NewspaperFilter filter, StringBuilder condition, List<String> filterValues, String table) {
        // A blank condition gets an always-true base so every later clause can start with AND.
        if (condition.length() == 0) {
            condition.append(" 1=1 ");
        }

        // A named group limits rows to its member cids, with one ? per tag so the cids are bound
        // rather than quoted.
        if (!TextUtils.isEmpty(filter.getGroup())) {
            List<CatalogItem> g = AppContainer.peekInstance().getCatalogPageProvider().fromCursor(DatabaseTable.rawQuery("SELECT * FROM newspaper_group WHERE name=? AND " + buildServiceClause(filter.getServiceIds(), "newspaper_group.service_id"), new String[]{filter.getGroup()}));
            if (g.isEmpty()) {
                // An unknown group name forces an always-false clause and stops here, so the query
                // returns no rows.
                condition.append(" AND 1!=1 ");
                return;
            } else {
                List<String> cids = new ArrayList<>();
                for (CatalogItem i : g) {
                    for (int j = 0; j < i.tags.size(); j++) {
                        cids.add("?");
                    }
                    filterValues.addAll(i.tags);
                }
                condition.append(" AND " + table + ".cid in (" + TextUtils.join(",", cids) + ") ");
            }
        }

        // A single cid without a keyword is an exact, lowercased match and ends the clause
        // building, so language, mode and other filters do not apply.
        if (!TextUtils.isEmpty(filter.getCid()) && TextUtils.isEmpty(filter.getFilterKeyword())) {
            filterValues.add(filter.getCid().toLowerCase());
            condition.append(" AND ")
                    .append(table).append(".").append("cid").append("=").append("?");
            return;
        } else if (!filter.getCidList().isEmpty() && TextUtils.isEmpty(filter.getFilterKeyword())) {
            condition.append(" AND ")
                    .append(table).append(".").append("cid")
                    .append(" IN (").append(joinEscaped(filter.getCidList())).append(")").append(" ");
            return;
        } else if (featureFlags.getCatalogSettings().isCustomCategoriesEnabled()) {
            if (filter.getCid() == null && filter.getParentForEditions() == null && filter.getParentItem() == null)
                condition.append(" AND ").append(table).append(".").append("visibility").append("=1");
        }

        // Hot-spot cids narrow the rows and, unlike the single cid and cid list cases, the
        // remaining filters still apply.
        if (!filter.getFeaturedByHotSpotCidList().isEmpty()) {
            condition.append(" AND ").append(table).append(".").append("cid")
                    .append(" IN (").append(joinEscaped(filter.getFeaturedByHotSpotCidList())).append(")").append(" ");
        }

        // Limits rows to the parent's supplements; a parent flagged expunged, as applyGroups flags
        // group heads, skips this lookup.
        if (filter.getParentItem() != null && !filter.getParentItem().isExpunged()) {
            Cursor c = DatabaseTable.rawQuery("SELECT cid  FROM newspaper_supplement WHERE parent_cid=?",
                    new String[]{filter.getParentItem().getCid()});
            if (c != null) {
                Set<String> cids = new HashSet<>();
                // During a keyword search the parent itself is kept in the set along with its
                // supplements.
                if (!TextUtils.isEmpty(filter.getFilterKeyword()) ) {
                    cids.add(filter.getParentItem().getCid());
                }
                try {
                    while (c.moveToNext()) {
                        cids.add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
                condition.append(" AND ").append(table).append(".").append("cid")
                        .append(" IN (").append(joinEscaped(cids)).append(")").append(" ");
            }
            // Without filterSupplements or a keyword, the supplement list is the whole filter and
            // the remaining clauses are skipped.
            if (!filter.getFilterSupplements() && TextUtils.isEmpty(filter.getFilterKeyword())) {
                return;
            }
        }

        // A keyword matches anywhere in title, alternative name or cid; "Times" becomes "%times%"
        // and is bound once for each of the three LIKE tests.
        if (!TextUtils.isEmpty(filter.getFilterKeyword())) {
            String keyword = String.format("%%%s%%", filter.getFilterKeyword().toLowerCase());
            condition.append(" AND")
                    .append(" (")
                    .append(table).append(".").append("title")
                    .append(" LIKE ?");
            filterValues.add(keyword);
            condition.append(" OR ")
                    .append(table).append(".").append("alternative_name")
                    .append(" LIKE ?");
            filterValues.add(keyword);
            condition.append(" OR ")
                    .append(table).append(".").append("cid")
                    .append(" LIKE ?")
                    .append(")");
            filterValues.add(keyword);
        } else {
            // Keeps only rows whose cid equals their parent_cid, so supplements of another title
            // are left out.
            if (filter.getSkipSupplementsSelection()) {
                condition.append(" AND ")
                        .append(table).append(".").append("cid")
                        .append("=")
                        .append(table).append(".").append("parent_cid");
            }
        }
        if (filter.getLanguage() != null && !TextUtils.isEmpty(filter.getLanguage().getIsoCode())) {
            condition.append(" AND ").append(table).append(".").append("language_iso").append("=?");
            filterValues.add(filter.getLanguage().getIsoCode().toLowerCase());
        }
        // Types are stored by enum ordinal, matching insertAll and readNewspapers.
        if (filter.getType() != null) {
            condition.append(" AND ").append(table).append(".").append("type").append("=?");
            filterValues.add(String.valueOf(filter.getType().ordinal()));
        }
        // Country uses the many-to-many link table, so a publication can match several countries.
        if (filter.getCountry() != null) {
            condition.append(" AND ").append(table).append(".").append("cid").append(" in ")
                    .append("(SELECT ").append("newspaper_cid")
                    .append(" FROM ").append("newspapers_to_countries")
                    .append(" WHERE ").append("country_iso_code").append("=?").append(")");
            filterValues.add(filter.getCountry().getIsoCode().toLowerCase());
        }
        if (filter.getRegion() != null) {
            condition.append(" AND ").append(table).append(".").append("cid").append(" in ")
                    .append("(SELECT ").append("newspaper_cid")
                    .append(" FROM ").append("newspapers_to_categories")
                    .append(" WHERE ").append("category_name").append("=?").append(")");
            filterValues.add(filter.getRegion().getName());
        }
        // With a section as well, the subquery matches either name and keeps only cids with
        // exactly two matching link rows.
        if (filter.getCategory() != null) {
            condition.append(" AND ").append(table).append(".").append("cid").append(" in ")
                    .append("(SELECT ").append("newspaper_cid")
                    .append(" FROM ").append("newspapers_to_categories")
                    .append(" WHERE ").append("category_name").append("=? ");
            filterValues.add(filter.getCategory().getName());
            if (filter.getSection() != null) {
                condition.append(" OR ").append("category_name")
                        .append("=? ")
                        .append(" GROUP BY ").append("newspaper_cid")
                        .append(" HAVING COUNT(").append("newspaper_cid").append(") = 2");
                filterValues.add(filter.getSection().getName());
            }
            condition.append(")");
        }
        // Each mode adds one more condition; other modes add none.
        switch (filter.getMode()) {
            case Recently:
                condition.append(" AND ").append(table).append(".").append("cid")
                        .append(" in (SELECT ").append("CID")
                        .append(" FROM ").append("my_library_recent_orders")
                        .append(" WHERE ").append(buildServiceClause(filter.getServiceIds(), "service_id"))
                        .append(" )");
                break;
            case Free:
                condition.append(" AND ").append(table).append(".").append("title_is_free").append("=1");
                break;
            case Favorites:
                condition.append(" AND ").append(table).append(".").append("title_is_favorite").append("=1");
                break;
            case Featured:
                condition.append(" AND ").append(table).append(".").append("title_is_featured").append("=1");
                break;
        }
    }

    /**
     * Runs the full query path for a filter; cancellation returns an empty list at each
     * checkpoint, and any Throwable is printed and also yields an empty list, so callers never see
     * an exception from here.
     */
    private List<Publication> queryNewspapers(@NonNull NewspaperFilter filter, @Nullable SingleEmitter<?> emitter) {
        try {
            Cursor cursor = buildQuery(filter, emitter);
            List<Publication> publications = readNewspapers(cursor, emitter);

            if (isCancelled(emitter)) {
                return new ArrayList<>();
            }

            // Featured reordering runs before any merging so each cid is already down to one row
            // when the maps below are built.
            applyFeaturedOrder(publications, filter, emitter);
            linkRegionalParents(publications);

            if (isCancelled(emitter)) {
                return new ArrayList<>();
            }

            if (publications.isEmpty()) {
                return publications;
            }

            // Recently-read rows skip cid merging and are collapsed by cid and issue date instead,
            // so the same title read on two dates stays as two entries.
            if (NewspaperFilter.Mode.Recently.equals(filter.getMode())) {
                publications = dedupeByCidAndDate(publications);
                return applyGroups(publications, filter, emitter);
            }

            // Supplement mapping is active only when the filter skips supplements and can be
            // keyword-filtered.
            boolean applySupplementMapping = filter.getSkipSupplements() && filter.isKeywordFilterable();
            Map<String, Publication> newspapersMap = new HashMap<>(publications.size());
            Map<String, Publication> supplements = new HashMap<>();
            for (Publication p : publications) {
                if (isCancelled(emitter)) {
                    return new ArrayList<>();
                }
                // A supplement is held aside only while its parent cid has not yet been seen; once
                // the parent is in the map, later supplements of it are dropped.
                if (applySupplementMapping && p.hasDifferentParent()) {
                    if (!newspapersMap.containsKey(p.getParentCid())) {
                        if (supplements.containsKey(p.getCid())) {
                            supplements.get(p.getCid()).getNestedPublications().add(p);
                        } else {
                            supplements.put(p.getCid(), p);
                        }
                    }
                } else if (newspapersMap.containsKey(p.getCid())) {
                    newspapersMap.get(p.getCid()).getNestedPublications().add(p);
                } else {
                    newspapersMap.put(p.getCid(), p);
                }
            }
            // Held-aside supplements appear on their own only if their parent never turned up in
            // the result.
            for (Publication s : supplements.values()) {
                if (isCancelled(emitter)) {
                    return new ArrayList<>();
                }
                if (!newspapersMap.containsKey(s.getParentCid())) {
                    newspapersMap.put(s.getCid(), s);
                }
            }

            // Runs the query again with filterSupplements set to find which cids match the full
            // filter, and marks each publication visible only if its cid is among them.
            if (filter.getParentItem() != null) {
                NewspaperFilter nf = filter.clone();
                nf.setFilterSupplements(true);
                Set<String> visiblePublications = new HashSet<>();
                if (isCancelled(emitter)) {
                    return new ArrayList<>();
                }
                for (Publication visiblePublication : readNewspapers(buildQuery(nf, emitter), emitter)) {
                    visiblePublications.add(visiblePublication.getCid());
                    if (isCancelled(emitter)) {
                        return new ArrayList<>();
                    }
                }
                for (Publication p : publications) {
                    if (isCancelled(emitter)) {
                        return new ArrayList<>();
                    }
                    p.visible = visiblePublications.contains(p.getCid());
                }
            }

            List<Publication> result = new ArrayList<>(newspapersMap.values());
            if (isCancelled(emitter)) {
                return new ArrayList<>();
            }
            // Fills each top-level publication's count of distinct supplement cids from the
            // supplement table.
            if (!result.isEmpty() && filter.getAddSupplementCount()) {
                Map<String, Publication> mapByCid = new HashMap<>(result.size());
                for (Publication p : result) {
                    if (isCancelled(emitter)) {
                        return new ArrayList<>();
                    }
                    mapByCid.put(p.getCid(), p);
                }
                String sql = serviceClause(filter.getServiceIds());
                String[] args = null;
                // With one result the count query is narrowed to that parent; otherwise all
                // parents of the services are counted and matched by cid.
                if (result.size() == 1) {
                    sql += " AND parent_cid=?";
                    args = new String[] {result.get(0).getCid()};
                }
                Cursor c = DatabaseTable.rawQuery("SELECT  parent_cid, COUNT(DISTINCT cid) FROM newspaper_supplement WHERE "
                        + sql
                        + " GROUP BY parent_cid", args);
                try {
                    while (c.moveToNext()) {
                        if (isCancelled(emitter)) {
                            return new ArrayList<>();
                        }
                        String parentCid = c.getString(0);
                        if (TextUtils.isEmpty(parentCid))
                            continue;
                        Publication parent = mapByCid.get(parentCid);
                        if (parent != null) {
                            parent.setSupplementCount(c.getInt(1));
                        }
                    }
                } finally {
                    c.close();
                }
            }

            return applyGroups(result, filter, emitter);
        } catch (Throwable t) {
            t.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Assembles and runs the SELECT for a filter: an optional join, the service clause plus filter
     * clauses, and the projection; returns null if cancelled before the query runs.
     */
    private Cursor buildQuery(@NonNull NewspaperFilter filter, @Nullable SingleEmitter<?> emitter) {
        StringBuilder joinString = new StringBuilder();
        StringBuilder idClause = new StringBuilder(buildServiceClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> filterValues = new ArrayList<>();
        // The join's ? value is added before appendFilters runs because the join text comes before
        // the WHERE clause.
        if (NewspaperFilter.Mode.Recently.equals(filter.getMode())) {
            joinString.append(" INNER JOIN my_library_recent_orders ON newspapers.cid=my_library_recent_orders.CID");
        } else if (filter.getCategory() != null && filter.getSort().equals(NewspaperFilter.SortOrder.Order)) {
            //join by the order in category
            joinString.append(" LEFT JOIN newspapers_to_categories ON newspapers.cid=newspapers_to_categories.newspaper_cid")
                    .append(" AND newspapers.service_id=newspapers_to_categories.newspaper_service_id")
                    .append(" AND newspapers_to_categories.category_name=?");
            filterValues.add(filter.getCategory().getName());
        } else if (filter.getParentForEditions() != null) {
            //join by the order in parent item
            joinString.append(" INNER JOIN newspaper_edition ON newspapers.cid=newspaper_edition.cid")
                    .append(" AND newspapers.service_id=newspaper_edition.service_id")
                    .append(" AND newspaper_edition.parent_cid=?");
            filterValues.add(filter.getParentForEditions().getCid());
        }

        appendFilters(filter, idClause, filterValues);

        StringBuilder columnNames = new StringBuilder();
        List<String> columns = filter.getColumns();
        // An empty column list falls back to COLUMNS.
        if (columns.size() == 0) {
            columns = Arrays.asList(COLUMNS);
        }
        for (String c : columns) {
            if (columnNames.length() != 0) {
                columnNames.append(", ");
            }
            // An aggregate is passed through without the table prefix, which countNewspapers
            // relies on.
            if ("COUNT(*)".equals(c)) {
                columnNames.append(c);
            } else {
                columnNames.append("newspapers.").append(c);
            }
        }

        // Extra aliased columns that readNewspapers prefers: recently_date over date_latest and
        // context_order over order_num.
        if (NewspaperFilter.Mode.Recently.equals(filter.getMode())) {
            columnNames.append(", my_library_recent_orders.issue_date AS recently_date");
        } else if (filter.getCategory() != null && filter.getSort().equals(NewspaperFilter.SortOrder.Order)) {
            columnNames.append(", newspapers_to_categories.newspaper_order AS context_order");
        } else if (filter.getParentForEditions() != null && filter.getSort().equals(NewspaperFilter.SortOrder.Order)) {
            columnNames.append(", newspaper_edition.order_num AS context_order");
        }

        StringBuilder sql = new StringBuilder(" SELECT " + columnNames);
        sql.append(" FROM newspapers").append(joinString);
        sql.append(" WHERE ").append(idClause);

        // Recently mode also limits the joined recent-orders rows to the same services.
        if (NewspaperFilter.Mode.Recently.equals(filter.getMode())) {
            sql.append(" AND ")
                    .append(buildServiceClause(filter.getServiceIds(), "my_library_recent_orders.service_id"));
        }

        if (isCancelled(emitter)) {
            return null;
        }

        return DatabaseTable.rawQuery(sql.toString(), filterValues.toArray(new String[filterValues.size()]));
    }

    /**
     * Collapses rows with the same cid and issue date, nesting later duplicates under the first;
     * output order follows HashMap iteration.
     */
    private List<Publication> dedupeByCidAndDate(List<Publication> publications) {
        Map<String, Publication> map = new HashMap<>();
        for (Publication p : publications) {
            // The key uses Date.toString, so a null date becomes the text "null" and all undated
            // rows of one cid share a key.
            String key = p.getCid() + " " + p.issueDate;
            Publication q = map.get(key);
            if (q != null) {
                if (q.getNestedPublications() == null) {
                    q.setNestedPublications(new ArrayList<>());
                }
                q.getNestedPublications().add(p);
            } else {
                map.put(key, p);
            }
        }
        return new ArrayList<>(map.values());
    }

    /** Select list of countries that have at least one publication with a filter applied
     * @param filter filter parameters
     * @return list of countries that have at least one publication with a filter applied
     */
    public List<CountryInfo> getCountryCounts(NewspaperFilter filter) {
        // Counts are by each publication's own country_iso_code column, unlike
        // getCountryCountsByLink, which goes through the link table.
        List<CountryInfo> countries = new ArrayList<>();

        StringBuilder sql = new StringBuilder(buildServiceClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> filterValues = new ArrayList<>();

        appendFilters(filter, sql, filterValues);

        try {
            Cursor c = DatabaseTable.rawQuery(" SELECT iso_code, name, count(distinct newspapers.cid) counter "
                    + " FROM countries C "
                    + " INNER JOIN newspapers ON newspapers.country_iso_code=C.iso_code"
                    + " WHERE " + sql + " GROUP BY iso_code", filterValues.toArray(new String[filterValues.size()]));

            if (c == null) {
                return countries;
            }

            try {
                int iso_index = c.getColumnIndex("iso_code");
                int title_index = c.getColumnIndex("name");
                int counter_index = c.getColumnIndex("counter");
                while (c.moveToNext()) {
                    countries.add(new CountryInfo(c.getString(iso_index), c.getString(title_index), c.getInt(counter_index)));
                }
            } finally {
                c.close();
            }

            // Secondary strength makes the name order ignore case but still tell accented letters
            // apart.
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);

            Collections.sort(countries, new Comparator<CountryInfo>() {
                @Override
                public int compare(CountryInfo lhs, CountryInfo rhs) {
                    // A country whose ISO code is "_i" always sorts first.
                    if ("_i".equals(lhs.getIsoCode()))
                        return -1;
                    if ("_i".equals(rhs.getIsoCode()))
                        return 1;
                    return collator.compare(lhs.getName(), rhs.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return countries;
    }


    /** Retrieve list of services that contain a publication with the given CID
     * @param cid newspaper CID
     * @return list of services that contain a publication with the given CID
     */
    public List<Service> getServicesForCid(String cid) {
        // Each stored row for the cid gives one entry, so a title offered by two services returns
        // both.
        List<Service> res = new LinkedList<>();
        Cursor c = DatabaseTable.query(AppContainer.peekInstance().getConfigHolder().getDatabase(), "newspapers",
                null,
                "cid=?",
                new String[]{String.valueOf(cid)}, null);
        if (c == null) {
            return res;
        }
        try {
            int serviceIdIndex = c.getColumnIndex("service_id");
            while (c.moveToNext()) {
                Service s = this.services.findById(c.getLong(serviceIdIndex));
                if (s != null) {
                    res.add(s);
                }
            }
        } finally {
            c.close();
        }
        return res;
    }


    /** Retrieve list of types with counts
     * @return list of types with counts
     */
    public List<TypeCount> getTypeCounts(NewspaperFilter filter) {
        // Any failure inside a row is swallowed per row, and the list is sorted by the type's
        // localized name.
        List<TypeCount> res = new ArrayList<>();

        StringBuilder sql = new StringBuilder(buildServiceClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> filterValues = new ArrayList<>();

        appendFilters(filter, sql, filterValues);

        Cursor c = DatabaseTable.rawQuery("SELECT newspapers.type, count(DISTINCT newspapers.cid) FROM newspapers WHERE " + sql + " GROUP BY newspapers.type", filterValues.toArray(new String[filterValues.size()]));
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    try {
                        TypeCount tc = new TypeCount();
                        // A stored ordinal outside the enum throws here and that row is skipped.
                        tc.type = Publication.PublicationType.values()[c.getInt(0)];
                        tc.count = c.getInt(1);
                        res.add(tc);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            } finally {
                c.close();
            }
        }

        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);

        Collections.sort(res, new Comparator<TypeCount>() {
            @Override
            public int compare(TypeCount lhs, TypeCount rhs) {
                return collator.compare(lhs.type.getLocalizedName(), rhs.type.getLocalizedName());
            }
        });
        return res;
    }


    /**
     * Inserts one newspapers row per publication with a prepared insert helper, then has the
     * catalog and section providers store their own rows on the same database.
     */
    public void insertAll(SQLiteDatabase db, List<Publication> publications) {
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "newspapers");
        try {
            int service_id_index = insertHelper.getColumnIndex("service_id");
            int cid_index = insertHelper.getColumnIndex("cid");
            int title_index = insertHelper.getColumnIndex("title");
            int parent_name_index = insertHelper.getColumnIndex("parent_name");
            int reading_allowed_index = insertHelper.getColumnIndex("reading_allowed");
            int printing_allowed_index = insertHelper.getColumnIndex("printing_allowed");
            int export_allowed_index = insertHelper.getColumnIndex("export_allowed");
            int enable_smart_index = insertHelper.getColumnIndex("enable_smart");
            int color_index = insertHelper.getColumnIndex("background_color");
            int media_index = insertHelper.getColumnIndex("media");
            int rtl_index = insertHelper.getColumnIndex("is_right_to_left");
            int rate_index = insertHelper.getColumnIndex("rate");
            int supplement_name_index = insertHelper.getColumnIndex("supplement_name");
            int schedule_index = insertHelper.getColumnIndex("schedule");
            int subscribed_index = insertHelper.getColumnIndex("subscribed");
            int country_iso_code_index = insertHelper.getColumnIndex("country_iso_code");
            int is_free_index = insertHelper.getColumnIndex("title_is_free");
            int is_favorite_index = insertHelper.getColumnIndex("title_is_favorite");
            int is_featured_index = insertHelper.getColumnIndex("title_is_featured");
            int language_index = insertHelper.getColumnIndex("language");
            int parent_cid_index = insertHelper.getColumnIndex("parent_cid");
            int regional_parent_cid_index = insertHelper.getColumnIndex("regional_parent_cid");
            int regional_parent_name_index = insertHelper.getColumnIndex("regional_parent_name");
            int language_supported_index = insertHelper.getColumnIndex("is_language_supported");
            int language_iso_index = insertHelper.getColumnIndex("language_iso");
            int preview_width_index = insertHelper.getColumnIndex("preview_width");
            int preview_height_index = insertHelper.getColumnIndex("preview_height");
            int latest_date_index = insertHelper.getColumnIndex("date_latest");
            int activated_date_index = insertHelper.getColumnIndex("date_activated");
            int type_index = insertHelper.getColumnIndex("type");
            int layout_version_index = insertHelper.getColumnIndex("layout_version");
            int expunge_version_index = insertHelper.getColumnIndex("expunge_version");
            int radio_disabled_index = insertHelper.getColumnIndex("radio_disabled");
            int issue_version_index = insertHelper.getColumnIndex("issue_version");
            int featured_order_num_index = insertHelper.getColumnIndex("featured_order_num");
            int alternative_name_index = insertHelper.getColumnIndex("alternative_name");
            int slug_index = insertHelper.getColumnIndex("slug");
            int order_num_index = insertHelper.getColumnIndex("order_num");


            for (Publication p : publications) {
                // Starts a fresh row; columns this code does not bind for a row are not given a
                // value by it.
                insertHelper.prepareForInsert();

                insertHelper.bind(service_id_index, p.getId());
                insertHelper.bind(cid_index, p.getCid());
                insertHelper.bind(title_index, p.getTitle());
                insertHelper.bind(alternative_name_index, p.getAlternativeName());
                insertHelper.bind(slug_index, p.getSlugOrCid());
                insertHelper.bind(order_num_index, p.getOrderNum());

                // Parent name, supplement name and parent cid are bound only when non-empty.
                if (!TextUtils.isEmpty(p.getParentName()))
                    insertHelper.bind(parent_name_index, p.getParentName());
                insertHelper.bind(reading_allowed_index, p.isReadingAllowed());
                insertHelper.bind(printing_allowed_index, p.isNewsPrinting());
                insertHelper.bind(export_allowed_index, p.isExportAllowed());
                insertHelper.bind(enable_smart_index, p.getEnableSmart());
                insertHelper.bind(color_index, p.getColor());
                insertHelper.bind(media_index, p.getMedia());
                insertHelper.bind(rtl_index, p.isRightToLeft());
                insertHelper.bind(rate_index, p.getRate());
                if (!TextUtils.isEmpty(p.getSupplementName()))
                    insertHelper.bind(supplement_name_index, p.getSupplementName());
                insertHelper.bind(schedule_index, p.getSchedule());
                insertHelper.bind(subscribed_index, p.isSubscribed());
                // A missing country is stored as an empty string rather than left unbound.
                insertHelper.bind(country_iso_code_index, p.getCountryIsoCode() == null ? "" : p.getCountryIsoCode());
                insertHelper.bind(is_free_index, p.isFree());
                insertHelper.bind(is_favorite_index, p.isFavorite());
                insertHelper.bind(is_featured_index, p.isFeatured());
                insertHelper.bind(regional_parent_cid_index, p.getRegionalParentCid());
                insertHelper.bind(regional_parent_name_index, p.getRegionalParentName());
                insertHelper.bind(language_index, p.getLanguage().getName());
                if (!TextUtils.isEmpty(p.getParentCid()))
                    insertHelper.bind(parent_cid_index, p.getParentCid());
                insertHelper.bind(language_supported_index, p.isLanguageSupported());
                insertHelper.bind(language_iso_index, p.getLanguageIsoCode());

                // Preview sizes of zero or less are left unbound.
                if (p.getPreviewWidth() > 0) {
                    insertHelper.bind(preview_width_index, p.getPreviewWidth());
                }
                if (p.getPreviewHeight() > 0) {
                    insertHelper.bind(preview_height_index, p.getPreviewHeight());
                }
                // Dates are stored as epoch milliseconds, which readNewspapers treats as unset
                // when zero.
                if (p.issueDate != null) {
                    insertHelper.bind(latest_date_index, p.issueDate.getTime());
                }
                if (p.activatedDate != null) {
                    insertHelper.bind(activated_date_index, p.activatedDate.getTime());
                }
                // The ordinal written here is turned back into the enum by readNewspapers, so
                // reordering the enum would change what stored values mean.
                insertHelper.bind(type_index, p.getType().ordinal());
                insertHelper.bind(expunge_version_index, p.expungeVersion);
                insertHelper.bind(layout_version_index, p.layoutVersion);
                insertHelper.bind(radio_disabled_index, p.radioDisabled);
                insertHelper.bind(issue_version_index, p.issueVersion);
                if (p.getFeaturedOrderNum() != null) {
                    insertHelper.bind(featured_order_num_index, p.getFeaturedOrderNum().intValue());
                }

                insertHelper.execute();
            }
        } finally {
            insertHelper.close();
        }
        // These writes run after the insert helper is closed, with the same db handle.
        AppContainer.peekInstance().getCatalogProvider().insertAll(db, publications);
        AppContainer.peekInstance().getCatalogSectionProvider().insertAll(db, publications);
    }

    // true when the service has no newspapers stored
    public boolean isEmptyForService(Long serviceId) {
        // EXISTS yields 1 or 0; a null serviceId gives the always-true clause, so the whole table
        // is checked.
        Cursor c = DatabaseTable.rawQuery("SELECT EXISTS(SELECT 1 FROM newspapers"
                + " WHERE " + serviceClause(new Long[] {serviceId}) + " LIMIT 1)", null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    // Returns true only when the query ran and found no row for the service.
                    return c.getLong(0) != 1;
                }
            } finally {
                c.close();
            }
        }
        // A missing cursor or empty result counts as not empty.
        return false;
    }

    /**
     * Merges stored values into incoming publications of one service, keyed by cid: dates only
     * move forward, while version, expunge, radio and layout values are replaced by the stored
     * ones.
     */
    public void refreshVersions(long serviceId, List<Publication> r) {
        if (r == null || r.isEmpty()) return;
        Hashtable<String, Publication> ht = new Hashtable<>();

        for (Publication n : r) {
            ht.put(n.getCid(), n);
        }

        Cursor c = DatabaseTable.query(AppContainer.peekInstance().getConfigHolder().getDatabase(), "newspapers",
                new String[]{"cid", //0
                        "date_latest",//1
                        "date_activated", //2
                        "issue_version", //3
                        "expunge_version",//4
                        "radio_disabled",//5
                        "layout_version"//6
                },
                serviceClause(new Long[]{serviceId}), null, null);

        if (c == null) {
            return;
        }

        try {
            while (c.moveToNext()) {
                String cid = c.getString(0);
                long latest = c.getLong(1);
                long activated = c.getLong(2);
                int version = c.getInt(3);
                String expunge = c.getString(4);
                int disabled = c.getInt(5);
                int layout = c.getInt(6);
                Publication p = ht.get(cid);

                if (p != null) {
                    // An incoming date of 1000 ms with 2000 ms stored becomes 2000; with 500
                    // stored it stays 1000.
                    if (latest > 0 && (p.issueDate == null || p.issueDate.getTime() < latest)) {
                        p.issueDate = new Date(latest);
                    }
                    if (activated > 0 && (p.activatedDate == null || p.activatedDate.getTime() < activated)) {
                        p.activatedDate = new Date(activated);
                    }
                    p.issueVersion = version;
                    p.expungeVersion = expunge;
                    p.radioDisabled = disabled;
                    p.layoutVersion = layout;
                }
            }
        } finally {
            c.close();
        }
    }


    /**
     * Returns true when at least one row for this cid and service changed; no database or an
     * exception gives false.
     */
    public boolean updateFavorite(String cid, Service service, boolean value) {
        ContentValues v = new ContentValues();
        v.put("title_is_favorite", value ? 1 : 0);
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return false;
        }
        try {
            return db.update("newspapers",
                    v,
                    "cid=? and service_id=?", new String[]{cid, String.valueOf(service.getId())}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces a service's featured set in one transaction: every row is cleared, then each listed
     * cid is marked in list order starting at 1.
     */
    public boolean setFeatured(List<String> featuredCids, Service service) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return false;
        }
        try {
            ContentValues v = new ContentValues();

            v.put("title_is_featured", 0);
            v.put("featured_order_num", 0);

            db.beginTransaction();
            db.update("newspapers",
                    v,
                    "service_id=?",
                    new String[]{String.valueOf(service.getId())}
            );

            // A null list leaves the service with nothing featured.
            if (featuredCids != null) {
                v.put("title_is_featured", 1);
                int order = 1;
                for (String cid : featuredCids) {
                    // For ["a", "b"], a gets 1 and b gets 2; a cid listed twice keeps its last
                    // position.
                    v.put("featured_order_num", order++);
                    db.update("newspapers",
                            v,
                            "cid=? AND service_id=?",
                            new String[]{cid, String.valueOf(service.getId())}
                    );
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns before success is marked, so endTransaction rolls the clear and any marks
            // back together.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Writes dates, versions and preview sizes for one service, committing every 500 updates in a
     * separate transaction.
     */
    public void updateDates(Long serviceId, Collection<Publication> items) {
        if (items.isEmpty()) return;
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) return;
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            int i = 0;

            for (Publication p : items) {
                // Items missing either date are skipped entirely, so none of their other fields
                // are written.
                if (p.issueDate == null || p.activatedDate == null)
                    continue;
                cv.put("date_latest", p.issueDate.getTime());
                cv.put("date_activated", p.activatedDate.getTime());
                cv.put("expunge_version", p.expungeVersion);
                cv.put("layout_version", p.layoutVersion);
                cv.put("radio_disabled", p.radioDisabled);
                cv.put("issue_version", p.issueVersion);
                cv.put("preview_width", p.getPreviewWidth());
                cv.put("preview_height", p.getPreviewHeight());

                db.update("newspapers", cv,
                        "cid=? AND service_id=?", new String[]{p.getCid(), String.valueOf(serviceId)});

                // commit in batches of 500 updates
                if (++i >= 500) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // Pauses 100 ms before opening the next transaction; an interrupt here is
                    // caught below, leaving earlier batches committed and the open one rolled
                    // back.
                    Thread.sleep(100);
                    db.beginTransaction();
                    i = 0;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Uses the caller's database and transaction; failures are logged, not thrown.
     */
    public void updateOrderNum(SQLiteDatabase db, Long serviceId, String cid, int order) {
        ContentValues cv = new ContentValues();
        cv.put("order_num", order);
        try {
            db.update("newspapers", cv,
                    "cid=? and service_id=?", new String[]{cid, String.valueOf(serviceId)});
        } catch (Exception e) {
            Logger.error("newspapers", e);
        }
    }

    /**
     * Updates the preview size for the cid in every service.
     */
    public void updatePreviewSize(Publication p) {
        SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("preview_width", p.getPreviewWidth());
            cv.put("preview_height", p.getPreviewHeight());
            db.update("newspapers", cv, "cid=?", new String[]{p.getCid()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fire-and-forget write on the computation scheduler; the caller gets no result.
     */
    public void persistPreviewAsync(Publication publication) {
        Completable.fromAction(() -> this.persistPreview(publication)).subscribeOn(Schedulers.computation()).subscribe();
    }

    /**
     * Sets visibility and order together on the caller's database; failures are logged, not
     * thrown.
     */
    public void updateVisibility(SQLiteDatabase db, Long serviceId, String cid, boolean value, int order) {
        ContentValues cv = new ContentValues();
        cv.put("visibility", value ? 1 : 0);
        cv.put("order_num", order);
        try {
            db.update("newspapers",
                    cv,
                    "cid=? and service_id=?", new String[]{cid, String.valueOf(serviceId)});
        } catch (Exception e) {
            Logger.error("newspapers", e);
        }
    }

    /**
     * The service id is a long, so it is written into the WHERE text directly.
     */
    public void deleteForService(SQLiteDatabase db, long serviceId) {
        db.delete("newspapers", "service_id=" + serviceId, null);
    }

    /**
     * Synchronous query path that cannot be cancelled.
     */
    public List<Publication> queryList(@NonNull NewspaperFilter filter) {
        return queryNewspapers(filter, null);
    }

    /**
     * Lazy Single: nothing runs until subscribed, and the work then runs on the computation
     * scheduler.
     */
    @NonNull
    public Single<List<Publication>> observeNewspapers(@NonNull NewspaperFilter filter) {
        return Single.<List<Publication>>create((emitter) -> {
            this.emitFiltered(filter, emitter);
        }).subscribeOn(Schedulers.computation());
    }

    public List<Category> getCategories(NewspaperFilter filter) {
        return getCategories(filter, false);
    }

    public List<Category> getCategories(NewspaperFilter filter, boolean withParent) {
        return queryCategories(filter, withParent, false);
    }

    /**
     * Lists categories of matching publications with distinct-cid counts, choosing which level by
     * parent: the region or country when withParent is set, any parented category with anyParent,
     * children of the filter's category, or top level otherwise.
     */
    public List<Category> queryCategories(NewspaperFilter filter, boolean withParent, boolean anyParent) {
        List<Category> result = new ArrayList<>();

        StringBuilder sql = new StringBuilder(buildServiceClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> filterValues = new ArrayList<>();

        appendFilters(filter, sql, filterValues);

        if (withParent && (filter.getRegion() != null || filter.getCountry() != null)) {
            sql.append(" AND C.parent_name=?");
            // A region takes priority; otherwise the country's ISO code is used as the parent
            // name.
            filterValues.add(filter.getRegion() != null ? filter.getRegion().getName() : filter.getCountry().getIsoCode());
        } else if (anyParent) {
            sql.append(" AND C.parent_name IS NOT NULL");
        } else if (filter.getCategory() != null) {
            sql.append(" AND C.parent_name=?");
            filterValues.add(filter.getCategory().getName());
        } else {
            sql.append(" AND C.parent_name is null");
        }

        Cursor c = DatabaseTable.rawQuery(" SELECT id, name, display_name, C.slug, C.category_order,"
                        + " count(distinct newspapers.cid) counter "
                        + " FROM categories C"
                        + " INNER JOIN newspapers_to_categories NC ON C.name=NC.category_name"
                        + " INNER JOIN newspapers ON newspapers.cid=NC.newspaper_cid"
                        + " WHERE " + sql
                        + " GROUP BY name",
                filterValues.toArray(new String[filterValues.size()]));
        if (c == null) {
            return result;
        }
        try {
            int name_index = c.getColumnIndex("name");
            int title_index = c.getColumnIndex("display_name");
            int counter_index = c.getColumnIndex("counter");
            int iso_index = c.getColumnIndex("id");
            int slug_index = c.getColumnIndex("slug");
            int order_index = c.getColumnIndex("category_order");
            while (c.moveToNext()) {
                Category category = new Category(
                        c.getString(iso_index),
                        c.getString(name_index),
                        c.getString(title_index),
                        c.getString(slug_index),
                        c.getInt(order_index),
                        c.getInt(counter_index));
                result.add(category);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);

        // Sorted by display name with case ignored, as in the other count lists.
        Collections.sort(result, (lft, rgt) -> collator.compare(lft.getDisplayName(), rgt.getDisplayName()));
        return result;
    }

    /**
     * Counts result rows rather than distinct cids, so a cid stored for two services counts twice;
     * countDistinct gives the distinct figure.
     */
    public int countNewspapers(@NonNull NewspaperFilter filter) {
        // The clone keeps the caller's filter columns unchanged.
        filter = filter.clone();
        filter.setColumns(new String[]{"COUNT(*)"});
        Cursor c = null;
        try {
            c = buildQuery(filter, null);
            if (c != null) {
                if (c.moveToNext()) {
                    return c.getInt(0);
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return 0;
    }


    /**
     * Counts through newspapers_to_countries, so one publication may add to several countries;
     * applyGroups calls this per cid to fill issueGroups.
     */
    public List<CountryInfo> getCountryCountsByLink(NewspaperFilter filter) {
        List<CountryInfo> countries = new ArrayList<>();

        StringBuilder sql = new StringBuilder(buildServiceClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> filterValues = new ArrayList<>();

        appendFilters(filter, sql, filterValues);

        try {
            Cursor c = DatabaseTable.rawQuery(" SELECT iso_code, name, count(distinct newspapers.cid) counter "
                    + " FROM countries C"
                    + " INNER JOIN newspapers_to_countries NC ON C.iso_code=NC.country_iso_code"
                    + " INNER JOIN newspapers ON newspapers.cid=NC.newspaper_cid"
                    + " WHERE " + sql + " GROUP BY iso_code",
                    filterValues.toArray(new String[filterValues.size()]));

            if (c == null) {
                return countries;
            }

            try {
                int iso_index = c.getColumnIndex("iso_code");
                int title_index = c.getColumnIndex("name");
                int counter_index = c.getColumnIndex("counter");
                while (c.moveToNext()) {
                    countries.add(new CountryInfo(c.getString(iso_index), c.getString(title_index), c.getInt(counter_index)));
                }
            } finally {
                c.close();
            }

            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);

            Collections.sort(countries, new Comparator<CountryInfo>() {
                @Override
                public int compare(CountryInfo lhs, CountryInfo rhs) {
                    if ("_i".equals(lhs.getIsoCode()))
                        return -1;
                    if ("_i".equals(rhs.getIsoCode()))
                        return 1;
                    return collator.compare(lhs.getName(), rhs.getName());
                }
            });
        } catch (Exception e) {
            //ignore
        }
        return countries;
    }

    public List<LanguageInfo> getLanguageCounts(NewspaperFilter filter) {
        List<LanguageInfo> languages = new ArrayList<>();

        StringBuilder sql = new StringBuilder(serviceClause(filter.getServiceIds()));
        List<String> filterValues = new ArrayList<>();

        appendFilters(filter, sql, filterValues);

        try {
            // Groups by ISO code, so each language appears once with its distinct-cid count.
            Cursor c = DatabaseTable.rawQuery(" SELECT language, language_iso, count(distinct cid) counter"
                    + " FROM newspapers"
                    + " WHERE " + sql + " GROUP BY language_iso",
                    filterValues.toArray(new String[filterValues.size()]));

            if (c == null) {
                return languages;
            }
            try {
                int name_index = c.getColumnIndex("language");
                int iso_index = c.getColumnIndex("language_iso");
                int counter_index = c.getColumnIndex("counter");
                while (c.moveToNext()) {
                    languages.add(new LanguageInfo(c.getString(name_index), c.getString(iso_index), c.getInt(counter_index)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }

            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);
            Collections.sort(languages, new Comparator<LanguageInfo>() {
                @Override
                public int compare(LanguageInfo lhs, LanguageInfo rhs) {
                    return collator.compare(lhs.getName(), rhs.getName());
                }
            });
        } catch (Throwable e) {
            //ignore
        }
        return languages;
    }

    /**
     * Lists each language used in the services, ordered by name in SQL with no counts.
     */
    public List<LanguageInfo> getLanguagesForServices(Long[] serviceIds) {
        List<LanguageInfo> languages = new ArrayList<>();
        Cursor c = DatabaseTable.rawQuery("SELECT language, language_iso " +
                "FROM newspapers " +
                "WHERE " + serviceClause(serviceIds) +
                " GROUP BY language_iso" +
                " ORDER BY language", null);
        if (c == null) {
            return languages;
        }
        try {
            int languageNameIndex = c.getColumnIndex("language");
            int languageIsoIndex = c.getColumnIndex("language_iso");
            while (c.moveToNext()) {
                languages.add(new LanguageInfo(c.getString(languageNameIndex), c.getString(languageIsoIndex)));
            }
        } finally {
            c.close();
        }
        return languages;
    }

    /**
     * Searches without narrowing to a service.
     */
    @Nullable
    public Publication findByCid(String cid) {
        return findByCid(null, cid);
    }

    @Nullable
    public Publication findByCid(Service service, String cid) {
        NewspaperFilter filter = NewspaperFiltersKt.createAllFilter();
        // Lowercased to match the cid filter, which compares against a lowercased value.
        filter.setCid(cid.toLowerCase());
        filter.setAddSupplementCount(true);
        if (service != null) filter.setService(service);

        List<Publication> list = queryNewspapers(filter, null);
        Publication firstRes = !list.isEmpty() ? list.get(0) : null;
        return firstRes;
    }

    /**
     * Lazy Single like observeNewspapers; the emitter lets disposal stop the lookup early.
     */
    @NonNull
    public Single<Optional<Publication>> observeFirstByCid(@NonNull String cid) {
        return Single.<Optional<Publication>>create((emitter) -> {
            this.emitFirstByCid(cid, emitter);
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * One publication type with its distinct-cid count, as built by getTypeCounts.
     */
    public static class TypeCount {
        public Publication.PublicationType type;
        public int count;
    }


    /**
     * Maps cursor rows to publications, always closing the cursor; a null cursor gives an empty
     * list, cancellation gives an empty list, and a limit of zero or less reads all rows.
     */
    public List<Publication> readNewspapers(Cursor c, int limit, @Nullable SingleEmitter<?> emitter) {
        List<Publication> newspapers;
        if (c == null) {
            return new ArrayList<>();
        }
        // Capacity is capped by the row count, so a zero limit just starts small.
        newspapers = new ArrayList<>(Math.min(limit, c.getCount()));
        Map<String, CountryInfo> country_map = new HashMap<>();
        Map<String, LanguageInfo> language_map = new HashMap<>();

        try {
            // A recently_service_id column, when present, supplies the id in place of service_id.
            int recentlyServiceIdIndex = c.getColumnIndex("recently_service_id");
            if(recentlyServiceIdIndex < 0) {
                recentlyServiceIdIndex = c.getColumnIndex("service_id");
            }
            int cid_index = c.getColumnIndex("cid");
            int title_index = c.getColumnIndex("title");
            int parent_name_index = c.getColumnIndex("parent_name");
            int reading_allowed_index = c.getColumnIndex("reading_allowed");
            int printing_allowed_index = c.getColumnIndex("printing_allowed");
            int export_allowed_index = c.getColumnIndex("export_allowed");
            int enable_smart_index = c.getColumnIndex("enable_smart");
            int color_index = c.getColumnIndex("background_color");
            int media_index = c.getColumnIndex("media");
            int rtl_index = c.getColumnIndex("is_right_to_left");
            int rate_index = c.getColumnIndex("rate");
            int supplement_name_index = c.getColumnIndex("supplement_name");
            int schedule_index = c.getColumnIndex("schedule");
            int subscribed_index = c.getColumnIndex("subscribed");
            int country_iso_code_index = c.getColumnIndex("country_iso_code");
            int is_favorite_index = c.getColumnIndex("title_is_favorite");
            int is_featured_index = c.getColumnIndex("title_is_featured");
            int language_index = c.getColumnIndex("language");
            int parent_cid_index = c.getColumnIndex("parent_cid");
            int is_free_index = c.getColumnIndex("title_is_free");
            int language_supported_index = c.getColumnIndex("is_language_supported");
            int language_iso_index = c.getColumnIndex("language_iso");
            int latest_date_index = c.getColumnIndex("date_latest");
            int recently_date_index = c.getColumnIndex("recently_date");
            int activated_date_index = c.getColumnIndex("date_activated");
            int preview_width_index = c.getColumnIndex("preview_width");
            int preview_height_index = c.getColumnIndex("preview_height");
            int layout_version_index = c.getColumnIndex("layout_version");
            int expunge_version_index = c.getColumnIndex("expunge_version");
            int radio_disabled_index = c.getColumnIndex("radio_disabled");
            int issue_version_index = c.getColumnIndex("issue_version");
            int type_index = c.getColumnIndex("type");
            int order_num_index = c.getColumnIndex("order_num");
            int context_order_index = c.getColumnIndex("context_order");
            int featured_order_num_index = c.getColumnIndex("featured_order_num");
            int regional_parent_cid_index = c.getColumnIndex("regional_parent_cid");
            int regional_parent_name_index = c.getColumnIndex("regional_parent_name");
            int slug_index = c.getColumnIndex("slug");

            // Any column missing from the cursor has index -1 and is skipped, so callers may
            // select any subset of columns.
            while (c.moveToNext()) {
                if (isCancelled(emitter)) {
                    return new ArrayList<>();
                }
                Publication p = new Publication();
                if (recentlyServiceIdIndex >= 0)
                    p.setId(c.getLong(recentlyServiceIdIndex));
                if (cid_index >= 0)
                    p.setCid(c.getString(cid_index));
                if (title_index >= 0)
                    p.setTitle(c.getString(title_index));
                if (parent_name_index >= 0)
                    p.setParentName(c.getString(parent_name_index));
                if (reading_allowed_index >= 0)
                    p.setReadingAllowed(c.getInt(reading_allowed_index) != 0);
                if (printing_allowed_index >= 0)
                    p.setPrinting(c.getInt(printing_allowed_index) != 0);
                if (export_allowed_index >= 0)
                    p.setExportAllowed(c.getInt(export_allowed_index) != 0);
                if (enable_smart_index >= 0)
                    p.setEnableSmart(c.getInt(enable_smart_index) != 0);
                if (color_index >= 0)
                    p.setColor(c.getInt(color_index));
                if (media_index >= 0)
                    p.setMedia(c.getString(media_index));
                if (rtl_index >= 0)
                    p.setRightToLeft(c.getInt(rtl_index) != 0);
                if (rate_index >= 0)
                    p.setRate(c.getInt(rate_index));
                if (supplement_name_index >= 0)
                    p.setSupplementName(c.getString(supplement_name_index));
                if (schedule_index >= 0)
                    p.setSchedule(c.getString(schedule_index));
                if (subscribed_index >= 0)
                    p.setSubscribed(c.getInt(subscribed_index) != 0);
                // One CountryInfo per ISO code is kept per call, and each publication gets its own
                // clone with an empty name and zero count.
                if (country_iso_code_index >= 0) {
                    String isoCode = c.getString(country_iso_code_index);
                    if (!TextUtils.isEmpty(isoCode)) {
                        CountryInfo country = country_map.get(isoCode);
                        if (country == null) {
                            country = new CountryInfo(c.getString(country_iso_code_index), "", 0);
                            country_map.put(isoCode, country);
                        }
                        p.setCountry((CountryInfo) country.clone());
                        p.setCountryIsoCode(c.getString(country_iso_code_index));
                    }
                }
                if (is_favorite_index >= 0)
                    p.setFavorite(c.getInt(is_favorite_index) != 0);
                if (is_featured_index >= 0)
                    p.setFeatured(c.getInt(is_featured_index) != 0);

                // Publications with the same language name and ISO code share one LanguageInfo
                // instance.
                if (language_index >= 0 && language_iso_index >= 0) {
                    String key = c.getString(language_index) + "_" + c.getString(language_iso_index);
                    LanguageInfo language = language_map.get(key);
                    if (language == null) {
                        language = new LanguageInfo(c.getString(language_index), c.getString(language_iso_index));
                        language_map.put(key, language);
                    }
                    p.setLanguage(language);
                }
                if (parent_cid_index >= 0)
                    p.setParentCid(c.getString(parent_cid_index));
                if (is_free_index >= 0)
                    p.setFree(c.getInt(is_free_index) != 0);
                if (language_supported_index >= 0)
                    p.setLanguageSupported(c.getInt(language_supported_index) != 0);
                if (language_iso_index >= 0)
                    p.setLanguageIsoCode(c.getString(language_iso_index));
                // A zero date means unset; the recently-read date wins over the latest issue date
                // when both are set.
                if (recently_date_index >= 0 && c.getLong(recently_date_index) != 0) {
                    p.issueDate = new Date(c.getLong(recently_date_index));
                } else if (latest_date_index >= 0 && c.getLong(latest_date_index) != 0) {
                    p.issueDate = new Date(c.getLong(latest_date_index));
                }
                if (activated_date_index >= 0 && c.getLong(activated_date_index) != 0) {
                    p.activatedDate = new Date(c.getLong(activated_date_index));
                }
                if (preview_width_index >= 0) {
                    p.setPreviewWidth(c.getInt(preview_width_index));
                }
                if (preview_height_index >= 0) {
                    p.setPreviewHeight(c.getInt(preview_height_index));
                }
                if (regional_parent_cid_index >= 0) {
                    p.setRegionalParentCid(c.getString(regional_parent_cid_index));
                }
                if (regional_parent_name_index >= 0) {
                    p.setRegionalParentName(c.getString(regional_parent_name_index));
                }
                if (type_index >= 0) {
                    p.setType(Publication.PublicationType.values()[c.getInt(type_index)]);
                }
                // The category or edition order from the join replaces the row's own order_num
                // when present.
                if (context_order_index > 0) {
                    p.setOrderNum(c.getLong(context_order_index));
                } else if (order_num_index >= 0) {
                    p.setOrderNum(c.getLong(order_num_index));
                }
                if (expunge_version_index >= 0) {
                    p.expungeVersion = c.getString(expunge_version_index);
                }
                if (layout_version_index >= 0) {
                    // Read failures keep the field's default value instead of failing the row.
                    try {
                        p.layoutVersion = c.getInt(layout_version_index);
                    } catch (Exception e) {
                        // keep the default value
                    }
                }
                if (radio_disabled_index >= 0) {
                    try {
                        p.radioDisabled = c.getInt(radio_disabled_index);
                    } catch (Exception e) {
                        // keep the default value
                    }
                }
                if (issue_version_index >= 0) {
                    try {
                        p.issueVersion = c.getInt(issue_version_index);
                    } catch (Exception e) {
                        // keep the default value
                    }
                }
                if (featured_order_num_index >= 0) {
                    p.setFeaturedOrderNum(c.getInt(featured_order_num_index));
                }
                if (slug_index >= 0) {
                    p.setSlug(c.getString(slug_index));
                }

                newspapers.add(p);
                // Stops once the limit is reached; the cursor is still closed by the finally
                // block.
                if(limit > 0 && newspapers.size() >= limit) {
                    break;
                }
            }
        } finally {
            c.close();
        }
        return newspapers;
    }

    public List<Publication> readNewspapers(Cursor c, @Nullable SingleEmitter<?> emitter) {
        return readNewspapers(c, 0, emitter);
    }

    /**
     * Counts distinct cids for a filter; a null filter counts across all services.
     */
    public int countDistinct(NewspaperFilter filter) {
        StringBuilder sql = new StringBuilder();
        List<String> filterValues = new ArrayList<>();
        if (filter != null) {
            sql = new StringBuilder(serviceClause(filter.getServiceIds()));
            appendFilters(filter, sql, filterValues);
        } else {
            sql.append("1=1");
        }

        Cursor c = DatabaseTable.rawQuery("SELECT COUNT(DISTINCT cid) FROM newspapers WHERE "
                + sql.toString(), filterValues.toArray(new String[filterValues.size()]));
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Counts distinct top-level titles for the services, leaving out supplements through the
     * cid=parent_cid rule.
     */
    public int countForServices(List<Service> services) {
        NewspaperFilter f = NewspaperFiltersKt.createAllFilter();
        f.setServices(services);
        f.setSkipSupplementsSelection(true);

        return countDistinct(f);
    }
}
