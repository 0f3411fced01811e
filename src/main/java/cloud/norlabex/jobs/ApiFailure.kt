/*
 * Carries the HTTP status and the response's errors object alongside the message.
 */
package cloud.norlabex.jobs

import org.json.JSONObject

class ApiFailure(val status: Int, message: String, val errors: JSONObject = JSONObject()) : Exception(message)
