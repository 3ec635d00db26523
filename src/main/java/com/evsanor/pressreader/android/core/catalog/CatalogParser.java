/*
 * Downloads the service's title catalog as XML, turns it into Publication, Category, CountryInfo
 * and group objects, and replaces this service's stored catalog rows with them in one SQLite
 * transaction. fetchAndParse creates a fresh set of maps and lists, fetches the XML on the io
 * scheduler, and hands the root and those collections to a CatalogLoadTask on the computation
 * scheduler. parseCatalog fills the collections while walking the XML and writes them to the
 * database. Because countries, categories and regions are keyed by name or ISO code in shared
 * maps, each distinct entry is stored once even when many newspapers reference it.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.CategoriesTable;
import com.evsanor.pressreader.android.core.catalog.db.CountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperSupplementTable;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.xml.XmlNode;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class CatalogParser {
    /**
     * Supplies the service and clearDatabaseRows, which deletes the old rows inside parseCatalog's
     * transaction.
     */
    private final CatalogUpdater catalog;
    private Service service;

    CatalogParser(CatalogUpdater catalog) {
        this.catalog = catalog;
        this.service = catalog.getService();
    }

    /**
     * Each call allocates its own collections, so two parses never share maps. The featured map
     * starts with capacity 20.
     */
    Single<List<Publication>> fetchAndParse() {
        final List<Publication> result = new LinkedList<>();
        final HashMap<String, CountryInfo> countriesByIso = new HashMap<>();
        final HashMap<String, Category> categoriesByName = new HashMap<>();
        final HashMap<String, Category> countryCategories = new HashMap<>();
        final HashMap<String, Integer> featuredIndexes = new HashMap<>(20);
        final List<CatalogItem> groups = new ArrayList<>();

        // The network fetch runs on the io scheduler, and parsing then moves to the computation
        // scheduler.
        return Single.fromCallable(this::fetchTitlesXml)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .flatMap(root -> loadCatalogSingle(featuredIndexes, categoriesByName, groups, countriesByIso, countryCategories, result, root));
    }

    private SingleSource<List<Publication>> loadCatalogSingle(HashMap<String, Integer> featuredIndexes, HashMap<String, Category> categoriesByName, List<CatalogItem> groups, HashMap<String, CountryInfo> countriesByIso, HashMap<String, Category> countryCategories, List<Publication> result, XmlNode root) {
        return Single.fromCallable(new CatalogLoadTask(this, root, featuredIndexes, categoriesByName, groups, countriesByIso, countryCategories, result))
                .observeOn(Schedulers.computation());
    }

    /**
     * Sends a "get-titles" request for this service and returns the parsed model response.
     * parseCatalog also accepts a null root.
     */
    private XmlNode fetchTitlesXml() {
        final HttpRequestHelper rh = new HttpRequestHelper("get-titles", false, true);
        rh.request(this.service);

        return rh.getModelResponse();
    }

    /**
     * A null response skips parsing but still refreshes versions and, when a database is
     * available, clears this service's rows and commits empty sets. The result list passed in is
     * filled and returned.
     */
    List<Publication> parseCatalog(XmlNode response, HashMap<String, Integer> featuredIndexes, HashMap<String, Category> categoriesByName, List<CatalogItem> groups, HashMap<String, CountryInfo> countriesByIso, HashMap<String, Category> countryCategories, List<Publication> result) {
        // Gives each newspaper a 0-based order number in document order, for example the third
        // newspaper gets 2.
        long count = 0;
        if (response != null) {
            final List<XmlNode> categories = response.getChildren();
            for (XmlNode serviceEntry : categories) {
                switch (serviceEntry.getName()) {
                    // Only ISO codes already present in countriesByIso are used, and that map is
                    // filled by newspaper entries. A country listed here before any newspaper
                    // names it is skipped. Each found country becomes a root Category built from
                    // its ISO code for both arguments, and its children become sub-categories in
                    // countryCategories.
                    case "basecontent-countries":
                        for (XmlNode countryNode : serviceEntry.getChildren()) {
                            final CountryInfo country = countriesByIso.get(countryNode.getAttribute("iso"));
                            if (country != null) {
                                parseCategories(countryCategories, countryNode, new Category(country.getIsoCode(), country.getIsoCode()));
                            }
                        }
                        break;
                    case "categories":
                    // Both element names feed the same categoriesByName map, so equal names from
                    // either list merge into one entry.
                    case "basecontent-categories":
                        parseCategories(categoriesByName, serviceEntry, null);
                        break;
                    case "groups":
                        parseGroups(groups, serviceEntry, null);
                        break;
                    case "FeaturedTitles":
                        // The text is a comma list of cids, and each cid's position becomes its
                        // featured order. For example "abc,Def" gives abc→0 and def→1. A repeated
                        // cid keeps its last position. Parts are lowercased but not trimmed.
                        final String fti = serviceEntry.getText();
                        if (!TextUtils.isEmpty(fti)) {
                            final String[] split = fti.split(",");
                            for (int i = 0, splitLength = split.length; i < splitLength; i++) {
                                String s = split[i];
                                featuredIndexes.put(s.toLowerCase(Locale.US), i);
                            }
                        }
                        break;
                    case "newspaper":
                        // Publications are added before their child nodes are read, so the list
                        // keeps document order.
                        final Publication publication = Publication
                                .fromAttributes(service.getId(), serviceEntry);
                        result.add(publication);
                        publication.setOrderNum(count++);
                        for (XmlNode node : serviceEntry.getChildren()) {
                            switch (node.getName()) {
                                case "countries":
                                    for (XmlNode countryNode : node.getChildren()) {
                                        final String iso = countryNode.getAttribute("ISOCode");
                                        final CountryInfo countryInfo;
                                        // Countries are shared by ISOCode, so every publication in
                                        // one country points to the same CountryInfo instance.
                                        if (countriesByIso.containsKey(iso)) {
                                            countryInfo = countriesByIso.get(iso);
                                        } else {
                                            countryInfo = CountryInfo.fromJsonEntry(service.getId(), countryNode);
                                            countriesByIso.put(iso, countryInfo);
                                        }
                                        if (publication.issueGroups == null) {
                                            publication.issueGroups = new ArrayList<>();
                                        }
                                        publication.issueGroups.add(countryInfo);

                                        for (XmlNode regionNode : countryNode.getChildren()) {
                                            if (regionNode.getName().equals("region")) {
                                                if (publication.issues == null) {
                                                    publication.issues = new ArrayList<>();
                                                }
                                                final String name = regionNode.getAttribute("name");
                                                final Category category;
                                                // Regions are keyed by name in countryCategories,
                                                // the same map the basecontent-countries section
                                                // fills. A region and a country-level category with
                                                // the same name become one entry.
                                                if (countryCategories.containsKey(name)) {
                                                    category = countryCategories.get(name);
                                                } else {
                                                    category = Category.FACTORY.fromAttributes(service.getId(), regionNode);
                                                    countryCategories.put(name, category);
                                                }
                                                publication.issues.add(category);
                                            }
                                        }
                                    }
                                    break;
                                case "basecontent-categories":
                                case "categories":
                                    for (XmlNode catNode : node.getChildren()) {
                                        if (publication.mastheadList == null) {
                                            publication.mastheadList = new ArrayList<>();
                                        }
                                        final String name = catNode.getAttribute("name");
                                        // Only the first occurrence of a name is stored, with
                                        // order reset to 0. The publication's masthead list always
                                        // gets its own new Category built from the same node.
                                        if (!categoriesByName.containsKey(name)) {
                                            final Category category = Category.FACTORY.fromAttributes(service.getId(), catNode);
                                            category.setOrder(0);
                                            categoriesByName.put(name, category);
                                        }
                                        publication.mastheadList.add(Category.FACTORY.fromAttributes(service.getId(), catNode));
                                    }
                                    break;
                                case "parents":
                                    for (XmlNode parentNode : node.getChildren()) {
                                        // Parent cids are lowercased. Empty ones are ignored.
                                        final String cid = parentNode.getAttribute("cid").toLowerCase(Locale.US);
                                        if (!TextUtils.isEmpty(cid)) {
                                            if (publication.alternativeNames == null) {
                                                publication.alternativeNames = new ArrayList<>();
                                            }
                                            publication.alternativeNames.add(cid);
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
            // The XML tree is released once it has been walked, since the objects built from it no
            // longer need it.
            response.clear();
        }

        // Version data is refreshed on the finished list before anything is written.
        AppContainer.peekInstance().getCatalogMetaProvider().refreshVersions(service.getId(), result);
        final SQLiteDatabase db = AppContainer.peekInstance().getConfigHolder().getDatabase();

        // Without a database nothing is stored, but the parsed list is still returned.
        if (db != null) {
            try {
                db.beginTransaction();
                // Old rows are deleted inside the same transaction as the inserts, so a failure
                // rolls back to the previous catalog instead of leaving it empty.
                catalog.clearDatabaseRows(db);

                // Featured flags are assigned only when the XML supplied a featured list.
                // Otherwise existing flags on the publications are left unchanged.
                if (!featuredIndexes.isEmpty()) {
                    for (Publication publication : result) {
                        publication.setFeatured(featuredIndexes.containsKey(publication.getCid()));
                        publication.setFeaturedOrderNum(featuredIndexes.get(publication.getCid()));
                    }
                }

                CountriesTable.insertAll(db, countriesByIso.values());
                CategoriesTable.insertAll(db, categoriesByName.values());
                CategoriesTable.insertAll(db, countryCategories.values());
                AppContainer.peekInstance().getCatalogMetaProvider().insertAll(db, result);

                // A non-empty parent cid that differs from the publication's own cid is added once
                // as an alternative name. All alternative names are then stored as supplement rows
                // for this publication.
                for (Publication publication : result) {
                    if (!TextUtils.isEmpty(publication.getParentCid())
                            && !publication.getCid().equals(publication.getParentCid())) {
                        if (publication.alternativeNames == null) {
                            publication.alternativeNames = new ArrayList<>();
                        }
                        if (!publication.alternativeNames.contains(publication.getParentCid())) {
                            publication.alternativeNames.add(publication.getParentCid());
                        }
                    }

                    if (publication.alternativeNames != null
                            && !publication.alternativeNames.isEmpty()) {
                        NewspaperSupplementTable.insertAll(
                                db,
                                publication.getCid(),
                                service.getId(),
                                publication.alternativeNames);
                    }
                }

                // Groups are written through the catalog page provider inside the open
                // transaction.
                for (CatalogItem group : groups) {
                    AppContainer.peekInstance().getCatalogPageProvider().insert2(group);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        return result;
    }

    /**
     * Walks the tree depth-first and passes each category as the parent of its children.
     * Categories are keyed only by name, so the same name at two levels maps to one entry. A
     * repeat updates that entry's attributes and parent instead of creating a new one. For
     * example, "Sport" under "News" and again at the root ends as one Category whose parent was
     * set by the later call.
     */
    private void parseCategories(HashMap<String, Category> categoryCache, XmlNode serviceEntry, Category current) {
        for (XmlNode node : serviceEntry.getChildren()) {
            final String name = node.getAttribute("name");
            final Category category;
            if (categoryCache.containsKey(name)) {
                category = categoryCache.get(name);
                category.updateFromAttributes(node, current);
            } else {
                category = Category.FACTORY.fromAttributesWithParent(service.getId(), node, current);
                categoryCache.put(name, category);
            }
            this.parseCategories(categoryCache, node, category);
        }
    }

    /**
     * Every group takes its issueCount from the container's min-items attribute, so all groups
     * share one value. A non-numeric value throws NumberFormatException. Groups with no tag cids
     * are dropped, and tag cids are lowercased.
     */
    private void parseGroups(List<CatalogItem> groups, XmlNode serviceEntry, Category current) {
        for (XmlNode node : serviceEntry.getChildren()) {
            final CatalogItem p = new CatalogItem();
            // The service id is stored in the timestamp field.
            p.timestamp = this.service.getId();
            p.issueCount = Integer.parseInt(serviceEntry.getAttribute("min-items"));
            p.name = node.getAttribute("name");
            for (XmlNode tag : node.getChildren()) {
                p.tags.add(tag.getAttribute("cid").toLowerCase(Locale.US));
            }
            if (!p.tags.isEmpty()) {
                groups.add(p);
            }
        }
    }

    /**
     * Returns the same list instance it was given, after parseCatalog has filled it.
     */
    public List<Publication> parseCatalogResult(XmlNode node, HashMap<String, Integer> featuredIndexes, HashMap<String, Category> categoriesByName, List<CatalogItem> groups, HashMap<String, CountryInfo> countriesByIso, HashMap<String, Category> countryCategories, List<Publication> result) {
        parseCatalog(node, featuredIndexes, categoriesByName, groups, countriesByIso, countryCategories, result);
        return result;
    }
}
