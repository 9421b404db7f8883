/*
 * Holds response fields inherited by every model that extends this open class.
 */
package raltevo.`in`.eaglelive.models

open class BaseModel {
    var errorMessage: String? = null
    var errordesc: String? = null
    var responseCode: Int = 0
    var responseFlag: Int = 0
    var uploadId: Int = 0
}
