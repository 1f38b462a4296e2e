// Stand-in for Play services Tasks (com.google.android.gms:play-services-tasks, not served here):
// a task that is already complete when it is handed out; listeners run at once.
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnCompleteListener<in T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<out T> private constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    /** The result; a failed task throws its exception wrapped, as the real one does. */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = if (exception == null) value as T else throw RuntimeExecutionException(exception)

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> = addOnCompleteListener(listener)

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply { if (exception == null) listener.onSuccess(value as T) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { exception?.let { listener.onFailure(it) } }

    companion object {
        fun <T> forResult(value: T): Task<T> = Task(value, null)
        fun <T> forException(e: Exception): Task<T> = Task(null, e)
    }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/** Tasks.await: the task's result, or its failure as an ExecutionException. */
object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T = if (task.isSuccessful) task.result else throw java.util.concurrent.ExecutionException(task.exception)
}
