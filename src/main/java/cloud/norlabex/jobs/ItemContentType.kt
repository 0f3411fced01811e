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
