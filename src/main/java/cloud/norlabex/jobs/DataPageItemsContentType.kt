package cloud.norlabex.jobs

class DataPageItemsContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Index is still read from the list; items carry no content type
        items[i]
        // Every item returns null, so all share one content type.
        return null
    }
}
