/*
 * IOException subclass passing the caller's rejection message through unchanged.
 */
package gr.quaratra.tv.data

import java.io.IOException

class LoginRejectedException(message: String) : IOException(message)
