/*
 * Posts work to the Android main looper and reports whether the calling thread is that looper's
 * thread.
 */
package x.com.net.util

import android.os.Handler
import android.os.Looper

/**
 * 线程工具
 */
object NetThread {

    /**
     * Posts block to the main looper.
     */
    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    @JvmStatic
    fun isRunInUIThread(): Boolean {
        return Looper.getMainLooper().isCurrentThread
    }
}
