/*
 * Turns one wizard protocol result into a flat, XML-bound deploy record by parsing its
 * dot-separated description key and reading the affected element path. valueOf returns null unless
 * the key starts with the import report prefix, and the deployment protocol builder keeps only the
 * non-null records. Type, info, old name, date and user are filled only for rename entries, so
 * other import reports carry just a name.
 */
package com.velnonex.ibis.server.modelchange.deployment;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * this class represents a wrapper for a {@link WizardProtocolResult}.
 * It pulls all relevant informations from the {@link WizardProtocolResult}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeployResult {
  private static final IBISTracer TRACER = IBISTracer.getTracer(DeployResult.class);

  /**
   * Positions in the key after splitting on dots: for "ImportReport.Module.X.Renamed", index 1
   * gives "Module" and index 3 gives "Renamed".
   */
  private static final int INDEX_TYPE = 1;
  private static final int INDEX_INFO = 3;

  private static final String INFO_RENAMED = "Renamed";

  public static final String IMPORT_REPORT_PREFIX = "ImportReport.";

  @XmlElement(name = "Name")
  private String name;

  @XmlElement(name = "OldName")
  private String oldName;

  @XmlElement(name = "Type")
  private String type;

  @XmlElement(name = "Info")
  private String info;

  @XmlElement(name = "Date")
  private String date;

  @XmlElement(name = "UserOrUserGroup")
  private String user;

  /**
   * this method pulls all relevant informations from the WizardProtocolResult<br>
   * Only results whose description key starts with {@link #IMPORT_REPORT_PREFIX} are supported.<br>
   * <br>
   * Result-ElementPath:<br>
   * wizardProtocolResult.getModule() (first)<br>
   * wizardProtocolResult.getWorkflow()<br>
   * 
   * @param wizardProtocolResult
   * @return the {@link DeployResult}, or null if the result is not an import report
   */
  public static DeployResult valueOf(WizardProtocolResult wizardProtocolResult) {
    String tmpInfo = wizardProtocolResult.getDescriptionKey();
    TRACER.debug("processDeploymentProtocol: descriptionKey=" + tmpInfo);

    if (tmpInfo.startsWith(IMPORT_REPORT_PREFIX)) {
      DeployResult deployResult = new DeployResult();
      // The prefix test runs on the untrimmed key, but the split runs on the trimmed one. The
      // length checks below leave type or info null when the key has too few parts.
      String[] tmpTokens = tmpInfo.trim().split("\\.");

      String type = null;
      String info = null;

      if (tmpTokens.length > INDEX_TYPE) {
        type = tmpTokens[INDEX_TYPE];
      }
      if (tmpTokens.length > INDEX_INFO) {
        info = tmpTokens[INDEX_INFO];
      }

      WizardProtocolResultElementPath resultElementPath = wizardProtocolResult.getAffectedElement();

      // The module name wins, and the workflow name is the fallback when the module name is null
      // or empty.
      deployResult.name = resultElementPath.getModule();
      if (deployResult.name == null || deployResult.name.isEmpty()) {
        deployResult.name = resultElementPath.getWorkflow();
      }

      // Only a rename entry gets the extra fields, and they are lowercased. The first description
      // parameter, if there is one, is taken as the old name.
      if (info != null && type != null && info.equalsIgnoreCase(INFO_RENAMED)) {
        String[] descriptionParams = wizardProtocolResult.getDescriptionParams();
        if (descriptionParams != null && descriptionParams.length > 0) {
          deployResult.oldName = descriptionParams[0];
        }
        deployResult.type = type.toLowerCase();
        deployResult.info = info.toLowerCase();

        deployResult.date = WizardProtocol.DATE_FORMAT.format(wizardProtocolResult.getResultDate());
        deployResult.user = wizardProtocolResult.getUser();
      }

      return deployResult;
    }
    return null;
  }

}
