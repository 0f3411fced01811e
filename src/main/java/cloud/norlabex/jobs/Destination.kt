/*
 * Pairs a title with a path; permission and group have defaults.
 */
package cloud.norlabex.jobs

data class Destination(val title: String, val path: String, val permission: String = "", val group: String = "The desk")
