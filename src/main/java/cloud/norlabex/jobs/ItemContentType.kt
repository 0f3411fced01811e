package cloud.norlabex.jobs

class ItemContentType(
    private val items: List<Field>
) : (Int) -> Any? {
    // Items carry no content type
    override fun invoke(index: Int): Any? {
        // The lookup only enforces the index range; null puts every item in one shared type.
        items[index]
        return null
    }
}

/*
 * Content-type lookup by index that reads the item at that index and always returns null.
 */
class RowContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
