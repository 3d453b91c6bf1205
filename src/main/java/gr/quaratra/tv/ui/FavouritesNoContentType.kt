/*
 * Content-type function that returns null for every item, giving no content type.
 */
package gr.quaratra.tv.ui

internal object FavouritesNoContentType : Function1<Any?, Void?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
