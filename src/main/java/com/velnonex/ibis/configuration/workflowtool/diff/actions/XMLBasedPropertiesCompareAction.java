/*
 * Shows a diff of two XML-based properties documents with a caller-chosen algorithm in a details
 * dialog. perform only traces at debug level when either document is null. Otherwise it builds an
 * anonymous info dialog whose input pane is an XmlDiffPanel locked to that algorithm, with its
 * chooser hidden, and loads the two documents with no diff element. The dialog is sized relative
 * to the screen, titled from language strings and described by the master root's name. Closing the
 * dialog destructs the panel before the base close.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlDiffPanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Diff action to show a diff of two XML-based properties documents.
 */
public class XMLBasedPropertiesCompareAction extends AbstractToolsetAction {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(XMLBasedPropertiesCompareAction.class);

  private Document masterDocument;

  private Document compareDocument;

  /**
   * Fixed when the action is created; the dialog hides the panel's algorithm chooser, so this is
   * the only mode used.
   */
  private DiffNode.DiffAlgorithmMode diffAlgorithm;

  /**
   * Creates a new action to show a diff between a master document and a compare document based on a
   * given algorithm.
   */
  public XMLBasedPropertiesCompareAction(final Document theMasterDocument, final Document theCompareDocument,
      final DiffNode.DiffAlgorithmMode theDiffAlgorithm) {
    masterDocument = theMasterDocument;
    compareDocument = theCompareDocument;
    diffAlgorithm = theDiffAlgorithm;
  }

  @Override
  public final void perform(final ActionEvent event) throws VelnonexException {
    if (masterDocument == null || compareDocument == null) {
      Tracer.debug("perform: Either the master or the compare document is null.");
    } else {
      final JDialog detailsDialog = new AbstractInfoDialog(BasePanel.myIBISConfigurationSuite) {
        private static final long serialVersionUID = 1L;

        {
          // Runs after the superclass constructor, invoking the overridden buildDialog so
          // placement and preferred size are set before pack.
          buildDialog();
        }

        @Override
        protected void buildDialog() {
          super.buildDialog();

          Dimension screen = this.getToolkit().getScreenSize();
          // For a 1920x1080 screen the dialog lands at 288,30 with preferred size 1344x980; the
          // int casts truncate the fractions.
          this.setLocation(new Point((int) (screen.width * .15), 30));
          this.setPreferredSize(new Dimension((int) (screen.width * .7), screen.height - 100));
        }

        @Override
        protected void closeDialog() {
          // The cast assumes the input pane is the XmlDiffPanel created in createInputPane;
          // destruct is called first, then the base close.
          XmlDiffPanel diffPanel = ((XmlDiffPanel) getInputPane());
          diffPanel.destruct();
          super.closeDialog();
        }

        @Override
        protected JComponent createInputPane() {
          XmlDiffPanel diffPanel = new XmlDiffPanel();
          // The mode is set before the documents so the comparison is loaded under the fixed
          // algorithm; this variant uses the two-argument setDocuments with no diff element.
          diffPanel.setChooseAlgorithmCBVisible(false);
          diffPanel.setAlgorithmMode(diffAlgorithm);
          diffPanel.setDocuments(masterDocument, compareDocument);
          return diffPanel;
        }

        @Override
        protected String getDialogDescription() {
          String elementName = "";
          // Uses the root's name attribute if present, otherwise the root tag: a root properties
          // with name="Shop" gives "Shop", and one without gives "properties".
          if (masterDocument.getRootElement() != null) {
            Node nameAtt = masterDocument.getRootElement().selectSingleNode("@name");
            if (nameAtt == null) {
              elementName = masterDocument.getRootElement().getName();
            } else {
              elementName = nameAtt.getText();
            }
          }
          return getLangString("diff.diagram.dialog.details.description") + " " + elementName;
        }

        @Override
        protected String getDialogTitle() {
          return getLangString("diff.diagram.dialog.details.title");
        }

        @Override
        public String getComponentName() {
          return "Details";
        }
      };
      // pack applies the preferred size from buildDialog before the dialog is shown.
      detailsDialog.pack();
      detailsDialog.setVisible(true);
    }
  }
}
