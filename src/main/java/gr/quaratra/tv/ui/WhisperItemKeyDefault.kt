/*
 * A key function that returns null for every item, usable as a default.
 */
package gr.quaratra.tv.ui

object WhisperItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
