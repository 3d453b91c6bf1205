package gr.quaratra.tv.data

/**
 * Επιλέγει το πρώτο [candidates] που ξεκινά με "http".
 */
fun firstUrl(vararg candidates: String?): String? =
    candidates.firstOrNull { it != null && it.startsWith("http") }
