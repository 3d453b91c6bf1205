/*
 * Key function that returns null for every grid item it receives.
 */
package gr.quaratra.tv.ui

internal data object NullGridItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
