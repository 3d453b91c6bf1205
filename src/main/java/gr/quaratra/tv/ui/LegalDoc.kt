/*
 * Lists the legal documents, each with its file name.
 */
package gr.quaratra.tv.ui

enum class LegalDoc(val file: String) {
    Privacy("privacy"),
    Terms("terms")
}
