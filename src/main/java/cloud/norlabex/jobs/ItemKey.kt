/*
 * Adapts a key function over index and field to lookup by index.
 */
package cloud.norlabex.jobs

class ItemKey(
    private val key: (index: Int, item: Field) -> Any,
    private val items: List<Field>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
