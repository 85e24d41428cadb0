package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Operator that transforms flow using channels as its output, it is a building block for operators
 * that change the _context_ of the flow or otherwise need to decouple upstream and downstream flows.
 *
 * @suppress **This is an internal API and should not be used from general code.**
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    /**
     * Implementations run the upstream and emit into the given collector. It is called directly on
     * the fast paths and through a SendingCollector when a channel is used.
     */
    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        // fast-path when upstream flow is not initially configured with the channel
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val context = currentCoroutineContext()
            // Adds this operator's context to the caller's. If that changes nothing, the upstream
            // is collected inline with no channel and no context switch.
            val newContext = context + this.context
            if (newContext == context) {
                return flowCollect(collector)
            }
            // Only non-dispatcher elements differ, so the context can be switched without
            // dispatching and without a channel.
            if (newContext[ContinuationInterceptor] == context[ContinuationInterceptor]) {
                return collectWithContextUndispatched(collector, newContext)
            }
        }
        // slow-path creates a default flow collector using a channel
        super.collect(collector)
    }

    private suspend fun collectWithContextUndispatched(collector: FlowCollector<T>, newContext: CoroutineContext) {
        // collect in the new context while emitting to the collector in its original context
        val originalContextCollector = collector.withUndispatchedContextCollector(currentCoroutineContext())
        withContextUndispatched(newContext, originalContextCollector) {
            flowCollect(it)
        }
    }

    /**
     * Channel path: each upstream value is sent into the producer scope's channel.
     */
    override suspend fun collectTo(scope: ProducerScope<T>) =
        flowCollect(SendingCollector(scope))

    override fun toString(): String = "$flow -> ${super.toString()}"
}
