/*
 * Extends BaseModel with two nullable strings, identity and token.
 */
package raltevo.`in`.eaglelive.models

class TokenModel : BaseModel() {

    var identity: String? = null

    var token: String? = null
}
