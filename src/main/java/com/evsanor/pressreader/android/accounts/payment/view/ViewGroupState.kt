/*
 * Saves and restores the states of a ViewGroup's children in one SparseArray keyed by view id, the
 * type CustomSavedState.childStates holds. Java sees these as ViewStateHelper methods.
 */
@file:JvmName("ViewStateHelper")

package com.evsanor.pressreader.android.accounts.payment.view

import android.os.Parcelable
import android.util.SparseArray
import android.view.ViewGroup
import androidx.core.view.children

fun ViewGroup.saveChildStates(): SparseArray<Parcelable> {
    val childViewStates = SparseArray<Parcelable>()
    // Children without an id save nothing.
    children.forEach { child -> child.saveHierarchyState(childViewStates) }
    return childViewStates
}

fun ViewGroup.restoreChildStates(childViewStates: SparseArray<Parcelable>) {
    children.forEach { child -> child.restoreHierarchyState(childViewStates) }
}
