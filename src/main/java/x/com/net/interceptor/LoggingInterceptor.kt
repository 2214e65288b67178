package x.com.net.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import x.com.dlog.DLog

/**
 * Logs each request and its response through DLog. The body is peeked, so the caller still reads
 * all of it.
 */
class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        DLog.showLog("--> ${request.method} ${request.url}")
        val response = chain.proceed(request)
        val body = response.peekBody(Long.MAX_VALUE).string()
        DLog.showLog("<-- ${response.code} ${response.request.url}\n$body")
        return response
    }
}
