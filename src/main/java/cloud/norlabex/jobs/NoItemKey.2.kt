package cloud.norlabex.jobs

// Returns null for every item.
internal val NoItemKey: (Any?) -> Any? = { null }
