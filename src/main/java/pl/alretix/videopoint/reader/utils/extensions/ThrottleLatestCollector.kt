/*
 * Passes each value downstream, then suspends for the period, so a conflated upstream keeps only
 * the latest value in the meantime.
 */
package pl.alretix.videopoint.reader.utils.extensions

import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ThrottleLatestCollector<T>(
    private val collector: FlowCollector<T>,
    private val period: Duration
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit(value)
        delay(period)
    }

}
