/*
 * Gives every item a null content type, whatever it is.
 */
package cloud.norlabex.jobs

class ChoiceDialogNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
