/*
 * Maps a list index to the content type of the item at that position.
 */
package cloud.norlabex.jobs

class ChoiceDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
