package cloud.norlabex.jobs

private class NoItemKey : (Field) -> Any? {
    /**
     * Returns null for every field, so the lazy list keys items by position.
     */
    override fun invoke(item: Field): Any? = null
}

// Returns null for every item.
internal val NoRowContentType: (Any?) -> Any? = { null }
