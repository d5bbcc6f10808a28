/*
 * Shows an image from any data Coil can load inside a SubsamplingScaleImageView embedded in
 * Compose. Each update cancels earlier loads on the composition's job. It then starts a load that
 * runs again each time the lifecycle owner reaches STARTED. The load decodes a software bitmap and
 * passes it to the view on the main thread.
 */
package cz.elravel.library

import android.graphics.drawable.BitmapDrawable
import androidx.annotation.Keep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import lifecycle.launchRepeatOnLifecycle

@Keep
@Composable
public fun SubsamplingImage(modifier: Modifier, data: Any?) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Load coroutines are children of this job, so update can stop stale loads with
    // cancelChildren, and they end when the composition leaves.
    val job = rememberCoroutineScope().coroutineContext.job
    AndroidView(
        factory = { SubsamplingScaleImageView(it) },
        modifier = modifier,
        update = { imageView ->
            val context = imageView.context
            job.cancelChildren()
            // Load the image as a software bitmap whenever the owner is started
            lifecycleOwner.launchRepeatOnLifecycle(Lifecycle.State.STARTED, job) {
                // Errors are swallowed, including the failed cast when Coil returns an error
                // result, so the view keeps its previous image.
                runCatching {
                    val loader = ImageLoader(context)
                    // allowHardware(false) asks Coil for a software bitmap, whose pixels the view
                    // can read.
                    val request = ImageRequest.Builder(context)
                        .data(data)
                        .allowHardware(false)
                        .build()
                    val result = loader.execute(request = request) as SuccessResult
                    // A drawable that is not a BitmapDrawable ends this run without setting an
                    // image.
                    val bitmap = (result.drawable as? BitmapDrawable)?.bitmap ?: return@runCatching
                    // setImage changes the view, so it must run on the main thread.
                    withContext(Dispatchers.Main) {
                        imageView.setImage(ImageSource.bitmap(bitmap))
                    }
                }
            }
        },
    )
}
