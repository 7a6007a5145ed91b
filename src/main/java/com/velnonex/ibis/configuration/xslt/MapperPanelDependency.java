/*
 * Connects the XSLT mapper's four views: the source, target and result XML panels built here, and
 * the script panel passed in. The constructor builds the three panels and their menus and loaders,
 * applies workspace colors, and then registers for workspace property changes and for the
 * TOOLSET_DESTRUCTOR subject, which leads to destruct removing both registrations.
 * setXsltProperties must be called before getDebugger returns anything but null; the debugger it
 * creates reads the source, script and result panels and reports back through a listener. Trace
 * information from XsltTraceProcessor links script nodes to source nodes, and the find and mark
 * methods use it to highlight nodes in one tree from a selection in the other.
 */
package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBoxMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.Destructible;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TreeUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTable;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.RepositoryFileBrowserOptions;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XslTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.query.QueryBuilder;
import com.velnonex.ibis.utils.query.QueryException;
import com.velnonex.ibis.utils.query.SimpleXmlParser;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.Color;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEditSupport;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.InputSource;

/**
 * Acts as a workspace property listener so that a change to any workspace property re-applies the
 * mapper colors. Acts as an observer so that the TOOLSET_DESTRUCTOR subject ends both of these
 * registrations.
 */
public class MapperPanelDependency implements PropertyChangeListener,
      ObservationObserver, Destructible {

   private static final IBISTracer TRACER = IBISTracer
         .getTracer(MapperPanelDependency.class);

   /**
    * Script panel given by the caller; its mapper tree is a source and target of the find actions
    * and it is one input of the debugger.
    */
   private final XsltPanel scriptPanel;

   /**
    * One undo support object shared by the source, target and script panels, so their edits go to
    * the same undo history.
    */
   private final UndoableEditSupport undoSupport;

   /**
    * Only used as the argument of the source panel's XmlPanelWithVariables constructor; the result
    * panel is always built with false.
    */
   private final boolean localMode;

   private XmlPanel targetPanel;

   private XmlPanelWithVariables sourcePanel;

   private XmlPanelWithVariables resultPanel;

   /**
    * Stays null until setXsltProperties runs; each later call replaces it with a new instance.
    */
   private XsltDebugger debugger;

   public MapperPanelDependency(final XsltPanel script,
         final UndoableEditSupport undoSupport) {
      // Delegates with localMode set to false.
      this(script, undoSupport, false);
   }

   public MapperPanelDependency(final XsltPanel scriptPanel,
         final UndoableEditSupport undoSupport, final boolean localMode) {
      this.scriptPanel = scriptPanel;
      this.undoSupport = undoSupport;
      this.localMode = localMode;
      // Builds the panels before registering, so the panels exist before any destructor
      // notification can arrive.
      defaultDependency();
      ObservationManager.register("TOOLSET_DESTRUCTOR", this);
   }

   public void eventOccurred(String subject, Object object) {
      // Any subject other than TOOLSET_DESTRUCTOR is ignored.
      if ("TOOLSET_DESTRUCTOR".equals(subject)) {
         destruct();
      }
   }

   public void destruct() {
      // Undoes the two registrations made while constructing; after this, workspace changes no
      // longer reach setWorkspaceProperties.
      WorkSpace.removePropertyChangeListener(this);
      ObservationManager.unregister("TOOLSET_DESTRUCTOR", this);
   }

   public void setXsltProperties(final Properties properties) {
      // Each call builds a new Saxon debugger over the current source, script and result panels
      // and attaches a new listener to it.
      this.debugger = new XsltDebuggerSaxon(this.sourcePanel, this.scriptPanel,
            this.resultPanel);
      this.debugger.setXsltProperties(properties);
      this.debugger
            .addTransformationListener(new XsltTransformationListener() {

               public void transformationEventOccured(
                     final XsltDebuggerEvent event) {
                  // Only stop events change the title; for example, a duration of 120 and a size
                  // of 2048 give the duration label, ": 120ms - ", the size label and ":
                  // 2048bytes".
                  if (event.isStopEvent()) {
                     MapperPanelDependency.this.resultPanel.getXmlPanel()
                           .setTitle(
                                 BasePanel.getLangString("XsltTransformDuration")
                                       + ": " + event.getDuration() + "ms - "
                                       + BasePanel.getLangString("XsltTransformResultSize")
                                       + ": " + event.getSize() + "bytes");
                  }
                  // Every event, stop or not, brings the result panel to the front when it sits in
                  // a JTabbedPane and is not already the selected tab.
                  Container parent = MapperPanelDependency.this.resultPanel
                        .getParent();
                  if (parent instanceof JTabbedPane) {
                     if (((JTabbedPane) parent).getSelectedComponent() != MapperPanelDependency.this.resultPanel) {
                        ((JTabbedPane) parent)
                              .setSelectedComponent(MapperPanelDependency.this.resultPanel);
                     }
                  }
               }
            });
   }

   public XsltPanel getScriptPanel() {
      return this.scriptPanel;
   }

   public XmlPanelWithVariables getSourcePanel() {
      return this.sourcePanel;
   }

   public XmlPanel getTargetPanel() {
      return this.targetPanel;
   }

   public XmlPanelWithVariables getResultPanel() {
      return this.resultPanel;
   }

   public XsltDebugger getDebugger() {
      return this.debugger;
   }

   public void clearResult() {
      // Puts the result panel back into its starting state: empty, with the default title, no
      // variable instances and the variable panel hidden.
      getResultPanel().getXmlPanel().clear();
      getResultPanel().getXmlPanel().setTitle(
            BasePanel.getLangString("XsltResultOfMapping"));
      getResultPanel().getVariableInstanceTable().clear();
      getResultPanel().hideVariablePanel(true);
   }

   /**
    * Source and target share the resource diagram and URL loaders, but the two panels get
    * different extra loaders and diff against each other. The source diff loader reads
    * this.targetPanel and the target diff loader reads this.sourcePanel, so both panels must exist
    * before either call.
    */
   private void addSpecialLoaders(final XmlPanel xmlPanel, boolean isTarget) {
      if (isTarget) {
         XmlPanelUtil.addSpecialLoaders(xmlPanel);
      } else {
         XmlPanelUtil.addSeparatorToLoaderMenu(xmlPanel);
         XmlPanelUtil.addWebServiceExplorerLoader(xmlPanel);
      }
      XmlPanelUtil.addResourceDiagramAndURLLoaders(xmlPanel);
      if (isTarget) {
         XmlPanelUtil.addXmlDiffLoader(xmlPanel, this.sourcePanel
               .getXmlPanel(), BasePanel.getLangString("XMLSourceWindow"), ImageServer
               .getInstance().getImageIcon(
                     "14x14/colored/context-menu_leftend_14.png"));
      } else {
         XmlPanelUtil.addXmlDiffLoader(xmlPanel, this.targetPanel);
      }
   }


   /**
    * Turns new and edited node marking on or off for five trees: the mapper tree, the script tree
    * component, and the source, target and result trees.
    */
   public void setMarkNodes(boolean value) {
      getScriptPanel().getMapperComponent().getXmlTree().setMarkNewAndEditedNodes(value);
      getScriptPanel().getTreeComponent().setMarkNewAndEditedNodes(value);
      getSourcePanel().getXmlPanel().getTreeComponent().setMarkNewAndEditedNodes(value);
      getTargetPanel().getTreeComponent().setMarkNewAndEditedNodes(value);
      getResultPanel().getXmlPanel().getTreeComponent().setMarkNewAndEditedNodes(value);
   }
   
   public void setClearAgeNodes() {
      // Resets the node ages to null on the source, target and mapper trees only; the result tree
      // and the script tree component are left as they are.
      getSourcePanel().getXmlPanel().getTreeComponent().getTreeModel().setNodeAgeEdited(null);
      getSourcePanel().getXmlPanel().getTreeComponent().getTreeModel().setNodeAgeNew(null);
      getTargetPanel().getTreeComponent().getTreeModel().setNodeAgeEdited(null);
      getTargetPanel().getTreeComponent().getTreeModel().setNodeAgeNew(null);
      getScriptPanel().getMapperComponent().getXmlTree().getTreeModel().setNodeAgeEdited(null);
      getScriptPanel().getMapperComponent().getXmlTree().getTreeModel().setNodeAgeNew(null);
   }

   /**
    * Builds the panels in a fixed order: source, then target, then result, then script settings
    * and cross-panel actions. The source loaders are added only after the target exists, because
    * they reference it, and setWorkspaceProperties runs only once all panels are present.
    */
   private void defaultDependency() {

      // Source Panel
      this.sourcePanel = new XmlPanelWithVariables(this.localMode) {

         // The source panel never offers the EDI view.
         @Override
protected boolean shouldAddEDIView() {
            return false;
         }
      };
      this.sourcePanel.setName("SourceXMLPanel");
      this.sourcePanel.setCompactMode(true);
      XmlPanel sourceXmlPanel = this.sourcePanel.getXmlPanel();
      sourceXmlPanel.setTitlePrefix(BasePanel.getLangString("XMLSourceFile"));
      sourceXmlPanel.getFileChooser().setXmlFileChooserTitle(
            BasePanel.getLangString("XMLSourceFile"));
      // The wsdl view is removed, so WSDL data (application/wsdl+xml) opens in the schema view,
      // and the schema component is set to display WSDL.
      sourceXmlPanel.removeView("wsdl");
      sourceXmlPanel.setPreferredView("application/wsdl+xml", "schema");
      sourceXmlPanel.getSchemaComponent().setViewWsdl(true);
      // Enables dragging nodes out of the source tree.
      sourceXmlPanel.getTreeComponent().setDrag(true);
      sourceXmlPanel.setUndoSupport(this.undoSupport);
      this.sourcePanel.getVariableInstanceTable().getToolBar().setTitlePrefix(
            BasePanel.getLangString("XMLSourceVariables"));
      this.sourcePanel.getVariableInstanceTable()
            .setAllowEditOfVariableDefinitions(true);
      // The checkbox's own selected state, read from the event source, switches the source tree
      // model's distinct mode on or off.
      sourceXmlPanel.addPopup(new IBISJCheckBoxMenuItem(new AbstractAction(
            BasePanel.getLangString("NotShowAllXMLNodes")) {

         public void actionPerformed(ActionEvent e) {
            MapperPanelDependency.this.sourcePanel.getXmlPanel()
                  .getTreeComponent().getTreeModel().setDistinct(
                        ((JCheckBoxMenuItem) e.getSource()).isSelected());
         }
      }));
      sourceXmlPanel.addActionListener(event -> {
         if (event.getActionCommand().equals("open")) {
         } else if (event.getActionCommand().equals("save")) {
         } else {
         }
      });

      // Target Panel
      this.targetPanel = new XmlPanel("TargetXMLPanel", "",
            Colors.TARGET_TREE, Colors.backgroundColor,
            Colors.TARGET_TREE_BACKGROUND);
      // The target panel is configured like the source panel: title, chooser, wsdl handled by the
      // schema view, drag and shared undo support.
      this.targetPanel.setTitlePrefix(BasePanel.getLangString("XMLTargetFile"));
      this.targetPanel.getFileChooser().setXmlFileChooserTitle(
            BasePanel.getLangString("XMLTargetFile"));
      this.targetPanel.removeView("wsdl");
      this.targetPanel.setPreferredView("application/wsdl+xml", "schema");
      this.targetPanel.getSchemaComponent().setViewWsdl(true);
      this.targetPanel.getTreeComponent().setDrag(true);
      this.targetPanel.setUndoSupport(this.undoSupport);
      // Same distinct toggle as on the source panel, applied to the target tree model.
      this.targetPanel.addPopup(new IBISJCheckBoxMenuItem(new AbstractAction(
            BasePanel.getLangString("NotShowAllXMLNodes")) {

         public void actionPerformed(ActionEvent e) {
            MapperPanelDependency.this.targetPanel.getTreeComponent()
                  .getTreeModel().setDistinct(
                        ((JCheckBoxMenuItem) e.getSource()).isSelected());
         }
      }));
      // The three clear-data actions differ only in the two flags passed to XmlUtil.clearData:
      // (true, true) here, (true, false) for the text-only label and (false, true) for the
      // attributes-only label. Each action replaces the target document with the returned one and
      // does nothing when no document is loaded.
      this.targetPanel.addPopup(new AbstractAction(BasePanel.getLangString("XsltMapperClearData")) {

         public void actionPerformed(ActionEvent eventvent) {
            if (MapperPanelDependency.this.targetPanel.getDocument() != null) {
               MapperPanelDependency.this.targetPanel
                     .setDocument(XmlUtil.clearData(
                           MapperPanelDependency.this.targetPanel.getDocument()
                                 .getRootElement(), true, true));
            }
         }
      });
      this.targetPanel.addPopup(new AbstractAction(BasePanel.getLangString("XsltMapperClearDataTextOnly")) {

         public void actionPerformed(ActionEvent eventvent) {
            if (MapperPanelDependency.this.targetPanel.getDocument() != null) {
               MapperPanelDependency.this.targetPanel
                     .setDocument(XmlUtil.clearData(
                           MapperPanelDependency.this.targetPanel.getDocument()
                                 .getRootElement(), true, false));
            }
         }
      });
      this.targetPanel.addPopup(new AbstractAction(BasePanel.getLangString("XsltMapperClearDataAttributesOnly")) {

         public void actionPerformed(ActionEvent eventvent) {
            if (MapperPanelDependency.this.targetPanel.getDocument() != null) {
               MapperPanelDependency.this.targetPanel
                     .setDocument(XmlUtil.clearData(
                           MapperPanelDependency.this.targetPanel.getDocument()
                                 .getRootElement(), false, true));
            }
         }
      });

      // The target panel was created above, so the source diff loader added here has a panel to
      // compare against.
      addSpecialLoaders(sourceXmlPanel, false);
      // The target panel gets the repository loader, rooted at the mapping templates node, and the
      // clipboard loader before its special loaders.
      XmlPanelUtil.addRepositoryLoader(this.targetPanel,
            RepositoryFileBrowserOptions.SelectedMappingTemplatesNode);
      XmlPanelUtil.addClipboardLoader(this.targetPanel);
      addSpecialLoaders(this.targetPanel, true);

      // Result Panel
      this.resultPanel = new XmlPanelWithVariables(BasePanel.getLangString("XsltResultOfMapping"),
            false) {

         // The result panel shows no EDI view and skips the default XmlPanel settings, because its
         // settings are made explicitly below.
         @Override
protected boolean shouldAddEDIView() {
            return false;
         }

         @Override
protected void applyDefaultSettingsOnXmlPanel() {
            // the default settings are not applied to the result panel
         }
      };
		this.resultPanel.setCompactMode(true);
		// The variable panel starts hidden, the same state clearResult restores.
		this.resultPanel.hideVariablePanel(true);
		final XmlPanel resultXmlPanel = this.resultPanel.getXmlPanel();
		// A custom tree replaces the result panel's tree view. setXml records the expanded node
		// XPaths, loads the new document and re-expands the recorded paths, so after a new
		// transformation result the same branches stay open where they still exist.
		XmlTree tree = new XmlTree(null, null, resultXmlPanel.getForeground(),
            resultXmlPanel.getBackground(), resultXmlPanel
            .getSecondBackground()) {
            @Override
            public void setXml(Document document) {
               List<String> paths = TreeUtil.saveExpandedXPaths(this);
               super.setXml(document); // invoke the default
               // implementation
               TreeUtil.expandXPaths(this, paths);
            }
      };
resultXmlPanel.setViewChild("tree", tree);
resultXmlPanel.getFileChooser().setXmlFileChooserTitle(
            BasePanel.getLangString("XsltResultOfMapping"));
// The result is read only, cannot be opened from file, and shows attributes and values inline
// instead of as separate rows.
resultXmlPanel.setEditable(false);
resultXmlPanel.setOpenItemEnable(false);
resultXmlPanel.getTreeComponent().getTreeModel().setAttributesAsRows(
            false);
resultXmlPanel.getTreeComponent().getTreeModel().setValuesAsRows(false);
		// For each direct child of the result root, the action parses the child as a query, builds
		// it and stores the query text with values in an "sql" attribute. On a QueryException the
		// localized error message is stored instead, so every child gets the attribute. Resetting
		// the document refreshes the view.
		final JMenuItem queryToSqlItem = new IBISJMenuItem(
            new AbstractAction(BasePanel.getLangString("XsltGenerateSQL")) {
         
               public void actionPerformed(ActionEvent e) {
                  Document document = resultXmlPanel.getDocument();
                  Iterator<Element> it = document.getRootElement()
                        .elementIterator();
                  while (it.hasNext()) {
                     Element queryElement = it.next();
                     String query;
                     try {
                        QueryBuilder qb = new SimpleXmlParser()
                              .doParse(queryElement, null);
                        qb.buildQuery();
                        query = qb.getLastQueryWithValues();
                     } catch (QueryException ex) {
                        query = ex.getLocalizedMessage();
                     }
                     queryElement.addAttribute("sql", query);
                  }
                  resultXmlPanel.setDocument(document);
               }
            });
      resultXmlPanel.addPopup(queryToSqlItem);
// Runs on the dropdown button action and only for text/xml data. The SQL item is added when the
// document has a /queries/query node and the item is not showing; in every other case it is
// removed, and other MIME types leave the menu unchanged.
resultXmlPanel.getDropDownMenuButton().addActionListener(event -> {
         if (resultXmlPanel.getDataMimeType().equals("text/xml")) {
            Document document = resultXmlPanel.getDocument();
            if (document != null
                  && document.getRootElement() != null
                  && document.selectSingleNode("/queries/query") != null
                  && queryToSqlItem.isShowing() == false) {
               resultXmlPanel.addPopup(queryToSqlItem);
            } else {
               resultXmlPanel.removePopup(queryToSqlItem);
            }
         }
      });
      // Validates the result against whatever DTD or schema the result document itself refers to;
      // a failure is traced and shown to the user.
      resultXmlPanel.addPopup(new IBISJMenuItem(new AbstractAction(BasePanel.getLangString("DTDCheck")) {

         public void actionPerformed(ActionEvent event) {
            try {
               XsltUtil.checkDocumentAgainstDtdOrSchema(resultXmlPanel,
                     resultXmlPanel.getDocument());
            } catch (VelnonexException e1) {
               TRACER.warn("checkDtdOrSchemaAgainstResult()", e1);//$NON-NLS-1$
               IBISMessage.getInstance().showError(e1);
            }
         }
      }));
      // Validates against the target schema when there is one (see
      // checkResultPanelDocumentAgainstSchema); a malformed schema URL is reported the same way as
      // a validation error.
      resultXmlPanel.addPopup(new IBISJMenuItem(new AbstractAction(BasePanel.getLangString("SchemaCheck")) {

         public void actionPerformed(ActionEvent event) {
            try {
               checkResultPanelDocumentAgainstSchema();
            } catch (VelnonexException | MalformedURLException e1) {
               TRACER.warn("checkDtdOrSchemaAgainstResult()", e1);//$NON-NLS-1$
               IBISMessage.getInstance().showError(e1);
            }
         }
      }));

      this.scriptPanel.setUndoSupport(this.undoSupport);
      // The script panel shares the undo history and keeps its tree expanded.
      this.scriptPanel.setAlwaysExpand(true);
      // Applies the current colors now; the listener registered next applies them again after
      // every workspace change.
      setWorkspaceProperties();
      WorkSpace.addPropertyChangeListener(this);

      // Searching from a mapper node marks the source nodes it uses; it is offered in the mapper
      // tree's edit popup.
      Action findInSource = new AbstractAction(BasePanel.getLangString("XsltFindInSource"),
            ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH)) {
         
               public void actionPerformed(ActionEvent e) {
                  findScriptPatternInSource();
               }
            };
      this.scriptPanel.getMapperComponent().getXmlTree().addEditPopupAction(
            findInSource);
      // The reverse search, from a source node to the script nodes that use it, is offered in both
      // the edit and the view popups of the source tree.
      Action findInScript = new AbstractAction(BasePanel.getLangString("XsltFindInScript"),
            ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH)) {
         
               public void actionPerformed(ActionEvent e) {
                  findSourceUseInScript();
               }
            };
      this.sourcePanel.getXmlPanel().getTreeComponent().addEditPopupAction(
            findInScript);
      this.sourcePanel.getXmlPanel().getTreeComponent().addViewPopupAction(
            findInScript);

      // Gives the mapper component the source panel, which it uses for variables.
      this.scriptPanel.getMapperComponent().setVariables(
            this.sourcePanel);
   }

   /**
    * Validates against the target panel's document only if its MIME type is application/x-xsd+xml
    * and it has content. A location ending in .xsd is used by file path when that file exists,
    * otherwise through a URL when the location parses as one. A .xsd location that is neither
    * produces no check, and so does a location with another ending. With no location, the
    * in-memory document is used if XsltUtil accepts it as a schema. When the target holds no
    * schema, this falls back to the result document's own DTD or schema reference. For example, a
    * target loaded from an existing local order.xsd is checked by that file's path.
    */
   public void checkResultPanelDocumentAgainstSchema()
         throws VelnonexException, MalformedURLException {
      XmlPanel resultXmlPanel = getResultPanel().getXmlPanel();
      XmlPanel targetXmlPanel = getTargetPanel();
      Document targetPanelDoc = null;
      if (targetXmlPanel.getDataMimeType().equals("application/x-xsd+xml")) {
         targetPanelDoc = targetXmlPanel.getDocument();
      }
      // the targetPanel has a schema document
      if (targetPanelDoc != null && targetPanelDoc.hasContent()) {
         String fileEnding = ".xsd";
         if (targetXmlPanel.getLocationURI() != null
               && targetXmlPanel.getLocationURI().getPath().endsWith(
                     ".xsd")) {
            // it is a local stored file
            if (new File(targetXmlPanel.getLocationURI().getPath())
                  .exists()) {
               String path = targetXmlPanel.getLocationURI().getPath();
               // test it against the resulted document
XsltUtil.checkDocumentAgainstDtdOrSchema(resultXmlPanel.getDocument(),
                     path);
            }
            // it is a online stored file
            else if (UrlUtil.isURL(targetXmlPanel.getLocationURI()
                  .toString())) {
               // A remote schema is passed as an InputSource read from the URL, not as a path.
               InputSource inSource = XsltUtil.getInputSource(new URL(
                     targetXmlPanel.getLocationURI().toString()));
               // test the resulted document
XsltUtil.checkDocumentAgainstDtdOrSchema(resultXmlPanel.getDocument(),
                     inSource);
            }
         }
         // it isn't a local or online stored file
         else if (targetXmlPanel.getLocationURI() == null
               && XsltUtil.isSchema(targetPanelDoc)) {
            // An unsaved schema is serialized to a stream so that it can be used as the validation
            // source.
            InputStream ba = XmlUtil.documentToInputStream(targetPanelDoc);
            InputSource inSource = new InputSource(ba);
XsltUtil.checkDocumentAgainstDtdOrSchema(resultXmlPanel.getDocument(),
                  inSource);
         }
      }
      // the targetPanel hasn't a schema document
      else {
XsltUtil.checkDocumentAgainstDtdOrSchema(resultXmlPanel, resultXmlPanel
               .getDocument());
      }
   }

   /**
    * Reads the mapper options from the workspace and pushes them into the renderers. Source colors
    * go to the mapper's source columns and to the source tree, and target colors to the mapper's
    * target columns and to the target tree. Node age colors and age handling go to the source,
    * target and mapper trees. The command color and background go to the mapper's
    * XslTreeCellRenderer.
    */
   private void setWorkspaceProperties() {
      ISXslTreeTable xslTreeTable = this.scriptPanel.getMapperComponent();
      Color source = WorkSpace
            .getColorProperty(XsltMapperOptions.TableSourceForeground);
      Color sourceBackground = WorkSpace
            .getColorProperty(XsltMapperOptions.TableSourceBackground);
      xslTreeTable.setSourceColors(source, Colors.backgroundColor,
            sourceBackground);
      Color target = WorkSpace
            .getColorProperty(XsltMapperOptions.TableTargetForeground);
      Color targetBackground = WorkSpace
            .getColorProperty(XsltMapperOptions.TableTargetBackground);
      xslTreeTable.setTargetColors(target, Colors.backgroundColor,
            targetBackground);
      // The grid color is applied whether or not the grid is shown.
      boolean grid = WorkSpace.getBooleanProperty(XsltMapperOptions.TableGrid);
      xslTreeTable.setGridColor(WorkSpace
            .getColorProperty(XsltMapperOptions.TableGridColor));
      xslTreeTable.setShowGrid(grid);
      Color newNodeColor = WorkSpace.getColorProperty(XsltMapperOptions.NodeNewColor);
      Color modifiedNodeColor = WorkSpace.getColorProperty(XsltMapperOptions.NodeModifiedColor);
      this.sourcePanel.getXmlPanel().getTreeComponent()
            .getXmlTreeCellRenderer().setColors(source,
                  Colors.backgroundColor, sourceBackground);
      this.sourcePanel.getXmlPanel().getTreeComponent()
      .getXmlTreeCellRenderer().setAgeNodeColors(newNodeColor, modifiedNodeColor);
      this.targetPanel.getTreeComponent().getXmlTreeCellRenderer()
            .setColors(target, Colors.backgroundColor, targetBackground);
      this.targetPanel.getTreeComponent().getXmlTreeCellRenderer()
      .setAgeNodeColors(newNodeColor, modifiedNodeColor);
      this.scriptPanel.getMapperComponent().getXmlTree()
      .getXmlTreeCellRenderer().setAgeNodeColors(newNodeColor, modifiedNodeColor);

      boolean markchanges = WorkSpace.getBooleanProperty(XsltMapperOptions.MarkChangedAndNewNodes);
      this.sourcePanel.getXmlPanel().getTreeComponent().getTreeModel().setNodeAgehandling(markchanges);
      this.targetPanel.getTreeComponent().getTreeModel().setNodeAgehandling(markchanges);
      this.scriptPanel.getMapperComponent().getXmlTree()
      .getTreeModel().setNodeAgehandling(markchanges);

      Color commandColor = WorkSpace
            .getColorProperty(XsltMapperOptions.CommandColor);
      ((XslTreeCellRenderer) this.scriptPanel.getMapperComponent()
            .getXmlTree().getXmlTreeCellRenderer())
            .setCommandsColor(commandColor);

      Color commandBackground = WorkSpace
            .getColorProperty(XsltMapperOptions.CommandBackground);
      // When the background toggle is off, null is passed instead of the configured command
      // background.
      if (WorkSpace
            .getBooleanProperty(XsltMapperOptions.ToggleCommandBackground) == false) {
         commandBackground = null;
      }
      ((XslTreeCellRenderer) this.scriptPanel.getMapperComponent()
            .getXmlTree().getXmlTreeCellRenderer())
            .setCommandsBackground(commandBackground);
   }

   /**
    * Collects the paths in treeToMark that the trace info links to nodeToSearch.
    *
    * @param script true if nodeToSearch is a script node and source nodes are
    * marked, false if nodeToSearch is a source node and script nodes are marked.
    */
   private List<TreePath> traceToFind(XmlTree treeToMark, NamespaceAware nsaToMark,
         XmlTree treeToGetFrom, NamespaceAware nsaToGetFrom, DebugInfo info,
         Node nodeToSearch, boolean script) {
      // Marks are collected in trace order; the same node can be added more than once.
      List<TreePath> mark = new ArrayList<>();
      XmlTreeModel treeModel = treeToMark.getTreeModel();
      Document treeToGetFromDocument = treeToGetFrom.getXml();
      // The searched node's non-unique path; the non-unique branch below matches trace entries
      // against it.
      String pathToSearch = nsaToMark.getChangedPathToRoot(nodeToSearch, false);
      // Each trace entry pairs a script XPath with a source XPath.
      for (Iterator<DebugInfo.Paths> it = info.getPathsStack().iterator(); it
         .hasNext();) {
         DebugInfo.Paths paths = it.next();
         // matching namespaces
         nsaToMark.add(nsaToGetFrom);
         nsaToGetFrom.add(nsaToMark);
         nsaToMark.getNamespacesByPrefix().putAll(
               info.getNamespaces());
         // Resolves the side of the entry that belongs to the searched tree: the script path when
         // script is true, otherwise the source path.
         Node node = nsaToMark.getXPath(
               script ? paths.script : paths.source).selectSingleNode(treeToGetFromDocument);
         // A text or CDATA hit is replaced by its parent element, the level at which the trees
         // hold nodes.
         if (node != null
               && (node.getNodeType() == Node.TEXT_NODE || node
               .getNodeType() == Node.CDATA_SECTION_NODE)) {
            node = node.getParent();
         }
         // For a unique entry, the hit's unique path is re-evaluated, and the opposite path is
         // marked only if that path selects exactly the searched node (identity comparison).
         if (paths.isUnique()) {
            if (node != null) {
               String uniquePath = nsaToMark.getChangedPathToRoot(node,
                     true);
               Node uniquePathNode = nsaToGetFrom.getXPath(uniquePath)
                     .selectSingleNode(nsaToGetFrom.getDocument());
               if (nodeToSearch == uniquePathNode) {
                  Node markNode = nsaToMark.getXPath(
                        script ? paths.source : paths.script).selectSingleNode(nsaToMark.getDocument());
                  // An XPath that selects the document itself is replaced by the root element,
                  // which is the top node the tree model can map.
                  if (markNode == markNode.getDocument()) {
                     markNode = markNode.getDocument().getRootElement();
                  }
                  XmlTreeNode treeNode = treeModel.getTreeNode(markNode);
                  mark.add(new TreePath(treeNode.getPath()));
               }
            }
         } else { // not unique
            // For a non-unique entry, the match is by equal non-unique path strings rather than by
            // identity, so the entry matches every node that shares the searched node's path.
            if (null != node && node.getNodeType() == Node.DOCUMENT_NODE) {
               node = ((Document) node).getRootElement();
            }
            String path = nsaToMark.getChangedPathToRoot(node, false);
            if (pathToSearch.equals(path)) {
               // Marking in the source marks every node the source XPath selects; marking in the
               // mapper marks only the single node of the script XPath.
               if (script) {
                  // set selections
                  for (Iterator<?> jt = nsaToMark.getXPath(paths.source)
                   .selectNodes(nsaToMark.getDocument())
                   .iterator(); jt.hasNext();) {
                     Node jNode = (Node) jt.next();
                     if (jNode == jNode.getDocument()) {
                        jNode = jNode.getDocument().getRootElement();
                     }
                     XmlTreeNode treeNode = treeModel.getTreeNode(jNode);
                     mark.add(new TreePath(treeNode.getPath()));
                  }
               } else { // mark in mapper
                  Node  uniquePathNode = nsaToMark.getXPath(paths.script).selectSingleNode(nsaToMark.getDocument());
                  XmlTreeNode treeNode = treeModel.getTreeNode(uniquePathNode );
                  mark.add(new TreePath(treeNode.getPath()));
               }
            }
         }
      }
      // Beeps when nothing matched; the empty list is still returned.
      if (mark.isEmpty()) {
         Toolkit.getDefaultToolkit().beep();
      }
      return mark;
   }



   private void findScriptPatternInSource() {
      // The busy state is switched off in finally, so an exception during the search does not
      // leave it on.
      IBISConfigurationSuite.longRunner(true, true);
      try {
         final XmlTree sourceTree = this.sourcePanel.getXmlPanel().getTreeComponent();
         // Clears the source selection first, so only the found nodes end up selected.
         sourceTree.setSelectionRow(-1);
         TreePath[] paths = this.scriptPanel.getMapperComponent().getXmlTree().getSelectionPaths();
         if (paths != null) {
            // Old marks are reset only when the mapper has a selection; otherwise they stay, and
            // the tree still scrolls to them below.
            sourceTree.markReset();
            for (int i = 0; i < paths.length; ++i) {
               Node commandNode = ((XmlProcessingTreeNode) (paths[i]).getLastPathComponent()).getXmlNode();
               Document scriptDocument = commandNode.getDocument();
               // Trace info is fetched for each selected script node's document together with the
               // source panel; a null result skips that node without marking anything.
               DebugInfo info = XsltTraceProcessor.getInstanceTraceAll().getInfo(
                     scriptDocument, this.sourcePanel);
               if (info != null) {
                  List<TreePath> mark =
                     traceToFind(sourceTree,
                           this.sourcePanel.getXmlPanel().getNamespaceAware(),
                           this.scriptPanel.getMapperComponent().getXmlTree(),
                           this.scriptPanel.getNamespaceAware(), info,
                           commandNode, true);
                  sourceTree.markNodes(mark);
                  sourceTree.addSelectionPaths(mark.toArray(new TreePath[0]));

               }
            }
         }
         sourceTree.scrollToMarked();
      } finally {
         IBISConfigurationSuite.longRunner(false, true);
      }
   }

   /**
    * Mirror of findScriptPatternInSource: source selections mark mapper nodes. The trace is always
    * taken from the script panel's document, and scrolling happens only when the source has a
    * selection.
    */
   private void findSourceUseInScript() {
      IBISConfigurationSuite.longRunner(true, true);
      try {
         final XmlTree mapperTree = this.scriptPanel.getMapperComponent().getXmlTree();
         mapperTree.setSelectionRow(-1);
         TreePath[] paths = this.sourcePanel.getXmlPanel().getTreeComponent().getSelectionPaths();
         if (paths != null) {
            mapperTree.markReset();
            for (int i = 0; i < paths.length; ++i) {
               Node sourceNode = ((XmlProcessingTreeNode) (paths[i])
                     .getLastPathComponent()).getXmlNode();
               Document scriptDocument = this.scriptPanel.getDocument();
               DebugInfo info = XsltTraceProcessor.getInstanceTraceAll().getInfo(
                     scriptDocument, this.sourcePanel);
               if (info != null) {
                  List<TreePath> mark =
                     traceToFind(mapperTree,
                           this.scriptPanel.getNamespaceAware(),
                           this.sourcePanel.getXmlPanel().getTreeComponent(),
                           this.sourcePanel.getXmlPanel().getNamespaceAware(), info,
                           sourceNode, false);
                  mapperTree.markNodes(mark);
                  mapperTree.addSelectionPaths(mark.toArray(new TreePath[0]));

               }
            }
            mapperTree.scrollToMarked();
         }
      } finally {
         IBISConfigurationSuite.longRunner(false, true);
      }
   }

   /**
    * Marks and selects every source node that the trace references. A unique entry marks its node;
    * a non-unique entry marks every node that shares that node's non-unique path. Any Throwable is
    * logged and swallowed, and the busy state is cleared in finally.
    */
   public void markMappedSourceNodes() {
      try {
         IBISConfigurationSuite.longRunner(true, true);
         Document sourceDocument = this.sourcePanel.getXmlPanel().getDocument();
         XmlTree tree = this.sourcePanel.getXmlPanel().getTreeComponent();
         tree.setSelectionRow(-1);
         XmlTreeModel treeModel = tree.getTreeModel();
         ArrayList<TreePath> markedNodes = new ArrayList<>();
         NamespaceAware nsaScript = this.scriptPanel.getNamespaceAware();
         NamespaceAware nsaSource = this.sourcePanel.getXmlPanel().getNamespaceAware();
         // Only the source side receives the script namespaces here, unlike traceToFind, which
         // merges both ways.
         nsaSource.add(nsaScript);
         DebugInfo debugInfo = XsltTraceProcessor.getInstanceTraceAll().getInfo(this.scriptPanel.getDocument(), sourcePanel);
         if (debugInfo != null) {
            nsaSource.getNamespacesByPrefix().putAll(debugInfo.getNamespaces());
            for (DebugInfo.Paths paths: debugInfo.getPathsStack()) {
               Node node = nsaSource.getXPath(paths.source).selectSingleNode(nsaSource.getDocument());
               // A source XPath that selects the document maps to the root element, because the
               // tree model has no node for the document.
               if (node == sourceDocument) {
                  node = sourceDocument.getRootElement();
               }
               if (paths.isUnique()) {
                  markedNodes.add(new TreePath(treeModel.getTreeNode(node).getPath()));
               } else {
                  List<?> list = sourcePanel.getXmlPanel().getNamespaceAware().getChangedXPathToRoot(node, false).selectNodes(sourceDocument);
                  for (Iterator<?> sources = list.iterator() ; sources.hasNext(); ) {
                     Node some = (Node)sources.next();
                     markedNodes.add(new TreePath(treeModel.getTreeNode(some).getPath()));
                  }
               }
            }
            // Old marks are replaced only when trace info exists; without it the previous marks
            // and the cleared selection remain.
            tree.markReset();
            tree.markNodes(markedNodes);
            tree.addSelectionPaths(markedNodes.toArray(new TreePath[0]));
         }
      } catch (Throwable e) {
         TRACER.warn("markMappedSourceNodes", e);
      } finally {
         IBISConfigurationSuite.longRunner(false, true);
      }

   }

   /**
    * Any workspace property change, whatever its name, re-applies all mapper colors and node-age
    * settings.
    */
   public void propertyChange(final PropertyChangeEvent evt) {
      setWorkspaceProperties();
   }

}
