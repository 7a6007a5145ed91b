package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.Serializable;

/**
 * Interface that describes an basic workflow ibis object. <br>
 * Every object of an ibis workflow should implement this interface at least.<br>
 * 
 */
public interface I_BaseObject extends Serializable, Cloneable {

  /**
   * Returns the name of the workflow object.
   * 
   * @return the name of the workflow object.
   */
  public TranslatableText getTranslatableName();

  /**
   * Returns the name of the workflow object in english or in standard language.
   * 
   * @return the name of the workflow object in english or in standard language.
   */
  public String getName();

  /**
   * Sets the name of the workflow object.
   * 
   * @param name
   *          the name of the workflow object to set for standard language.
   */
  public void setName(String name);

  /**
   * Returns the comment on the workflow object.
   * 
   * @return the comment on the workflow object.
   */
  public TranslatableText getTranslatableComment();

  /**
   * Returns the comment on the workflow object in English
   * 
   * @return the comment in english on the workflow object
   */
  public String getComment();

  /**
   * Sets the comment on the workflow object in English
   * 
   * @param comment
   *          the comment of the workflow object to set for standard language.
   */
  public void setComment(String comment);

  /**
   * Returns if object has any properties.
   * 
   * @return if object has any properties.
   */
  public boolean hasProperties();

  /**
   * Returns the properties of this object.
   * 
   * @return the properties of this object.
   */
  public IBISPropertyHandler getProperties();

  /**
   * Returns true if object has metadata, false otherwise.
   * 
   * @return true if object has metadata, false otherwise.
   */
  public boolean hasMetadata();

  /**
   * Returns the meta data of a workflow object.
   * 
   * @return the meta data of a workflow object.
   */
  public IBISPropertyHandler getMetadata();

  /**
   * Gets the OriginalName for this translateable and unlocalized Translatable Text.
   */
  public abstract String getOriginalName();

  /**
   * Sets the OriginalName for this Translateable and localized Translatable Text.
   * 
   * @param originalName
   *          the new originalname of the Translateable Text.
   */
  public abstract void setOriginalName(String originalName);

  /**
   * returns if this module exists in the database.
   * 
   * @return true if the Module exists.
   */
  public abstract boolean isModuleExists();

  /**
   * Sets whether the module exists in the database.
   * 
   * @param moduleExists
   *          the flag to indicate if the module exist in the db.
   */
  public abstract void setModuleExists(boolean moduleExists);
}
