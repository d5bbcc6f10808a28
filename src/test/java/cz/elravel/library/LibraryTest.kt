/*
 * Robolectric tests check two things: that launchRepeatOnLifecycle runs its block each time the
 * activity reaches STARTED, with the given context, and cancels it on stop; and that
 * SubsamplingImage shows a file at its pixel size. ExampleActivity hosts the composable with the
 * intent's data URI, and show searches its views for the image view and polls until loading
 * settles.
 */
package cz.elravel.library

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.*
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.*
import lifecycle.launchRepeatOnLifecycle
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun repeatsBlockWhileStarted() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val events = mutableListOf<String?>()
        controller.get().launchRepeatOnLifecycle(Lifecycle.State.STARTED, CoroutineName("given")) {
            events += coroutineContext[CoroutineName]?.name
            // The block suspends until the activity leaves STARTED, and the finally records that
            // cancellation.
            try { awaitCancellation() } finally { events += "cancelled" }
        }
        // Two start/stop cycles give two runs and two cancellations, and destroy after stop adds
        // none.
        controller.start().stop().start().stop().destroy()
        assertEquals(listOf("given", "cancelled", "given", "cancelled"), events)
    }

    /**
     * Depth-first search that returns the first SubsamplingScaleImageView in the hierarchy.
     */
    private fun View.image(): SubsamplingScaleImageView? =
        this as? SubsamplingScaleImageView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.image() }

    private fun show(file: File): Pair<Int, Int> {
        val intent = Intent(null, Uri.fromFile(file))
        val view = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get().window.decorView.image()!!
        // Up to 100 rounds, sleeping 50 ms only while width is still 0, so a missing file waits
        // about 5 seconds.
        repeat(100) { ShadowLooper.idleMainLooper(); if (view.sWidth == 0) Thread.sleep(50) }
        return view.sWidth to view.sHeight
    }

    @Test
    fun showsImageAtItsSizeOrNothing() {
        val file = File("target/image.png")
        ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file)
        assertEquals(30 to 20, show(file))
        // A missing file leaves the source size at 0 by 0.
        assertEquals(0 to 0, show(File("missing.png")))
    }
}

class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SubsamplingImage(Modifier, intent.data) }
    }
}
