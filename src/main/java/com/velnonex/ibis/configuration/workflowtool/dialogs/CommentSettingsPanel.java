/*
 * Builds the settings panel where a module's label is edited either as plain text or as HTML.
 * moduleSpecificInitialization first takes the draw element's property map, then decides the
 * starting format with isUsingPlainTextValue. It then creates two grouped radio buttons and two
 * editors: a translatable text area for the name and an HTML editor for the comment. Only one
 * editor is visible at a time. Each button's listener stores the choice in the property map under
 * preferPlainText and switches the visible editor. getModuleProperties hands that same map back to
 * the caller.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableHTMLEditor;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class CommentSettingsPanel extends GeneralSettingsPanel {

  /**
   * Key of the boolean entry in the module property map that records the chosen format; true
   * selects the plain-text name editor.
   */
  public static final String PREFER_PLAIN_TEXT_MODULE_PROPERTY = "preferPlainText";

  /**
   * Shared by both editors. REMAINDER width puts each on its own full row, and weights of 1.0 let
   * the visible one take all the space in the content panel.
   */
  protected final static GridBagConstraints SINGLE_COL =
            new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE,
            GridBagConstraints.REMAINDER, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
            new Insets(0, 5, 5, 0), 0, 0);

  private IBISJRadioButton togglePlainTextFormat;
  private IBISJRadioButton toggleHTMLFormat;
  private MapProperty moduleProperties;
  private DialogGroupPanel toggleModePanel;

  private JPanel contentPanel;
  private JPanel view;

  public CommentSettingsPanel(GeneralModulePropertiesEditDialog parent) {
    super(parent);
  }

  @Override
  protected void moduleSpecificInitialization() {
    // Must run before isUsingPlainTextValue, which reads moduleProperties to pick the initial
    // format.
    setModuleProperties(getParentDialog().getDrawElementValue().getProperties());
    view = new JPanel(new RowLayout());

    boolean plainText = isUsingPlainTextValue();

    // 1) "Panel" to define, which text format to use
    togglePlainTextFormat = IBISComponentFactory.createRadioButton(
        BasePanel.getLangString("text/plain"), plainText)
        .withName("PlainTextFormat");
    togglePlainTextFormat.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Both listeners derive the same value for one switch. Choosing HTML delivers DESELECTED
        // here (false) and SELECTED to the HTML button (false), so the stored preference and
        // visible editor stay consistent whichever event arrives last.
        boolean plainText = e.getStateChange() == ItemEvent.SELECTED;

        setTogglePlainText(plainText);
        toggleSettingsPanel(plainText);
      }
    });
    toggleHTMLFormat = IBISComponentFactory.createRadioButton(
        BasePanel.getLangString("text/html"), !plainText)
        .withName("HTMLFormat");
    toggleHTMLFormat.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        boolean plainText = e.getStateChange() != ItemEvent.SELECTED;

        setTogglePlainText(plainText);
        toggleSettingsPanel(plainText);
      }
    });

    ComponentUtils.group(togglePlainTextFormat, toggleHTMLFormat);
    toggleModePanel = new DialogGroupPanel(
        BasePanel.getLangString("CommentSettingsToggleFormat"));
    toggleModePanel.addAsRow(DialogPanel.createBoxLayoutPanel(
        new Component[] { togglePlainTextFormat, toggleHTMLFormat }));


    // 2) HTML / Plain-Text Editors
    contentPanel = new JPanel(new GridBagLayout());
    TranslatableText translatableModuleName = new TranslatableText(getParentDialog().drawElementValue.getName());
    moduleName = IBISComponentFactory.createTranslatableTextArea(
        translatableModuleName, 3, 35)
        .withName("ModuleName");

    TranslatableText translatableModuleComment =
            new TranslatableText(getParentDialog().drawElementValue.getComment(), true);
    moduleComment = IBISComponentFactory.createTranslatableHTMLEditor(
            translatableModuleComment).withName("Comment");

    contentPanel.add(moduleName, SINGLE_COL);
    contentPanel.add(moduleComment, SINGLE_COL);

    // Runs only after both editors exist, because toggleSettingsPanel calls setVisible on each of
    // them.
    toggleSettingsPanel(plainText);

    // Assemble all together
    view.add(toggleModePanel);
    view.add(contentPanel, "fill");
    this.add(view, "fill");
  }

  /**
   * Both editors stay in the layout and only their visibility flips, so text typed into the hidden
   * one is kept when the user switches back.
   */
  private void toggleSettingsPanel(boolean usePlainText) {
    moduleComment.setVisible(!usePlainText);
    moduleName.setVisible(usePlainText);
  }

  /**
   * A stored preference wins, defaulting to plain text if its value can't be read as a boolean.
   * Without one, the format is guessed from the texts in the current UI language. A name with no
   * comment gives plain text, and a comment with no name gives HTML. Both set or both empty falls
   * through to plain text.
   */
  private boolean isUsingPlainTextValue() {
    if (moduleProperties != null
        && moduleProperties.containsProperty(PREFER_PLAIN_TEXT_MODULE_PROPERTY)) {
      return moduleProperties.getBooleanPropertyValue(PREFER_PLAIN_TEXT_MODULE_PROPERTY, true);
    } else {
      String name = getParentDialog().getDrawElementValue().getName().
            getText(IBISConfigurationSuite.getLanguageString());
      String comment = getParentDialog().getDrawElementValue().getComment().
            getText(IBISConfigurationSuite.getLanguageString());

      if (StringUtil.isSet(name) &&  StringUtil.isNotSet(comment)) {
        // A name is defined, an no comment. Plain-Text it is
        return true;
      }

      if (StringUtil.isNotSet(name) &&  StringUtil.isSet(comment)) {
        // A comment is defined, an no name. HTML it is
        return false;
      }

      return true;
    }
  }

  /**
   * An existing entry is updated in place. Otherwise a new BooleanProperty is added. With a null
   * map the choice is not recorded and only changes the visible editor.
   */
  private void setTogglePlainText(boolean value) {
    if (moduleProperties != null
        && moduleProperties.containsProperty(PREFER_PLAIN_TEXT_MODULE_PROPERTY)) {

      moduleProperties.get(PREFER_PLAIN_TEXT_MODULE_PROPERTY).setValue(value);
    } else {
      BooleanProperty prop = new BooleanProperty();
      prop.setName(PREFER_PLAIN_TEXT_MODULE_PROPERTY);
      prop.setValue(value);
      if (moduleProperties != null) moduleProperties.setProperty(prop);
    }
  }

  @Override
  public MapProperty getModuleProperties() {
    return moduleProperties;
  }

  private void setModuleProperties(MapProperty moduleProperties) {
    this.moduleProperties = moduleProperties;
  }
}
