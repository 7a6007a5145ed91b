// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// an ebMS processing error, carrying its EbmsError.
package org.jentrata.ebms;

public class EbmsException extends Exception {
    private final EbmsError error;

    public EbmsException(EbmsError error, String description) {
        super(error.getErrorCode() + " " + error.getShortDescription() + (description == null ? "" : ": " + description));
        this.error = new EbmsError(error.getErrorCode(), error.getSeverity(), error.getCategory(), error.getShortDescription(), description);
    }

    public EbmsError getError() { return error; }
}
