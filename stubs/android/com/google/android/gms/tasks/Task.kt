package com.google.android.gms.tasks

/*
 * Stand-in for Play services' Task API (com.google.android.gms:play-services-tasks, Google Maven only),
 * as far as the Firebase messaging stand-in and the app (Tasks.await) need it. Every stand-in Task is
 * already complete when handed out (the stand-in's work is local and immediate).
 */

/** A finished piece of work: a result, or the exception it failed with. */
class Task<TResult> private constructor(internal val value: TResult?, val exception: Exception?) {
    internal companion object {
        fun <T> success(value: T): Task<T> = Task(value, null)
        fun <T> failure(e: Exception): Task<T> = Task(null, e)
    }
}

/** Stand-in for Play services' Tasks helpers. */
object Tasks {
    @JvmStatic fun <T> forResult(result: T): Task<T> = Task.success(result)

    @JvmStatic fun <T> forException(e: Exception): Task<T> = Task.failure(e)

    /** The task's result (stand-in tasks are always complete, so this never waits); its exception as ExecutionException. */
    @JvmStatic fun <T> await(task: Task<T>): T {
        task.exception?.let { throw java.util.concurrent.ExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        return task.value as T
    }
}
