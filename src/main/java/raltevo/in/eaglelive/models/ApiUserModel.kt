package raltevo.`in`.eaglelive.models

/**
 * Only a namespace; it holds no fields itself.
 */
class ApiUserModel {
    // Nested rather than inner, so Gson can create it without an outer instance.
    class CurrentUser : BaseModel()
}
