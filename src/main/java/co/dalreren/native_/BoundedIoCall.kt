/*
 * Runs the plain, non-suspending body in the caller and returns its result.
 */
package co.dalreren.native_

internal suspend fun boundedIoCall(body: () -> Any?): Any? = body()
