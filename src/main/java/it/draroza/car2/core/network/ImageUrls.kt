package it.draroza.car2.core.network

/**
 * Helpers to turn the backend's relative photo paths into absolute URLs.
 */
object ImageUrls {

    /**
     * Absolute URL of a job photo: `filesBase/<path>?token=<token>`.
     * Strips a leading slash then scopes to the tenant file base.
     */
    fun jobImage(apiBaseUrl: String, imagePath: String, token: String?): String {
        val relative = imagePath.trimStart('/')
        return "${ApiBaseUrl.filesBase(apiBaseUrl)}/$relative?token=${token.orEmpty()}"
    }
}
