// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// an IDoc error, with its group and key.
package com.sap.conn.idoc;

public class IDocException extends Exception {
    private final int group;
    private final String key;

    public IDocException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() { return group; }
    public String getKey() { return key; }
}
