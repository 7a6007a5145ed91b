// Stand-in for Barcode4J 1.x's org.krysalis.barcode.BarcodeUtil, which no package registry serves: makes a barcode as
// an SVG fragment from an Avalon configuration; hands on to the served Barcode4J 2.1.
package org.krysalis.barcode;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;
import org.w3c.dom.DocumentFragment;

public final class BarcodeUtil {
    private static final BarcodeUtil INSTANCE = new BarcodeUtil();

    private BarcodeUtil() {
    }

    public static BarcodeUtil getInstance() {
        return INSTANCE;
    }

    public DocumentFragment generateBarcode(Configuration cfg, Logger log, String message) throws BarcodeException {
        try {
            if (log != null && log.isDebugEnabled()) log.debug("Generating barcode " + cfg.getName() + " for message " + message);
            return org.krysalis.barcode4j.BarcodeUtil.getInstance().generateSVGBarcode(cfg, message);
        } catch (org.krysalis.barcode4j.BarcodeException | ConfigurationException e) {
            throw new BarcodeException(e.getMessage(), e);
        }
    }
}
