/*
 * Common response envelope whose fields other code can read but not assign; isOk reports success
 * from status alone.
 */
package com.eldalin.dataimax.network.entity

import java.io.Serializable

open class BaseResponse : Serializable {

    var status: Int? = null
        private set

    var code: Int? = null
        private set

    var message: String? = null
        private set

    var messageId: String? = null
        private set

    /**
     * 是否为正常返回
     */
    fun isOk(): Boolean {
        // Only status counts here: a null status, or any value other than 200, is a failure,
        // whatever code holds.
        return status != null && 200 == status
    }

}
