package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.type.ExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NExternalDocumentProperty;
import com.velnonex.ibis.utils.workflow.I_BaseObject;

/**
 * Base value of a draw element, holding its id, name, comment, metadata and properties. The
 * getters create name, comment, metadata and properties on first access, so they never return
 * null.
 */
public abstract class DrawElementValue implements Cloneable {

  /**
   * The id of this element; only this superclass may access it directly.
   */
  private String id;

  /**
   * The name from this element.
   * TODO maybe allow null here...
   */
  protected TranslatableText name;

  /**
   * The comment for this element
   * TODO maybe allow null here...
   */
  protected TranslatableText comment;

  /**
   * Metadata, which is usually provided by the metadata pane of the properties...
   */
  protected MapProperty metadata;

  /**
   * The (sub) properties saved for this outline value.
   */
  protected MapProperty properties;

  /**
   * Clones this DE Value except of its ID...
   */
  @Override
  public Object clone() {
    try {
      // super.clone copies only references, so the mutable parts are copied below to keep the
      // clone from sharing them.
      final DrawElementValue clone = (DrawElementValue) super.clone();
      // The clone starts without an id, so it can be registered under a new one.
      clone.id = null;
      clone.name = this.name != null ? (TranslatableText) this.name.clone() : null;
      clone.comment = this.comment != null ? (TranslatableText) this.comment.clone() : null;
      clone.metadata = this.metadata != null ? this.metadata.copy() : null;
      clone.properties = this.properties != null ? this.properties.copy() : null;
      return clone;
    } catch (final CloneNotSupportedException x) {
      // Cannot be reached, because this class implements Cloneable.
      throw new InternalError(x.toString());
    }
  }

  /**
   * Returns the id of this DrawElement.
   *
   * @return The id of this DrawElement.
   */
  public String getId() {
    return this.id;
  }

  /**
   * Sets the id, normalized as an integer. An unset id clears it.
   *
   * @param id A numeric id.
   */
  public void setId(final String id) {
    // A numeric id is normalized, so "007" is stored as "7". Text that is not an int, or lies
    // outside int range, throws NumberFormatException and leaves the current id unchanged.
    if (StringUtil.isNotSet(id)) {
      this.id = null;
    } else {
      // Check: This should always be a number...
      int newId = Integer.valueOf(id);
      this.id = String.valueOf(newId);
    }
  }

  /**
   * Checks if this element has a set name in the default language.
   * TODO cleanness: this should be transfereed to the language selection, since
   * the TranslatableText already handles language specific AND default specific issues.
   *
   * @return true if and only if this element has a text set for the default language.
   */
  public boolean hasName() {
    // Unlike getName, this never creates a name.
    return this.name != null && this.name.hasDefaultLanguageText();
  }

  /**
   * A missing name is replaced by an empty one and kept, so later calls return the same instance.
   */
  public TranslatableText getName() {
    // TODO check if null checks needed... should avoid some problems...
    if (this.name == null) {
      this.name = new TranslatableText("");
    }
    return this.name;
  }

  public void setName(final TranslatableText fromTranslatableName) {
    if (this.name == null) {
      // The first call copies into a new text. Later calls update the existing instance, so
      // holders of it see the change.
      this.name = new TranslatableText(fromTranslatableName);
    } else {
      // This also copies the former translations.
      this.name.setValues(fromTranslatableName);
    }
  }

  /**
   * Checks if the default language comment is set.
   *
   * @return True if and only if this element has a comment set with length greater than zero.
   */
  public boolean hasComment() {
    return this.comment != null && this.comment.hasDefaultLanguageText();
  }

  public TranslatableText getComment() {
    // TODO check if null checks needed... should avoid some problems...
    if (this.comment == null) {
      this.comment = new TranslatableText("");
    }
    return this.comment;
  }

  /**
   * Works like setName, but passes the additional true flag to TranslatableText in both branches.
   */
  public void setComment(final TranslatableText fromTranslatableComment) {
    if (this.comment == null) {
      this.comment = new TranslatableText(fromTranslatableComment, true);
    } else {
      this.comment.setValues(fromTranslatableComment, true);
    }
  }

  /**
   * Gets the metadata. This is also done for lazy initialization.
   *
   * @return
   */
  public MapProperty getMetadata() {
    // Calling this creates an empty map, which hasMetadata still reports as no metadata.
    if (this.metadata == null) {
      this.metadata = new MapProperty();
    }
    return this.metadata;
  }

  /**
   * Checks if any metadata was set.
   *
   * @return true if:
   * <ul>
   *  <li>the metadata property was set</li>
   *  <li>AND the property is not empty.</li>
   * </ul>
   */
  public boolean hasMetadata() {
    return this.metadata != null && !metadata.isEmpty();
  }

  /**
   * Sets the metadata for this element using the metadata from the given object.
   *
   * @param fromBaseObject The object where the metadata from should be copied from.
   */
  public void setMetadata(final I_BaseObject fromBaseObject) {
    // fromBaseObject must not be null. Existing metadata stays untouched when the source has none.
    if (fromBaseObject.hasMetadata()) {
      this.getMetadata().setProperties(fromBaseObject.getMetadata().toMapProperty());
    }
  }

  /**
   * Checks if one or more external relations are existing for this element
   * and its metadata.
   *
   * @param langString language string to get the external document for the current language,
   *                   e.g. EN or DE
   * @return
   */
  public boolean existsExternalDocument(String langString) {
    if (this.hasMetadata()) {
      // Scans from last to first and stops at the first non-empty document, either a plain one or
      // the one for langString.
      IBISProperty[] props = this.metadata.getPropertyArray();
      // countdown
      int i = props.length;
      while (i-- > 0) {
        //look for existing URLs
        if (props[i] instanceof ExternalDocumentProperty && !((ExternalDocumentProperty) props[i]).isEmpty()) {
          return true;
        }

        if (props[i] instanceof I18NExternalDocumentProperty) {
          ExternalDocument extDoc = ((I18NExternalDocumentProperty) props[i]).getValue(langString);

          if (extDoc != null && !extDoc.isEmpty()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The MapProperty can be used inside the properties window.
   *
   * @return
   */
  public MapProperty getProperties() {
    // Created on first access, like the metadata.
    if (this.properties == null) {
      this.properties = new MapProperty();
    }
    return this.properties;
  }

  /**
   * Checks if any properties were set.
   *
   * @return true if:
   * <ul>
   *  <li>the properties were set</li>
   *  <li>AND they are not empty.</li>
   * </ul>
   */
  public boolean hasProperties() {
    return this.properties != null && !properties.isEmpty();
  }

  /**
   * Sets the properties for this element using the properties from the given object.
   *
   * @param fromBaseObject The object where the properties should be copied from.
   */
  public void setProperties(final I_BaseObject fromBaseObject) {
    // fromBaseObject must not be null. Existing properties stay untouched when the source has
    // none.
    if (fromBaseObject.hasProperties()) {
      this.getProperties().setProperties(fromBaseObject.getProperties().toMapProperty());
    }
  }

  /**
   * Creates a String describing this DElement.
   *
   * @return
   */
  @Override
  public String toString() {
    return "[id=" + this.id + ", name=" + this.name + ", comment=" + this.comment + ", comments=..., metadata=...,"
        + " properties=" + this.properties + "]";
  }

}
