package com.velnonex.ibis.plugins.configuration.processors;

import com.velnonex.ibis.plugins.configuration.model.ISConfigurationModel;
import com.velnonex.ibis.plugins.configuration.model.ISConfigurationResponse;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import org.dom4j.Element;

/**
 * Before process(), set the model, both property handlers and the request.
 * AbstractISConfigurationProcessor reads them without null checks. Its response is built once, so
 * one instance serves one process() call.
 */
public interface ISConfigurationProcessor {

   
   /**
    * 
    * @param configurationModel xml-file already deserialized into a {@link ISConfigurationModel}.
    * Needed for authorization and connection data. 
    */
   void setModel(ISConfigurationModel configurationModel);
   
   /**
    * Processes the request. You must set at least an IS-Configuration xml (from the request) and the model information into the ISConfigurationProcessor
    * before processing!
    * @return	a {@link ISConfigurationResponse}
    * @throws Exception
    */
   ISConfigurationResponse process() throws Exception;
   
   /**
    * Module specific properties.
    * This is used for the 'Login' and 'Password' elements.
    * @param propertyHandler
    */
   void setModulePropertyHandler(IBISPropertyHandler propertyHandler);
   
   /**
    * System properties, e.g. the current login of the IS user.
    * @param propertyHandler
    */
   void setSystemPropertyHandler(IBISPropertyHandler propertyHandler);

   /**
    * Sets the request element of the operation to process.
    * @param request
    */
   void setRequest(Element request);
   
   /**
    * Sets a flag, which indicates, whether the 'details' attribute was set for the detailed processing
    * @param value
    */
   void setIsShowDetails(boolean value);
}
