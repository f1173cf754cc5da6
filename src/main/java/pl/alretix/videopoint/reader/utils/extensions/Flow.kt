/*
 * Adds two flow helpers: throttling that keeps the newest value, and a StateFlow whose initial
 * value is the flow's first value.
 */
package pl.alretix.videopoint.reader.utils.extensions

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * conflate keeps only the newest value while the collector waits out its delay after each emit.
 */
fun <T> Flow<T>.throttleLatest(period: Duration) = flow {
    conflate().collect(ThrottleLatestCollector(this, period))
}

suspend fun <P> Flow<P>.stateInFirst(
    scope: CoroutineScope,
    sharingStarted: SharingStarted
): StateFlow<P> {
    // Suspends until a value arrives, and throws if the flow completes empty; stateIn then
    // collects the flow again.
    val first = first()
    return this.stateIn(scope, sharingStarted, first)
}
