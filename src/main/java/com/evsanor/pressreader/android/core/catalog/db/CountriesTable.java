/*
 * Manages the countries table: an iso_code index, deletion of one service's rows, bulk insert of
 * CountryInfo rows through an InsertHelper, and two queries. queryByServiceIds joins countries to
 * newspapers_to_countries and counts newspapers per country for the given services; queryByIsoCode
 * looks a country up in the container's database. Both queries run through the DatabaseTable
 * helpers, so they can return null instead of a Cursor.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.di.AppContainer;

import java.util.Collection;

public class CountriesTable extends DatabaseTable {

    public static final String[] CREATE_INDEXES = new String[]{
            "CREATE INDEX countries_idx_by_iso_code ON countries(iso_code);",
    };

    public static void deleteByServiceId(SQLiteDatabase db, long serviceId) {
        db.delete("countries", "service_id=" + serviceId, null);
    }

    /**
     * Rows match on service id and ISO code and are filtered by NewspaperDao.buildServiceClause
     * over c.service_id, then grouped per ISO code and sorted by name; news_count counts distinct
     * newspaper_cid values, so a paper linked twice to one country counts once.
     */
    public static Cursor queryByServiceIds(Long[] ids) {
        return rawQuery(
                "SELECT c.iso_code, c.name, count(DISTINCT  newspaper_cid) news_count" +
                        " FROM countries c" +
                        " INNER JOIN newspapers_to_countries news" +
                        " ON " +
                        " c.service_id=news.newspaper_service_id" +
                        " AND c.iso_code=news.country_iso_code" +
                        " AND " + NewspaperDao.buildServiceClause(ids, "c.service_id") +
                        " GROUP BY c.iso_code ORDER BY c.name",
                null);
    }

    public static Cursor queryByIsoCode(Long serviceId, String isoCode) {
        // A null serviceId drops the service filter, so one ISO code stored under several services
        // comes back as several rows.
        if (serviceId == null) {
            return query(AppContainer.peekInstance().getConfigHolder().getDatabase(),
                    "countries",
                    null,
                    "iso_code=?",
                    new String[]{isoCode},
                    null);
        }
        return query(AppContainer.peekInstance().getConfigHolder().getDatabase(),
                "countries",
                null,
                "service_id=? AND iso_code=?",
                new String[]{String.valueOf(serviceId), isoCode},
                null);
    }

    public static void insertAll(SQLiteDatabase db, Collection<CountryInfo> countries) {
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "countries");

        final int idColumnIndex = insertHelper.getColumnIndex("service_id");
        final int isoCodeColumnIndex = insertHelper.getColumnIndex("iso_code");
        final int nameColumnIndex = insertHelper.getColumnIndex("name");
        try {
            for (CountryInfo c : countries) {
                insertHelper.prepareForInsert();
                insertHelper.bind(idColumnIndex, c.getId());
                insertHelper.bind(isoCodeColumnIndex, c.getIsoCode());
                insertHelper.bind(nameColumnIndex, c.getName());
                insertHelper.execute();
            }
        } finally {
            insertHelper.close();
        }
    }
}
