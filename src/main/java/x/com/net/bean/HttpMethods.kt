/*
 * Integer codes that pick the request kind for NetHttp.sendRequest.
 */
package x.com.net.bean

const val HttpGet = 1
const val HttpPostBody = 2
const val HttpPostForm = 3
const val HttpDelete = 4
const val HttpPut = 5
