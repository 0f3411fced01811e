/*
 * Maps a list index to the key that the given function reports for the field at that index.
 */
package cloud.norlabex.jobs

private class ItemKeyAdapter(
    private val key: (Field) -> Any,
    private val items: List<Field>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
