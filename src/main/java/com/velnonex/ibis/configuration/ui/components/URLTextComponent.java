package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component which is composed of a field for the host name and one for the
 * port, related with a label.
 *
 *
 */
public class URLTextComponent extends IBISJPanel implements I_IBISMandatoryComponent {
   private static final int DEFAULT_PORT_NUMBER = 8000;

   private IBISJTextField txtURL;
   private IBISJSpinner spinPort;
   private IBISJButton btnDefaultPort;

   /**
    * Starts at -1 so the first rejected port is always reported.
    */
   private int lastInvalidPort = -1;
   private int defaultPort = DEFAULT_PORT_NUMBER;

   //==========================
   // Constructor
   //==========================
   /**
    * Create a new panel with a component which is composed of a field for the host name
    * and one for the port and a button to restore the default port, related with a label.
    *
    * @param componentName
    *           the components name and the prefix of every sub-component
    */
   public URLTextComponent(final String componentName, final int defaultPort) {
      this(componentName, defaultPort, false);
   }

   /**
    * Create a new panel with a component which is composed of a field for the host name
    * and one for the port and a button to restore the default port, related with a label.
    *
    * @param componentName
    *           the components name and the prefix of every sub-component
    */
   public URLTextComponent(final String componentName, final int defaultPort, final boolean mandatory) {
       this(componentName, defaultPort, mandatory, "HintURLMissing");
   }

   /**
    * Create a new panel with a component which is composed of a field for the host name
    * and one for the port and a button to restore the default port, related with a label.
    *
    * @param componentName
    *           the components name and the prefix of every sub-component
    */
   public URLTextComponent(final String componentName, final int defaultPort,
           final boolean mandatory, final String i18nHintKey) {
      init(componentName, defaultPort, mandatory, i18nHintKey);
      // This runs after init() because it needs the spinner and the button.
      updateDefaultButton();
   }

   //==========================
   // Initialize
   //==========================
   private void init(final String componentName, final int defaultPortNumber,
           final boolean mandatory, final String i18nHintKey) {
      txtURL = IBISComponentFactory.createTextField().withName(componentName);
      txtURL.setAllowWhitespaces(false);
      txtURL.setMandatory(mandatory);

      // The text field must exist here, since the hint is applied to it.
      setHintByKey(i18nHintKey);

      final IBISJLabel portLabel = IBISComponentFactory.createLabel(
              BasePanel.getLangString("URLTextComponentPort")).withName(componentName+".PortLabel");

      defaultPort = defaultPortNumber;

      spinPort = IBISComponentFactory.createPortSpinner(
              defaultPortNumber).withName(componentName+".Port");
      //name the two arrow buttons of the spinner so they can be looked up
      int buttonCount = 0;
      // The first JButton child is named next and every later one previous, so the names depend on
      // the spinner's child order.
      for (final Component c : spinPort.getComponents()) {
         if (c instanceof JButton) {
            if (buttonCount == 0) {
               c.setName("Spinner.nextButton");
            } else {
               c.setName("Spinner.previousButton");
            }
            buttonCount++;
         }
      }
      spinPort.addChangeListener(new ChangeListener() {
         public void stateChanged(final ChangeEvent e) {
            updateDefaultButton();
         }
      });

      btnDefaultPort = IBISComponentFactory.createButton(
              BasePanel.getLangString("URLTextComponentDefault")).withName(componentName+".Default");
      btnDefaultPort.setToolTipText(
              BasePanel.getLangString("URLTextComponentDefaultToolTip", Integer.valueOf(defaultPortNumber)));
      btnDefaultPort.setMargin(new Insets(0, 4, 0, 4));
      btnDefaultPort.addActionListener(new ActionListener() {
         public void actionPerformed(final ActionEvent e) {
            // The field is read at click time, so a port set later through setDefaultPort() is
            // used.
            setPort( defaultPort);
         }
      });


      final GridBagConstraints c = new GridBagConstraints();
      setLayout(new GridBagLayout());

      // The host field takes all extra width; the other columns keep their preferred size.
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      add(txtURL, c);

      c.weightx = 0;
      c.gridx = 1;
      // The constraints object is reused, so this 4-pixel left gap also applies to columns 2 and
      // 3.
      c.insets = new Insets(0, 4, 0, 0);
      add(portLabel, c);

      c.gridx = 2;
      add(spinPort, c);

      c.gridx = 3;
      add(btnDefaultPort, c);
   }

   //==========================
   // Backend
   //==========================
   void updateDefaultButton() {
      // Enabled only while the component is enabled and the port differs from the default, e.g.
      // disabled at 8000 when the default is 8000.
      btnDefaultPort.setEnabled(isEnabled() && getPort() != getDefaultPort());
   }

   public void setHint(final String hint) {
      txtURL.setHint(hint);
      // The hint becomes the tooltip only if no tooltip is set and the hint is not empty.
      if (StringUtil.isNotSet(txtURL.getToolTipText()) && StringUtil.isSet(hint)) {
         // Only set if not explicitly set already
         txtURL.setToolTipText(hint);
      }
   }

   public void setHintByKey(final String i18nHintKey) {
      // An unset key leaves the current hint untouched.
      if (StringUtil.isSet(i18nHintKey)) {
         setHint(BasePanel.getLangString(i18nHintKey));
      }
   }

   public boolean isMandatory() {
      return txtURL.isMandatory();
   }

   public void setMandatory(final boolean mandatory) {
      txtURL.setMandatory(mandatory);
   }

   @Override
    public boolean isEnabled() {
      // The default button is not part of the enabled state.
      return txtURL.isEnabled() && spinPort.isEnabled();
   }

   @Override
    public void setEnabled(final boolean enabled) {
      txtURL.setEnabled(enabled);
      spinPort.setEnabled(enabled);
      if (enabled) {
         updateDefaultButton();
      } else {
         // While disabled, the default button stays off whatever the port is.
         btnDefaultPort.setEnabled(false);
      }
   }

    /** Sets a new default port number. */
    public void setDefaultPort(final int defaultPort) {
        this.defaultPort = defaultPort;
        updateDefaultButton();
    }

    public int getDefaultPort() {
      return defaultPort;
   }

   public int getPort() {
      // The spinner model is expected to hold an Integer.
      return (Integer)spinPort.getValue();
   }

   public void setPort(final int port) {
      try {
         setPortWithBoundsChecking(port);
      } catch (final Exception ex) {
         handleError(port);
      }
      // This runs on both paths so the button matches the final value.
      updateDefaultButton();
   }

   void setPortWithBoundsChecking(final int port) throws UnsupportedOperationException, IllegalArgumentException {
       spinPort.setValueWithBoundsChecking(Integer.valueOf(port), true);
   }

   private void handleError(final int port) {
      spinPort.setValue( getDefaultPort());
      // The same invalid port rejected again in a row gives no second message. A valid port in
      // between does not reset this, because lastInvalidPort only changes here.
      if (port != lastInvalidPort) {
         final String arg[] = new String[2];
         arg[0] = String.valueOf(port);
         arg[1] = String.valueOf(getDefaultPort());
         IBISMessage.getInstance().showError(this,
                 IBISUtilsHandler.getErrorLangString("InvalidPropertyHasBeenLoaded", arg));
      }

      lastInvalidPort = port;
   }

   public String getHostName() {
      return txtURL.getText();
   }

   public void setHostName(final String hostName) {
      txtURL.setText(hostName);
   }


   //==========================
   // Listener methods
   //==========================
   @Override
    public synchronized void addComponentListener(final ComponentListener l) {
      // Component, focus and key listeners go to the host field, not to this panel.
      txtURL.addComponentListener(l);
   }

   @Override
    public synchronized void addFocusListener(final FocusListener l) {
      txtURL.addFocusListener(l);
   }

   @Override
    public synchronized void addKeyListener(final KeyListener l) {
      txtURL.addKeyListener(l);
   }

   public void addChangeListener(final ChangeListener l) {
      // Change listeners hear only port changes, not host edits.
      spinPort.addChangeListener(l);
   }

   //=====================
   //Overrides
   //=====================
    @Override
   public void requestFocus() {
      // Focus always goes to the host field.
      ComponentUtils.requestFocus(txtURL);
    }

    public void setHostNameComponentEnabled(final boolean state) {
        // Only editability changes; the field stays enabled, so isEnabled() is unaffected.
        txtURL.setEditable(state);
    }
}
