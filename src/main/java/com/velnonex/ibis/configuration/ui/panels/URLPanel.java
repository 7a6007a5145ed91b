package com.velnonex.ibis.configuration.ui.panels;

import com.velnonex.ibis.configuration.module.wizard.DimensionUtil;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.I_IBISMandatoryComponent;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.panels.protocols.HTTPProtocol;
import com.velnonex.ibis.configuration.ui.panels.protocols.Protocol;
import com.velnonex.ibis.configuration.ui.panels.protocols.ProtocolFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class URLPanel extends DialogPanel implements I_IBISMandatoryComponent {

  /**
   * Initial port handed to the text component only; the constructor replaces it at once with the
   * selected protocol's default port.
   */
  private static final int STANDARD_PORT = 8000;
  private static final Protocol HTTP_PROTOCOL = new HTTPProtocol();
  private static final String PROTOCOL_IDENTIFIER = "://";
  private static final String PORT_IDENTIFIER = ":";

  /**
   * Outside listeners, notified after the panel's own port reset for every item event, selected or
   * deselected.
   */
  private final List<ItemListener> protocolListeners = new ArrayList<ItemListener>();
  private String standardServerName = "localhost";
  private IBISJComboBox cmbProtocols;
  private URLTextComponent urlComponent;

  public URLPanel() {

    initPanel();
    final List<Protocol> protocols = new ArrayList<Protocol>(1);
    protocols.add(HTTP_PROTOCOL);
    setProtocols(protocols);
    setProtocolsEditable(false);
    // Must follow setProtocols, because setDefaultPort uses getSelectedProtocol, which is null
    // while the combo box is empty.
    setDefaultPort();
    setStandardServerName();

  }

  private void initPanel() {

    this.cmbProtocols = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Protocols");
    this.cmbProtocols.setPreferredSize(DimensionUtil.YEAR_COMBOBOX_DIMENSION);
    this.cmbProtocols.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {

        // A protocol change fires a deselect event for the old item and a select event for the new
        // one; only the select event resets the port.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          setDefaultPort();
        }

        for (final ItemListener listener : protocolListeners) {
          listener.itemStateChanged(e);
        }

      }
    });

    this.urlComponent = new URLTextComponent("ServerName", STANDARD_PORT);

    addAsRow(cmbProtocols, urlComponent);

  }

  public void setDefaultPort() {

    setPort(getSelectedProtocol().getDefaultPort());
    this.urlComponent.setDefaultPort(getSelectedProtocol().getDefaultPort());

  }

  private void selectStandardProtocol() {

    // Index 0 is the first protocol of the list last passed to setProtocols.
    selectProtocol((Protocol) cmbProtocols.getItemAt(0));

  }

  private void setStandardServerName() {

    setServerName(standardServerName);

  }

  public void addProtocolListener(ItemListener listener) {

    this.protocolListeners.add(listener);

  }

  public Protocol getSelectedProtocol() {

    return (Protocol) this.cmbProtocols.getSelectedItem();

  }

  public void selectProtocol(Protocol protocol) {

    this.cmbProtocols.setSelectedItem(protocol);

  }

  public void setProtocols(List<Protocol> protocols) {

    // A null or empty list keeps the current protocols instead of emptying the combo box.
    if ((protocols == null) || protocols.isEmpty()) {
      return;
    }

    this.cmbProtocols.removeAllItems();

    for (final Protocol protocol : protocols) {
      this.cmbProtocols.addItem(protocol);
    }

    this.cmbProtocols.invalidate();
    this.cmbProtocols.repaint();

    selectStandardProtocol();
    setProtocolsEnabled(true);

  }

  public void setPort(int portNumber) {

    this.urlComponent.setPort(portNumber);

  }

  public void setServerName(String serverName) {

    this.urlComponent.setHostName(serverName);

  }

  public String getSelectedURL() {

    return getSelectedProtocol().getName() + PROTOCOL_IDENTIFIER + getServerName() + PORT_IDENTIFIER + getPort();

  }

  public int getPort() {

    return this.urlComponent.getPort();

  }

  public String getServerName() {

    return this.urlComponent.getHostName();

  }

  public void setProtocolsEditable(boolean editable) {

    this.cmbProtocols.setEditable(editable);

  }

  /**
   * Host and port are set only after the factory call, so if it throws VelnonexException the error
   * is shown and both keep their old values; a URI without an explicit port yields -1 from
   * getPort, which is passed on as is.
   */
  public void setURL(URI uri) {

    try {
      selectProtocol(ProtocolFactory.getInstance(getProtocol(uri)));
      setServerName(uri.getHost());
      setPort(uri.getPort());
    }
    catch (VelnonexException e) {
      IBISMessage.getInstance().showError(this, e.getFormattedMessageForLog());
    }

  }

  private String getProtocol(URI uri) {

    final String url = uri.toString();
    final int idx = url.indexOf(PROTOCOL_IDENTIFIER);
    if (idx > -1) {
      return new StringBuilder(url).substring(0, idx);
    }
    else {
      final String protocolName = getSelectedProtocol().getName();
      if (StringUtils.isNotBlank(protocolName)) {
        return protocolName;
      }
    }

    // Reached only when the URI has no "://" and the selected protocol's name is blank.
    return "";

  }

  @Override
  public void setEnabled(boolean enabled) {

    super.setEnabled(enabled);
    setProtocolsEnabled(enabled);
    this.urlComponent.setEnabled(enabled);

  }

  public void setSelectedProtocol(Protocol protocol) {

    cmbProtocols.setSelectedItem(protocol);

  }

  private void setProtocolsEnabled(boolean enabled) {

    if (enabled) {
      // A single protocol leaves nothing to choose, so the combo box stays disabled even when the
      // panel is enabled.
      if (cmbProtocols.getModel().getSize() > 1) {
        cmbProtocols.setEnabled(true);
      }
      else {
        cmbProtocols.setEnabled(false);
      }
    }
    else {
      cmbProtocols.setEnabled(false);
    }

  }

  @Override
  public String getComponentName() {

    return "URL";

  }

  @Override
  public boolean isMandatory() {

    return urlComponent.isMandatory();

  }

  @Override
  public void setMandatory(boolean mandatory) {

    urlComponent.setMandatory(mandatory);

  }

  @Override
  public void requestFocus() {

    ComponentUtils.requestFocus(urlComponent);

  }

}
