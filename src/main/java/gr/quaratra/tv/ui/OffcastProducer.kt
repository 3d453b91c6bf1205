package gr.quaratra.tv.ui

/** A producer code paired with its display name. */
private data class OffcastProducer(
    val code: Int,
    val name: String,
)
