package x.com.net.util

import com.google.gson.Gson

/**
 * The one Gson shared by NetHttp.
 */
object NetGson {
    private val gson = Gson()

    @JvmStatic
    fun instance(): Gson {
        return gson
    }
}
