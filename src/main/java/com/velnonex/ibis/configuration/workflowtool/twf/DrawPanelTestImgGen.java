/*
 * Test drawing panel that reports non-server mode. It installs the same seven interaction tools
 * and copy key bindings as DrawPanelTest, but it registers for no observation events and has no
 * watch mode. destructor runs base cleanup, then detaches the tools, then nulls their references.
 * No unregistering is needed because the constructor registers nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFHoverTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFTestModeContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFTooltipTool;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DrawPanelTestImgGen extends DrawPanelTechnicalWorkflowTestBase {

  /**
   * Each panel owns its own tool instances, kept in fields so destructor can detach exactly the
   * ones installed.
   */
  private Tool hoverTool = new TWFHoverTool();
  private Tool selectionTool = new TWFSelectionTool();
  private Tool contextMenuTool = new TWFTestModeContextMenuTool();
  private Tool zoomTool = new ZoomTool();
  private Tool tooltipTool = new TWFTooltipTool();
  private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
  private Tool serverSideClipBoardTool = new TWFClipboardTool();

  public DrawPanelTestImgGen() {
    setModel(new DefaultDrawModel());
    setSelectionModel(new DefaultSelectionModel());
    // The draw and selection models are set before the tools are installed on this panel.
    installTools();
  }

  @Override
  public void destructor() {
    super.destructor();
    uninstallTools();
    cleanToolsReferences();
  }

  @Override
  public boolean isServerMode() {
    // False, in contrast to DrawPanelTest.
    return false;
  }

  private void installTools() {
    hoverTool.install(this);
    tooltipTool.install(this);
    selectionTool.install(this);
    contextMenuTool.install(this);
    zoomTool.install(this);
    mouseWheelScrollerTool.install(this);
    serverSideClipBoardTool.install(this);

    // Both the dedicated Copy key and Ctrl+C trigger the "copy" action while focus is anywhere
    // inside the panel.
    InputMap map = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    map.put(KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0, false), "copy");
    map.put(KeyStroke.getKeyStroke("control C"), "copy");
  }

  private void uninstallTools() {
    // Tools are detached in installation order.
    hoverTool.uninstall(this);
    tooltipTool.uninstall(this);
    selectionTool.uninstall(this);
    contextMenuTool.uninstall(this);
    zoomTool.uninstall(this);
    mouseWheelScrollerTool.uninstall(this);
    serverSideClipBoardTool.uninstall(this);

    InputMap map = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0, false));
    map.remove(KeyStroke.getKeyStroke("control V"));
  }

  /**
   * Called last in destructor, since uninstallTools dereferences every field nulled here.
   */
  private void cleanToolsReferences() {
    hoverTool = null;
    tooltipTool = null;
    selectionTool = null;
    contextMenuTool = null;
    zoomTool = null;
    mouseWheelScrollerTool = null;
    serverSideClipBoardTool = null;
  }

}
