package com.obvetix.radiolikemee.util

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import androidx.annotation.StyleRes

/**
 * Wraps [html] in a page whose CSS takes size, weight and colour from [style] for the text and from
 * [boldStyle] for bold text and headings.
 */
fun formatHtml(activity: Activity, html: String?, @StyleRes style: Int, @StyleRes boldStyle: Int): String =
    "<html><head><style>body{${activity.css(style)}} b,strong,h1,h2,h3{${activity.css(boldStyle)}}</style></head>" +
        "<body>${html.orEmpty()}</body></html>"

private fun Activity.css(@StyleRes style: Int): String {
    // obtainStyledAttributes wants the attributes in ascending order
    val attributes = obtainStyledAttributes(style, intArrayOf(android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor))
    // CSS pixels in a WebView are density independent
    val size = attributes.getDimension(0, 0f) / resources.displayMetrics.density
    val weight = if (attributes.getInt(1, 0) and Typeface.BOLD != 0) "bold" else "normal"
    val color = attributes.getColor(2, Color.BLACK) and 0xFFFFFF
    attributes.recycle()
    return "font-size:%.0fpx;font-weight:%s;color:#%06X".format(size, weight, color)
}
