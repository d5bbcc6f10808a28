package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Launches [block] in the owner's lifecycle scope and runs it again each time
 * the lifecycle reaches [state].
 */
inline fun LifecycleOwner.launchRepeatOnLifecycle(
    state: Lifecycle.State,
    coroutineContext: CoroutineContext = EmptyCoroutineContext,
    noinline block: suspend CoroutineScope.() -> Unit,
) {
    // repeatOnLifecycle suspends, so it runs inside lifecycleScope; that scope is cancelled on
    // DESTROYED, which ends the repeating for good.
    lifecycleScope.launch(coroutineContext) {
        lifecycle.repeatOnLifecycle(state, block)
    }
}
