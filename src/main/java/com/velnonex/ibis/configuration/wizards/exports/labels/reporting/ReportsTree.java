/*
 * Report tree for the label export that only offers the super-group, group and user folders the
 * current user holds the matching export use right for, and renders each node with a checkbox.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.reporting;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeMouseListener;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.util.ArrayList;
import java.util.List;

public class ReportsTree extends ReportTree {


  public ReportsTree()
  {
    super();
  }


  @Override
  public void reloadTree(List<ReportConfig> reports) {
    super.reloadTree(reports);
    // After the base class rebuilds the tree, single selection, the checkbox mouse listener and
    // ReportsTreeNodeRenderer are set so nodes can be ticked.
    setSingleSelection();
    addMouseListener( new CheckBoxTreeMouseListener(this) );
    setCellRenderer(new ReportsTreeNodeRenderer());
  }

  @Override
  protected List<String> getSuperGroupFolders(List<ReportConfig> reports) {
    // Without the right, an empty list goes back to the base class in place of the real folder
    // names.
    if(CurrentUser.hasUseRight("reporting_export_from_supergroupdirectory")) {
      return super.getSuperGroupFolders(reports);
    }else {
      return new ArrayList<String>(0);
    }
  }

  @Override
  protected List<String> getGroupFolders(List<ReportConfig> reports) {
    if(CurrentUser.hasUseRight("reporting_export_from_groupdirectory")) {
      return super.getGroupFolders(reports);
    }else {
      return new ArrayList<String>(0);
    }
  }

  @Override
  protected List<String> getUserFolders(List<ReportConfig> reports) {
    if(CurrentUser.hasUseRight("reporting_export_from_userdirectory")) {
      return super.getUserFolders(reports);
    }else {
      return new ArrayList<String>(0);
    }
  }
}
