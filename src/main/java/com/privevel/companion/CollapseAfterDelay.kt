/*
 * Waits 5000 ms and then calls collapse on the service, as a two-argument suspend lambda run in a
 * CoroutineScope. create binds a fresh copy to the same service and the caller's continuation.
 * invoke starts that copy at state 0. The base class re-enters invokeSuspend at state 1 once delay
 * resumes it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.privevel.companion

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Collapses the floating panel after a 5 second delay. */
internal class CollapseAfterDelay(private val service: FloatingService, completion: Continuation<Unit>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Resume point: 0 before the delay is requested and 1 afterwards; any other value is refused.
     */
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            // Resumed after the delay: a failure such as cancellation is rethrown here, so
            // collapse is then skipped.
            result.getOrThrow()
        } else {
            result.getOrThrow()
            // Call the suspending delay directly, resuming this state machine afterwards.
            val delayBlock: suspend (Long) -> Unit = ::delay
            // Set before calling delay so that the later resume takes the label 1 branch instead
            // of starting the wait again.
            label = 1
            // If delay hands back the suspend marker, control returns to the caller and collapse
            // runs only on resume; otherwise execution falls through and collapses at once.
            if ((delayBlock as (Long, Continuation<Unit>) -> Any?)(5000L, this) === suspended) {
                return suspended
            }
        }
        service.collapse()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return CollapseAfterDelay(service, completion as Continuation<Unit>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(scope, continuation) as CollapseAfterDelay).invokeSuspend(Result.success(Unit))
    }
}
