package gr.quaratra.tv.ui

/** A producer code paired with its display name. */
internal data class OffcastProducer(
    val code: Int,
    val name: String,
)
