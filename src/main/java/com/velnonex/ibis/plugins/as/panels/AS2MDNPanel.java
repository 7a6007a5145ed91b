/*
 * Wizard page for the MDN settings of an AS2 connector. A group checkbox requests an MDN, and
 * inside the group two boxes choose signed and asynchronous return, plus a URL field for the
 * asynchronous case. createPane builds the widgets and must run before any other method touches
 * them. The checkbox listeners and prepareComponents share mdnCheckBoxItemStateChanged, which
 * keeps the URL field enabled and mandatory only when both MDN and asynchronous are chosen.
 * setFields reads the four Options keys from the connector model, validatePanel checks the URL,
 * and savePanel writes the keys back and blanks the message log property.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

public class AS2MDNPanel extends ConnectorWizardBasePanel
{

  private static IBISTracer Tracer = IBISTracer.getTracer(AS2MDNPanel.class);

  /**
   * Group checkbox of fRequestPanel, taken from that panel in createPane rather than created on
   * its own.
   */
  protected IBISJCheckBox myMDN;

  protected IBISJCheckBox myMDNSigned;

  protected IBISJCheckBox myMDNAsynchron;

  protected IBISJTextField myMDNUrl;

  /**
   * Kept as a field because mdnCheckBoxItemStateChanged asks it to enable or disable its content
   * whenever a checkbox changes.
   */
  private CheckBoxedGroupPanel fRequestPanel;

  /**
   * Property keys under which the panel's values live in the connector model; setFields and
   * savePanel must use the same keys.
   */
  public static final class Options
  {
    public static final String MDN = "MDN";

    public static final String MDNSigned = "MDNSigned";

    public static final String MDNAsynchron = "MDNAsynchron";

    public static final String MDNUrl = "MDNUrl";

    /**
     * message status log property; it is reset to "" whenever the panel is saved
     */
    public static final String MESSAGE_LOG = "ASMessageLog";
  }

  /**
   * Constructor
   */
  public AS2MDNPanel()
  {
    setTitle(getLangString("ASMDNTitle"));
  }

  /**
   * returns the displayed description for the panel
   * 
   * @return String description of the component
   */
  public String getDescription()
  {
    return getLangString("ASMDNDesc");
  }

  public void initializePanel()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("initializePanel()");
    }
    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
    wizardPanel.add(createPane());
    add(wizardPanel);
  }

  protected IBISJPanel createPane()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("createPane()");
    }

    fRequestPanel = new CheckBoxedGroupPanel(getLangString("ASMDNRequest"))
    {
      public String getComponentName()
      {
        return "MDNCheckBox";
      }
    };

    // The MDN request box belongs to the group panel, so its listener both toggles the group
    // content and re-checks the URL rule.
    myMDN = fRequestPanel.getCheckBox();
    myMDN.addItemListener(new ItemListener()
    {

      public void itemStateChanged(ItemEvent e)
      {
        mdnCheckBoxItemStateChanged();
      }
    });

    myMDNSigned = IBISComponentFactory.createCheckBox(getLangString("ASMDNSigned"))
      .withName("MDNSigned");

    myMDNAsynchron = IBISComponentFactory.createCheckBox(
      getLangString("ASMDNAsynchron")).withName("MDNAsynchron");
    // Only the asynchronous box gets a listener here; the signed box affects no other widget.
    myMDNAsynchron.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        mdnCheckBoxItemStateChanged();
      }
    });

    DialogPanel asynchURLPanel = new DialogPanel();
    myMDNUrl = IBISComponentFactory.createTextField().withName("MDNUrl");
    myMDNUrl.setHint(getLangString("HintHostNameMissing"));
    InfoButtonWithBalloonTip urlInfoButton = 
      IBISComponentFactory.createInfoButtonWithBalloonTip(getMDNUrlFieldInfoText())
      .withName("InfoButton.MDNUrl");

    asynchURLPanel.addAsRow("ASMDNUrl", urlInfoButton.groupWithComponent(myMDNUrl));

    fRequestPanel.addAsRow(myMDNSigned);
    fRequestPanel.addAsRow(myMDNAsynchron);

    ComponentUtils.addComponentRelative(fRequestPanel, asynchURLPanel);

    return fRequestPanel;
  }

  /**
   * invoked when myMDN or myMDNAsynch changes
   */
  protected void mdnCheckBoxItemStateChanged()
  {
    // delegate method for enabling / disabling dialog part according to
    // the checkbox's new state.
    fRequestPanel.setContentEnabledOrDisabled();

    // Example: MDN on and asynchronous off gives false, so the URL field is disabled and not
    // mandatory; only both on enables it.
    boolean enable = myMDN.isSelected() && myMDNAsynchron.isSelected();
    myMDNUrl.setEnabled(enable);
    myMDNUrl.setMandatory(enable);
  }

  protected String getMDNUrlFieldInfoText()
  {
    return getLangString("ASMDNUrl.Info");
  }

  /**
   * setting up panel
   */
  public void prepareComponents()
  {
    // Applies the enable rule to the values already in the boxes, so the URL field matches them
    // without waiting for a change.
    mdnCheckBoxItemStateChanged();
  }

  /**
   * setting defaults for new routers
   */
  public void prepareElementsForModeNew()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("prepareElementsForModeNew()");
    }
    setDefaults();
  }

  /**
   * setting panel fields with properties from the router
   */
  public void prepareElementsForModeEdit()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("prepareElementsForModeEdit()");
    }
    installListeners();
    setFields();
  }

  /**
   * setting panel fields with properties from the router
   */
  public void prepareElementsForModeView()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("prepareElementsForModeView()");
    }
    setFields();
  }

  /**
   * validates this panel
   * 
   * @return the errors found on this panel; empty if all inputs are valid
   */
  public WizardErrors validatePanel()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("validatePanel()");
    }
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // The URL is checked only when it is in use; with MDN or asynchronous off, any text, even
    // blank, passes.
    if (myMDN.isSelected() && myMDNAsynchron.isSelected())
    {
      if (myMDNUrl.getText().trim().length() == 0)
      {
        errors.addError(getLangString("ASMDNErrorMissingUrl"), myMDNUrl);
      }
      else
      {
        try
        {
          // The trimmed text is parsed; a bare host name without a scheme makes the URL
          // constructor throw and lands in the catch block below.
          URL url = new URL(myMDNUrl.getText().trim());

          // A URL that parses but uses another scheme, such as ftp, fails here; the accepted
          // schemes are http, https and mailto.
          if (StringUtil.isNotSet(url.getProtocol())
            || !StringUtil.isOneOf(url.getProtocol(), "http",  "mailto", "https"))
          {
            errors.addError(getLangString("ASMDNErrorInvalidProtocol"), myMDNUrl);
          }


        }
        catch (Exception ex)
        {
          // Any exception from parsing is reported on the field as a malformed URL and logged as a
          // warning.
          errors.addError(getLangString("MalformedURLException"), myMDNUrl);

          Tracer.warn("validatePanel()", ex);
        }
      }
    }

    return errors;
  }

  /**
   * hook for installing listeners on components; currently does nothing
   */
  private void installListeners()
  {

  }

  /**
   * saves states into the model
   */
  public void savePanel()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("savePanel()");
    }
    savePanel(getModel());
  }

  /**
   * setting defaults
   */
  private void setDefaults()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("setDefaults()");
    }
  }

  /**
   * setting fields
   */
  private void setFields()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("setFields()");
    }

    ModulePropertyHandler model = getModel();
    myMDN.setSelected(model.getBoolProperty(Options.MDN));
    myMDNSigned.setSelected(model.getBoolProperty(Options.MDNSigned));
    myMDNAsynchron.setSelected(model.getBoolProperty(Options.MDNAsynchron));
    // A missing URL property shows as an empty field instead of null.
    myMDNUrl.setText(model.getProperty(Options.MDNUrl, ""));
  }

  /**
   * saving changes made in panel
   */
  private void savePanel(ModulePropertyHandler model)
  {
    model.setProperty(Options.MDN, myMDN.isSelected());
    model.setProperty(Options.MDNSigned, myMDNSigned.isSelected());
    model.setProperty(Options.MDNAsynchron, myMDNAsynchron.isSelected());
    // The URL text is stored as typed, untrimmed and even when the field is disabled, so turning
    // asynchronous off keeps an earlier address in the model.
    model.setProperty(Options.MDNUrl, myMDNUrl.getText());

    // clearing the AS message status log

    model.setProperty(Options.MESSAGE_LOG, "");
  }
}
