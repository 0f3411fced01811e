/*
 * Maps a list index to the content type that the given function reports for the field at that
 * index.
 */
package cloud.norlabex.jobs

private class ItemContentTypeAdapter(
    private val contentType: (Field) -> Any?,
    private val items: List<Field>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
