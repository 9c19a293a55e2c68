/*
 * Boots the app's launcher activity under Robolectric with native graphics, then reads back and
 * draws its view tree. The start test finds the launcher class by reflection from the package's
 * launch intent and runs it through setup. It then drains the main looper so posted work has run
 * before the decor view is read. The texts helper collects the visible labels, and the decor view
 * is drawn into a bitmap that is written as a PNG.
 */
package com.obvetix.radiolikemee

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in Robolectric: the real application, then the launcher activity from the
 * manifest's launch intent. Prints the first screen's texts and saves it to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Collects texts depth first in child order. A hidden view prunes its whole subtree. Groups
     * are checked before TextView, so only leaf TextViews (buttons included) contribute. Any other
     * leaf gives an empty list.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! makes the test fail at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs tasks posted during setup, such as fragment commits or handler posts, so the first
        // screen is complete before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("First screen of ${app.javaClass.simpleName} / ${activityClass.simpleName}:")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        // An unlaid-out decor view can be 0 by 0, which createBitmap rejects. The floor turns that
        // into a 320 by 480 canvas, while a 1080 by 1920 view keeps its size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(320), root.height.coerceAtLeast(480), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist, or outputStream throws.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start-screen.png")
    }
}
