package gr.quaratra.tv.data

import java.io.IOException

/**
 * Σήμα ότι ο λογαριασμός δεν έχει ενεργή συνδρομή Premium.
 */
class NoSubscriptionException : IOException(
    "Δεν βρέθηκε ενεργή συνδρομή Premium σε αυτόν τον λογαριασμό. " +
        "Γίνε Premium από την εφαρμογή Offradio στο κινητό.",
)
