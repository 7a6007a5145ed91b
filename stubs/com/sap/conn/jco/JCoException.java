// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// so every connection fails with this exception. group and key classify the error as in JCo.
package com.sap.conn.jco;

public class JCoException extends Exception {
    public static final int JCO_ERROR_COMMUNICATION = 102;
    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public JCoException(String message) {
        this(JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION", message);
    }

    public int getGroup() { return group; }
    public String getKey() { return key; }

    static JCoException noSystem(String what) {
        return new JCoException(what + " is not possible: SAP JCo is a stand-in here (com.sap.conn.jco) without a connection to an SAP system");
    }
}
