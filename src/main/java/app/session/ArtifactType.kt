/*
 * ScanDocumentViewModel maps an upload's type string back to the first constant with that key, so
 * keys must stay unique.
 */
package app.session

/** A captured artifact; [key] is the type field of its upload. */
enum class ArtifactType(val key: String) {
    FRONT("front"),
    BACK("back"),
    NFC_PORTRAIT("nfc_portrait"),
    ACTIVE_LIVENESS("active_liveness"),
    PASSIVE_LIVENESS("passive_liveness"),
    BARCODE("barcode"),
    PHOTO("photo")
}
