package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;

import java.awt.Component;
import java.awt.Frame;
import java.util.Map;

import javax.swing.JPanel;
import javax.wsdl.WSDLException;

/**
 * Abstract Base class for Endpoint Editor Panels.
 *
 */

public abstract class AbstractEndpointEditorPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private final EndpointEditor endpointEditor;
  protected EndpointProperties endpointProperties;
  protected Map<String, Boolean> flags;

  /**
   * Creates a new endpoint editor panel using the specified endpoint editor.
   *
   * @param endpointEditor the associated endpoint editor
   */
  public AbstractEndpointEditorPanel(EndpointEditor endpointEditor) {
    this.endpointEditor = endpointEditor;
  }

  /**
   * Checks if these endpoint properties are read-only. Returns
   * <code>false</code>if the connector can be edited and changed.
   *
   * @return true if these endpoint properties are read-only, otherwise false
   */
  public boolean isReadOnly() {
    // Missing properties count as read-only, so enableDisableFields() disables all fields until
    // properties are set.
    return (endpointProperties == null) || endpointProperties.isEndpointPropertiesReadOnly();
  }

  /**
   * Returns the current <code>EndpointProperties</code> for this panel.
   *
   * @return the endpoint properties or <code>null</code>
   */
  public final EndpointProperties getEndpointProperties() {
    return endpointProperties;
  }

  /**
   * Sets the <code>EndpointProperties</code> for this panel.
   *
   * @param endpointProperties the <code>EndpointProperties</code> for this
   *          panel.
   */
  public final void setEndpointProperties(EndpointProperties endpointProperties) {
    this.endpointProperties = endpointProperties;
  }

  /**
   * Shorthand for <code>getEndpointProperties().getWSDLDefinition();</code>
   *
   * @return the {@link EndpointPropertiesWSDLDefinition} or <code>null</code>
   */
  protected final EndpointPropertiesWSDLDefinition getWSDLDefinition() {
    // Returns null when no endpoint properties are set.
    return (endpointProperties != null) ? endpointProperties.getWSDLDefinition() : null;
  }

  /**
   * @see EndpointProperties#getWSDLDefinitionThrowing()
   * @return the result of
   *         {@link EndpointProperties#getWSDLDefinitionThrowing()}
   * @throws WSDLException if the WSDL definition cannot be obtained
   */
  protected final EndpointPropertiesWSDLDefinition getWSDLDefinitionThrowing() throws WSDLException {
    // When no properties are set, this returns null instead of throwing.
    return (endpointProperties != null) ? endpointProperties.getWSDLDefinitionThrowing() : null;
  }

  /**
   * Clears all fields in this endpoint details panel.
   */
  public abstract void clear();

  /**
   * Disables all fields in this endpoint details panel.
   */
  protected abstract void disableFields();

  /**
   * Enables all fields in this endpoint details panel. To be called when the
   * editing of the connector is allowed.
   */
  protected abstract void enableFields();

  /**
   * Stores the data from the GUI fields back into the
   * <code>EndpointProperties</code> object.
   */
  public abstract void saveData();

  /**
   * Stores the data from the GUI fields back into the
   * <code>EndpointProperties</code> object. Subclasses may additionally
   * interact with the user.
   */
  public void saveDataInteractive() {
    // By default this does no user interaction and only calls saveData().
    saveData();
  }

  /**
   * Shows the data from an <code>EndpointProperties</code> object in this
   * endpoint editor panel.
   */
  public abstract void showData();

  /**
   * Enables or disables the fields of this panel as appropriate (based on the
   * "read only" mode of the connector).
   */
  public final void enableDisableFields() {
    // Subclasses implement only the two field methods, and this method picks between them from
    // isReadOnly().
    if (isReadOnly()) {
      disableFields();
    } else {
      enableFields();
    }
  }

  public void setFlags(Map<String, Boolean> flags) {
    this.flags = flags;
  }

  public boolean getFlag(String flagName) {
    // A missing map or a missing key reads as false.
    if ((flags != null) && flags.containsKey(flagName)) {
      return flags.get(flagName).booleanValue();
    } else {
      return false;
    }
  }

  /**
   * Returns the associated endpoint editor.
   *
   * @return the endpoint editor
   */
  public EndpointEditor getEndpointEditor() {
    return endpointEditor;
  }

  /**
   * Returns whether one of the enclosed components of this panel has the focus.
   *
   * @return true if this panel or one of the subcomponents contains the focus.
   */
  protected boolean isFocusOwnerInThisPanel() {
    Frame topParentFrame = ComponentUtils.getTopParentFrame(this);
    // A panel that is not inside a frame never holds the focus.
    if (topParentFrame == null) {
      return false;
    }
    Component focusOwner = topParentFrame.getFocusOwner();
    // The focus owner may be this panel itself or any component nested inside it.
    return (focusOwner != null) && ComponentUtils.isAncestor(this, focusOwner);
  }
}
