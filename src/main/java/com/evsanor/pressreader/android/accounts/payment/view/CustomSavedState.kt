/*
 * Carries a view's own saved state plus a SparseArray of child states through a Parcel. The Parcel
 * constructors read the superclass state first and the child array second, the same order
 * writeToParcel writes them. CREATOR picks which constructor to use by API level.
 */
package com.evsanor.pressreader.android.accounts.payment.view

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.View

class CustomSavedState : View.BaseSavedState {
    /**
     * Stays null until a caller assigns it or a Parcel constructor reads it.
     */
    var childStates: SparseArray<Parcelable>? = null

    constructor(parcelable: Parcelable?) : super(parcelable) {}
    constructor(source: Parcel) : super(source) {
        readChildStates(source)
    }

    constructor(source: Parcel, loader: ClassLoader) : super(source, loader) {
        readChildStates(source)
    }

    private fun readChildStates(parcel: Parcel) {
        // This class's loader is passed so the Parcelable children inside the array can be
        // recreated.
        childStates = parcel.readSparseArray(CustomSavedState::class.java.classLoader)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeSparseArray(childStates as SparseArray<Any>)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.ClassLoaderCreator<CustomSavedState> = object : Parcelable.ClassLoaderCreator<CustomSavedState> {
            override fun createFromParcel(source: Parcel): CustomSavedState? {
                return CustomSavedState(source)
            }

            override fun createFromParcel(source: Parcel, loader: ClassLoader): CustomSavedState? {
                // The loader-aware superclass constructor is only available from API 24
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    CustomSavedState(source, loader)
                } else {
                    CustomSavedState(source)
                }
            }

            override fun newArray(size: Int): Array<CustomSavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
