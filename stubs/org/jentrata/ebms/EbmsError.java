// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// an ebMS 3 error (code, severity, category, short and long description), as the gateway reports it.
package org.jentrata.ebms;

public class EbmsError {
    /** EBMS:0003, the value of an element is not consistent with the processing mode or the specification */
    public static final EbmsError EBMS_0003 = new EbmsError("EBMS:0003", "error", "Content", "ValueInconsistent", null);

    private String errorCode;
    private String severity;
    private String category;
    private String shortDescription;
    private String description;

    public EbmsError(String errorCode, String severity, String category, String shortDescription, String description) {
        this.errorCode = errorCode;
        this.severity = severity;
        this.category = category;
        this.shortDescription = shortDescription;
        this.description = description;
    }

    public String getErrorCode() { return errorCode; }
    public String getSeverity() { return severity; }
    public String getCategory() { return category; }
    public String getShortDescription() { return shortDescription; }
    public String getDescription() { return description; }
}
