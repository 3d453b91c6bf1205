/*
 * A single shared function that ignores its argument and always returns null.
 */
package gr.quaratra.tv.ui

private object NoContentType : (Any?) -> Any? { override fun invoke(p: Any?): Any? = null }
