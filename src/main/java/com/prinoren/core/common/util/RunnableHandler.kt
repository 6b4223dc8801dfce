/*
 * Runs work on the Android main thread: at once, after a delay through a main-looper Handler, or
 * around a coroutine whose middle step runs on the IO dispatcher. postDelayed and removeCallbacks
 * share the one main Handler, so a Runnable posted through one can be cancelled through the other.
 * A Handler on a background HandlerThread is built lazily and runs Runnables carried in its
 * messages.
 */
package com.prinoren.core.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RunnableHandler {
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * First access starts the thread named SdkWorkThread and binds the handler to its looper; the
     * synchronized lazy lets only one thread be started.
     */
    private val mWorkThreadHandler: WorkThreadHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HandlerThread("SdkWorkThread").apply { start() }.run {
            WorkThreadHandler(looper)
        }
    }

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        // Off the main thread the runnable is queued through the current Activity; on it, the
        // runnable runs synchronously before this returns.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            ContextUtil.getCurrentActivity().runOnUiThread(runnable)
        } else {
            runnable.run()
        }
    }

    @JvmStatic
    fun postDelayed(runnable: Runnable, delayMillis: Long): Handler {
        mHandler.postDelayed(runnable, delayMillis)
        // Returns the main Handler so callers can post more to it or cancel on it.
        return mHandler
    }

    @JvmStatic
    fun removeCallbacks(runnable: Runnable?) {
        runnable?.let {
            mHandler.removeCallbacks(it)
        }
    }

    fun <T> runWithCoroutine(
        coroutineScope: CoroutineScope? = null,
        preBlock: () -> Unit = {},
        suspendBlock: suspend () -> T,
        postBlock: (T) -> Unit = {}
    ) {
        // Delegates with no weak reference, so the second argument of the post block is always
        // null and is dropped.
        runWithCoroutine<T, Any>(coroutineScope, preBlock, suspendBlock, null) { t, _ ->
            postBlock(t)
        }
    }

    fun <T, W : Any> runWithCoroutine(
        coroutineScope: CoroutineScope? = null,
        preBlock: () -> Unit = {},
        suspendBlock: suspend () -> T,
        weakObject: WeakReference<W?>?,
        postBlockWithWeakObject: (T, W?) -> Unit = { _: T, _: W? -> }
    ) {
        // preBlock and the post block run on the main thread, suspendBlock on the IO dispatcher.
        (coroutineScope ?: CoroutineScope(Dispatchers.Main)).launch(Dispatchers.Main) {
            preBlock()
            val result = withContext(Dispatchers.IO) { suspendBlock() }
            // The weak reference is read only after suspendBlock finishes, so the post block gets
            // null if the object was collected meanwhile.
            postBlockWithWeakObject(result, weakObject?.get())
        }
    }

    private class WorkThreadHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Messages without an obj are ignored; a non-null obj must be a Runnable or the cast
            // throws.
            if (msg.obj != null) {
                (msg.obj as Runnable).run()
            }
        }
    }
}
