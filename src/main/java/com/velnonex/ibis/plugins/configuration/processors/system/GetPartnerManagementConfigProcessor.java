/*
 * Returns the partner management configuration for getPartnermanagementConfig. After the
 * canLoginWithIBISClient check, the XML string held by the configuration data facade is parsed
 * into a document and added whole to the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;

public class GetPartnerManagementConfigProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_PARTNER_MANAGEMENT_CONFIG = "getPartnermanagementConfig";

  @Override
  protected void doProcess() throws Exception {
    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }

    String configStr = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPartnermanagementConfigXMLString();
    // Parsing happens before anything is added, so a parse failure leaves the response content
    // unchanged.
    Document configDoc = XmlUtil.parseTextAsDocument(configStr);

    getResponse().addResponseContent(configDoc);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_PARTNER_MANAGEMENT_CONFIG;
  }
}
