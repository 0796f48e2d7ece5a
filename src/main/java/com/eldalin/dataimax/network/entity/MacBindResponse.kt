/*
 * Bind lookup response that adds a nullable data payload, carrying brandId and name, to the
 * BaseResponse fields.
 */
package com.eldalin.dataimax.network.entity

import java.io.Serializable

class MacBindResponse : BaseResponse(), Serializable {

    class Data {
        var brandId: Long? = null
        var name: String? = null
    }

    var data: Data? = null
        private set

}
