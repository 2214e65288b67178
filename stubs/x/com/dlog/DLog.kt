// Stand-in for the x.com.dlog logging library, which can't be had here: only the call NetHttp makes.
package x.com.dlog

import android.util.Log

/**
 * 日志工具
 */
object DLog {
    private const val TAG = "DLog"

    /**
     * Writes msg to Android's log at debug level.
     */
    @JvmStatic
    fun showLog(msg: String) {
        Log.d(TAG, msg)
    }
}
