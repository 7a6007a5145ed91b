/*
 * Attaches an error table below an XmlPanel and keeps it in step with the panel's document.
 * Whenever the panel fires "xml_panel_content_changed", mayHideErrorTable checks whether the root
 * element is named Validation. If it is, the table is shown and filled through ValidationResult
 * and ErrorTable.setErrorsElement; otherwise the table and its title are hidden. Selecting a table
 * row calls selectXPath, which maps the error's XPath under /Validation/OriginalDocument, switches
 * the panel to tree view and searches for it. initialize() must run after wrappedXmlPanel is
 * assigned, which every constructor does.
 */
package com.velnonex.ibis.configuration.utils.validation;

import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.XPath;

/**
 * Wraps a {@link XmlPanel} and adds a panel with a {@link ErrorTable} below the {@link XmlPanel}. The table
 * shows all errors of the document shown in the {@link XmlPanel}.<br>
 * This wrapper can be used, to add an error table just to a {@link XmlPanel} or to create a new subclass of {@link XmlPanel}
 * with an error table.<br>
 * For both cases you should use the {@link #createWrappedXmlPanel()} methods. To subclass {@link XmlPanel} follow, the steps below.<br>
 * <ol>
 * <li>Create a new class and subclass {@link XmlPanel}</li>
 * <li>Make all constructors protected</li>
 * <li>Override the method createXmlPanel(String,Color,Color,Color)</li>
 * <ul>
 * <li>Create the {@link XmlValidationPanelWrapper} as local variable</li>
 * <li>Put the following code snippet at the end of the created {@link XmlPanel}
 * <br>
 * 
 * <pre>
 * xmlPanel.addPropertyChangeListener("xml_panel_content_changed", new PropertyChangeListener() {
 * 
 *   public void propertyChange(final PropertyChangeEvent evt) {
 *     if(wrapper.isErrorTableVisible()) {
 *       getSplitPane().setResizeWeight(0.75D);
 *       getSplitPane().resetToPreferredSizes();
 *     } else {
 *       getSplitPane().setResizeWeight(0.5D);
 *       getSplitPane().resetToPreferredSizes();
 *     }
 *   }
 * });
 * 
 * </pre>
 * 
 * </li>
 * <li>return the created {@link XmlPanel}</li>
 * </ul>
 * </ol>
 * After subclassing you can create instances of the sub-class and don't have to
 * distinguish between a variables panel or not.<br>
 * You can create an instance as usual or use the provided
 * {@link #createWrappedXmlPanel()} methods, to create an instance of the base {@link XmlPanel} class.<br>
 */
public class XmlValidationPanelWrapper {

  /**
   * Debug messages are guarded with isDebugEnabled so no tracing work is done when debug is off.
   */
  private static IBISTracer Tracer = IBISTracer.getTracer(XmlValidationPanelWrapper.class);

  /**
   * This is the {@link XmlPanel} that is wrapped <i>inside</i> this
   * {@link XmlValidationPanelWrapper}.
   */
  protected final XmlPanel wrappedXmlPanel;

  /**
   * The table showing all errors of a validated document
   */
  protected ErrorTable _errorTable = null;

  /**
   * the panel that holds the {@link #_errorTable} plus the title 'Error Table'
   */
  protected JPanel _errorPanel = null;

  /**
   * The title displayed above the error table
   */
  private GradientTitlePanel fErrorTableTitle = null;

  /**
   * Wraps the given xml panel and adds an error table to it.
   * 
   * @param wrappedXmlPanel
   *          the xml panel to be wrapped
   */
  public XmlValidationPanelWrapper(XmlPanel wrappedXmlPanel) {
    // The panel is assigned before initialize(), because initialize() adds the error panel and the
    // listener to it.
    this.wrappedXmlPanel = wrappedXmlPanel;
    initialize();
  }

  /**
   * @see #XmlValidationPanelWrapper()
   */
  public static XmlPanel createWrappedXmlPanel() {
    // The wrapper is discarded here, but the listeners it registers on the panel refer to it and
    // keep it working.
    return new XmlValidationPanelWrapper().getWrappedXmlPanel();
  }

  /**
   * @see #XmlValidationPanelWrapper(String)
   */
  public static XmlPanel createWrappedXmlPanel(String title) {
    return new XmlValidationPanelWrapper(title).getWrappedXmlPanel();
  }

  /**
   * @see #XmlValidationPanelWrapper(String, Color, Color, Color)
   */
  public static XmlPanel createWrappedXmlPanel(String title, Color foregroundColor, Color backgroundColor, Color secondBackground) {
    return new XmlValidationPanelWrapper(title, foregroundColor, backgroundColor, secondBackground).getWrappedXmlPanel();
  }

  /**
   * Creates a new {@link XmlValidationPanelWrapper} instance containing a newly created {@link XmlPanel} instance with an empty title.
   */
  protected XmlValidationPanelWrapper() {
    // Each protected constructor first creates its own XmlPanel and then calls initialize(), in
    // the same order as the public constructor.
    this.wrappedXmlPanel = new XmlPanel("");
    initialize();
  }

  /**
   * Creates a new {@link XmlValidationPanelWrapper} instance containing a newly created {@link XmlPanel} instance.
   * 
   * @param title
   *          the title of this xmlPanel
   */
  protected XmlValidationPanelWrapper(String title) {
    this.wrappedXmlPanel = new XmlPanel(title);
    initialize();
  }

  /**
   * Creates a new {@link XmlValidationPanelWrapper} instance containing a newly created {@link XmlPanel} instance.
   * 
   * @param title
   *          The title caption
   * @param foregroundColor
   *          the foreground color of the title section
   * @param backgroundColor
   *          the focused background color of the title section
   * @param secondBackground
   *          the unfocused background color of the title section
   */
  protected XmlValidationPanelWrapper(String title, Color foregroundColor, Color backgroundColor, Color secondBackground) {
    this.wrappedXmlPanel = new XmlPanel(title, foregroundColor, backgroundColor, secondBackground);
    initialize();
  }

  public XmlPanel getWrappedXmlPanel() {
    return wrappedXmlPanel;
  }

  /**
   * Creates the panel that contains the error table; selecting an error selects its XPath in the xml panel.
   * 
   * @return the error table panel.
   */
  private JPanel createErrorTablePanel() {
    // The title is not added here; it is added only by hideErrorTableTitle(false).
    _errorPanel = new JPanel(new BorderLayout(0, 0));
    _errorTable = new ErrorTable();
    _errorTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped, so a drag selection triggers only one search, at the end.
        if (!e.getValueIsAdjusting()) {
          int rowIdx = _errorTable.getSelectedRow();
          // The row index is -1 when the selection is cleared, for example when setErrorsElement
          // deletes all rows.
          if (rowIdx == -1) {
            return;
          }
          ErrorTableRow row = ((ErrorTableModel) _errorTable.getBaseTableModel()).getRow(rowIdx);
          if (row != null) {
            selectXPath(row.getXPath());
          }
        }
      }
    });
    // The panel holds the table wrapped in a TableDecorator rather than the bare table.
    TableDecorator decorator = new TableDecorator(_errorTable, 4);
    _errorPanel.add(decorator, BorderLayout.CENTER);

    return _errorPanel;
  }

  /**
   * Hide the title of the error table
   */
  public void hideErrorTableTitle(boolean hide) {
    if (_errorPanel == null) {
      return;
    }
    // The title is removed first, so repeated calls with false never add it twice. Removing a
    // component that is not a child leaves the container unchanged.
    _errorPanel.remove(getErrorTableTitle());
    if (hide) {
      // When hidden, the title is replaced by a gray line border.
      _errorPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    } else {
      _errorPanel.add(getErrorTableTitle(), BorderLayout.NORTH);
    }
  }

  /**
   * Creates the title of the error table
   * 
   * @return the title panel
   */
  private Component getErrorTableTitle() {
    // The title is created lazily and only once, so the remove and add calls in
    // hideErrorTableTitle always act on the same instance.
    if (fErrorTableTitle == null) {

      fErrorTableTitle = new GradientTitlePanel(BasePanel.getLangString("ValidatorErrorTable")) {
        public String getComponentName() {
          return "ValidationErrorTable";
        }
      };

    }
    return fErrorTableTitle;
  }

  /**
   * Enables/disables the visibility of the error table
   * @param hide if true the error table is hidden
   */
  public void hideErrorTable(boolean hide) {
    // Does nothing until the error panel exists. The title is toggled together with the panel.
    if (_errorPanel != null) {
      _errorPanel.setVisible(!hide);
      hideErrorTableTitle(hide);
    }
  }

  protected void initialize() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("construct panel");
    }

    // The error panel is placed in the SOUTH position of the wrapped panel, below its existing
    // content.
    getWrappedXmlPanel().add(createErrorTablePanel(), BorderLayout.SOUTH);

    // add a listener for setting the document to synch the table for
    // instant error selection
    getWrappedXmlPanel().addPropertyChangeListener("xml_panel_content_changed", new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        try {
          // Any exception while checking or filling hides the table, so a failed document never
          // leaves an error table visible.
          mayHideErrorTable(getWrappedXmlPanel().getDocument());
        } catch (Exception e) {
          hideErrorTable(true);
        }
      }
    });
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("init complete");
    }

  }

  /**
   * Tests the root-Element of the XMLDocument to check, if it holds a validation result
   * 
   * @param document
   * @return true if the root element is named "Validation"
   */
  private boolean isValidationDocument(Document document) {
    // A missing document or missing root element counts as "not a validation".
    if (document == null) {
      return false;
    }

    Element rootElement = document.getRootElement();
    if (rootElement == null) {
      return false;
    }

    // The comparison is exact and case-sensitive.
    return rootElement.getName().equals("Validation");
  }

  /**
   * Selects an XPath inside the current tree and switches to the treeView.
   * 
   * @param xPath
   *          the xPath to be selected in the panel
   */
  void selectXPath(String xPath) {
    // Without an XPath, the first child element of OriginalDocument is selected. For example,
    // "/a[1]/b[2]" becomes "/Validation/OriginalDocument/a[1]/b[2]", which points into the
    // embedded original document.
    String myXPath = "/Validation/OriginalDocument/*[1]";
    if (StringUtil.isSet(xPath)) {
      myXPath = "/Validation/OriginalDocument" + xPath;
    }
    try {
      XPath docXPath = DocumentHelper.createXPath(myXPath);
      // set namespaces to xpath expression
      docXPath.setNamespaceURIs(getWrappedXmlPanel().getNamespaceAware().getNamespacesByPrefix());

      // The view is switched to the tree before searching, so the match is shown where it can be
      // selected.
      getWrappedXmlPanel().setView("tree");
      getWrappedXmlPanel().search(docXPath);
    } catch (InvalidXPathException e) {
      Tracer.debug("XPath is invalid()", e);
      IBISMessage.getInstance().showErrorStackTrace(getWrappedXmlPanel(), "Selecting XPath failed!", e);
    }
  }

  /**
   * If the DOM tree is a validation, the error table is filled with
   * informations from the validation. Otherwise the table is hidden.
   * 
   * @param document
   *          the xmldocument to test
   * 
   */
  void mayHideErrorTable(Document document) {
    // test if the loaded document is a validation
    boolean isValidationDoc = isValidationDocument(document);
    // Visibility is set before filling, so a non-validation document hides the table without
    // touching its rows.
    hideErrorTable(!isValidationDoc);
    if (isValidationDoc) {
      try {
        // The ValidationResult is built from a clone of the panel's document, not from the
        // document object itself.
        ValidationResult result = new ValidationResult((Document) document.clone());

        // fill the errorTable with the data from the
        // validation
        _errorTable.setErrorsElement(result);
      }
      catch (VelnonexException e) {
        // A VelnonexException while building the result or filling the table is logged only as a
        // warning; the table stays visible.
        Tracer.warn("setDocument(): unable to fill validation error table!", e);
      }
    }
  }

  public boolean isErrorTableVisible() {
    // Returns false before the error panel exists. Otherwise it returns the panel's own visible
    // flag, which hideErrorTable sets.
    if (_errorPanel == null) {
      return false;
    }
    return _errorPanel.isVisible();
  }
}
