package pl.alretix.videopoint.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Collects [flow] into [block] for as long as [owner] lives. The owner's scope runs on the main
 * thread without dispatch, so a value the flow already holds reaches [block] before this returns.
 */
fun <T> collectImmediately(owner: LifecycleOwner, flow: Flow<T>, block: (T) -> Unit) {
    owner.lifecycleScope.launch { flow.collect { block(it) } }
}

/**
 * Calls [block] with the latest values of all three flows whenever one of them changes.
 */
fun <A, B, C> collectImmediately(
    owner: LifecycleOwner,
    a: Flow<A>,
    b: Flow<B>,
    c: Flow<C>,
    block: (A, B, C) -> Unit
) {
    owner.lifecycleScope.launch { combine(a, b, c) { x, y, z -> block(x, y, z) }.collect {} }
}

@JvmName("collectImmediatelyIn")
fun <T> LifecycleOwner.collectImmediately(flow: Flow<T>, block: (T) -> Unit) =
    collectImmediately(this, flow, block)
