package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/*
 * Stand-in for Play services' Task API (com.google.android.gms:play-services-tasks, Google Maven only),
 * as far as the Firebase messaging stand-in needs it. Every stand-in Task is already complete when
 * handed out (the stand-in's work is local and immediate). Listeners run on the main thread, posted to
 * the main looper as Play services does (Robolectric: after shadowOf(getMainLooper()).idle()).
 */

fun interface OnSuccessListener<TResult> { fun onSuccess(result: TResult) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

fun interface OnCompleteListener<TResult> { fun onComplete(task: Task<TResult>) }

/** A finished piece of work: a result, or the exception it failed with. */
class Task<TResult> private constructor(private val value: TResult?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isCanceled: Boolean get() = false
    val isSuccessful: Boolean get() = exception == null

    /** The result; throws RuntimeExecutionException (wrapping [exception]) if the task failed. */
    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() {
            exception?.let { throw RuntimeExecutionException(it) }
            return value as TResult
        }

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        @Suppress("UNCHECKED_CAST")
        if (isSuccessful) main.post { listener.onSuccess(value as TResult) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let { e -> main.post { listener.onFailure(e) } }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        main.post { listener.onComplete(this) }
        return this
    }

    internal companion object {
        private val main by lazy { Handler(Looper.getMainLooper()) }
        fun <T> success(value: T): Task<T> = Task(value, null)
        fun <T> failure(e: Exception): Task<T> = Task(null, e)
    }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/** Stand-in for Play services' Tasks helpers. */
object Tasks {
    @JvmStatic fun <T> forResult(result: T): Task<T> = Task.success(result)

    @JvmStatic fun <T> forException(e: Exception): Task<T> = Task.failure(e)

    /** The task's result (stand-in tasks are always complete, so this never waits); its exception as ExecutionException. */
    @JvmStatic fun <T> await(task: Task<T>): T {
        task.exception?.let { throw java.util.concurrent.ExecutionException(it) }
        return task.result
    }
}
