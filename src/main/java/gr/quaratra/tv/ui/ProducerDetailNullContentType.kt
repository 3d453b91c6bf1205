/*
 * Content-type function that gives every item the same null type.
 */
package gr.quaratra.tv.ui

object ProducerDetailNullContentType
{
    operator fun invoke(item: Any): Any? { return null }
}
