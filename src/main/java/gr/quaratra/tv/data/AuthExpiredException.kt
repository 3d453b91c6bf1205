package gr.quaratra.tv.data

import java.io.IOException

/**
 * Signals that the signed-in session has expired.
 */
class AuthExpiredException : IOException("Η σύνδεση έληξε. Συνδέσου ξανά.")
