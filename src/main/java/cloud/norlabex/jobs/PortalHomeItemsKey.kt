/*
 * Turns an index into a key by calling key with the index and its item.
 */
package cloud.norlabex.jobs

internal class PortalHomeItemsKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
