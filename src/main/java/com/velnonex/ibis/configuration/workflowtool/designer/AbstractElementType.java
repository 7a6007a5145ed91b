package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import javax.swing.Icon;

/**
 * This abstract class is a simple implementation of the {@link ElementType} interface.
 * It can be used as a superclass for objects, that can be created as {@link DrawElement}.
 *
 */
public abstract class AbstractElementType implements ElementType {

  private final String dragAndDropIdentifier;
  private final String toolIconPath;
  private final Icon toolIcon;
  private final String displayNameKey;

  /**
   * This value is the identity of the type, used by equals, hashCode, toString and valueOf. It
   * must not be null, or equals and hashCode throw a NullPointerException.
   */
  private final String modelValue;

  /**
   * Creates an element type, that can be simply used by the abstract tool.
   *
   * @param dragAndDropIdentifier
   *   The identification value of the element type used for drag and drop.
   *
   * @param toolIconPath
   *   The path of the button icon.
   *
   * @param displayNameKey
   *   The key for the name of the element type, that will be displayed in the tool.
   *
   * @param modelValue
   *   The value of the element type, that has to be persisted into the model.
   *
   */
  public AbstractElementType( final String dragAndDropIdentifier, final String toolIconPath,
      final String displayNameKey, final String modelValue ) {
    this.dragAndDropIdentifier = dragAndDropIdentifier;
    // The icon is resolved once, here. The stored path is kept only for callers that need it.
    this.toolIcon = ImageServer.getInstance().getImageIcon( toolIconPath );
    this.toolIconPath = toolIconPath;
    this.displayNameKey = displayNameKey;
    this.modelValue = modelValue;
  }

  public Icon getToolIcon() {
    return this.toolIcon;
  }

  public String getToolIconPath() {
    return this.toolIconPath;
  }

  public String getDragAndDropIdentifier() {
    return this.dragAndDropIdentifier;
  }

  /**
   * The tooltip and the display name are the same localized text. When StringUtil.isNotSet reports
   * the key as unset, "" is returned without a lookup.
   */
  public String getTooltip() {
    if ( StringUtil.isNotSet( this.displayNameKey ) ) return "";
    return BasePanel.getLangString(this.displayNameKey);
  }

  public String getDisplayName() {
    if ( StringUtil.isNotSet( this.displayNameKey ) ) return "";
    return BasePanel.getLangString(this.displayNameKey);
  }

  public String getDisplayKey() {
    return this.displayNameKey;
  }

  public String getModelValue() {
    return this.modelValue;
  }

  /**
   * Instances of different subclasses, or with different icons or keys, are equal whenever their
   * modelValue matches.
   */
  @Override
  public boolean equals( final Object obj ) {
      // the model value is used as the identifying key
      return this == obj || obj instanceof AbstractElementType &&
              this.modelValue.equals( ( (AbstractElementType) obj ).modelValue );
  }

  @Override
  public int hashCode() {
      // since this.modelValue is used as a unique key, we can also take it as hash value
      return this.modelValue.hashCode();
  }

  /**
   * Returns the element type associated with the given modelValue out of the collection of values.
   * If no element type can be found the method returns null.
   *
   * @param modelValue
   *    The modelValue of the element type that has to be find out of the collection of values.
   *
   * @param values
   *    The collection of the value possible to be get as return value.
   *
   * @return
   *    The element type associated with the given modelValue out of the collection of values. If
   *    there is no element type for the value, null will be returned.
   */
  protected static <T extends ElementType> T valueOf( final String modelValue,
          final List<T> values ) {

    // This is a linear scan that returns the first match, or null for an empty list. A null
    // modelValue throws a NullPointerException.
    for ( final T value : values ) {
      if ( modelValue.equals( value.getModelValue() ) ) {
        return value;
      }
    }

    return null;
  }

  @Override
  public String toString() {
      return modelValue;
  }
}
