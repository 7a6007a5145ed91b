// Stand-in for Barcode4J 1.x's org.krysalis.barcode.BarcodeException, which no package registry serves: an error while
// making a barcode.
package org.krysalis.barcode;

public class BarcodeException extends Exception {
    public BarcodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
