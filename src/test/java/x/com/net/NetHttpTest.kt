/*
 * Exercises NetHttp against a local MockWebServer under Robolectric, where the test thread counts
 * as the main looper thread. Blocking calls go through blocking on a fresh thread. Callback calls
 * are captured by a Recorder and drained by await, which idles the main looper so posted results
 * get delivered. Each test enqueues canned responses first, then checks the returned string and
 * what the server received via takeRequest.
 */
package x.com.net

import android.os.Looper
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import x.com.net.bean.HttpGet
import x.com.net.bean.HttpPostBody
import x.com.net.bean.HttpPostForm
import x.com.net.bean.NetApiResponse
import x.com.net.listener.NetCallback
import x.com.net.util.NetLanguage

@RunWith(RobolectricTestRunner::class)
class NetHttpTest {
    class Item(val name: String)
    /**
     * Subclassing fixes the generic argument, so getBodyFromResponse can take a plain Class and
     * still fill data as an Item.
     */
    class ItemResponse : NetApiResponse<Item>()

    /** Records what NetHttp hands to a NetCallback and whether it came on the main thread. */
    class Recorder : NetCallback {
        var result: Any? = null
        var onMain = false
        override fun onFailure(e: IOException) = record(e)
        override fun onResponse(response: String) = record(response)
        private fun record(value: Any) {
            result = value
            onMain = Looper.getMainLooper().isCurrentThread
        }
    }

    private val server = MockWebServer()
    private val url get() = server.url("/a").toString()
    /**
     * Binds port 0 to get a free port, then closes the socket, so nothing listens there and a
     * connect is expected to fail.
     */
    private val refusedUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    @After
    fun stop() = server.shutdown()

    /** Runs a blocking request off the main thread, as a caller must. */
    private fun blocking(request: () -> String?): String? {
        var result: Result<String?>? = null
        // runCatching catches an exception on the worker thread, and join waits for it; getOrThrow
        // then rethrows it on the test thread.
        Thread { result = runCatching(request) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    private fun await(recorder: Recorder) {
        // Polls up to 500 times at 10 ms each, about five seconds. idle runs whatever was posted
        // to the main looper, which is how callbacks arrive; on timeout it returns quietly and the
        // asserts catch it.
        repeat(500) {
            if (recorder.result == null) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    private fun logs() = ShadowLog.getLogs().joinToString("\n") { it.msg }

    @Test
    fun blockingGetSendsParamsAndHeaders() {
        server.enqueue(MockResponse().setBody("你好"))
        val params = mapOf("q" to 1)
        // params become the query string, and commonHead is expected to carry Accept-Language
        // equal to NetLanguage.appLanguage.
        assertEquals("你好", blocking { NetHttp.sendRequest(HttpGet, url, params = params, headers = NetHttp.commonHead) })
        val request = server.takeRequest()
        assertEquals("GET /a?q=1 HTTP/1.1", request.requestLine)
        assertEquals(NetLanguage.appLanguage, request.getHeader("Accept-Language"))
    }

    @Test
    fun jsonPostSendsBodyAndNullBodyStaysGet() {
        server.enqueue(MockResponse().setBody("posted"))
        server.enqueue(MockResponse().setBody("got"))
        assertEquals("posted", blocking { NetHttp.sendRequest(HttpPostBody, url, bodyJson = "{\"a\":1}") })
        server.takeRequest().run {
            assertEquals("POST", method)
            assertEquals("application/json; charset=utf-8", getHeader("Content-Type"))
            assertEquals("{\"a\":1}", body.readUtf8())
        }
        // With HttpPostBody but a null bodyJson, the call is expected to go out as a GET with no
        // body.
        assertEquals("got", blocking { NetHttp.sendRequest(HttpPostBody, url, bodyJson = null) })
        server.takeRequest().run {
            assertEquals("GET", method)
            assertEquals(0L, bodySize)
        }
    }

    @Test
    fun formPostSendsParamsEncoded() {
        server.enqueue(MockResponse().setBody("form"))
        // Form encoding turns the space into %20 and the Int 2 into its text.
        assertEquals("form", blocking { NetHttp.sendRequest(HttpPostForm, url, params = mapOf("a" to "b c", "n" to 2)) })
        server.takeRequest().run {
            assertEquals("POST", method)
            assertEquals("a=b%20c&n=2", body.readUtf8())
        }
    }

    @Test
    fun callbackGetsResultOrFailureOnMainThread() {
        server.enqueue(MockResponse().setBody("async"))
        val ok = Recorder()
        // With a callback the call returns null at once, and the body arrives later through
        // onResponse.
        assertNull(NetHttp.sendRequest(HttpGet, url, callBack = ok))
        await(ok)
        assertEquals("async", ok.result)
        assertTrue(ok.onMain)
        val failed = Recorder()
        NetHttp.sendRequest(HttpGet, refusedUrl, callBack = failed)
        await(failed)
        assertTrue(failed.result is IOException)
        assertTrue(failed.onMain)
    }

    @Test
    fun blockingCallRules() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("error"))
        // Called on the test thread, which is the main thread here, the call is refused: it
        // returns null, logs a warning and sends nothing.
        assertNull(NetHttp.sendRequest(HttpGet, url))
        assertTrue(logs().contains("请在子线程中执行网络请求！！！"))
        assertEquals(0, server.requestCount)
        // The 500 response is still queued and comes back as its body, so a non-2xx code is not
        // treated as failure.
        assertEquals("error", blocking { NetHttp.sendRequest(HttpGet, url) })
        assertNull(blocking { NetHttp.sendRequest(HttpGet, refusedUrl) })
    }

    @Test
    fun requestAndResponseAreLogged() {
        server.enqueue(MockResponse().setResponseCode(201).setBody("logged body"))
        assertEquals("logged body", blocking { NetHttp.sendRequest(HttpGet, url) })
        val logs = logs()
        assertTrue(logs.contains("GET $url"))
        assertTrue(logs.contains("201 $url\nlogged body"))
    }

    @Test
    fun reqBodyIsGsonJson() {
        val body = NetHttp.getReqBody(Item("x"))
        assertEquals(NetHttp.JSON, body.contentType())
        assertEquals("{\"name\":\"x\"}", Buffer().also { body.writeTo(it) }.readUtf8())
    }

    @Test
    fun bodyFromResponseParsesApiResponse() {
        server.enqueue(MockResponse().setBody("{\"code\":200,\"msg\":\"ok\",\"data\":{\"name\":\"x\"}}"))
        val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        val parsed = NetHttp.getBodyFromResponse(response, ItemResponse::class.java)
        assertEquals(200, parsed.code)
        assertEquals("ok", parsed.msg)
        assertEquals("x", parsed.data?.name)
        assertEquals("", NetHttp.getBodyFromResponse(null))
    }

    @Test
    fun releaseCancelsRunningCall() {
        server.enqueue(MockResponse().setBody("slow").setHeadersDelay(300, TimeUnit.MILLISECONDS))
        val recorder = Recorder()
        NetHttp.sendRequest(HttpGet, url, callBack = recorder)
        // takeRequest blocks until the server has the request, and the 300 ms header delay keeps
        // the call open, so release hits a call in flight.
        server.takeRequest()
        NetHttp.release()
        assertNull(NetHttp.client)
        await(recorder)
        // Cancelling is expected to surface through onFailure as an IOException.
        assertTrue(recorder.result is IOException)
    }
}
