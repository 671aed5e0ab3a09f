/*
 * Two public string fields with setters; both stay null until set, and the fields can also be
 * written directly.
 */
package app.session;

/** The document details the chip gives beside the holder's: issuing authority and issue date. */
public final class ArtifactInfo {
    public String issuingAuthority;
    public String issueDate;

    public void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }
}
