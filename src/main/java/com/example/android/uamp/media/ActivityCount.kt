package com.example.android.uamp.media

/** The number of the app's live activities after one was created or destroyed. */
sealed class ActivityCount(val count: Int) {
    class Created(count: Int) : ActivityCount(count)
    class Destroyed(count: Int) : ActivityCount(count)
}
