/*
 * A suspend lambda that returns RootConfig.readHdrBoost for service.targetPkg, with the package
 * looked up at run time. invoke creates a fresh copy bound to the caller's continuation and runs
 * its body once from state 0. The body never suspends, so the read value comes back as the direct
 * result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.privevel.companion

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

/** Reads the saved HDR boost value for the service's target package. */
internal class LoadHdrBoost(private val service: FloatingService, completion: Continuation<Int>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Int>, Any?> {

    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Rethrows a failed start result before the read, so no lookup happens on that path.
        result.getOrThrow()
        return RootConfig.readHdrBoost(service.targetPkg)
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return LoadHdrBoost(service, completion as Continuation<Int>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Int>): Any? {
        return (create(scope, continuation) as LoadHdrBoost).invokeSuspend(Result.success(Unit))
    }
}
