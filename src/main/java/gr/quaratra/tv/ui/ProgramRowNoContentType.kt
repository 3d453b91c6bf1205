/*
 * Content-type function that returns null for every show.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.data.Show

internal object ProgramRowNoContentType : (Show) -> Any? {
    override fun invoke(show: Show): Any? {
        return null
    }
}
