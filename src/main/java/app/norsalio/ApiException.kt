/*
 * An IOException that carries the HTTP status of a failed call.
 */
package app.norsalio

import java.io.IOException

class ApiException(message: String, val code: Int = 0) : IOException(message) {
    /**
     * True only for status 401; the default code 0 never counts.
     */
    val signedOut get() = code == 401
}
