// The start command (README): Robolectric is the Android that runs the app here. Starts the activity
// that -Dactivity names (MainActivity when none) with the string extras of -Dextras (k=v;k=v), the
// updater's stand-in answering with -Dnotice, saves a PNG of its window as target/<activity>.png and
// prints the text shown on it.
package com.dorlarex.epdsettings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.dorlarex.updater.NoticeProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing into a Bitmap give real pixels; the qualifiers fix a 400 by
 * 800 dp screen for each capture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @Test fun start() {
        // Set before the provider is registered and the activity built, so the notice is in place
        // for anything read while the activity starts; without -Dnotice it is empty.
        NoticeProvider.text = System.getProperty("notice").orEmpty()
        Robolectric.setupContentProvider(NoticeProvider::class.java, "com.dorlarex.updater.notice")
        val name = System.getProperty("activity").orEmpty().ifEmpty { "MainActivity" }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName("com.dorlarex.epdsettings.$name") as Class<out Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        // Pairs without '=' are dropped and only the first '=' splits: "a=1;x;b=2=3" gives a=1 and
        // b="2=3".
        for (kv in System.getProperty("extras").orEmpty().split(';').filter { '=' in it })
            intent.putExtra(kv.substringBefore('='), kv.substringAfter('='))
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        // Five idle passes with real 100 ms pauses let startup work, and results posted from other
        // threads, land before the capture.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val png = File("target/$name.png")
        // The path is relative to the working directory; a missing target directory makes the open
        // throw.
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: window saved as ${png.path}")
        texts(v).forEach { println("  $it") }
    }

    /**
     * RootForTest is tested before ViewGroup, so a Compose root is read through its merged
     * semantics instead of its child views; one node can hold several Text strings.
     */
    private fun texts(v: View): List<String> = when (v) {
        is RootForTest -> v.semanticsOwner.getAllSemanticsNodes(true)
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
