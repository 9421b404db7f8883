/*
 * Adds one nullable token string to the shared BaseModel response fields.
 */
package raltevo.`in`.eaglelive.models

class EagleLiveTokenModel : BaseModel() {
    var eaglelive_token: String? = null
}
