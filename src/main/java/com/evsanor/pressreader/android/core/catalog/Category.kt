/*
 * Represents a catalog category read from XML attributes. The display name and slug default to the
 * name, order drives sorting, and an optional parent links categories into a tree. The FACTORY
 * companion builds new instances from attributes and also stores the given Long in the inherited
 * id field, which is separate from the XML categoryId. updateFromAttributes refreshes an existing
 * instance in place.
 */
package com.evsanor.pressreader.android.core.catalog

import com.evsanor.pressreader.android.util.xml.XmlNode
import com.evsanor.pressreader.android.util.Values

class Category(var categoryId: String?, var name: String) : BaseItem() {
    var displayName = name
    var slug = name
    var order = 0
    var index: Int = 0
    var parent: Category? = null

    constructor(id: String?, name: String, displayName: String?, slug: String?, order: Int, index: Int)
            : this(id, name) {
        // A null displayName or slug falls back to the name.
        this.displayName = displayName ?: name
        this.slug = slug ?: name
        this.index = index
        this.order = order
    }

    fun updateFromAttributes(attributes: XmlNode, parent: Category?) {
        // Name is read first because the displayName and slug defaults below use the freshly read
        // value.
        name = Values.getStringIfPresent(attributes, "name", null)
        displayName = Values.getStringIfPresent(attributes, "display-name", name)
        slug = Values.getStringIfPresent(attributes, "slug", name)
        // Unlike name, the id keeps its current value when the attribute is absent.
        categoryId = Values.getStringIfPresent(attributes, "id", categoryId)
        // A missing order becomes 0; a non-numeric value makes toInt throw NumberFormatException.
        order = Values.getStringIfPresent(attributes, "order", "0").toInt()
        this.parent = parent
    }

    /**
     * Order is not compared. Parent is compared with its own equals, so the check walks up the
     * whole parent chain. hashCode uses the same fields, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Category

        if (categoryId != other.categoryId) return false
        if (name != other.name) return false
        if (parent != other.parent) return false
        if (index != other.index) return false
        if (displayName != other.displayName) return false
        if (slug != other.slug) return false

        return true
    }

    override fun hashCode(): Int {
        var result = categoryId?.hashCode() ?: 0
        result = 31 * result + name.hashCode()
        result = 31 * result + (parent?.hashCode() ?: 0)
        result = 31 * result + index
        result = 31 * result + displayName.hashCode()
        result = 31 * result + slug.hashCode()
        return result
    }

    override fun toString(): String =
        "Category(id=$categoryId, name=$name)"

    companion object FACTORY {
        /**
         * The parent is set after fromAttributes, which leaves it null.
         */
        fun fromAttributesWithParent(id: Long, attributes: XmlNode, parent: Category?): Category {
            val category = fromAttributes(id, attributes)
            category.parent = parent
            return category
        }

        /**
         * With no display-name or slug attribute, both copy the name, e.g. name "Sports" gives
         * slug "Sports".
         */
        fun fromAttributes(id: Long, attributes: XmlNode): Category {
            val categoryId = Values.getStringIfPresent(attributes, "id", null)
            val name = Values.getStringIfPresent(attributes, "name", null)
            val category = Category(categoryId, name)
            category.displayName = Values.getStringIfPresent(attributes, "display-name", category.name)
            category.slug = Values.getStringIfPresent(attributes, "slug", category.name)
            category.order = Values.getStringIfPresent(attributes, "order", "0").toInt()
            category.id = id
            return category
        }
    }
}
