/*
 * Builds the encoder plugin's wizard page from three groups: input (XML with an XPath and
 * namespaces, or raw data with an encoding), action (operation and style) and output (encoding and
 * pass-through). Listeners keep the controls consistent: the operation swaps the style list, the
 * style enables the encodings and shows pass-through only for hash styles and CRC-32, and the XML
 * box enables the XPath field. loadPanel copies model properties into the controls, validatePanel
 * checks the XPath only when XML input is on, and savePanel writes the controls back under the
 * EncoderStatics keys.
 */
package com.velnonex.ibis.plugins.encoder;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathSelector;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.dom4j.DocumentHelper;

/**
 * Wizard panel for encoder plugin.
 */
public class EncoderWizardPanel
    extends AbstractEncoderWizardPanel {

  private IBISJCheckBox inputXML;
  private IBISJTextField xPath;
  /**
   * Namespace map shared with the XPath selector; it is null until loaded from a MapProperty or
   * returned by the selector, and it is saved only when non-empty.
   */
  private Map<String, String> xPathNS;
  private IBISJComboBox inputEncoding;
  /**
   * Holds OPS values rather than strings; savePanel maps them to TYPE_ENCODE and TYPE_DECODE.
   */
  private IBISJComboBox operation; // encode, decode
  private IBISJComboBox action;
  private IBISJComboBox outputEncoding;
  private IBISJCheckBox encoderPassDataThrough;

  private enum OPS {
    ENCODE, DECODE
  }

  public EncoderWizardPanel() {
    setTitle(getLangString("title"));
    setDescription(getLangString("info"));
  }

  @Override
  protected void initializePanel() {
    // input
    inputXML = IBISComponentFactory
        .createCheckBox(getLangString("input.xml"))
        .withName("InputXML");
    inputXML.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // For the charset style, turning XML input on disables the input encoding and turning it
        // off enables it again; other styles keep whatever the action listener set.
        xPath.setEnabled(inputXML.isSelected());
        xPath.setMandatory(true);
        if (CHARACTER.equals(action.getSelectedItem())) {
          inputEncoding.setEnabled(!inputXML.isSelected());
        }
      }
    });

    xPath = IBISComponentFactory.createTextField().withName("xPath");
    xPath.setHint(BasePanel.getLangString("HintInputDataFromXML"));

    BrowsableTextComponent xPathSelector = new BrowsableTextComponent(xPath, null, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        XPathSelector selector = new XPathSelector(
            EncoderWizardPanel.this.getParentFrame(),
            BasePanel.getLangString("LTNodeSelector"));
        selector.setNamespaces(xPathNS);
        selector.pack();
        selector.setLocationRelativeToOwner();
        selector.setVisible(true);
        // A canceled dialog leaves both the XPath text and the namespaces unchanged.
        if (selector.isCanceled()) {
          return;
        }

        String xpath = selector.getSelectionXpath();
        if (xpath != null) {
          xPath.setText(xpath);
        }

        // Namespaces are taken even when no XPath was returned, so they can change while the text
        // stays.
        xPathNS = selector.getNamespaces();
      }
    });
    xPathSelector.setEnabled(false);

    // UTF-8 is the default, and the box stays disabled until the URL or charset style enables it.
    inputEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("InputEncoding");
    inputEncoding.setSelectedItem("UTF-8");
    inputEncoding.setEnabled(false);

    // action
    final DefaultComboBoxModel<String> actionModel = new DefaultComboBoxModel<String>(ENCODERS);
    action = (IBISJComboBox) IBISComponentFactory.createComboBox(actionModel).withName("Action");
    action.setRenderer(new ActionRenderer());
    action.setEditable(false);
    // The listener uses outputEncoding and encoderPassDataThrough, which are assigned further
    // down. This only works because the fields are read when an event fires, so no selection
    // change on action may happen before they exist.
    action.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // && binds tighter than ||, so URL enables the input encoding whatever the XML box says,
        // while charset enables it only without XML input; charset with XML on gives false.
        inputEncoding.setEnabled(URL.equals(e.getItem()) || CHARACTER.equals(e.getItem()) && !inputXML.isSelected());
        outputEncoding.setEnabled(CHARACTER.equals(e.getItem()));
        // Any style change clears pass-through, and the box is shown only for the seven hash
        // styles and CRC-32.
        encoderPassDataThrough.setSelected(false);
        encoderPassDataThrough.setVisible(
            MD5.equals(e.getItem()) ||
            SHA1.equals(e.getItem()) ||
            SHA224.equals(e.getItem()) ||
            SHA256.equals(e.getItem()) ||
            SHA384.equals(e.getItem()) ||
            SHA512.equals(e.getItem()) ||
            CRC32.equals(e.getItem()) ||
            SHA3_512.equals(e.getItem()));
      }
    });

    operation = (IBISJComboBox) IBISComponentFactory.createComboBox(new Object[] {
        OPS.ENCODE,
        OPS.DECODE })
        .withName("Operation");
    operation.setRenderer(new OperationRenderer());
    operation.setEditable(false);
    operation.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // DefaultComboBoxModel selects the first element added to an emptied model, so after
        // switching either way base64 is selected; decode leaves only base64, hex and URL.
        if (OPS.ENCODE.equals(e.getItem())) {
          actionModel.removeAllElements();
          for (String encoder : ENCODERS) {
            actionModel.addElement(encoder);
          }
        } else {
          actionModel.removeAllElements();
          for (String encoder : DECODERS) {
            actionModel.addElement(encoder);
          }
        }
      }
    });

    outputEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("OutputEncoding");
    outputEncoding.setSelectedItem("UTF-8");
    outputEncoding.setEnabled(false);

    EncoderGroupPanel inputPanel = new EncoderGroupPanel("input.title");
    inputPanel.addAsRow(inputXML, xPathSelector);
    inputPanel.addAsRow("encoding", new DlgCellFixed(inputEncoding));

    EncoderGroupPanel actionPanel = new EncoderGroupPanel("action.title");
    actionPanel.addAsRow("operation", new DlgCellFixed(operation));
    actionPanel.addAsRow("action", new DlgCellFixed(action));

    EncoderGroupPanel outputPanel = new EncoderGroupPanel("output.title");
    outputPanel.addAsRow("encoding", new DlgCellFixed(outputEncoding));

    encoderPassDataThrough = IBISComponentFactory
        .createCheckBox(BasePanel.getLangString("EncoderDataPassThrough"))
        .withName("PassDataThrough");
    outputPanel.addAsRow(encoderPassDataThrough);

    addGroupPane(inputPanel);
    addGroupPane(actionPanel);
    addGroupPane(outputPanel);

    DialogGroupPanel.normalizeDividerPosition(inputPanel, actionPanel, outputPanel);
  }

  @Override
  public void loadPanel() {

    /* INPUT */
    inputXML.setSelected(getModel().getBoolProperty(OPTION_XML));

    // The XPath text is loaded and enabled only with XML input on; namespaces are loaded either
    // way, but only when stored as a MapProperty.
    if (inputXML.isSelected()) {
      xPath.setText(getModel().getProperty(OPTION_XML_XPATH, ""));
      xPath.setEnabled(true);
    }

    IBISProperty namespacesProperty = getModel().get(OPTION_XML_NS);
    if (namespacesProperty != null && namespacesProperty instanceof MapProperty) {
      xPathNS = ((MapProperty) namespacesProperty).toMap();
    }

    inputEncoding.setSelectedItem(getModel().getProperty(OPTION_ENCODING, "UTF-8"));

    /* ACTION */
    if (getModel().isProperty(OPTION_TYPE, TYPE_ENCODE)) {
      // The operation is selected first so its listener refills the style list before the stored
      // style is matched. If ENCODE is already selected, no event fires and the encoder list
      // stays.
      operation.setSelectedItem(OPS.ENCODE);
    } else {
      operation.setSelectedItem(OPS.DECODE);
    }
    // The combo box is not editable, so a stored style missing from the current list leaves the
    // selection unchanged; with no stored style, base64 is chosen.
    action.setSelectedItem(getModel().getProperty(OPTION_STYLE, BASE64));

    /* OUTPUT */
    outputEncoding.setSelectedItem(getModel().getProperty(OPTION_OUTPUTENCODING, "UTF-8"));

    encoderPassDataThrough.setSelected(getModel().getBoolProperty(DATA_PASSTHROUGH));
  }

  @Override
  public WizardErrors validatePanel() {
    // Only the XPath is checked, and only when XML input is on.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    if (inputXML.isSelected()) {
      // Blank or whitespace-only text reports missingXPath. Otherwise dom4j must compile the
      // expression, and any exception reports invalidXPath; for example "/a[" fails.
      if (StringUtil.isNotSet(xPath.getText().trim())) {
        errors.addError(getLangString("input.missingXPath"), xPath);
      } else {
        try {
          DocumentHelper.createXPath(xPath.getText().trim());
        } catch (Exception ex) {
          errors.addError(getLangString("input.invalidXPath"), xPath);
        }
      }
    }

    return errors;
  }

  @Override
  public void savePanel() {
    /* INPUT */
    getModel().setProperty(OPTION_XML, inputXML.isSelected());

    if (inputXML.isSelected()) {
      // The XPath and a non-empty namespace map are written only with XML input on; otherwise
      // neither key is written here.
      getModel().setProperty(OPTION_XML_XPATH, xPath.getText().trim());

      if (xPathNS != null && !xPathNS.isEmpty()) {
        getModel().setProperty(MapProperty.valueOf(OPTION_XML_NS, xPathNS));
      }
    }

    // The input encoding is saved even while its combo box is disabled.
    getModel().setProperty(OPTION_ENCODING, (String) inputEncoding.getSelectedItem());

    /* ACTION */
    if (OPS.ENCODE.equals(operation.getSelectedItem())) {
      getModel().setProperty(OPTION_TYPE, TYPE_ENCODE);
    } else {
      getModel().setProperty(OPTION_TYPE, TYPE_DECODE);
    }
    // The style is written as the raw constant, for example "SHA-256", not its display label.
    getModel().setProperty(OPTION_STYLE, (String) action.getSelectedItem());

    /* OUTPUT */
    getModel().setProperty(OPTION_OUTPUTENCODING, (String) outputEncoding.getSelectedItem());

    getModel().setProperty(DATA_PASSTHROUGH, encoderPassDataThrough.isSelected());
  }

  /**
   * Only the charset entry gets a translated label; every other style shows its constant text,
   * such as "MD5".
   */
  private class ActionRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (CHARACTER.equals(value)) {
        setText(getLangString("action.character"));
      }
      return c;
    }
  }

  private class OperationRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // Any value other than ENCODE, including null, is shown with the decode label.
      if (OPS.ENCODE.equals(value)) {
        setText(getLangString("operation.encode"));
      } else {
        setText(getLangString("operation.decode"));
      }
      return c;
    }
  }

}
