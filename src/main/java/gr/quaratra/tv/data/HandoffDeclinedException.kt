/*
 * IOException whose message reads as the named device not approving.
 */
package gr.quaratra.tv.data

import java.io.IOException

class HandoffDeclinedException(name: String) : IOException("$name didn't approve.")
