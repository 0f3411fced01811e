package cloud.norlabex.jobs

/** The contract: the operations of the API. */
class Contract(val operations: List<Operation>) {
    /**
     * The first match wins, and null is returned when none matches.
     */
    fun find(method: String, path: String) =
        operations.firstOrNull { it.method == method && it.path == path }

    /**
     * The operations directly below [parent]: every path that starts with the
     * parent's own path followed by exactly one more segment. An operation two
     * hops down is not a direct child.
     */
    fun children(parent: Operation): List<Operation> {
        // trimEnd makes "/a" and "/a/" give the same prefix "/a/". Then "/a/b" leaves "b" and is
        // kept, while "/a/b/c" leaves "b/c" and is dropped.
        val prefix = parent.path.trimEnd('/') + "/"
        return operations.filter { op ->
            op.path.startsWith(prefix) &&
                op.path.removePrefix(prefix).count { it == '/' } == 0
        }
    }

    /**
     * The operations at the exact same path as [op] whose method is not GET.
     */
    fun siblings(op: Operation): List<Operation> =
        operations.filter { it.path == op.path && it.method != "GET" }
}
