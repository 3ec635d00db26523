/*
 * Converts JSON objects to Book and back with Moshi, including its nested content, cover,
 * publisher, series, contributor and category objects. The constructor resolves one adapter per
 * value type and shares each one among the fields of that type. fromJson walks the object once,
 * stores each known field and clears that field's bit in an 18-bit mask. Afterwards it builds the
 * Book either directly, when every field appeared, or through a cached reflective constructor that
 * applies declared defaults for the missing ones. toJson writes all 18 names in the order of
 * options.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class BookJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Book>() {
    /**
     * The order here sets both the index selectName returns and the mask bit each field clears:
     * index n clears bit 1 shl n, so categories at 17 clears 0x20000.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "title",
        "id",
        "prn",
        "isbn",
        "language",
        "language2",
        "subtitle",
        "description",
        "pageCount",
        "publicationDate",
        "content",
        "sample",
        "cover",
        "publisher",
        "supplier",
        "series",
        "contributors",
        "categories"
    )

    /**
     * One nullable String adapter serves all seven string fields; "title" only names the property
     * used in lookup errors.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "title")

    /**
     * Using the boxed Integer type makes null a valid value, so unlike some required ids, a null
     * or missing id or pageCount produces no error here.
     */
    private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "id")

    /**
     * Moshi has no built-in adapter for java.util.Date, so the Moshi passed in must provide one,
     * or building this adapter fails.
     */
    private val dateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
        "publicationDate")

    /**
     * This is shared by content and sample, just as bookPublisherAdapter is shared by publisher
     * and supplier.
     */
    private val bookContentAdapter: JsonAdapter<BookContent?> =
        moshi.adapter(BookContent::class.java, emptySet(), "content")

    private val bookCoverAdapter: JsonAdapter<BookCover?> = moshi.adapter(BookCover::class.java,
        emptySet(), "cover")

    private val bookPublisherAdapter: JsonAdapter<BookPublisher?> =
        moshi.adapter(BookPublisher::class.java, emptySet(), "publisher")

    /**
     * The element type is nullable, so null entries inside the series array are kept.
     */
    private val seriesListAdapter: JsonAdapter<List<BookSeries?>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BookSeries::class.java),
        emptySet(), "series")

    private val contributorsListAdapter: JsonAdapter<List<BookContributor>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BookContributor::class.java),
        emptySet(), "contributors")

    private val categoriesListAdapter: JsonAdapter<List<BookCategory>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, BookCategory::class.java),
        emptySet(), "categories")

    @Volatile
    private var constructorRef: Constructor<Book>? = null
    override fun fromJson(reader: JsonReader): Book {
        var title: String? = null
        var id: Int? = null
        var prn: String? = null
        var isbn: String? = null
        var language: String? = null
        var language2: String? = null
        var subtitle: String? = null
        var description: String? = null
        var pageCount: Int? = null
        var publicationDate: Date? = null
        var content: BookContent? = null
        var sample: BookContent? = null
        var cover: BookCover? = null
        var publisher: BookPublisher? = null
        var supplier: BookPublisher? = null
        var series: List<BookSeries?>? = null
        var contributors: List<BookContributor>? = null
        var categories: List<BookCategory>? = null
        // All 32 bits start set and each field read clears its bit. Bits above 0x20000 are never
        // touched, which is why the all-present value is negative.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // If a name repeats, the later value overwrites the earlier one, and clearing an
            // already-cleared bit has no effect.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    title = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    id = intAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    prn = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    isbn = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    language = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    language2 = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    subtitle = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    description = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    pageCount = intAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    publicationDate = dateAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    content = bookContentAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    sample = bookContentAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                12 -> {
                    cover = bookCoverAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1000.inv()
                }
                13 -> {
                    publisher = bookPublisherAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2000.inv()
                }
                14 -> {
                    supplier = bookPublisherAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4000.inv()
                }
                15 -> {
                    series = seriesListAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8000.inv()
                }
                16 -> {
                    contributors = contributorsListAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10000.inv()
                }
                17 -> {
                    categories = categoriesListAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20000.inv()
                }
            }
        }
        reader.endObject()
        // -262144 is ~0x3FFFF: the low 18 bits are clear and the rest are set, which holds only if
        // all 18 names appeared. For {"title":"x","id":5} the mask is -4, so the reflective path
        // runs and the other 16 parameters take their defaults.
        if (mask0 == -262144) {
            return Book(
                title = title,
                id = id,
                prn = prn,
                isbn = isbn,
                language = language,
                language2 = language2,
                subtitle = subtitle,
                description = description,
                pageCount = pageCount,
                publicationDate = publicationDate,
                content = content,
                sample = sample,
                cover = cover,
                publisher = publisher,
                supplier = supplier,
                series = series,
                contributors = contributors,
                categories = categories
            )
        } else {
            // The parameter list must match Book's declared constructor exactly: boxed Integer for
            // id and pageCount, raw List for the three lists, then the primitive Int mask and the
            // marker. If Book's fields change, this lookup fails at runtime.
            val localConstructor: Constructor<Book> = this.constructorRef ?:
                    Book::class.java.getDeclaredConstructor(
                        String::class.java, Int::class.javaObjectType, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, Int::class.javaObjectType,
                        Date::class.java, BookContent::class.java,
                        BookContent::class.java, BookCover::class.java,
                        BookPublisher::class.java, BookPublisher::class.java,
                        List::class.java, List::class.java, List::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // The values go in options order, then the mask, then null for the marker parameter.
            return localConstructor.newInstance(
                title,
                id,
                prn,
                isbn,
                language,
                language2,
                subtitle,
                description,
                pageCount,
                publicationDate,
                content,
                sample,
                cover,
                publisher,
                supplier,
                series,
                contributors,
                categories,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Book?) {
        // A null Book is refused here; callers that need null must wrap the adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Nested values are written through their own adapters. Null fields still get their name
        // written, and the writer's serializeNulls setting decides whether they appear.
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("prn")
        stringAdapter.toJson(writer, value_.prn)
        writer.name("isbn")
        stringAdapter.toJson(writer, value_.isbn)
        writer.name("language")
        stringAdapter.toJson(writer, value_.language)
        writer.name("language2")
        stringAdapter.toJson(writer, value_.language2)
        writer.name("subtitle")
        stringAdapter.toJson(writer, value_.subtitle)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("pageCount")
        intAdapter.toJson(writer, value_.pageCount)
        writer.name("publicationDate")
        dateAdapter.toJson(writer, value_.publicationDate)
        writer.name("content")
        bookContentAdapter.toJson(writer, value_.content)
        writer.name("sample")
        bookContentAdapter.toJson(writer, value_.sample)
        writer.name("cover")
        bookCoverAdapter.toJson(writer, value_.cover)
        writer.name("publisher")
        bookPublisherAdapter.toJson(writer, value_.publisher)
        writer.name("supplier")
        bookPublisherAdapter.toJson(writer, value_.supplier)
        writer.name("series")
        seriesListAdapter.toJson(writer, value_.series)
        writer.name("contributors")
        contributorsListAdapter.toJson(writer, value_.contributors)
        writer.name("categories")
        categoriesListAdapter.toJson(writer, value_.categories)
        writer.endObject()
    }

    /**
     * 26 is the length of "GeneratedJsonAdapter(Book)".
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Book").append(')')
    }
}
