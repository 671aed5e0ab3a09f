package nashid.verify.sdk.model

/** The MRZ read of a document, as sent in a verification. */
data class Scan(
    val mrzText: String = "",
    val optionalData: String = "",
    val documentCode: String = "",
    val expiryDate: String = "",
    val dateOfBirth: String = "",
    val fullName: String = "",
    val nationality: String = "",
    val issuingCountry: String = "",
    val gender: String = "",
    val documentNumber: String = ""
)
