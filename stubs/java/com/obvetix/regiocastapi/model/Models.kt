// Stand-in for the API models of the app maker's com.obvetix.regiocastapi module, which can't be had: Gson data
// classes with the fields that the app reads.
package com.obvetix.regiocastapi.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Gson-filled data classes whose fields are all nullable with null defaults, so absent JSON keys
 * read as null; Taxonomy is Parcelable, writing and reading id then name in that order.
 */
data class Config(val id: String? = null)

data class SleepAidsEntry(val id: String? = null, val title: String? = null, val imageUrl: String? = null)

data class Station(val id: String? = null, val name: String? = null, val imageUrl: String? = null, val streams: StreamUrls? = null)

data class StreamUrls(val high: String? = null, val med: String? = null, val low: String? = null)

data class Podcast(val id: String? = null, val name: String? = null, val imageUrl: String? = null)

data class Episode(val id: String? = null, val title: String? = null, val audioUrl: String? = null, val imageUrl: String? = null)

data class NowPlaying(val title: String? = null, val artist: String? = null)

data class PushNotificationTopicsResponse(val topics: List<Topic>? = null)

data class Topic(val id: String? = null, val name: String? = null)

data class Participate(val data: Data? = null) {
    data class Data(val id: String? = null, val attributes: Attributes? = null, val relationships: Relationships? = null)
    data class Attributes(val successMessage: String? = null, val errorMessage: String? = null, val vid: Int? = null)
    data class Relationships(val sections: Sections? = null)
    data class Sections(val data: List<Section>? = null)
    data class Section(val id: String? = null)
}

data class Taxonomy(val id: String? = null, val name: String? = null) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Taxonomy> {
            override fun createFromParcel(source: Parcel) = Taxonomy(source.readString(), source.readString())
            override fun newArray(size: Int) = arrayOfNulls<Taxonomy>(size)
        }
    }
}
