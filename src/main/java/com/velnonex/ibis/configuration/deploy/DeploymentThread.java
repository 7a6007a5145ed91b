/*
 * Runs one deployment on a worker thread and keeps the raw reply so the caller can read status and
 * results afterwards. run must finish before getResultStatus or getResultDataList is called,
 * because both parse the stored reply.
 */
package com.velnonex.ibis.configuration.deploy;

import com.velnonex.ibis.configuration.utils.IBISWorkerThread;

import java.util.List;

public class DeploymentThread extends IBISWorkerThread{

  private RemoteSystemDetails remoteSystem;

  private DeployData deployData;

  /**
   * Raw reply; it stays null until run completes, and also after run when no client was available.
   */
  private String resultString;

  private String objectName;

  public DeploymentThread(RemoteSystemDetails remoteSystem, DeployData deployData, String objectName){
    this.remoteSystem = remoteSystem;
    this.deployData = deployData;
    this.objectName = objectName;
  }

  @Override
  public void run(){
    resultString = DeploymentHelper.doDeployAndParseResponse(remoteSystem, objectName, deployData);
  }

  public String getResultStatus(){
    return DeploymentHelper.parseResponse(resultString);
  }

  public List<ResultData> getResultDataList(){
    return DeploymentHelper.parseForResultDataList(resultString);
  }

}
