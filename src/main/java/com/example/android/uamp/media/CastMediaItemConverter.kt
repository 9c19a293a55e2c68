package com.example.android.uamp.media

import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.util.UnstableApi

/** Converts the items for the cast receiver as media3 does. */
@UnstableApi
class CastMediaItemConverter : MediaItemConverter by DefaultMediaItemConverter()
