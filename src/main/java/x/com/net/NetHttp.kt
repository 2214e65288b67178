/*
 * Builds and runs OkHttp requests, blocking or through a NetCallback. sendRequest builds a fresh
 * client per call, shapes a GET, JSON POST or form POST from the methods code, and keeps that
 * client in the shared client field until the call ends so release can cancel it. Bodies come back
 * as UTF-8 strings from getBodyFromResponse.
 */
package x.com.net

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import x.com.dlog.DLog
import x.com.net.bean.HttpGet
import x.com.net.bean.HttpPostBody
import x.com.net.bean.HttpPostForm
import x.com.net.interceptor.LoggingInterceptor
import x.com.net.listener.NetCallback
import x.com.net.util.NetGson
import x.com.net.util.NetLanguage
import x.com.net.util.NetThread

/**
 * 网页请求工具类
 */

object NetHttp {

    @JvmField
    val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Overwritten by each sendRequest, so release reaches only the latest request's client.
     */
    var client: OkHttpClient? = null

    const val GOOGLE = "https://www.google.com"
    /**
     * set connect time out  unit of second
     */
    @JvmField
    var connectTimeout: Long = 10
    /**公共头
     */
    @JvmField
    var commonHead = mapOf<String, String>(
        "Content-Type" to "application/json",
        "charset" to StandardCharsets.UTF_8.name(),
        "Accept-Language" to NetLanguage.appLanguage
    )


    /**
     * httpRequest
     * @return response body when no NetCallback is given, otherwise null (result goes to NetCallback)
     */
    @JvmStatic
    fun sendRequest(
        methods: Int, url: String,
        bodyJson: String? = "", params: Map<*, *>? = null, headers: Map<*, *>? = null,
        callBack: NetCallback? = null
    ): String? {
        // A new client is built for each call, so timeouts and interceptors set here apply to this
        // request alone.
        val clientBuilder = OkHttpClient().newBuilder()
        val requestBuilder = Request.Builder().url(url)
        if (url == GOOGLE) {
            // The GOOGLE address gets a fixed 2-second connect timeout and no LoggingInterceptor.
            clientBuilder.connectTimeout(2, TimeUnit.SECONDS)
        } else {
            clientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .addInterceptor(LoggingInterceptor())
        }
        // addHeader appends rather than replaces, and string templates turn a null value into the
        // text null.
        headers?.forEach { (key, value) ->
            requestBuilder.addHeader("$key", "$value")
        }
        // A code with no branch here leaves the request as a GET with no body.
        when (methods) {
            HttpGet -> {
                if (params != null) {
                    val urlBuilder = url.toHttpUrl().newBuilder()
                    for (key in params.keys) {
                        urlBuilder.addEncodedQueryParameter("$key", "${params[key]}")
                    }
                    requestBuilder.url(urlBuilder.build())
                }
            }

            // A null bodyJson sends no body and leaves a GET, while the default empty string posts
            // an empty JSON body.
            HttpPostBody ->
                if (bodyJson != null) {
                    requestBuilder.post(bodyJson.toRequestBody(JSON))
                }

            // With null params nothing is posted and the request stays a GET; otherwise each entry
            // becomes a URL-encoded form field.
            HttpPostForm ->
                if (params != null) {
                    val formBodyBuild = FormBody.Builder()
                    for (key in params.keys) {
                        formBodyBuild.add(
                            "$key",
                            "${params[key]}"
                        )
                    }
                    requestBuilder.post(formBodyBuild.build())
                }


        }

        val newClient = clientBuilder.build()
        client = newClient

        if (callBack != null) {
            // Both outcomes reach the callback through NetThread.runOnUiThread, and afterwards the
            // shared client is cleared.
            newClient.newCall(requestBuilder.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    NetThread.runOnUiThread {
                        callBack.onFailure(e)
                    }
                    client = null
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // The body is read and the response closed here, off the UI thread.
                    val body = response.use { getBodyFromResponse(it) }
                    NetThread.runOnUiThread {
                        callBack.onResponse(body)
                    }
                    client = null
                }
            }
            )
            return null
        } else {
            // The blocking path refuses to run on the UI thread: it only logs the message and
            // returns null.
            if(NetThread.isRunInUIThread()){
                DLog.showLog("请在子线程中执行网络请求！！！")
                return null
            }
            // Any exception from execute is caught; the client is cleared and the method falls
            // through to return null.
            kotlin.runCatching {
                newClient.newCall(requestBuilder.build()).execute()
            }.onSuccess {
                client = null
                // use closes the response once its body is read, and that string becomes
                // sendRequest's result.
                return it.use { response -> getBodyFromResponse(response) }
            }.onFailure {
                client = null
            }

        }

        return null
    }

    @JvmStatic
    fun getReqBody(param: Any): RequestBody {
        return NetGson.instance().toJson(param).toRequestBody(JSON)
    }

    @JvmStatic
    fun getBodyFromResponse(response: Response?): String {
        // A null response and a response without a body both yield an empty string.
        if (response == null) {
            return ""
        }
        val source = response.body?.source() ?: return ""

        // Requesting Long.MAX_VALUE bytes buffers the whole body, and a shorter body simply ends
        // at end of stream.
        source.request(Long.MAX_VALUE)
        // Reading from a clone leaves the source buffer intact, and the text is always decoded as
        // UTF-8 whatever charset the response declares.
        val buffer = source.buffer.clone()
        return buffer.readString(StandardCharsets.UTF_8)
    }

    @JvmStatic
    fun <T> getBodyFromResponse(response: Response, clazz: Class<T>): T {
        val json = getBodyFromResponse(response)
        return NetGson.instance().fromJson(json, clazz)
    }

    @JvmStatic
    fun release() {
        // Does nothing when no request is in flight, since every finish path resets client to
        // null.
        client?.run {
            // Cancels the latest request's call, whether queued or running.
            for (call in dispatcher.queuedCalls() + dispatcher.runningCalls()) {
                call.cancel()
            }
            client = null
        }
    }
}
