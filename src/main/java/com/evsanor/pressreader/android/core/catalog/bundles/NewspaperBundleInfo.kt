/*
 * Describes one newspaper entry of a bundle and is built only from a Parcel. The property
 * initializers run in declaration order, and that order must match the order writeToParcel writes.
 * clone returns a field-by-field shallow copy.
 */
package com.evsanor.pressreader.android.core.catalog.bundles

import android.os.Parcel
import android.os.Parcelable
import com.evsanor.pressreader.android.core.Frequency
import com.evsanor.pressreader.android.core.catalog.BaseItem
import com.evsanor.pressreader.android.core.utils.PriceFormatter
import java.util.Date

class NewspaperBundleInfo(parcel: Parcel) : BaseItem(), Parcelable, Cloneable {

    enum class WeekSchedule {
        Empty, Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, AllDays
    }

    val cid: String = parcel.readString() ?: ""
    private val label: String = parcel.readString() ?: ""
    private val amount: Float = parcel.readFloat()
    private val recurring: Boolean = parcel.readByte() != 0.toByte()
    private val paused: Boolean = parcel.readByte() != 0.toByte()
    val issueDate: Date = Date(parcel.readLong())
    /**
     * Stored by ordinal, so reordering WeekSchedule changes the meaning of parcels already
     * written.
     */
    private val dayOfWeek: WeekSchedule = WeekSchedule.values()[parcel.readInt()]
    /**
     * A null frequency is written as -1, and Frequency.fromIndex receives that value on read.
     */
    private val frequency: Frequency? = Frequency.fromIndex(parcel.readInt())

    fun getLabel() = label

    fun getAmount() = amount

    fun getFrequency() = frequency

    /**
     * The currency comes from the caller; label plays no part in the result.
     */
    fun formatPrice(currency: String) = PriceFormatter.formatPrice(amount, currency)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cid)
        parcel.writeString(label)
        parcel.writeFloat(amount)
        parcel.writeByte(if (recurring) 1 else 0)
        parcel.writeByte(if (paused) 1 else 0)
        parcel.writeLong(issueDate.time)
        parcel.writeInt(dayOfWeek.ordinal)
        parcel.writeInt(frequency?.ordinal ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Object.clone copies fields by reference, so the copy shares the same issueDate Date instance
     * with the original.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    companion object CREATOR : Parcelable.Creator<NewspaperBundleInfo> {
        override fun createFromParcel(parcel: Parcel): NewspaperBundleInfo {
            return NewspaperBundleInfo(parcel)
        }

        override fun newArray(size: Int): Array<NewspaperBundleInfo?> {
            return arrayOfNulls(size)
        }
    }
}
