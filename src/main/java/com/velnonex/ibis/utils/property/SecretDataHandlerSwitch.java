/*
 * Keeps one static flag, false until setIsServer changes it, read and written only through static
 * methods.
 */
package com.velnonex.ibis.utils.property;

public class SecretDataHandlerSwitch {
    private static boolean isServer = false;
    
    private SecretDataHandlerSwitch(){}
    
    static public boolean isIsServer() {
        return isServer;
    }
    
    static public void setIsServer(boolean isServer) {
        SecretDataHandlerSwitch.isServer = isServer;
    } 

}
