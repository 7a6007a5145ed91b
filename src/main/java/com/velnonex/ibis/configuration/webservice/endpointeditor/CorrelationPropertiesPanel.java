package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * Panel for showing correlation (or "aliased") properties in an instance of the
 * {@link EndpointEditor}.
 *
 */
public class CorrelationPropertiesPanel extends AbstractEndpointEditorPanel {
  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(CorrelationPropertiesPanel.class);

  /** The UI properties table. */
  private final CorrelationPropertiesTable propertiesTable;

  /**
   * Creates a new CorrelationPropertiesPanel instance.
   *
   * @param endpointEditor the associated endpoint editor
   */
  public CorrelationPropertiesPanel(EndpointEditor endpointEditor) {
    super(endpointEditor);

    setLayout(new BorderLayout());

    propertiesTable = new CorrelationPropertiesTable();
    // The preferred viewport is two rows high. With a row height of 16, that gives 32 pixels. The
    // width of 0 leaves the width to the layout.
    propertiesTable.setPreferredScrollableViewportSize(new Dimension(0, (2 * propertiesTable.getRowHeight())));
    add(new JScrollPane(propertiesTable), BorderLayout.CENTER);
  }

  /**
   * The table is read-only and is filled only in showData(), so clear, save and the enable methods
   * have nothing to do.
   */
  @Override
  public void clear() {
  }

  @Override
  protected void disableFields() {
  }

  @Override
  protected void enableFields() {
  }

  @Override
  public void saveData() {
  }

  @Override
  public void showData() {
    // A null definition leaves the table without rows.
    propertiesTable.setWSDLDefinition(getWSDLDefinition());
  }

}
