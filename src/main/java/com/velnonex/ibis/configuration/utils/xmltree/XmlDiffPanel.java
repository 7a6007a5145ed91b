/*
 * Compares two XML documents and shows the result in four linked trees: the master document, the
 * second document, a merged view built from a copy of master annotated with the diff, and a tree
 * of the difference entries. setDocuments computes the diff on a worker thread behind a progress
 * dialog, or takes a ready result element, and then setDataAfterDiff builds the tree models and
 * reads each document's namespaces. Selection listeners turn a selected node into an XPath and
 * select the matching node in the other trees, with the shared inSelect flag stopping those
 * programmatic selections from cascading back. showDialog wraps the panel in a frame.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.frame.AbstractInfoFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffAlgorithmModeComboBox;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.IBISXmlUnitDifferWrapper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.diff.XmlDiffException;
import com.velnonex.ibis.utils.diff.XmlDiffInterface;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;

public class XmlDiffPanel
      extends ISToolWindowManager
      implements Destructible {

   private static IBISTracer Tracer = IBISTracer.getTracer(XmlDiffPanel.class);

   private final XmlTree togetherTree;
   private final XmlTree masterTree;
   private final XmlTree secondTree;
   private XmlDiffInterface diff;
   private final XmlTree diffsTree;
   /**
    * Shared by both selection listeners: set while a listener runs and reset in its finally block,
    * so selection events fired by the listener's own programmatic selections return at once
    * instead of recursing.
    */
   private boolean inSelect = false;

   /**
    * Filled by setDataAfterDiff from each tree's document and passed to XPathUtil.getXPath so that
    * prefixed path steps resolve; they stay null until a diff has been shown.
    */
   private Map<String, String> namespacesMaster;
   private Map<String, String> namespacesTogether;
   private Map<String, String> namespacesSecond;

   private final DiffAlgorithmModeComboBox algorithmCB = null;
   private final JLabel algorithmLabel = null;

   /**
    * Written by the worker thread in setDocuments and read by the calling thread once the progress
    * dialog returns.
    */
   private Element result;

   /**
    * Used to size the diffs tool window and the frame opened by showDialog.
    */
   private final Dimension screen = getToolkit().getScreenSize();

   /**
    * Null after a successful diff; otherwise holds the failure that setDocuments reports instead
    * of building trees.
    */
   private XmlDiffException diffException;

   /**
    * Does nothing while the tree is not on screen; otherwise compiles the path against the tree's
    * own document and namespaces and lets searchXPath select the match.
    */
   private void select(final XmlTree tree, final Map namespaces, final String path) {
      if (!tree.isShowing()) {
         return;
      }

      final Document document = tree.getXml();
      tree.searchXPath(document, XPathUtil.getXPath(document, namespaces, path), true);
   }

   /**
    * The merged tree can show nodes that are not in its document, such as inserted ones, so the
    * full path cannot be looked up directly. Instead the parent is resolved by XPath and the model
    * finds the child by the last step and the diff operation.
    */
   private void selectTogether(final XmlTree tree, final Map namespaces, final String path, final int operation) {
      if (!tree.isShowing()) {
         return;
      }

      final Document document = tree.getXml();
      List<String> paths = StringUtil.splitXPath2(path);
      if (paths.isEmpty()) {
         return;
      }
      String lastPathComponent = paths.remove(paths.size() - 1);
      StringBuilder parentPath = new StringBuilder();
      // If the split yields a, b[2] and c, the parent path is rebuilt as /a/b[2] and c is the step
      // looked up under it.
      for (String p : paths) {
         parentPath.append('/').append(p);
      }
      Node parent = null;
      // A one-step path leaves the parent path empty, so the root element serves as the parent.
      if (parentPath.toString().isEmpty()) {
         parent = document.getRootElement();
      } else {
         parent = XPathUtil.getXPath(document, namespaces, parentPath.toString()).selectSingleNode(document);
      }

      final XmlTreeNode treeNode = tree.getTreeModel().getTreeNodeFromDiff(parent, lastPathComponent, operation);
      tree.selectAndScrollTo(new TreePath(treeNode.getPath()));
   }

   /**
    * Each control is toggled only when it is not null.
    */
   public void setChooseAlgorithmCBVisible(final boolean isVisible) {
      if (algorithmCB != null) {
         algorithmCB.setVisible(isVisible);
      }
      if (algorithmLabel != null) {
         algorithmLabel.setVisible(isVisible);
      }
   }

   /**
    * The engine set here is used by the next setDocuments call that has no precomputed result
    * element.
    */
   public void setXmlDiffInterface(final XmlDiffInterface theDiff) {
      diff = theDiff;
   }

   public XmlDiffPanel() {
      super("XmlDiffPanel");
      // One listener is shared by the master, second and merged trees. It uses the selected node's
      // unique path to select the same node in the two other trees.
      final TreeSelectionListener synchronizeSelection = new TreeSelectionListener() {

         @Override
         public void valueChanged(final TreeSelectionEvent e) {
            if (inSelect) {
               return;
            }

            try {
               inSelect = true;

               final XmlTree source = (XmlTree) e.getSource();

               // The lead path is null when the selection was cleared, and then nothing is
               // mirrored.
               final TreePath treePath = e.getNewLeadSelectionPath();
               if (treePath == null) {
                  return;
               }

               final Node node = ((XmlProcessingTreeNode) treePath.getLastPathComponent()).getXmlNode();
               if (node == null) {
                  return;
               }

               // The unique path carries positional predicates, so it can address the matching
               // node in the other trees only where their structure lines up.
               final String path = node.getUniquePath();

               if (togetherTree != source) {
                  // No diff operation applies to a plain tree selection, hence -1.
                  selectTogether(togetherTree, namespacesTogether, path, -1);
               }

               if (masterTree != source) {
                  select(masterTree, namespacesMaster, path);
               }

               if (secondTree != source) {
                  select(secondTree, namespacesSecond, path);
               }

               source.requestFocus();
            } finally {
               inSelect = false;
            }
         }
      };

      togetherTree = new XmlTree("", null);
      togetherTree.addTreeSelectionListener(synchronizeSelection);
      togetherTree.setEditable(false);

      masterTree = new XmlTree("", null);
      masterTree.addTreeSelectionListener(synchronizeSelection);
      masterTree.setEditable(false);

      secondTree = new XmlTree("", null);
      secondTree.addTreeSelectionListener(synchronizeSelection);
      secondTree.setEditable(false);

      final Color newNodeColor = WorkSpace.getColorProperty(XsltMapperOptions.NodeNewColor);
      final Color modifiedNodeColor = WorkSpace.getColorProperty(XsltMapperOptions.NodeModifiedColor);
      // Only the merged tree's model carries the diff, so only its renderer gets the new and
      // modified node colours.
      togetherTree.getXmlTreeCellRenderer().setAgeNodeColors(newNodeColor, modifiedNodeColor);

      diffsTree = new XmlTree("", null);
      // A diff entry's element name says where the change lives and its path attribute says where
      // to look. Entries lacking either are ignored.
      diffsTree.addTreeSelectionListener(new TreeSelectionListener() {

         @Override
         public void valueChanged(final TreeSelectionEvent e) {
            if (inSelect) {
               return;
            }

            try {
               inSelect = true;
               final TreePath treePath = e.getNewLeadSelectionPath();
               if (treePath == null) {
                  return;
               }

               final Node node = ((XmlProcessingTreeNode) treePath.getLastPathComponent()).getXmlNode();
               if (node == null) {
                  return;
               }

               final String name = node.getName();
               if (name == null) {
                  return;
               }

               // The cast assumes the selected node is an element; any failure, this one included,
               // lands in the catch below and is shown as an error.
               final String path = ((Element) node).attributeValue("path");
               if (path == null) {
                  return;
               }

               // operation codes expected by getTreeNodeFromDiff: 1 = inserted, 3 = removed
               int operation = -1;
               // An inserted node exists only in the second document and a removed one only in
               // master. The tree without the node gets an empty search and a cleared selection so
               // no stale highlight remains. For Changed both sides are selected and the operation
               // stays -1.
               switch (name) {
                  case "Inserted":
                     operation = 1;
                     select(secondTree, namespacesSecond, path);
                     masterTree.searchText(0, "", false);
                     masterTree.getSelectionModel().clearSelection();
                     break;

                  case "Removed":
                     operation = 3;
                     select(masterTree, namespacesMaster, path);
                     secondTree.searchText(0, "", false);
                     secondTree.getSelectionModel().clearSelection();
                     break;

                  case "Changed":
                     select(masterTree, namespacesMaster, path);
                     select(secondTree, namespacesSecond, path);
                     break;
               }

               selectTogether(togetherTree, namespacesTogether, path, operation);
               diffsTree.requestFocus();

            } catch (Throwable t) {
               IBISMessage.getInstance().showErrorStackTrace(t);
            } finally {
               inSelect = false;
            }
         }
      });
      diffsTree.setEditable(false);

      diff = new IBISXmlUnitDifferWrapper();

      addToolWindow("XmlPanelDiffMaster", null, ScrollPaneFactory.createStrippedScrollPane(masterTree), ToolWindowAnchor.LEFT);
      addToolWindow("XmlPanelDiffSecond", null, ScrollPaneFactory.createStrippedScrollPane(secondTree), ToolWindowAnchor.RIGHT);
      // The diffs window is docked at the bottom with 60% of the screen height, for example 648
      // pixels on a 1080-pixel screen.
      final ToolWindow diffsWindow = addToolWindow("XmlPanelDiffDiff", null, null, ScrollPaneFactory.createStrippedScrollPane(diffsTree), ToolWindowAnchor.BOTTOM, (int) (screen.height * 0.6));
      diffsWindow.setActive(true);

      final JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(ScrollPaneFactory.createStrippedScrollPane(togetherTree), BorderLayout.CENTER);
      final JPanel algorithmPanel = new JPanel(new BorderLayout());
      algorithmPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      setContent("XmlPanelDiffTogether", mainPanel);
   }

   public XmlDiffInterface getDiff() {
      return diff;
   }

   public boolean setDocuments(final Document master, final Document second) {
      // With no precomputed result, the diff engine computes one.
      return setDocuments(master, second, null);
   }

   /**
    * Returns true only when a diff result was obtained and the trees were filled. The code after
    * dialog.show reads result and diffException, so it relies on the dialog returning only after
    * the worker has finished or been cancelled.
    */
   public boolean setDocuments(final Document master, final Document second, final Element resultElement) {
      Tracer.info("start diff..");

      final IBISWorkerThread worker = new IBISWorkerThread() {

         @Override
         public void run() {
            try {
               if (resultElement != null) {
                  // Detaching frees the supplied element from its current parent so it can later
                  // be placed into the diffs tree's own document.
                  result = (Element) resultElement.detach();
               } else {
                  result = diff.getDiff(master, second);
               }
               // Clearing the field keeps a failure from an earlier run from being reported for
               // this one.
               diffException = null;
            } catch (final XmlDiffException t) {
               diffException = t;
            }
         }
      };

      worker.setPriority(Thread.MIN_PRIORITY);
      final WorkerDialog dialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), worker);
      dialog.setWorkerName(BasePanel.getLangString("diff.diagram.dialog.processing"));
      dialog.setWorkerInfo(null);
      dialog.setMinimumDisplayTime(200);

      dialog.show(this);
      // On cancel the worker is interrupted and, if still running, stopped. The trees keep their
      // previous content.
      if (dialog.isCanceled()) {
         worker.interrupt();
         if (worker.isAlive()) {
            worker.stop();
         }
         return false;
      }

      if (diffException == null) {
         setDataAfterDiff(master, second, result);
      } else {
         IBISMessage.getInstance().showError(diffException);
      }
      // Reaching this line means the dialog was not cancelled, so the result is true exactly when
      // no XmlDiffException was raised.
      return (diffException == null) ? !dialog.isCanceled() : false;
   }

   /**
    * Each tree gets its own model with attributes shown as rows, and the namespace maps are read
    * only after all models exist.
    */
   private void setDataAfterDiff(final Document master, final Document second, final Element result) {
      Tracer.info("diff done! - create Trees.. ");

      final XmlTreeModel masterModel = new XmlTreeModel(master);
      masterModel.setAttributesAsRows(true);
      masterTree.setModel(masterModel);

      final XmlTreeModel secondModel = new XmlTreeModel(second);
      secondModel.setAttributesAsRows(true);
      secondTree.setModel(secondModel);

      // The merged view works on a copy of master's root, so the diff annotations never alter the
      // document shown in the master tree.
      final XmlTreeModel togetherModel = new XmlTreeModel(DocumentHelper.createDocument(master.getRootElement().createCopy()));
      togetherModel.setAttributesAsRows(true);
      togetherModel.setDiff(result);
      togetherTree.setModel(togetherModel);

      // The result is detached and wrapped in a new document for the diffs tree, whose first row
      // is expanded so the entries are visible.
      diffsTree.setXml(DocumentHelper.createDocument((Element) result.detach()));
      diffsTree.expandRow(0);

      Tracer.info("done! - read namespaces.. ");

      namespacesMaster = XPathUtil.getAllNamespaces(master);
      namespacesSecond = XPathUtil.getAllNamespaces(second);
      namespacesTogether = XPathUtil.getAllNamespaces(togetherModel.getDocument().getDocument());

      // For each diff entry, the node at its path is found in the merged tree and its parent row
      // is expanded, so every resolved change is visible on open.
      final List<Element> elements = result.elements();
      try {
         for (final Element element : elements) {
            Tracer.debug("path: " + element.attributeValue("path"));
            final Node node = XPathUtil.getXPath(togetherTree.getXml(), namespacesTogether, element.attributeValue("path")).selectSingleNode(togetherTree.getXml());
            XmlTreeNode treeNode = togetherTree.getTreeModel().getTreeNode(node);
            if (treeNode != null) {
               treeNode = (XmlTreeNode) treeNode.getParent();
               if (treeNode != null) {
                  togetherTree.expandPath(new TreePath(treeNode.getPath()));
               }
            }
         }
      } catch (final Throwable t) {
         // ignore paths that cannot be resolved in the merged tree
      }

      Tracer.info("done!");
   }

   public void setAlgorithmMode(final DiffNode.DiffAlgorithmMode theAlgorithmMode) {
      // Installs a fresh IBISXmlUnitDifferWrapper, replacing any engine set through
      // setXmlDiffInterface.
      diff = new IBISXmlUnitDifferWrapper();
   }

   public void showDialog() {
      showDialog(null);
   }

   public void showDialog(final Component parent) {
      // Without a parent the main suite frame is used. The instance initializer calls the
      // overridden buildDialog during construction, placing title, this panel and buttons in a
      // border layout.
      final AbstractInfoFrame dialog = new AbstractInfoFrame((parent == null) ? BasePanel.myIBISConfigurationSuite : parent, true) {

         {
            buildDialog();
         }

         @Override
         protected String getDialogTitle() {
            return BasePanel.getLangString("XmlPanelDiffTitle");
         }

         @Override
         protected String getDialogDescription() {
            return BasePanel.getLangString("XmlPanelDiffDescription");
         }

         @Override
         protected JComponent createInputPane() {
            return XmlDiffPanel.this;
         }

         @Override
         protected JComponent getFirstFocusComponent() {
            return XmlDiffPanel.this;
         }

         @Override
         protected void buildDialog() {
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(titlePanel = createTitlePane(), BorderLayout.NORTH);
            getContentPane().add(inputPane = createInputPane(), BorderLayout.CENTER);
            getContentPane().add(createButtonPane(), BorderLayout.SOUTH);
            // The window's close control is ignored, so the frame is closed through its button
            // pane.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
         }

         @Override
         public String getComponentName() {
            return "XmlDiff";
         }
      };
      dialog.setDialogTitle(BasePanel.getLangString("XmlPanelDiffTitle"));
      // The frame takes 70% of the screen width, starting at 15% from the left, and the full
      // height minus 60 pixels from y 30; on a 1920 by 1080 screen that is 1344 by 1020 at (288,
      // 30).
      dialog.setLocation(new Point((int) (screen.width * 0.15), 30));
      dialog.setSize(new Dimension((int) (screen.width * 0.7), screen.height - 60));
      dialog.setVisible(true);
   }

   @Override
   public void destruct() {
      // The four trees are destroyed before the panel itself.
      Destructor.destruct(masterTree);
      Destructor.destruct(secondTree);
      Destructor.destruct(togetherTree);
      Destructor.destruct(diffsTree);
      Destructor.destruct(this);
   }
}
