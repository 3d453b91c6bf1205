package gr.quaratra.tv.ui

/** Content type for every item: always null. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any input, so every track gets the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
