/*
 * Receives an async request's outcome, which NetHttp delivers through NetThread.runOnUiThread.
 */
package x.com.net.listener

import java.io.IOException

/**
 * 请求结果回调接口
 */
interface NetCallback {
    fun onFailure(e: IOException)

    @Throws(IOException::class)
    fun onResponse(response: String)
}
