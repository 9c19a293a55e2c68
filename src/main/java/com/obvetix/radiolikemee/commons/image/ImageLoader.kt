/*
 * Loads a bitmap from a URL on an IO thread, scales it to a square of the requested size and shows
 * it in an ImageView, either circular or with rounded corners. One shared instance holds a
 * main-thread coroutine scope and an LRU cache of decoded bitmaps keyed by size and URL. The
 * view's tag records the last URL asked of it, and a finished load is drawn only while the tag
 * still holds that URL.
 */
package com.obvetix.radiolikemee.commons.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.FragmentActivity
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Loads images from their URL off the main thread and keeps the decoded bitmaps in memory.
 */
class ImageLoader private constructor() {

    /**
     * MainScope runs on the main thread, so the cache, the tag check and the view are touched only
     * there. Only the download switches to Dispatchers.IO.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * With the default sizeOf, LruCache counts entries rather than bytes, so it keeps at most 32
     * bitmaps, whatever their pixel size.
     */
    private val cache = LruCache<String, Bitmap>(32)

    fun clearCache(activity: FragmentActivity) {
        cache.evictAll()
    }

    /**
     * Shows [drawable] until the image of [imageUrl] has loaded, and keeps it when loading fails.
     * A view that was handed another URL meanwhile (a recycled row) keeps its newer image.
     */
    fun loadImage(
        component: Context,
        imageView: ImageView,
        imageUrl: String?,
        isCircular: Boolean,
        @DrawableRes drawable: Int,
        roundedCorners: Boolean,
        size: Int
    ) {
        // The tag is set before anything else, so a load still running for an earlier URL finds a
        // different tag and leaves the view alone.
        imageView.tag = imageUrl
        imageView.setImageResource(drawable)
        if (imageUrl.isNullOrEmpty()) {
            return
        }
        // The size is part of the key because bitmaps are cached after scaling: one URL shown at
        // 48 and at 96 gives the keys "48:url" and "96:url".
        val key = "$size:$imageUrl"
        scope.launch {
            // On a cache miss the image is downloaded. decodeStream returns null for data it
            // cannot decode, and that null, like a caught exception, ends the coroutine with the
            // placeholder still shown.
            val bitmap = cache.get(key) ?: withContext(Dispatchers.IO) {
                try {
                    URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                        ?.let { Bitmap.createScaledBitmap(it, size, size, true) }
                } catch (e: Exception) {
                    Timber.e(e, "Image not loaded: %s", imageUrl)
                    null
                }
            } ?: return@launch
            cache.put(key, bitmap)
            if (imageView.tag == imageUrl) {
                imageView.setImageDrawable(RoundedBitmapDrawableFactory.create(component.resources, bitmap).apply {
                    if (isCircular) {
                        setCircular(true)
                    } else if (roundedCorners) {
                        // Corners take an eighth of the side: a size of 96 gives a radius of 12
                        // pixels.
                        cornerRadius = size / 8f
                    }
                })
            }
        }
    }

    companion object {
        private val instance = ImageLoader()

        @JvmStatic
        fun getInstance() = instance
    }
}
