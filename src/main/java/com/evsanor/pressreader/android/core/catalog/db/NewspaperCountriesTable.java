/*
 * Keeps the newspapers_to_countries link table, which ties each publication (identified by service
 * id and cid) to the countries it is listed in. insertAll writes the links and deleteByServiceId
 * drops every link of a service. The two queries join the link table with countries or newspapers
 * to list either a publication's countries or a country's publications. Both return raw cursors
 * from DatabaseTable.rawQuery, which the caller has to close.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;

import java.util.ArrayList;
import java.util.List;

public class NewspaperCountriesTable extends DatabaseTable {

    /**
     * Indexes the two columns the queries filter on: newspaper_cid in getCountriesForNewspaper and
     * country_iso_code in queryNewspapers.
     */
    public static final String[] CREATE_INDEXES = {
            "CREATE INDEX newspapers_to_countries_idx_by_newspaper_cid ON newspapers_to_countries(newspaper_cid);",
            "CREATE INDEX newspapers_to_countries_idx_by_country_iso_code ON newspapers_to_countries(country_iso_code);",
    };

    public void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        // The service id is a long, so it is concatenated into the where clause instead of being
        // bound.
        db.delete("newspapers_to_countries", "newspaper_service_id=" + serviceId, null);
    }

    /**
     * Lists the countries linked to one publication, sorted by country name. The join also
     * requires the country row to carry the same service id, so countries stored under another
     * service are not returned. The bound values follow placeholder order: service id, then cid.
     */
    public Cursor getCountriesForNewspaper(long serviceId, String cid) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT c.*");
        sql.append(" FROM newspapers_to_countries ntc");
        sql.append(" INNER JOIN countries c ON ");
        sql.append("c.service_id=ntc.newspaper_service_id").append(" AND ");
        sql.append("c.iso_code=ntc.country_iso_code");
        sql.append(" WHERE ");
        sql.append("ntc.newspaper_service_id=?");
        sql.append(" AND ");
        sql.append("ntc.newspaper_cid=?");
        sql.append(" ORDER BY c.name");

        return DatabaseTable.rawQuery(sql.toString(), new String[] { String.valueOf(serviceId), cid });
    }

    /**
     * Builds the where clause alongside params, and each optional filter appends its ? and its
     * value together so both stay in the same order. The service clause from NewspaperDao comes
     * first with no entry in params, so countryIso is always the first bound value.
     */
    public Cursor queryNewspapers(Long[] ids, String countryIso, String languageIso, boolean isParent, String filter,
                                  Publication.PublicationType filterType) {
        StringBuilder sql = new StringBuilder();
        sql.append(NewspaperDao.buildServiceClause(ids, "ntc.newspaper_service_id"));
        sql.append(" AND ntc.country_iso_code=?");
        List<String> params = new ArrayList<String>();
        params.add(countryIso);

        // Keeps only top-level publications: those whose parent_cid is their own cid, is empty, or
        // is null.
        if (isParent) {
            sql.append(" AND ( n.parent_cid = n.cid  OR n.parent_cid = '' OR n.parent_cid IS NULL)");
        }

        if (!TextUtils.isEmpty(languageIso)) {
            sql.append(" AND n.language_iso=?");
            params.add(languageIso);
        }

        if (!TextUtils.isEmpty(filter)) {
            sql.append(" AND (n.title LIKE ?");
            // Wraps the lowercased text in SQL wildcards for a substring match on title or
            // alternative name; for filter "Times" both params become "%times%". The OR is
            // parenthesised so it stays inside the surrounding AND conditions.
            params.add(String.format("%%%s%%", filter.toLowerCase()));

            sql.append(" OR n.alternative_name LIKE ?)");
            params.add(String.format("%%%s%%", filter.toLowerCase()));
        }
        if (filterType != null) {
            sql.append(" AND n.type=?");
            // The type column is matched against the enum ordinal, so the match depends on the
            // declaration order of PublicationType; an ordinal of 2 is bound as "2".
            params.add(String.valueOf(filterType.ordinal()));
        }
        String query = "SELECT n.* FROM newspapers_to_countries ntc INNER JOIN newspapers n ON n.service_id=ntc.newspaper_service_id AND n.cid=ntc.newspaper_cid WHERE "
                + sql.toString() + " ORDER BY n.title";

        return DatabaseTable.rawQuery(query, params.toArray(new String [params.size()]));
    }

    /**
     * Writes link rows through the given database without opening its own transaction, and a null
     * or empty list writes nothing. A publication with no issue groups gets one row with its own
     * country code; otherwise it gets one row per issue group. For example, groups for CA and US
     * give two rows with the same service id and cid.
     */
    public void insertAll(SQLiteDatabase db, List<Publication> newspapers) {
        if (newspapers == null || newspapers.isEmpty()) {
            return;
        }

        DatabaseUtils.InsertHelper insert = new DatabaseUtils.InsertHelper(db, "newspapers_to_countries");
        try {

            final int serviceIdIndex = insert.getColumnIndex("newspaper_service_id");
            final int cidIndex = insert.getColumnIndex("newspaper_cid");
            final int isoIndex = insert.getColumnIndex("country_iso_code");

            for (Publication newspaper : newspapers) {
                if (newspaper.issueGroups == null || newspaper.issueGroups.size() == 0) {
                    insert.prepareForInsert();
                    insert.bind(serviceIdIndex, newspaper.getId());
                    insert.bind(cidIndex, newspaper.getCid());
                    insert.bind(isoIndex, newspaper.getCountryIsoCode());
                    insert.execute();
                } else {
                    for (CountryInfo info : newspaper.issueGroups) {
                        insert.prepareForInsert();
                        insert.bind(serviceIdIndex, newspaper.getId());
                        insert.bind(cidIndex, newspaper.getCid());
                        insert.bind(isoIndex, info.getIsoCode());
                        insert.execute();
                    }
                }
            }

        } finally {
            insert.close();
        }
    }
}
