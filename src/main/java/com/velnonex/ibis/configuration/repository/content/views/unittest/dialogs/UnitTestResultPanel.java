/*
 * Shows a unit-test result document in two parts. A top row holds the total test count, the number
 * of passed tests and a success-rate bar; below it sits a read-only XML panel with its report view
 * preselected. setReportDocument passes the document to the XML panel and walks the root's child
 * elements twice. The first walk counts every testcase and the second counts those whose result
 * attribute is "true", both descending into nested testsuite elements. The bar's maximum becomes
 * the total and its value the passed count.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs;

import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.tree.UnittestResultTree;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.Element;

@SuppressWarnings("serial")
public class UnitTestResultPanel extends JPanel {

  /**
   * Key under which the result tree is registered as a view and chosen as both the initial view
   * and the preferred view for XML content.
   */
  private static final String REPORT_VIEW = "report";
  /**
   * Assigned inside the XML panel's defaults() override, so it is null until that hook runs;
   * expandTree checks for this.
   */
  private UnittestResultTree fReport;
  private IBISJProgressBar progressBar;
  private XmlPanel xmlPanel;
  private IBISJTextField txtOverallTests;
  private IBISJTextField txtSuccessTests;

  public UnitTestResultPanel(String title) {
    // init must come first because setReportTitle uses the xmlPanel that init creates.
    init();
    setReportTitle(title);
  }

  private void init() {
    setLayout(new BorderLayout(5, 5));
    add(createProgressBarPanel(), BorderLayout.NORTH);
    add(createXmlPanel(), BorderLayout.CENTER);
  }

  private Component createXmlPanel() {
    xmlPanel = new XmlPanel("") {

      @Override
      protected void defaults() {
        defaultExternalEditor();
        defaultTextEditor();
        defaultTreeEditor();
        defaultReportViewer();
        // Selects the report tree as the initial view once all editors and viewers are registered.
        setView(REPORT_VIEW);
      }

      private void defaultReportViewer() {
        fReport = new UnittestResultTree();
        addView(REPORT_VIEW,
            fReport,
            ImageServer.getInstance().getScaledImageIcon("16x16/colored/leaf_piechart_16.png", 14, 14),
            BasePanel.getLangString("ValidationReport.View"));
        setPreferredView("text/xml", REPORT_VIEW);
      }
    };
    // The result is only displayed, not edited, and the drop-down menu button is hidden.
    xmlPanel.setEditable(false);
    xmlPanel.getDropDownMenuButton().setVisible(false);
    return xmlPanel;
  }

  private Component createProgressBarPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));

    JLabel lblOverallTests = new JLabel(BasePanel.getLangString("ValidationReport.OverallTests") + ":");
    panel.add(lblOverallTests);
    txtOverallTests = IBISComponentFactory.createTextField(6).withName("OverallTests");
    txtOverallTests.setEditable(false);
    panel.add(txtOverallTests);

    JLabel lblSuccessTests = new JLabel(BasePanel.getLangString("ValidationReport.SuccessfulTests") + ":");
    panel.add(lblSuccessTests);
    txtSuccessTests = IBISComponentFactory.createTextField(6).withName("SuccessTests");
    txtSuccessTests.setEditable(false);
    panel.add(txtSuccessTests);


    JLabel lblSuccessRate = new JLabel(BasePanel.getLangString("ValidationReport.SuccessRate") + ":");
    panel.add(lblSuccessRate);
    // The initial range is 0..1; setReportDocument replaces the maximum with the actual test
    // count.
    progressBar = IBISComponentFactory.createHorizontalProgressBar(0, 1).withName("Progress");
    // The green fill shows the passed share and the red background shows the rest.
    progressBar.setForeground(VirtimoColors.SECONDARY_GREEN);
    progressBar.setBackground(VirtimoColors.SECONDARY_RED);
    progressBar.setStringPainted(true);
    panel.add(progressBar);
    panel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    return panel;
  }

  public void expandTree() {
    if (fReport != null) {
      fReport.expandAll();
    }
  }

  public void setReportDocument(Document document) {
    // The document reaches the XML panel even when it is null, but in that case the counters and
    // the bar keep their previous values.
    xmlPanel.setDocument(document);
    if (document == null) {
      return;
    }
    Element root = document.getRootElement();
    int cntUnitTests = getUnitTests(root.elements());
    int cntSuccessTests = getUnitTestsSuccess(root.elements());
    txtOverallTests.setText("" + cntUnitTests);
    txtSuccessTests.setText("" + cntSuccessTests);
    // Example: 3 top-level testcases plus a testsuite holding 2 more, with 4 of them carrying
    // result="true", give a total of 5 and a bar at 4 of 5.
    progressBar.setMaximum(cntUnitTests);
    progressBar.setValue(cntSuccessTests);
  }

  private int getUnitTestsSuccess(List<Element> elementList) {
    if (elementList == null || elementList.isEmpty()) {
      return 0;
    }
    int cntSuccess = 0;
    for (Element element : elementList) {
      String name = element.getName();
      if (name.equals("testcase")) {
        // A missing result attribute defaults to "false", so only an explicit "true" counts as a
        // pass.
        String value = element.attributeValue("result", "false");
        if (value.equals("true")) {
          cntSuccess++;
        }
      }
      if (name.equals("testsuite")) {
        // Nested suites are added recursively; elements with any other name are skipped.
        cntSuccess += getUnitTestsSuccess(element.elements());
      }
    }
    return cntSuccess;
  }

  private int getUnitTests(List<Element> elementList) {
    if (elementList == null || elementList.isEmpty()) {
      return 0;
    }
    int cntTests = 0;
    for (Element element : elementList) {
      String name = element.getName();
      if (name.equals("testcase")) {
        cntTests++;
        // A testcase counts as one test, and its children are not searched.
        continue;
      }
      if (name.equals("testsuite")) {
        cntTests += getUnitTests(element.elements());
      }
    }
    return cntTests;
  }

  public void setReportTitle(String reportTitle) {
    xmlPanel.setTitle(reportTitle);
  }

}
