/*
 * Checks the isEmptyCollection and isNonEmptyCollection extensions on Resource. A Success holding
 * an empty list counts as empty, one holding an element counts as non-empty, and a Loading value
 * is not an empty collection.
 */
package com.evsanor.pressreader.android.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ResourceUtilsTest {

    @Test
    fun emptyAndNonEmptyCollectionsAreToldApart() {
        val empty: Resource<List<String>> = Resource.Success(emptyList())
        val full: Resource<List<String>> = Resource.Success(listOf("a"))

        assertTrue(empty.isEmptyCollection())
        assertFalse(empty.isNonEmptyCollection())
        assertTrue(full.isNonEmptyCollection())
        assertFalse(full.isEmptyCollection())
        assertFalse(Resource.Loading<List<String>>().isEmptyCollection())
    }
}
