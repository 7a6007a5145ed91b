package com.velnonex.ibis.server.modelchange.deployment;

import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class is an adapter for {@link WizardProtocol} in terms of model
 * synchronization. Internally, it is a wrapper for a {@link List} of
 * {@link DeployResult}
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeploymentProtocol {

  private static final IBISTracer TRACER = IBISTracer
      .getTracer(DeploymentProtocol.class);

  /**
   * Property keys read from the deploy info handler. They match the XML element names of the
   * source fields.
   */
  private static final String PROP_SOURCE_ID = "SourceISServerID";
  private static final String PROP_SOURCE_NAME = "SourceISServerName";
  private static final String PROP_SOURCE_PORT = "SourceISSOAPPortNr";

  @XmlElement(name = "TargetISServerID")
  private String targetID;

  @XmlElement(name = "TargetISServerName")
  private String targetName;

  @XmlElement(name = "TargetISSOAPPortNr")
  private String targetPort;

  @XmlElement(name = "SourceISServerID")
  private String sourceID;

  @XmlElement(name = "SourceISServerName")
  private String sourceName;

  @XmlElement(name = "SourceISSOAPPortNr")
  private String sourcePort;

  @XmlElement(name = "Deploy")
  private List<DeployResult> deployResults = new ArrayList<DeployResult>();

  /**
   * creates a new {@link DeploymentProtocol} from the information provided by
   * the {@link WizardProtocol} and the {@link IBISPropertyHandler}
   * 
   * @param wizardProtocol
   * @param deployInfo
   * @return a {@link DeploymentProtocol} used for model synchronization
   */
  public static DeploymentProtocol valueOf(WizardProtocol wizardProtocol,
      IBISPropertyHandler deployInfo) {
    DeploymentProtocol deployProtocol = new DeploymentProtocol();
    // The target is always this server. The source describes the server the deployment came from.
    deployProtocol.targetID = ServerConfiguration.getServerID();
    deployProtocol.targetName = ServerConfiguration.getServerName();
    // Without a property handler the source fields stay null, and JAXB omits null elements from
    // the XML.
    if (deployInfo != null) {
      deployProtocol.sourceID = deployInfo.getProperty(PROP_SOURCE_ID);
      deployProtocol.sourceName = deployInfo.getProperty(PROP_SOURCE_NAME);
      deployProtocol.sourcePort = deployInfo.getProperty(PROP_SOURCE_PORT);
    } else {
      TRACER.debug("processDeploymentProtocol: deployInfoPH==null");
    }

    // Only the first port the set's iterator yields is used, so with several ports the choice
    // follows the set's iteration order. targetPort stays null if the set is empty or that port is
    // 0.
    Set<Integer> tmpPorts = IBISServerConnection.getServerPorts();
    if (!tmpPorts.isEmpty()) {
      int tmpPortNr = tmpPorts.iterator().next();
      // port 0 means no valid SOAP port is set
      if (tmpPortNr != 0) {
        deployProtocol.targetPort = String.valueOf(tmpPortNr);
      }
    }

    // Results keep the order of the wizard protocol's result list. Entries that are not import
    // reports come back null from DeployResult.valueOf and are skipped.
    for (WizardProtocolResult tmpResult : wizardProtocol.getResultList()) {
      DeployResult deployResult = DeployResult.valueOf(tmpResult);
      // only remember DeployResults that contain a valid object
      if (deployResult != null) {
        deployProtocol.deployResults.add(deployResult);
      }
    }

    return deployProtocol;
  }

}
