/*
 * Shows a page caption turned into a question about the current record.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.emptyFormNotice(page: Page) {
    Text(page.caption + " for this record?")
}
