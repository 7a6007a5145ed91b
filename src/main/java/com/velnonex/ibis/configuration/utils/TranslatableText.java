package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Saves a default language text and a map of any amount of additional languages
 * 
 * The map of the additional languages will be null if no additional language has been set (values
 * not relevant)
 * 
 */
public class TranslatableText implements Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Stored in place of a null or blank translation, so the language key stays in the map. A
    * Hashtable also rejects null values.
    */
   private static final String SPACE = " ";

   /**
    * Key of the default text in map properties; every other key is read as a language key.
    */
   public static final String DEFAULT_LANGUAGE_MAP_KEY = "default";

   /** Default language */
   private String defaultLanguageText;

   /** Map of additional languages with their key as map-property keys */
   private Map<String, String> additionalLanguagesText;

   /**
    * Copy Ctor. Maintain markups in the copy by default.
    * 
    * @param orig
    *           other item.
    */
   public TranslatableText(TranslatableText orig)
   {
      this(orig, true);
   }

   /**
    * Copy Ctor.
    * 
    * @param orig
    *           other item.
    * @param maintainMarkup
    *           Indicates if markups are maintained.
    */
   public TranslatableText(TranslatableText orig, boolean maintainMarkup)
   {
      // A null orig leaves the default text null and no additional languages.
      setValues(orig, maintainMarkup);
   }

   /**
    * Constructor
    * 
    * @param defaultLangComment
    *           String to set as default language comment
    */
   public TranslatableText(String defaultLangComment)
   {
      this.defaultLanguageText = defaultLangComment;
      // A null map means no additional languages. Most readers treat null and empty alike, but
      // equals and hashCode do not.
      additionalLanguagesText = null;
   }

   /**
    * Constructor
    * 
    * reads the contained comments from the property map. If the text-content is null the translatableText will have
    * null-values, if the default language is not set, the value will be set to empty-string
    * 
    * @param languageTextsMap
    *           map containing the default language text and all additional languages
    */
   public TranslatableText(MapProperty languageTextsMap)
   {
      // A null map leaves both fields null. A map without a "default" entry gives a default text
      // of "".
      if (languageTextsMap != null)
      {
         IBISProperty defaultLanguageTextProperty = languageTextsMap.get(DEFAULT_LANGUAGE_MAP_KEY);
         defaultLanguageText = defaultLanguageTextProperty != null ? defaultLanguageTextProperty.getStringValue() : "";

         List<String> languageKeys = languageTextsMap.getPropertyNames();
         additionalLanguagesText = new Hashtable<String, String>();
         // Relies on getPropertyNames having the same size as the map. Values go into a Hashtable,
         // so a null string value makes put throw.
         for (int i = 0; i < languageTextsMap.size(); i++)
         {
            String languageKey = languageKeys.get(i);
            if (!languageKey.equals(DEFAULT_LANGUAGE_MAP_KEY))
            {
               IBISProperty langCommentProperty = languageTextsMap.get(languageKey);
               additionalLanguagesText.put(languageKey, langCommentProperty.getStringValue());
            }
         }
      }
   }

   /**
    * Assigns the parameter values to this instance.
    * 
    * @param newValues
    *           values to be assigned.
    */
   public void setValues(TranslatableText newValues)
   {
      setValues(newValues, true);
   }

   /**
    * Assigns the parameter values to this instance.
    * 
    * @param newValues
    *           values to be assigned.
    * @param maintainMarkups
    *           Indicates if markups must be maintained.
    */
   public void setValues(TranslatableText newValues, boolean maintainMarkups)
   {
      // Clears first, so that languages missing from newValues do not survive. The existing map
      // object is reused, not replaced.
      removeAllAdditionalLanguageTexts();
      if (newValues == null)
      {
         setDefaultLanguageText(null);
      }
      else
      {
         setDefaultLanguageText(newValues.getDefaultLanguageText());
         if (newValues.hasAdditionalLanguages())
         {
            for (String existingLanguage : newValues.getExistingLanguages())
            {
               // Each value passes through the setter, so blank values become SPACE and, when
               // maintainMarkups is false, tags are stripped.
               setAdditionalLanguageText(existingLanguage, newValues.getLanguageText(existingLanguage),
                     maintainMarkups);
            }
         }
      }
   }

   /**
    * Get the description of the element in the given language if not set the default language description is returned.
    * 
    * @param language
    *           language for which the description should be returned.
    * @return description in the given language or default description if none available.
    */
   public String getText(String language)
   {
      // Falls back to the default text, which is never null, when the language is unset or it has
      // no set translation.
      if (StringUtil.isNotSet(language))
      {
         return getDefaultLanguageText();
      }
      else
      {
         String translatedName = getLanguageText(language);
         return StringUtil.isSet(translatedName) ? translatedName : getDefaultLanguageText();
      }
   }

   /**
    * Checks if this TranslatableText contains a default text.
    * 
    * @return <code>true</code> if default text is set
    */
   public boolean hasDefaultLanguageText()
   {
      return StringUtil.isSet(defaultLanguageText);
   }

   /**
    * Getter
    * 
    * @return default language comment
    */
   public String getDefaultLanguageText()
   {
      // Never returns null, which toString relies on.
      if (defaultLanguageText == null)
      {
         return "";
      }
      else
      {
         return defaultLanguageText;
      }
   }

   /**
    * Setter
    * 
    * @param defaultLangComment
    *           the default-language comment to set
    */
   public void setDefaultLanguageText(String defaultLangComment)
   {
      this.defaultLanguageText = defaultLangComment;
   }

   /**
    * Checks if this TranslatableText contains additional languages.
    * 
    * @return <code>true</code> if additional languages are contained.
    */
   public boolean hasAdditionalLanguages()
   {
      return additionalLanguagesText != null && !additionalLanguagesText.isEmpty();
   }

   /**
    * Returns the additional languages of this TranslatableText as a Map.
    * 
    * @return Map of additional languages. May be empty, never null.
    */
   public Map<String, String> getAdditionalLanguagesAsMap()
   {
      if (additionalLanguagesText == null)
      {
         // A copy is returned, so changes to it do not affect this object.
         return Collections.emptyMap();
      }
      else
      {
         return new HashMap<String, String>(additionalLanguagesText);
      }
   }

   /**
    * Removes all additional language texts.
    */
   public void removeAllAdditionalLanguageTexts()
   {
      if (additionalLanguagesText != null)
      {
         additionalLanguagesText.clear();
      }
   }

   /**
    * Get all the existing languages for which a translation is available without the default.
    * 
    * @return languages available for translations. May be empty.
    */
   public Set<String> getExistingLanguages()
   {
      if (additionalLanguagesText == null)
      {
         return Collections.emptySet();
      }

      // This is the live key set, not a copy, so removing keys through it removes translations
      // from this object.
      return additionalLanguagesText.keySet();
   }

   /**
    * Get the translation for the given language
    * 
    * @param languageKey
    *           language
    * @return translation for the given language
    */
   public String getLanguageText(String languageKey)
   {
      return (additionalLanguagesText == null) ? null : additionalLanguagesText.get(languageKey);
   }

   /**
    * Set the additional languages of this TranslatableText.
    * 
    * @param languageKey
    *           language.
    * @param translation
    *           translation.
    */
   public void setAdditionalLanguageText(String languageKey, String translation)
   {
      // The two-argument form strips markup, unlike the copy constructor, which keeps it.
      setAdditionalLanguageText(languageKey, translation, false);
   }

   /**
    * Set the additional languages of this TranslatableText.
    * 
    * @param languageKey
    *           language.
    * @param translation
    *           translation.
    * @param maintainMarkup
    *           True, if markups must be maintained. False, when markups are to be removed.
    */
   public void setAdditionalLanguageText(String languageKey, String translation, boolean maintainMarkup)
   {
      if (additionalLanguagesText == null)
      {
         additionalLanguagesText = new Hashtable<String, String>();
      }
      if (!maintainMarkup)
      {
         String languageTextTemp = null;
         if (translation != null && !translation.isEmpty())
         {
            // Removes everything from a '<' to the next '>'. For example, "<b>Hi</b>" becomes
            // "Hi", while "a < b" stays unchanged because it has no closing '>'.
            languageTextTemp = translation.replaceAll("\\<[^>]*>", "");
         }
         // Markup-only text collapses to SPACE; for example, "<br>" leaves "" and is stored as "
         // ".
         if (StringUtil.isSet(languageTextTemp))
         {
            additionalLanguagesText.put(languageKey, languageTextTemp);
         }
         else
         {
            additionalLanguagesText.put(languageKey, SPACE);
         }
      }
      else
      {
         String text = translation;
         // Null, "" and whitespace-only text are all stored as a single space; for example, "   "
         // becomes " ".
         if (StringUtils.isBlank(text))
         {
            text = SPACE;
         }
         additionalLanguagesText.put(languageKey, text);

      }
   }

   /**
    * set additional languages from an existing map-property
    * 
    * @param fromExistingLangComments
    *           map containing all additional languages as map-property keys
    */
   public void setAdditionalLanguageTexts(MapProperty fromExistingLangComments)
   {
      // Replaces the whole map. Null or empty input leaves no languages. Values are stored as
      // given, without the SPACE or markup handling of setAdditionalLanguageText.
      additionalLanguagesText = null;
      if (fromExistingLangComments != null && !fromExistingLangComments.isEmpty())
      {
         additionalLanguagesText = new Hashtable<String, String>();
         List<String> languageKeys = fromExistingLangComments.getPropertyNames();
         for (int i = 0; i < fromExistingLangComments.size(); i++)
         {
            String languageKey = languageKeys.get(i);
            IBISProperty langCommentProperty = fromExistingLangComments.get(languageKey);
            additionalLanguagesText.put(languageKey, langCommentProperty.getStringValue());
         }
      }
   }

   /**
    * Get all additional languages as MapProperty.
    * 
    * @return All additional languages. Language strings are the map-keys, the translated names the values. Is null, if
    *         no additional language is available.
    */
   public MapProperty getAdditionalLanguagesAsMapProperty()
   {
      MapProperty result = null;

      // Returns null when there are no languages. It can still return an empty MapProperty if
      // StringUtil.isSet rejects every value.
      if (additionalLanguagesText != null && !additionalLanguagesText.isEmpty())
      {
         result = new MapProperty();
         for (String languageKey : additionalLanguagesText.keySet())
         {
            String languageText = additionalLanguagesText.get(languageKey);
            if (StringUtil.isSet(languageText))
            {
               result.setProperty(new StringProperty(languageKey, languageText));
            }
         }
      }
      return result;
   }

   /**
    * Creates a MapProperty from this translatable text instance.
    * 
    * @param propertyName
    *           Name of the new MapProperty.
    * @return Map property created from this instance. Is never null.
    */
   public MapProperty asMapProperty(String propertyName)
   {
      MapProperty result = new MapProperty(propertyName);
      // The default entry is always written from the raw field, which may be null. Additional
      // entries are skipped when StringUtil.isSet rejects their text.
      result.setProperty(new StringProperty(DEFAULT_LANGUAGE_MAP_KEY, defaultLanguageText));
      if (additionalLanguagesText != null && !additionalLanguagesText.isEmpty())
      {
         for (String languageKey : additionalLanguagesText.keySet())
         {
            String languageText = additionalLanguagesText.get(languageKey);
            if (StringUtil.isSet(languageText))
            {
               result.setProperty(new StringProperty(languageKey, languageText));
            }
         }
      }
      return result;
   }

   /**
    * Returns the string that is used for display purposes.
    * 
    * @return text in default language.
    */
   @Override
   public String toString()
   {
      return getDefaultLanguageText();
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      try
      {
         TranslatableText clone = (TranslatableText) super.clone();
         if (additionalLanguagesText != null)
         {
            // The clone gets its own map, so adding or removing languages on it leaves this object
            // unchanged. The strings themselves can be shared because they are immutable.
            clone.additionalLanguagesText = new Hashtable<String, String>(additionalLanguagesText);
         }
         return clone;
      }
      catch (CloneNotSupportedException e)
      {
         // super.clone cannot fail here because the class implements Cloneable.
         throw new InternalError(e.toString());
      }
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Uses the raw fields, so a null map and an empty map hash differently, as do a null default
      // and "". This matches equals, even though the getters return the same values in both cases.
      result = prime * result + ((additionalLanguagesText == null) ? 0 : additionalLanguagesText.hashCode());
      result = prime * result + ((defaultLanguageText == null) ? 0 : defaultLanguageText.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      if (getClass() != obj.getClass())
      {
         return false;
      }
      TranslatableText other = (TranslatableText) obj;
      // Null and empty are distinct here: a null map does not equal an empty one, and a null
      // default does not equal "".
      if (additionalLanguagesText == null)
      {
         if (other.additionalLanguagesText != null)
         {
            return false;
         }
      }
      else if (!additionalLanguagesText.equals(other.additionalLanguagesText))
      {
         return false;
      }
      if (defaultLanguageText == null)
      {
         if (other.defaultLanguageText != null)
         {
            return false;
         }
      }
      else if (!defaultLanguageText.equals(other.defaultLanguageText))
      {
         return false;
      }
      return true;
   }
}
