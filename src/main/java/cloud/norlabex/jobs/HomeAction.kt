/*
 * Pairs an action's display data (title, icon, color) with the method, path, query and initial
 * JSONObject it carries, plus a badge count.
 */
package cloud.norlabex.jobs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.json.JSONObject

/**
 * Defaults give an empty query, a fresh empty JSONObject per instance and badge 0; JSONObject
 * lacks value equality, so equals compares it by reference.
 */
data class HomeAction(val title: String, val icon: ImageVector, val color: Color,
                      val method: String, val path: String,
                      val query: Map<String, String> = emptyMap(),
                      val initial: JSONObject = JSONObject(), val badge: Int = 0)
