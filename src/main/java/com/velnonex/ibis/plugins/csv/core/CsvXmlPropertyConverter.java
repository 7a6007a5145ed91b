/*
 * Turns a legacy CSV adapter description into a ModulePropertyHandler. The String overload parses
 * the text as UTF-8 bytes and hands the document to the Document overload. Any exception there is
 * logged as a warning and yields an empty handler. The Document overload builds a CSVAdapterModel,
 * flattens it with toPropertyHandler and copies the entries into a new module handler.
 */
package com.velnonex.ibis.plugins.csv.core;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;

public final class CsvXmlPropertyConverter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CsvXmlPropertyConverter.class);

    public static ModulePropertyHandler convertOldXmlPropertyStructure(String oldCsvXmlPropertyDocument) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("convertOldXmlPropertyStructure()");
        }
        try {
            Document propertyDocument = XmlUtil.getDocument(StringUtil.getBytesUTF8(oldCsvXmlPropertyDocument));
            return convertOldXmlPropertyStructure(propertyDocument);
        } catch (Exception ex) {
            Tracer.warn("convertOldXmlPropertyStructure()", ex);
        }
        return new ModulePropertyHandler();
    }

    public static ModulePropertyHandler convertOldXmlPropertyStructure(Document oldCsvXmlPropertyDocument) {

        ModulePropertyHandler convertedModulePropertyHandler = new ModulePropertyHandler();
        CSVAdapterModel model = new CSVAdapterModel(oldCsvXmlPropertyDocument);
        IBISPropertyHandler handler = model.toPropertyHandler();
        if (Tracer.isDebugEnabled()) {
            // The result is empty only when neither flat properties nor the legacy layout supplied
            // a key, since defaults are never stored in the handler.
            if (handler.isEmpty()) {
                Tracer.debug("convertOldXmlPropertyStructure(): migrate old property structure failed:\n"
                        + XmlUtil.serializePretty(oldCsvXmlPropertyDocument));
            } else {
                Tracer.debug("convertOldXmlPropertyStructure(): migrate old property structure successful.");
            }
        }
        convertedModulePropertyHandler.setProperties(handler);

        return convertedModulePropertyHandler;
    }
}
