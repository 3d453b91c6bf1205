package gr.quaratra.tv.ui

/** One block of a legal document. */
sealed class LegalBlock {
    data class Heading(val text: String) : LegalBlock()
    data class Paragraph(val text: String) : LegalBlock()
    data class Bullet(val text: String) : LegalBlock()
}
