/*
 * Holds the shared string names used in label extraction. The EXPORT_ values are the type names
 * written into exported label definitions. The ELEMENT_ and ATTR_ values are the local names that
 * Helper matches in task module XML, and attribute names may carry a language suffix after a dot.
 */
package com.velnonex.ibis.server.utils.multilanguage.tasktexts;

public class TaskConstants
{
  // LABEL type attribute for the export
  public static final String EXPORT_LABEL = "Label";
  public static final String EXPORT_BUTTON = "Button";
  public static final String EXPORT_RADIOBUTTON = "RadioButton";
  public static final String EXPORT_CHECKBOX = "CheckBox";
  public static final String EXPORT_ITEM = "Item";
  public static final String EXPORT_TOOLTIP = "Tooltip";

  /**
   * Helper uses this heading type for every heading attribute whose control type does not end in
   * HelpPredicates.
   */
  public static final String EXPORT_POLICYATTACHMENT_HEADDING = "ErrorMessages.heading";
  public static final String EXPORT_ERRORMESAGE = "ErrorMessage";

  /**
   * Heading type for controls whose type ends in HelpPredicates.
   */
  public static final String EXPORT_HELPPREDICATES_HEADDING = "HelpMessages.heading";

  /**
   * Type given to the texts collected from ResponseHtml children of a HelpPredicate.
   */
  public static final String EXPORT_HELPPREDICATE_HELPTEXT = "HelpMessage";

  /**
   * Entry controls are exported under this type instead of their own element name.
   */
  public static final String EXPORT_GC_I18N_ENTRY = "ClientGenerator.I18N.Entry";

  public static final String ELEMENT_Label = "Label";
  public static final String ELEMENT_Checkbox = "CheckBox";
  public static final String ELEMENT_Combobox = "ComboBox";
  public static final String ELEMENT_Item = "Item";  
  public static final String ELEMENT_Button = "Button";
  public static final String ELEMENT_RadioButton = "RadioButton";
  public static final String ELEMENT_Textfield = "TextField";
  public static final String ELEMENT_Entry = "Entry";

  public static final String ELEMENT_PolicyAttachment = "PolicyAttachment";
  public static final String ELEMENT_MessagePredicate = "MessagePredicate";
  public static final String ELEMENT_HelpPredicates = "HelpPredicates";
  public static final String ELEMENT_HelpPredicate = "HelpPredicate";
  public static final String ELEMENT_ResponseHTML = "ResponseHtml";

  /**
   * Helper matches label, errorText and tooltip as prefixes and heading and responseHtml anywhere
   * in the name, so "label.de" or "x.heading.en" also count.
   */
  public static final String ATTR_label = "label";
  public static final String ATTR_errorText = "errorText";
  public static final String ATTR_tooltip = "tooltip";
  public static final String ATTR_heading = "heading";
  public static final String ATTR_responseHtml = "responseHtml";
  /**
   * Any attribute whose name ends in this string supplies the locale for a ResponseHtml text.
   */
  public static final String ATTR_language = "language";

  public static final String PolicyAttachment_PropertyName = "ValidatePredicates";
  public static final String HelpPredicates_PropertyName = "HelpPredicates";

  public TaskConstants()
  {
  }
}
