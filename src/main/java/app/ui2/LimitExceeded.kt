/*
 * Wraps a JSON object as one RequestResult case.
 */
package app.ui2

import model.RequestResult
import org.json.JSONObject

data class LimitExceeded(
    val json: JSONObject
) : RequestResult()
