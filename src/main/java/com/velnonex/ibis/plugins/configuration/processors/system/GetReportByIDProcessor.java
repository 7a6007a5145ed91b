/*
 * Produces a report for getReportByID. The ID names a module whose properties, taken from the AAC
 * model data facade, become a ReportConfig, optionally narrowed by drill-down conditions built
 * from the request's Condition elements. IBISChartHandler then fetches the report data.
 * createDateReportElement renders it either as a chart, drawn to a PNG and encoded as text, or as
 * a table whose XML is embedded as a child element. Lang, Width and Height are optional and fall
 * back to "default" and to the sizes in the report configuration.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.configuration.statistic.ReportDataTableModel;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISChartHandler;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ChartBuilder;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.htmlrenderer.TableRenderer;
import com.keypoint.PngEncoderB;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.RepaintManager;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jfree.chart.JFreeChart;

/**
 * <RequestOperationContent>
 *   <ID>modulname</ID>
 *   <Lang>de</Lang>
 *   <Width>500</Width>
 *   <Height>400</Height>
 * </RequestOperationContent>
 *
 * <ResponseOperationContent>
 *   <Data>encoded PNG chart or report table</Data>
 * </ResponseOperationContent>
 *
 */
public class GetReportByIDProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_REPORT_BY_ID = "getReportByID";
  private final static IBISTracer Tracer = IBISTracer.getTracer(GetReportByIDProcessor.class);

  @Override
  protected void doProcess() throws Exception {
    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }

    String id = getReportID();
    // The guard builds the debug string only when debug output is on.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ReportID: " + id);
    }
    String lang = getLanguage();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("lang: " + lang);
    }

    ReportConfig config = getReportConfig(id);
    Element dataElement = createDateReportElement(lang, config);
    getResponse().addResponseContent(dataElement);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_REPORT_BY_ID;
  }

  private Element createDateReportElement(String lang, ReportConfig config) throws VelnonexException {
    Element dataElement = DocumentHelper.createElement("Data");

    ReportData data = new IBISChartHandler().retrieveDBResult(config);

    // Only the CHART major type takes the image path; every other major type is rendered as a
    // table.
    if (config.getMajorType().equals(ReportConfig.ReportMajorType.CHART)) {
      byte[] chartReport = createChartReport(lang, config, data);
      // The PNG bytes pass through Encoder.encode and are turned into a String with the platform
      // default charset before they become the Data text.
      dataElement.setText(new String(Encoder.encode(chartReport)));
    } else {
      String tableString = createTableReport(lang, config, data);
      // The renderer's output is parsed as XML, so it must be well-formed; its root is detached
      // from the temporary document so it can be attached under Data.
      Document document = XmlUtil.getDocument(new StringReader(tableString));
      Element tableElement = (Element) document.getRootElement().detach();
      dataElement.add(tableElement);
    }

    return dataElement;
  }

  private String createTableReport(String lang, ReportConfig config, ReportData data) {
    String groupName = config.getTranslatableGroupTitle().getText(lang);
    // The series names come from the configured show-value elements, translated into lang, and the
    // group title is translated the same way.
    ReportDataTableModel tableModel = new ReportDataTableModel(data, groupName, ShowValueElement.getSeriesNames(config.getDataConfig().getShowValueElements(), lang), config);
    return TableRenderer.generateTable(config, tableModel, "", lang);
  }

  private byte[] createChartReport(String lang, ReportConfig config, ReportData data) {
    ChartBuilder builder = new ChartBuilder();

    int width = getWidth(config);
    int height = getHeight(config);

    // Only the height goes to the chart builder; the width is used only when the chart is drawn
    // onto the image.
    JFreeChart chart = builder.createChart(config, data, height, lang);

    chart.setBackgroundPaint(Color.white);
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = img.createGraphics();
    JPanel p = new JPanel();
    // RepaintManager.currentManager returns the manager shared by Swing components, so double
    // buffering is switched off only around this draw and switched back on right after it.
    RepaintManager.currentManager(p).setDoubleBufferingEnabled(false);
    chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
    RepaintManager.currentManager(p).setDoubleBufferingEnabled(true);
    g2.dispose();

    PngEncoderB enc = new PngEncoderB(img, false, 0, 3);
    return enc.pngEncode();
  }

  Vector<ConditionElement> getConditions() {
    List<Element> conditionElements = getConditionElements();
    Vector<ConditionElement> conditions = new Vector<ConditionElement>(conditionElements.size());
    // Each Condition must have TableName, FieldName, CompareMode and CompareValue1 children,
    // because dom4j's element returns null for a missing child and getText would then throw
    // NullPointerException. CompareValue2 is optional and stays null when absent.
    for (Element conditionElement : conditionElements) {
      String tableName = conditionElement.element("TableName").getText();
      String fieldName = conditionElement.element("FieldName").getText();
      String compareMode = conditionElement.element("CompareMode").getText();
      String compareValue1 = conditionElement.element("CompareValue1").getText();
      String compareValue2 = null;

      Element compareValue2Element = conditionElement.element("CompareValue2");
      if (compareValue2Element != null) {
        compareValue2 = compareValue2Element.getText();
      }

      ConditionElement condition = new ConditionElement(tableName, fieldName, compareMode, compareValue1, compareValue2);
      conditions.add(condition);
    }

    return conditions;
  }

  private ReportConfig getReportConfig(String reportId) throws VelnonexException {
    ModuleName moduleName;
    try {
      // An ID that ModuleName rejects and an ID with no module properties raise the same
      // VelnonexException with the same message, so callers cannot tell the two cases apart.
      moduleName = new ModuleName(reportId);
    } catch (IllegalArgumentException iae) {
      throw new VelnonexException("IError", new IOException("Report data not found for report " + reportId));
    }
    IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(moduleName);
    if (moduleProperties == null) {
      throw new VelnonexException("IError", new IOException("Report data not found for report " + reportId));
    }
    ReportConfig config = new ReportConfig(moduleProperties);
    addDrillDownConditions(config);

    return config;
  }

  private void addDrillDownConditions(ReportConfig config) {
    Vector<ConditionElement> conditions = getConditions();
    // With no Condition elements, the drill-down conditions are left as ReportConfig set them.
    if (!conditions.isEmpty()) {
      config.getDataConfig().setDrillDownConditionElements(conditions);
    }
  }

  List<Element> getConditionElements() {
    return getOperationContent().elements("Condition");
  }

  private int getHeight(ReportConfig config) {
    String height = getTextFromChildElement("Height");
    return getIntegerValue(height, config.getHeight());
  }

  private int getWidth(ReportConfig config) {
    String width = getTextFromChildElement("Width");
    return getIntegerValue(width, config.getWidth());
  }

  /**
   * Example: "500" gives 500, while null, blank or "500px" give the supplied default.
   */
  int getIntegerValue(String value, int defaultValue) {
    if (StringUtils.isNotBlank(value)) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  String getLanguage() {
    String language = getTextFromChildElement("Lang");
    if (StringUtils.isNotBlank(language)) {
      return language;
    }
    // "default" is passed on as the language key when Lang is missing or blank.
    return "default";
  }

  String getReportID() {
    return getTextFromChildElement("ID");
  }
}
