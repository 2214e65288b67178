/*
 * Base class for parsed server replies holding a code, a message and data; subclasses decide
 * success, which defaults to false.
 */
package x.com.net.bean

import java.io.Serializable

/**
 * 返回结果，存储后台返回值
 */
abstract class NetApiResponse<T>() : Serializable {

    /**
     * 返回码
     */
    var code: Int = 0
        private set

    /**
     * 错误信息
     */
    val msg: String = ""

    /**
     * 数据类
     */
    var data: T? = null

    open fun isSuccess(): Boolean {
        return false
    }

}
