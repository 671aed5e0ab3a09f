/*
 * Mutable public fields for the card's number and dates and for the server's verification reply;
 * VerifySDKManager stores the reply into whatever instance() returns.
 */
package app.session;

import nashid.verify.sdk.model.VerificationResultData;

/** Holds the document read from the card and the verification server's reply. */
public final class DocumentScanner {
    public static DocumentScanner instance;
    private static final ResultHolderProvider provider = new ResultHolderProvider();

    /**
     * VerifySDKManager writes this from OkHttp's callback thread, with no synchronization.
     */
    public VerificationResultData verificationResult;
    public String documentNumber;
    public String birthDate;
    public String expiryDate;

    public DocumentScanner(VerificationResultData verificationResult, String documentNumber, String birthDate, String expiryDate) {
        this.verificationResult = verificationResult;
        this.documentNumber = documentNumber;
        this.birthDate = birthDate;
        this.expiryDate = expiryDate;
    }

    /**
     * Returns what the private ResultHolderProvider gives; the public static field of the same
     * name is not read here.
     */
    public static DocumentScanner instance() {
        return provider.getInstance();
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }
}
