/*
 * Turns a per-item key function into an index lookup over items, as lazy lists need.
 */
package cloud.norlabex.jobs

internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
