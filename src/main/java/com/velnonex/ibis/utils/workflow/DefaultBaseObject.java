/*
 * Provides the name, original name, comment, property and metadata storage shared by workflow
 * objects. Each holder is created lazily on first access, so the getters never return a null
 * holder. The string getters read the default-language text and turn one exact empty-paragraph
 * HTML value into null. Property and metadata handlers are created only by their getters, so the
 * has-methods can report false without allocating anything.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISPropertyHandler;

public class DefaultBaseObject implements I_BaseObject {

  private TranslatableText myName;
  private TranslatableText myComment;
  private IBISPropertyHandler myProperties;
  private IBISPropertyHandler myMetadata;
  private TranslatableText originalName;
  private boolean moduleExists;

  /**
   * Only this exact markup matches; any other spacing or whitespace variant is returned by the
   * getters as ordinary text.
   */
  private boolean isEmptyHTML(String value) {
    return "<p style=\"margin-top: 0\"> </p>".equals(value);
  }

  public TranslatableText getTranslatableName() {
    if (myName == null) {
      myName = new TranslatableText("");
    }
    return myName;
  }

  

  public TranslatableText getOriginalTranslatableName() {
    if (null == originalName){
      originalName = new TranslatableText("");
    }
    return originalName;
  }

  public String getName() {
    String result = getTranslatableName().getDefaultLanguageText(); 
    return isEmptyHTML(result) ? null : result;
  }


  /**
   * Null is stored as the empty string so the holder's default text stays non-null.
   */
  public void setName(String name) {
    getTranslatableName().setDefaultLanguageText(name == null ? "" : name);
  }
  
  public void setLanguageName(String key, String value) {
    getTranslatableName().setAdditionalLanguageText(key, value);
  }
  
  @Override
  public String getOriginalName() {
    String result = getOriginalTranslatableName().getDefaultLanguageText();
    return isEmptyHTML(result) ? null : result;
  }

  @Override
  public void setOriginalName(String aOriginalName) {
    getOriginalTranslatableName().setDefaultLanguageText(aOriginalName == null ? "" : aOriginalName );
  }

  public boolean isModuleExists() {
    return moduleExists;
  }

  public void setModuleExists(boolean aModuleExists) {
    this.moduleExists = aModuleExists;
  }
  
  public TranslatableText getTranslatableComment() {
    if (myComment == null) {
      myComment = new TranslatableText("");
    }
    return myComment;
  }

  public String getComment() {
    String result = getTranslatableComment().getDefaultLanguageText();
    return isEmptyHTML(result) ? null : result;
  }

  public void setComment(String comment) {
    getTranslatableComment().setDefaultLanguageText(comment);
  }

  /**
   * Reads the field directly instead of calling getProperties, so asking never creates an empty
   * handler.
   */
  public boolean hasProperties() {
    return ((myProperties != null) && (!myProperties.isEmpty()));
  }

  public IBISPropertyHandler getProperties() {
    if (myProperties == null) {
      myProperties = new IBISPropertyHandler();
    }
    return myProperties;
  }

  public boolean hasMetadata() {
    return ((myMetadata != null) && (!myMetadata.isEmpty()));
  }

  public IBISPropertyHandler getMetadata() {
    if (myMetadata == null) {
      myMetadata = new IBISPropertyHandler();
      // The root tag name is set only here, when the handler is first created.
      myMetadata.setRootTagName("Metadata");
    }
    return myMetadata;
  }
}
