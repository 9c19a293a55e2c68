/*
 * An alarm's title and snooze flag, made Parcelable by hand so it can be carried in a Bundle.
 */
package com.obvetix.radiolikemee.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A wake-up alarm; travels to AlarmActivity as an Intent extra.
 */
data class Alarm(
    val title: String?,
    val isSnoozeEnabled: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The fields are written in the order createFromParcel reads them: the title, then snooze
        // as 1 or 0. Changing one order without the other would mix up the fields.
        parcel.writeString(title)
        parcel.writeInt(if (isSnoozeEnabled) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Alarm> {
        /**
         * Any stored int other than 1 reads back as snooze disabled.
         */
        override fun createFromParcel(parcel: Parcel) = Alarm(parcel.readString(), parcel.readInt() == 1)

        override fun newArray(size: Int) = arrayOfNulls<Alarm>(size)
    }
}
