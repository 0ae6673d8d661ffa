/*
 * Runs the suspending body in the calling coroutine and returns its result.
 */
package co.dalreren.native_

internal suspend fun boundedSuspCall(body: suspend () -> Any?): Any? = body()
