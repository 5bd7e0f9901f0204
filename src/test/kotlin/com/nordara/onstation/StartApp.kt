/*
 * Renders MainActivity in Robolectric's native graphics mode at a fixed 400 by 800 dp, so the
 * image comes from real drawing. After setup the decor view is drawn onto an ARGB_8888 bitmap and
 * written as PNG. The view tree is then walked depth-first to print each visible non-blank
 * TextView.
 */
package com.nordara.onstation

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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (`mvn -B -ntp test -Dtest=StartApp`), not one of the tests: launches
 * MainActivity under Robolectric, lets it settle, saves target/start-screen.png and prints the text
 * on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {

    @Test
    fun start() {
        bindLocationServiceAsTheHostDoes()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Five seconds of main-looper time let posted startup work run before the view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // Quality 100 has no effect on the lossless PNG format.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("Text on screen:")
        printText(root)
    }

    private fun printText(view: View) {
        // Returning here for a hidden ViewGroup also skips all its children, so nothing inside a
        // non-visible parent is printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
