// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// a request that breaks a rule of the DMS.
package ixos.dms;

public class ConstraintException extends Exception {
    public ConstraintException(String message) {
        super(message);
    }
}
