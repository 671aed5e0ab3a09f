/*
 * One process-wide slot for the chip's document, plus plain value classes for its MRZ fields,
 * extra details, name and issuing country. The holder's strings and lists may be null, while the
 * four parts of ChipDocument and the country's display name may not.
 */
package app.session

/** The chip's holder data as the host hands it in, read by the NFC part of a verification. */
object NfcDataStore {
    /**
     * Reading this before the host assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var documentData: ChipDocument
}

class ChipDocument(
    val mrzInfo: ChipMrz,
    val additionalDetails: ChipAdditionalDetails,
    val holderName: HolderName,
    val issuingCountry: IssuingCountry
)

class ChipMrz(
    val documentCode: String?,
    val dateOfExpiry: String?,
    val dateOfBirth: String?,
    val gender: String?,
    val documentNumber: String?,
    val nationality: String?,
    val optionalData: String?
)

class ChipAdditionalDetails(
    val placeOfBirth: List<String>?,
    val permanentAddress: List<String>?,
    val telephone: String?,
    val nameOfHolder: String?
)

class HolderName(val surname: String?, val givenNames: String?)

class IssuingCountry(val displayName: String)
