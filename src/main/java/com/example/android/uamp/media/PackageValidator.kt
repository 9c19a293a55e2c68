package com.example.android.uamp.media

import android.content.Context
import android.content.res.XmlResourceParser
import android.os.Process
import androidx.annotation.XmlRes

/**
 * Tells the callers that may browse the app's media: the app itself, the system, and the packages
 * that the xml resource lists as `<caller package="..."/>`.
 */
class PackageValidator(private val context: Context, @XmlRes xmlResId: Int) {

    private val allowedPackages: Set<String> = context.resources.getXml(xmlResId).use { parser ->
        buildSet {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.eventType == XmlResourceParser.START_TAG && parser.name == "caller") {
                    parser.getAttributeValue(null, "package")?.let { add(it) }
                }
            }
        }
    }

    fun isKnownCaller(callingPackage: String, callingUid: Int): Boolean =
        callingPackage == context.packageName || callingUid == Process.SYSTEM_UID || callingPackage in allowedPackages
}
