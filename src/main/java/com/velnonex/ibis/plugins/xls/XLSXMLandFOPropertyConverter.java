/*
 * Rewrites processor values stored in a module property file to the current keys, so older
 * configurations match the options offered by the wizard and the adapter. Each method loads the
 * file through ModulePropertyHandler, changes at most one key and saves. The POI method saves only
 * when a processor value is set; the FO method saves in every case.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

public class XLSXMLandFOPropertyConverter 
{
    private final static IBISTracer Tracer = IBISTracer.getTracer(XLSXMLandFOPropertyConverter.class);
    
    /**
     * Private so the class is used only through its static methods.
     */
    private XLSXMLandFOPropertyConverter()
    {
        Tracer.info("XLSXMLandFOPropertyConverter utility class");
    }
    
    /**
     * Maps each older POI key to POI500, except the two XLSX keys, which become POI500XLSX; e.g.
     * POI37XLSX turns into POI500XLSX. An unknown value is left unchanged, but the file is still
     * saved.
     */
    public static void convertOldPOIProcessorProperty(String propertyFileName)
    {
        ModulePropertyHandler updatedModulePropertyHandler = new ModulePropertyHandler(propertyFileName);
        
        if (StringUtil.isSet(updatedModulePropertyHandler.getProperty("processor")))
        {
            Tracer.debug("Changing old POI processor version to 5.0.0");
            switch (updatedModulePropertyHandler.getProperty("processor"))
            {
                case "POI2005":
                    updatedModulePropertyHandler.setProperty("processor", "POI500");
                    break;
                case "POI37":
                case "POI316":
                    updatedModulePropertyHandler.setProperty("processor", "POI500");
                    break;
                case "POI37XLS":
                    updatedModulePropertyHandler.setProperty("processor", "POI500");
                    break;
                case "POI37XLSX":
                case "POI316XLSX":
                    updatedModulePropertyHandler.setProperty("processor", "POI500XLSX");
                    break;
                default:
                    // no update
                    break;
            }
            
            updatedModulePropertyHandler.save();
        }
    }
    
    public static void convertOldFOProcessorProperty(String propertyFileName)
    {
        ModulePropertyHandler updatedModulePropertyHandler = new ModulePropertyHandler(propertyFileName);
        
        String foProcessorValue = updatedModulePropertyHandler.getProperty("FOProcessor");
        
        if (StringUtil.isSet(foProcessorValue))
        {
            Tracer.debug("Changing old FO processor version to Apache FOP");
            // Only the exact value "Apache FOP 0.20.5" is renamed; any other FO processor value
            // stays as it is.
            if ("Apache FOP 0.20.5".equals(foProcessorValue))
            {               
                updatedModulePropertyHandler.setProperty("FOProcessor", "Apache FOP");                
            }
        }
        
        updatedModulePropertyHandler.save();
    }
}
