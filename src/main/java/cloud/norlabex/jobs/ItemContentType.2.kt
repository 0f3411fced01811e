/*
 * Content-type lookup by index that reads the item at that index and always returns null.
 */
package cloud.norlabex.jobs

private class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
