/*
 * Reports whether a licensed feature is available. The Name child is passed to
 * IBISController.checkIfFeatureAvailable, and the response receives a License element whose text
 * is "OK" when the feature is available and "Error" otherwise. Calls through the client login path
 * are refused before the check.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CheckLicenseProcessor extends AbstractISConfigurationProcessor {

   public static final String OPERATION_CHECK_LICENSE = "checkLicense";

   @Override
   protected void doProcess() throws Exception {
      if (canLoginWithIBISClient()) {
         throwRemoteFunctionNotSupported();
      }
      String objectName = getObjectName();
      Element licenseElement = getLicenseCheckElement(objectName);
      getResponse().addResponseContent(licenseElement);
   }

   @Override
   protected String getOperationName() {
      return OPERATION_CHECK_LICENSE;
   }

   private Element getLicenseCheckElement(String objectName) {
      String checkResult = getCheckResult(objectName);
      return DocumentHelper.createElement("License").addText(checkResult);
   }

   private String getCheckResult(String objectName) {
      if (IBISController.checkIfFeatureAvailable(objectName)) {
         return "OK";
      } else {
         return "Error";
      }
   }

   /**
    * The feature is identified by the Name child element.
    */
   String getObjectName() {
      return getTextFromChildElement("Name");
   }
}
