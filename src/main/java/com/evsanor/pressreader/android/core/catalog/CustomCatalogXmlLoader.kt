/*
 * Fetches a custom catalog view over HTTP, parses it into categories, sections, a publication
 * order and publication details, then rewrites the service's catalog tables in one database
 * transaction. loadPublications creates empty collections and passes them down an Rx chain, where
 * the request runs on the io scheduler and parsing and storage run on the computation scheduler.
 * parseCatalogView fills the collections from the XML, calls clearCustomCatalogData to delete the
 * service's existing rows, then inserts sections, categories, visibility, supplements and
 * editions. The returned list holds the parsed publications even when the database write fails,
 * because exceptions are only printed.
 */
package com.evsanor.pressreader.android.core.catalog

import android.database.sqlite.SQLiteDatabase
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.db.CategoriesTable
import com.evsanor.pressreader.android.core.catalog.db.NewspaperEditionSchema
import com.evsanor.pressreader.android.core.catalog.db.NewspaperSupplementTable
import com.evsanor.pressreader.android.core.net.HttpRequestHelper
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.util.xml.XmlNode
import com.squareup.moshi.JsonClass
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList

class CustomCatalogXmlLoader(catalog: CatalogUpdater) {
    /**
     * Its id scopes every delete and insert below, so only this service's catalog rows are
     * touched.
     */
    private val service: Service = catalog.service

    data class CatalogLoadedEvent(private val catalog: CatalogUpdater, val publications: List<CustomCatalogXmlLoader.Publication>)
    /**
     * One entry from the "details" group, whose comma-separated fields become lists with empty
     * pieces dropped, so an empty field gives an empty list.
     */
    @JsonClass(generateAdapter = true)
    data class Publication(val cid: String,
                           val tag: String,
                           val categories: List<String>,
                           val supplements: List<String>,
                           val editions: List<String>,
                           val nightEdition: String)

    /**
     * The collections are created per call and captured by the chain, so every subscription to the
     * returned Single shares them.
     */
    fun loadPublications(): Single<List<Publication>> {
        val items: MutableList<Publication> = LinkedList()
        val allCategories = HashMap<String, Category>()
        val allSections = HashMap<String, CatalogGroup>()
        val allPublicationOrder = HashMap<String, Int>()
        val virtualParentForCustomCategory = Category("custom_category_parent", "custom_category_parent")

        /**
         * fromCallable defers the request until subscription, and observeOn moves parsing and the
         * database writes off the io thread.
         */
        return Single.fromCallable { requestCatalogView(this) }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map { responseNode -> parseCatalogView(responseNode, items, allCategories, allSections, allPublicationOrder, virtualParentForCustomCategory) }
    }

    /**
     * With a null response nothing is parsed, but the tables are still cleared and the transaction
     * commits, so the result is an empty list and no rows remain for the service.
     */
    private fun parseCatalogView(responseNode: XmlNode?,
                                 items: MutableList<Publication>,
                                 allCategories: HashMap<String, Category>,
                                 allSections: HashMap<String, CatalogGroup>,
                                 allPublicationOrder: HashMap<String, Int>,
                                 virtualParentForCustomCategory: Category): List<Publication> {
        responseNode?.run {
            var catOrder = 0
            var secOrder = 0
            // Only children of "catalogueView" are read, and group names other than the three
            // below are ignored.
            for (groupNode in getChild("catalogueView")?.children.orEmpty()) {
                when (groupNode.name) {
                    "categories" -> {
                        groupNode.children.forEach {
                            val categoryName = it.findNode("title").value
                            val cid = it.findNode("id").value
                            val category = Category(cid, categoryName)
                            // Pre-increment makes orders start at 1, so three categories get 1, 2
                            // and 3.
                            category.order = ++catOrder
                            category.id = service.id

                            category.parent = virtualParentForCustomCategory
                            allCategories[cid] = category
                        }
                    }
                    "sections" -> {
                        groupNode.children.forEach {
                            val sectionName = it.findNode("title").value
                            // Unlike the details lists, empty pieces are kept here, so "a,b" gives
                            // [a, b] and an empty content gives one empty cid.
                            val cids = it.findNode("content").value.split(",")
                            // Positions start at 0, and because sections are keyed by title, a
                            // repeated title replaces the earlier section.
                            val section = CatalogGroup(service.id, sectionName, sectionName, secOrder++, cids)
                            allSections[sectionName] = section

                            // Each cid takes the current map size when first seen, so sections
                            // "a,b" then "b,c" give a=0, b=1, c=2.
                            cids.filter { cid -> !allPublicationOrder.containsKey(cid) }.forEach { cid -> allPublicationOrder[cid] = allPublicationOrder.size }
                        }
                    }
                    "details" -> {
                        groupNode.children.forEach {
                            val cid = it.findNode("maincid").value

                            // Publications that appear in no section are appended after all
                            // sectioned ones.
                            if (!allPublicationOrder.containsKey(cid)) {
                                allPublicationOrder[cid] = allPublicationOrder.size
                            }

                            val publication = Publication(
                                    cid = cid,
                                    tag = it.findNode("tag").value,
                                    categories = it.findNode("categories").value.split(",").filterNot { it.isEmpty() },
                                    supplements = it.findNode("supplements").value.split(",").filterNot { it.isEmpty() },
                                    editions = it.findNode("editions").value.split(",").filterNot { it.isEmpty() },
                                    nightEdition = it.findNode("night_edition").value)

                            items.add(publication)
                        }
                    }
                }
            }

            clear()
        }

        val db = AppContainer.peekInstance().configHolder.database
        val catalogSectionProvider = AppContainer.peekInstance().catalogSectionProvider
        try {
            // setTransactionSuccessful is reached only if no step throws, so on failure
            // endTransaction rolls back and the previous rows stay.
            db.beginTransaction()
            clearCustomCatalogData(db)

            // sections are stored as categories
            for (section in allSections.values) {
                val sectionTag = section.title
                val category = Category(sectionTag, sectionTag).apply {
                    id = service.id
                }
                CategoriesTable.insert(db, category, section.position)
                for ((i, cid) in section.newspaperCids.withIndex()) {
                    catalogSectionProvider.insert(db, service.id, section.title, i, cid)
                }
            }
            for (category in allCategories.values) {    // categories go after all sections
                // Categories are placed after the sections: with two sections, category order 1 is
                // stored as 3.
                CategoriesTable.insert(db, category, allSections.values.size + category.order)
            }

            val catalogMetaProvider = AppContainer.peekInstance().catalogMetaProvider
            for (publication in items) {
                catalogMetaProvider.updateVisibility(db, service.id, publication.cid, true,
                        allPublicationOrder[publication.cid] ?: Int.MAX_VALUE)

                publication.supplements.forEachIndexed { i, supCid ->
                    catalogMetaProvider.updateOrderNum(db, service.id, supCid, i)
                    NewspaperSupplementTable.insert(db, service.id, publication.cid, supCid)
                }
                // A category id missing from allCategories is stored with an empty name and order
                // 0.
                publication.categories.forEach { catName ->
                    catalogSectionProvider.insert(db, service.id,
                            allCategories[catName]?.name.orEmpty(),
                            allCategories[catName]?.order ?: 0, publication.cid)
                }
                for ((index, editionCid) in publication.editions.withIndex()) {
                    NewspaperEditionSchema.insertEdition(db, service.id, editionCid, publication.cid, index)
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }

        return items
    }

    /**
     * Deletes the service's rows from the categories, sections, supplements and editions tables,
     * while visibility set through catalogMetaProvider is not touched here.
     */
    private fun clearCustomCatalogData(db: SQLiteDatabase) {
        CategoriesTable.deleteByServiceId(db, service.id)
        AppContainer.peekInstance().catalogSectionProvider.deleteByServiceId(db, service.id)
        NewspaperSupplementTable.deleteByServiceId(db, service.id)
        NewspaperEditionSchema.deleteByServiceId(db, service.id)
    }

    private fun requestCatalogView(loader: CustomCatalogXmlLoader): XmlNode? {
        // Requests "get-titles-view" for the loader's service with cache ignoring set and returns
        // the parsed response, which may be null.
        val httpHelper = HttpRequestHelper("get-titles-view", false, true).apply {
            setExtraContent("<ignore-cache>true</ignore-cache>")
            request(loader.service)
        }
        return httpHelper.modelResponse
    }
}
