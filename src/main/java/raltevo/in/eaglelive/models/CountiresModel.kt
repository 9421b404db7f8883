/*
 * Holds a list of country entries, each made up of nullable code, extension, image, regex and
 * selection fields.
 */
package raltevo.`in`.eaglelive.models

class CountiresModel : BaseModel() {
    /**
     * Starts as an empty list rather than null.
     */
    var countries: List<countryModel> = ArrayList()

    class countryModel {
        var country_code: String? = null
        var extension: String? = null
        var id: Int? = null
        var image: String? = null
        var misc: String? = null
        var name: String? = null
        var phone_regex: String? = null
        // Nullable, yet it defaults to false.
        var selected: Boolean? = false
    }
}
