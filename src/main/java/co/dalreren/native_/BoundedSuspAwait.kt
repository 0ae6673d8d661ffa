/*
 * Suspends until the given Deferred completes and returns its result.
 */
package co.dalreren.native_

import kotlinx.coroutines.Deferred

internal suspend fun boundedSuspAwait(d: Deferred<Any?>): Any? = d.await()
