/*
 * Loads the list of EDI rule details in the background, from a repository path when one is set and
 * from the server otherwise. A failure is stored with setException rather than thrown, and the
 * list then stays null. Callers read getEdiRuleList once run has finished.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

/**
 * WorkerThread for loading the available EDI-Rule list from a repository path or the server
 */
class EDIRuleListWorkerThread extends IBISWorkerThread {

  private List<EDIRuleDetails> ediRuleList;
  private String repositoryPath = "";
  /**
   * searchRecursively only matters for the repository lookup.
   */
  private boolean searchRecursively = false;

  public EDIRuleListWorkerThread() {
    super();
  }

  public EDIRuleListWorkerThread(String repositoryPath, boolean searchRecursively) {
    this.repositoryPath = repositoryPath;
    this.searchRecursively = searchRecursively;
  }

  @Override
  public void run() {
    try {
      if (StringUtil.isSet(repositoryPath)) {
        ediRuleList = EDIUtils.getEDIRuleListFromRepository(repositoryPath, searchRecursively);
      } else {
        ediRuleList = EDIUtils.getEDIRuleListFromServer();
      }
    } catch (VelnonexException ome) {
      setException(ome);
    }
  }

  public List<EDIRuleDetails> getEdiRuleList() {
    return ediRuleList;
  }
}
