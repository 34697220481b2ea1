/*
 * A suspend lambda that calls RootConfig.writeEncSpike with the package and flag fixed at
 * construction, then returns Unit. create copies pkg and on into a fresh instance bound to the
 * caller's continuation. invoke runs that copy once from state 0 with no suspension, so the write
 * call happens before invoke returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.privevel.companion

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

/** Writes the capture (encoder spike) setting for the given package. */
internal class WriteCaptureState(private val pkg: String, private val on: Boolean, completion: Continuation<Unit>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // State 0 is the only valid entry, because this lambda never suspends and so is never
        // legitimately resumed.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // A failed start result is rethrown before the write, so the setting is left untouched on
        // that path.
        result.getOrThrow()
        RootConfig.writeEncSpike(pkg, on)
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return WriteCaptureState(pkg, on, completion as Continuation<Unit>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(scope, continuation) as WriteCaptureState).invokeSuspend(Result.success(Unit))
    }
}
