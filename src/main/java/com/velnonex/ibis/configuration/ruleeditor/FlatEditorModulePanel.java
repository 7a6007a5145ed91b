/*
 * Adapts the shared rule editor panel to flat-file layouts, which have message, segment and
 * element nodes. It adds an Excel export entry to the export submenu and uses the flat-schema
 * wizard for schema export. It also adds toolbar buttons and a target-tree popup for adding
 * segments and elements and moving nodes, and builds a card-based properties panel whose cards are
 * bound to the target tree. The same command keys serve as action commands and language-string
 * keys, and actionPerformed handles only the Excel export, passing every other command to the
 * superclass. Loading a document fills in a default left alignment on its Element nodes, and
 * newRule builds an empty Flatfile root and loads it the same way.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel.ExcelReportWizard;
import com.velnonex.ibis.configuration.ruleeditor.wizards.exports.schema.W3CXMLFlatSchemaWizard;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class FlatEditorModulePanel extends RuleEditorModulePanel {
    private static final IBISTracer TRACER = IBISTracer.getTracer(FlatEditorModulePanel.class);

    private static final String ICON_EXCEL = IconConstants.FILE_EXCEL;

    private static final String TITLE_MESSAGE_PROPERTIES_PANEL = "REPropTitleMessage";

    /**
     * Each command key is used as the action command of its menu item or button, and as the key
     * for its localized label through getLangString.
     */
    private static final String CMD_EXPORT_TO_EXCEL   = "REExportToExcel";
    private static final String CMD_ADD_EDI_SEGMENT   = "REAddS";
    private static final String CMD_ADD_EDI_ELEMENT   = "REAddE";
    private static final String CMD_MOVE_UP           = "REMoveUp";
    private static final String CMD_MOVE_DOWN         = "REMoveDown";

    public FlatEditorModulePanel(int type) {
        super(type);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        TRACER.debug("actionPerformed()");

        // Only the Excel export is handled here, so the add and move commands registered below
        // still reach the superclass handler.
        final String sourceText = getSourceText(event);

        if (CMD_EXPORT_TO_EXCEL.equals(sourceText)) {
            generateExcelReport();
        } else {
            super.actionPerformed(event);
        }
    }

    @Override
    public JMenuItem createExportToTemplateMenuItem() {
        final ImageIcon export2TemplateIcon = ImageServer.getInstance().getImageIcon("16x16/colored/fc_xml_16.png");
        return ISMenu.createCommandMenuItem(this, "REExportFlatTemplate", export2TemplateIcon);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel#addExportSubMenuToTarget()
     */
    @Override
    public void addExportSubMenuToTarget() {
        // The inherited export items are added first, and the Excel item is added after them.
        super.addExportSubMenuToTarget();
        final JMenuItem export2Excel = createExportToExcelMenuItem();
        addMenuItemToTarget(export2Excel);
    }

    private JMenuItem createExportToExcelMenuItem() {
        final ImageIcon excelIcon = ImageServer.getInstance().getImageIcon(ICON_EXCEL);
        return ISMenu.createCommandMenuItem(this, CMD_EXPORT_TO_EXCEL, excelIcon);
    }

    private void generateExcelReport() {
        // The wizard opens only when the target tree validates; otherwise this method does nothing
        // further.
        final boolean isValid = validateRuleTree(targetTree);

        if (isValid) {
            String path = null;
            // The default report path joins the file chooser's last directory with the current
            // target file name, so /data and ORDERS.xml give /data/ORDERS.xml.
            path = IBISFileChooser.getLastDirectory().getAbsolutePath() + File.separator + targetFileName;

            ExcelReportWizard wizard = new ExcelReportWizard(targetTree, path);
            wizard.showWizard();
        }
    }

    @Override
    protected void openSchemaWizard(final String schemaPath, final Document ruleDoc, final Document envDoc, final Document qualifier, final Properties props) {
        // The flat-schema wizard takes the place of the superclass's schema export for this panel.
        W3CXMLFlatSchemaWizard wizard = new W3CXMLFlatSchemaWizard(schemaPath, ruleDoc, envDoc, qualifier, props);
        wizard.showWizard();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel#addEDISpecialToolBar(java.awt.event.ActionListener, javax.swing.JToolBar)
     */
    @Override
    public void addEDISpecialToolBar(ActionListener listener, JToolBar toolBar) {
        IBISToolBarHelper toolBarHelper = IBISToolBarHelper.getInstance();
        // A leading separator is added only when the toolbar already holds buttons, so an empty
        // toolbar does not start with one.
        if (toolBar.getComponentCount() > 0) {
            toolBar.addSeparator();
        }
        // Each button is built uncached, with its command's localized text and the command key
        // itself, and uses this panel as its listener so clicks come back through actionPerformed.
        toolBar.add(toolBarHelper.getToolBarButtonNoCache("16x16/xml_add_segment.png", getLangString(CMD_ADD_EDI_SEGMENT), CMD_ADD_EDI_SEGMENT, this, true));
        toolBar.add(toolBarHelper.getToolBarButtonNoCache("16x16/xml_add_element.png", getLangString(CMD_ADD_EDI_ELEMENT), CMD_ADD_EDI_ELEMENT, this, true));
        toolBar.addSeparator();
        toolBar.add(toolBarHelper.getToolBarButtonNoCache(IconConstants.RULE_ARROW_UP, getLangString(CMD_MOVE_UP), CMD_MOVE_UP, this, true));
        toolBar.add(toolBarHelper.getToolBarButtonNoCache(IconConstants.RULE_ARROW_DOWN, getLangString(CMD_MOVE_DOWN), CMD_MOVE_DOWN, this, true));
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel#createOpenSourceFromServerMenuItem()
     */
    @Override
    protected JMenuItem createOpenSourceFromServerMenuItem() {
        // Not supported by a flat file
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel#showTargetTreePopupMenu(java.awt.event.MouseEvent)
     */
    @Override
    protected void showTargetTreePopupMenu(MouseEvent evt) {
        // Both selection flags are read once when the menu opens and are passed to the two add
        // items, so adding a segment depends on a selected message node and adding an element
        // depends on a selected segment node.
        final boolean isMessageSelected = targetTree.isMessageNodeSelected();
        final boolean isSegmentSelected = targetTree.isSegmentNodeSelected();
        final ISPopupMenu popup = new ISPopupMenu();
        final ImageIcon iconMoveUp = ImageServer.getInstance().getImageIcon(ICON_MOVE_UP);
        final ImageIcon iconMoveDown = ImageServer.getInstance().getImageIcon(ICON_MOVE_DOWN);
        final ImageIcon iconExpand = ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_expand_16.png");
        final ImageIcon iconCollapse = ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_collapse_16.png");
        // The key strokes are only displayed next to the entries here: Alt+Up, Alt+Down,
        // Ctrl+Right and Ctrl+Left.
        popup.addCommandMenuItem(this, FlatEditorModulePanel.CMD_MOVE_UP, iconMoveUp, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK));
        popup.addCommandMenuItem(this, FlatEditorModulePanel.CMD_MOVE_DOWN, iconMoveDown, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
        popup.addCommandMenuItem(this, "XmlTreeExpand", iconExpand, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK));
        popup.addCommandMenuItem(this, "XmlTreeCollapse", iconCollapse, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK));
        popup.addSeparator();
        final ImageIcon iconSegment = ImageServer.getInstance().getImageIcon("16x16/xml_add_segment.png");
        final ImageIcon iconElement = ImageServer.getInstance().getImageIcon("16x16/xml_add_element.png");
        popup.addCommandMenuItem(this, FlatEditorModulePanel.CMD_ADD_EDI_SEGMENT, iconSegment, isMessageSelected);
        popup.addCommandMenuItem(this, FlatEditorModulePanel.CMD_ADD_EDI_ELEMENT, iconElement, isSegmentSelected);
        popup.addSeparator();
        final ImageIcon iconCut = ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png");
        final ImageIcon iconCopy = ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png");
        final ImageIcon iconPaste = ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png");
        popup.addCommandMenuItem(this, "Cut", iconCut);
        popup.addCommandMenuItem(this, "Copy", iconCopy);
        popup.addCommandMenuItem(this, "Paste", iconPaste);

        popup.addSeparator();
        final ImageIcon iconRemove = ImageServer.getInstance().getImageIcon(ICON_REMOVE);
        // Delete with no modifier is shown as the shortcut for Remove.
        popup.addCommandMenuItem(this, "Remove", iconRemove, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        // The menu opens at the click position, relative to the component that received the click.
        popup.show(evt.getComponent(), evt.getX(), evt.getY());
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel#initPropertiesPanel()
     */
    @Override
    protected void initPropertiesPanel() {
        // With a CardLayout only one card is visible at a time, and the strings "Help panel",
        // "Message panel" and so on are the names used to select each card.
        propPanel.setLayout(new CardLayout());
        initHelpPanel();
        propPanel.add(wrap(hPanel), "Help panel");
        // Each init call assigns its panel field, so it must run before setControlTree and add use
        // that field.
        initMessagePropPanel();
        mPanel.setControlTree(targetTree);
        propPanel.add(wrap(mPanel), "Message panel");
        initSegmentPropPanel();
        sPanel.setControlTree(targetTree);
        propPanel.add(wrap(sPanel), "Segment panel");
        initElementPropPanel();
        ePanel.setControlTree(targetTree);
        propPanel.add(wrap(ePanel), "Element panel");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel#initMessagePropPanel()
     */
    @Override
    protected void initMessagePropPanel() {
        // The message card uses the flat message layout, and its title comes from the
        // REPropTitleMessage language key.
        mPanel = new PropertiesPanel(getLangString(TITLE_MESSAGE_PROPERTIES_PANEL), getType());
        mPanel.initFlatMessageLayout();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel#setDocument(org.dom4j.Document, int, java.lang.String, org.dom4j.Document, boolean)
     */
    @Override
    public boolean setDocument(Document doc, int type, String filename, Document qualifier, boolean doValidation) {
        // The caller's filename is ignored and the fixed name "_my_ibis_flatfile_layout" is passed
        // instead, and the superclass result is returned unchanged; doc must be non-null because
        // its root is read next.
        boolean result = super.setDocument(doc, type, "_my_ibis_flatfile_layout", qualifier, doValidation);
        // Default alignments are added after the superclass call, on the same document object.
        addAlignmentAttributes(doc.getRootElement());
        return result;
    }

    /**
     * Recursion stops at Element nodes and descends into every other child: in Flatfile > Segment
     * > Element, the Segment is searched and its Element receives the default.
     */
    private void addAlignmentAttributes(Element node) {
        List<Element> elements = node.elements();
        for (Element element: elements) {
            final String elementName = element.getQName().getName();
            if (elementName.equals("Element")) {
                addAlignmentAttribute(element);
            } else {
                addAlignmentAttributes(element);
            }
        }
    }

    /**
     * A missing align attribute is added as left, and an existing one is reset to left only when
     * StringUtil.isNotSet reports it unset, so a value such as right is kept.
     */
    private void addAlignmentAttribute(Element element) {
        Attribute attrAlign = element.attribute("align");

        if (attrAlign == null) {
            element.addAttribute("align", "left");
        } else {
            String value = attrAlign.getValue();
            if (StringUtil.isNotSet(value)) {
                attrAlign.setValue("left");
            }
        }
    }

    @Override
    public String getPluginName() {
        return "Flat Rule Editor";
    }

    @Override
    protected String createFileName(Element ruleElement) {
        // The file name comes from the root's type attribute, with "--" when that attribute is
        // missing, so type New-Flatfile gives New-Flatfile.xml and a null element gives
        // FLAT-RULE-FILE.xml.
        String name = "";

        if (ruleElement != null) {
            String type = ruleElement.attributeValue("type", "--");
            name += type;
        } else {
            name += "FLAT-RULE-FILE";
        }

        name += ".xml";
        return name;
    }

    @Override
    protected void newRule() {
        // A Flatfile root is the name LicenseUtil.validateRuleAgainstLicense exempts from EDI
        // license checks.
        Element root = DocumentHelper.createElement("Flatfile");
        root.addAttribute("layout", "flatfile");
        root.addAttribute("type", "New-Flatfile");

        // The new document is loaded as type 1 with no qualifier and no validation, and because
        // setDocument replaces the name it is given, the real target name New-Flatfile.xml is set
        // only after a successful load.
        if (setDocument(DocumentHelper.createDocument(root), 1, createFileName(root), null, false)) {
            setTargetFileName(createFileName(root));
        }
    }

    @Override
    protected void promote() {
        // nothing to do for flat files
    }

    @Override
    protected void demote() {
        // nothing to do for flat files
    }
}
