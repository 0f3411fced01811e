/*
 * Returns column content that lists each contact's name and contact details, plus an Add contact
 * button for users allowed to manage employers.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal fun ContactsSection(data: JSONObject, state: AppState, page: Page): @Composable ColumnScope.() -> Unit = {
    for (contact in data.rows("contacts")) {
        Text(contact.text("name"), style = MaterialTheme.typography.titleSmall)
        // Only a non-blank mobile and email are kept and joined with a middle dot, so a single
        // value shows alone without a separator.
        Text(listOf(contact.text("mobile"), contact.text("email")).filter { it.isNotBlank() }.joinToString(" \u00b7 "), style = MaterialTheme.typography.bodySmall)
    }
    if (state.can("employers.manage")) {
        // Opens the contract's contact-creation operation for this page, if there is one.
        TextButton(onClick = {
            val operation = state.contract.find("POST", page.op.path + "/contacts")
            if (operation != null) {
                // This page's arguments are passed on to the opened operation.
                state.open(operation, page.args)
            }
        }) {
            Text("Add contact")
        }
    }
}
