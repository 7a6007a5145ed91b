package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * This class can be used for collecting a list of errors that happened during the 
 * validation of some wizard fields (i.e. settings) and showing them all at once
 * in a message dialog for instance
 * 
 *
 */
public class WizardErrors {

  /**
   * The title of this WizardErrors instance 
   */
  private String title;
  
  /**
   * The list of error messages collected for this WizardErrors instance 
   */
  private final List<String> errors;
  
  /** 
   * The GUI component having an error (to be focused by the user in order to 
   * fix the problem) 
   */
  private JComponent firstErrorComponent;
  
  /** 
   * Used for component JList, TabbedPanel, ... in order to select a corresponding
   * sub component
   */
  private Object firstErrorSubComponent;

  /** boolean marker for indication that the user canceled the wizard  */
  private boolean canceled = false;

  /**
   * Default constructor. 
   */
  public WizardErrors() {
    // The title defaults to the empty string.
    this("");
  }

  /**
   * Constructor allowing to have a title (to be displayed as a message dialog title
   * for instance)
   * 
   * @param title
   */
  public WizardErrors(String title) {
    // Sets the title
    setTitle(title);
    // Sets the initial "first error component"
    firstErrorComponent = null;
    
    // Initializes the list of error descriptions
    errors = new ArrayList<String>();
  }
  
  /**
   * Sets the title
   * 
   * @param title
   */
  public void setTitle(String title) {
    this.title = title;
  }
  
  /**
   * @return the title
   */
  public String getTitle() {
    return title;
  }
  
  /**
   * @return the list of errors
   */
  public List<String> getErrors() {
    // The internal list itself is returned, so changes to it change this instance and
    // existErrors().
    return errors;
  }
  
  /**
   * Allows to return all errors in the list concatenated in a single String,
   * using "\n" for separation (and an empty line)
   * 
   * @return the concatenated errors
   */
  public String getErrorsAsString() {
    StringBuilder errors = new StringBuilder();
    if (existErrors()) {
      // Messages are separated by a blank line: ["a", "b"] gives "a\n\nb". No errors gives "".
      errors.append(StringUtil.implode("\n\n", this.errors));
    }
    return errors.toString();
  }

  /**
   * Add an error to the list. The error will be added after the existing ones.
   * This method just adds text, it never touches the GUI by itself
   * 
   * @param errorMessage
   */
  public WizardErrors addError(String errorMessage) {
    // This never sets firstErrorComponent, even if none has been recorded yet.
    this.errors.add(errorMessage);
    return this;
  }
  
  /**
   * Adds an error to the list and also (if there is no existing error component 
   * added previously), assigns the given component to this error.
   * 
   * @param errorMessage
   * @param component
   */
  public WizardErrors addError(String errorMessage, JComponent component) {
    return addError(errorMessage, component, null);
  }

  /**
   * Adds an error to the list with the an associated GUI component and (if this component is the first error 
   * component) and an associated "Object" (allowing, if set, to select an associated sub-component)
   * @param errorMessage
   * @param component
   * @param subcomponent
   * 
   * @return This "WizardErrors" instance
   */
  public WizardErrors addError(String errorMessage, JComponent component, Object subcomponent) {
    this.errors.add(errorMessage);
    // Only the first non-null component is kept, together with its subcomponent. Later calls only
    // add messages, and a null component never takes the slot.
    if ((this.firstErrorComponent == null) && (component != null)) {      
      this.firstErrorComponent = component;
      // The subcomponent is stored even if null, because it always belongs to firstErrorComponent.
      this.firstErrorSubComponent = subcomponent;
    }
    return this;
  }

  /**
   * @return true if errors have been added to this instance, false otherwise
   */
  public boolean existErrors() {
    return !this.errors.isEmpty();
  }

  /**
   * @return the first error component added so far, or <code>null</code> if none were added
   */
  public JComponent getFirstErrorComponent() {
    return this.firstErrorComponent;
  }

  /**
   * @return the possible object to set to focus a corrresponding sub component of a
   * (often) graphical list (for instance for JLists or TabbedPanels)
   */
  public Object getFirstErrorSubComponent() {
    return this.firstErrorSubComponent;
  }
  
  /**
   * @param canceled the canceled to set
   */
  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  /**
   * @return the canceled
   */
  public boolean isCanceled() {
    return canceled;
  }
}
