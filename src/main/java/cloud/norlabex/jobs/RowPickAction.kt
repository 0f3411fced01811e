/*
 * Click action that passes the row's "id" text to onPick.
 */
package cloud.norlabex.jobs

import org.json.JSONObject

internal class RowPickAction(private val onPick: (String) -> Unit, private val row: JSONObject) : () -> Unit {
    override fun invoke() = onPick(text(row, "id"))
}
