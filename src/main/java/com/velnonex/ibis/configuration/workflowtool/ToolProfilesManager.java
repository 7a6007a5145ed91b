/*
 * Loads the diagram tool-profile definitions from the server as XML, parses them into ToolProfile
 * objects with their groups and tools, and serves them by diagram type through a lazily created
 * singleton. The constructor downloads the document, checks that its root is Profiles, parses it,
 * and then builds a lookup of stereotyped tools keyed by identifier and stereotype. Callers may
 * add or remove profiles in memory and upload them back, which rebuilds the singleton. A
 * "TOOLSET_DESTRUCTOR" event or clearCache drops the singleton, so the next getInstance downloads
 * again. The profile list and the cache are plain collections shared by every caller of the
 * singleton.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Manages the definition of which tools are available in which diagram profiles
 */
public class ToolProfilesManager implements ObservationObserver
{
   private final static IBISTracer TRACER = IBISTracer.getTracer(ToolProfilesManager.class);

   /**
    * Identifier ending that marks a profile as the full, default one for its diagram type, for
    * example "tools_profile_bpd_executable_full".
    */
   private static final String SUFFIX_FULL = "full";

   private static final String ELEMENT_NAME_PROFILES = "Profiles";
   private static final String ELEMENT_NAME_PROFILE = "Profile";
   private static final String ELEMENT_NAME_GROUP = "Group";
   private static final String ELEMENT_NAME_TOOL = "Tool";
   private static final String ATTRIBUTE_NAME_TYPE = "type";
   private static final String ATTRIBUTE_NAME_IDENTIFIER = "identifier";
   private static final String ATTRIBUTE_NAME_STEREOTYPE = "stereotype";
   private static final String ATTRIBUTE_NAME_VERSION = "version";

   /**
    * Evaluates to "tools_profile_bpd_executable_full", so it also passes isFullProfile.
    */
   private static final String PROFILE_BPD_EXECUTABLE = "tools_profile_bpd_executable" + "_" + SUFFIX_FULL;
   public static final String DIAGRAM_PROFILE_EDITOR = "diagram_profile_editor";

   /**
    * Created by getInstance and set back to null by clearCache and by the destructor event; the
    * next getInstance then builds a new instance from a fresh download.
    */
   private static ToolProfilesManager INSTANCE = null;

   /**
    * Profiles in document order; getProfile and getFullToolProfile return the first match, so this
    * order decides which profile wins when several match.
    */
   private final List<ToolProfile> toolProfiles = new ArrayList<ToolProfile>();
   /**
    * Filled only by initializeToolsCache at construction, and only with tools that have a
    * stereotype; addProfile, removeProfile and group edits do not update it.
    */
   private final Map<String,Tool> toolsCache = new HashMap<String, Tool>();

   /**
    * Written back as the root version attribute on upload; stays "" when the download or the root
    * check fails.
    */
   private String version = "";

   /**
    * When the download returns null or the root is not Profiles, the manager starts with no
    * profiles and an empty cache, but it still registers for the destructor event.
    */
   private ToolProfilesManager()
   {
      Document profilesDocument = downloadProfiles();

      if(isCorrectProfilesDocument(profilesDocument))
      {
         parseProfiles(profilesDocument.getRootElement());
         // Must run after parseProfiles, because it walks the freshly parsed toolProfiles list.
         initializeToolsCache();
      }

      ObservationManager.register("TOOLSET_DESTRUCTOR", this);
   }

   private boolean isCorrectProfilesDocument(Document profilesDocument)
   {
      if(profilesDocument == null)
      {
         return false;
      }
      Element root = profilesDocument.getRootElement();
      // Accepts only a root element named exactly "Profiles"; any other root leaves the manager
      // empty.
      if(root == null || !root.getName().equals(ELEMENT_NAME_PROFILES))
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   private void parseProfiles(Element root)
   {
      this.toolProfiles.clear();

      // A missing version attribute falls back to "5.2", and that value is what uploadProfiles
      // writes back.
      this.version = root.attributeValue(ATTRIBUTE_NAME_VERSION, "5.2");

      // profiles
      List<Element> profileElements = root.elements(ELEMENT_NAME_PROFILE);
      for (Element profileElement : profileElements)
      {
         // Missing type or identifier becomes "", so such a profile is matched only by
         // getProfiles("") and never counts as a full profile.
         ToolProfile toolProfile = new ToolProfile(
               profileElement.attributeValue(ATTRIBUTE_NAME_TYPE, ""),
               profileElement.attributeValue(ATTRIBUTE_NAME_IDENTIFIER, "")
         );
         // DisplayNames
         List<Attribute> profileAttributes = profileElement.attributes();
         for (Attribute profileAttr : profileAttributes)
         {
            // Every other attribute of Profile is read as a language-to-display-name pair; for
            // example en="Full" calls addDisplayName("en", "Full").
            if(!StringUtil.isOneOf(profileAttr.getName(), ATTRIBUTE_NAME_TYPE, ATTRIBUTE_NAME_IDENTIFIER))
            {
               toolProfile.addDisplayName(profileAttr.getName(), profileAttr.getValue());
            }
         }

         // groups
         List<Element> groupElements = profileElement.elements(ELEMENT_NAME_GROUP);
         for (Element groupElementObject : groupElements)
         {
            ToolProfileGroup toolProfileGroup = new ToolProfileGroup();
            // DisplayNames
            List<Attribute> groupAttributes = groupElementObject.attributes();
            for (Attribute groupAttribute  : groupAttributes)
            {
               // Groups have no reserved attributes, so every attribute of a group becomes a
               // display name.
               toolProfileGroup.setDisplayName(groupAttribute.getName(), groupAttribute.getValue());
            }

            List<Element> toolElements = groupElementObject.elements(ELEMENT_NAME_TOOL);
            for (Element toolElementObject : toolElements)
            {
               // The trimmed element text is the tool identifier; the stereotype is null when the
               // attribute is absent.
               Tool tool = toolProfileGroup.addTool(toolElementObject.getTextTrim(), toolElementObject.attributeValue(ATTRIBUTE_NAME_STEREOTYPE));
               // DisplayNames
               List<Attribute> toolAttributes = toolElementObject.attributes();
               for (Attribute attribute : toolAttributes)
               {
                  // The stereotype is kept out of the display names because uploadProfiles writes
                  // it back as its own attribute, so a round trip keeps the same layout.
                  if(!ATTRIBUTE_NAME_STEREOTYPE.equals(attribute.getName()))
                  {
                     tool.setDisplayName(attribute.getName(), attribute.getValue());
                  }
               }
            }

            toolProfile.addToolProfileGroup(toolProfileGroup);
         }


         this.toolProfiles.add(toolProfile);
      }
   }

   private void initializeToolsCache()
   {
      this.toolsCache.clear();

      for (ToolProfile toolProfile : this.toolProfiles)
      {
         for (ToolProfileGroup toolProfileGroup : toolProfile.getToolProfileGroups())
         {
            for (Tool tool : toolProfileGroup.getTools())
            {
               // Tools without a stereotype never enter the cache, so getTool cannot find them.
               if(tool.isStereotype())
               {
                  // Example: identifier "task" with stereotype "manual" is stored under
                  // "task@@@manual"; a later tool with the same key in any profile replaces the
                  // earlier one.
                  this.toolsCache.put(tool.getIdentifier() + "@@@" + tool.getStereotype(), tool);
               }
            }
         }
      }

   }

   /**
    * Downloads the profiles file into memory and parses it. On any exception it logs the error,
    * reports it in the toolset message dialog and returns null, which the constructor treats as an
    * empty profile set.
    */
   private Document downloadProfiles()
   {
      try
      {
         I_IBISClientInterface client = IBISClient.getInstance();

         // FILE
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         client.downloadFile(CurrentUser.getName(), "tool_profiles_file", "", outputStream);

         // DOC
         return XmlUtil.getDocument(outputStream.toByteArray());
      }
      catch (Exception e)
      {
         TRACER.error("Could not load the tool profiles from the server.", e);
         InstantMessagingDialog.addToolsetException("Could not load the tool profiles from the server.", e);
      }
      return null;
   }


   /**
    * Synchronized so that concurrent first calls create only one instance, and so only one
    * download and parse happen.
    */
   public static synchronized ToolProfilesManager getInstance()
   {
      if(INSTANCE == null)
      {
         INSTANCE = new ToolProfilesManager();
      }
      return INSTANCE;
   }


   /**
    * The added profile is visible to getProfiles and uploadProfiles at once, but its stereotyped
    * tools are not added to the tools cache.
    */
   public void addProfile(ToolProfile profile)
   {
      this.toolProfiles.add(profile);
   }

   /**
    * Returns a new list with the profiles whose type equals diagramType exactly, in stored order.
    * The list is empty when nothing matches, and a null diagramType matches nothing.
    */
   public List<ToolProfile> getProfiles(String diagramType)
   {
      List<ToolProfile> result = new ArrayList<ToolProfile>();
      for (ToolProfile toolProfile : this.toolProfiles)
      {
         if(toolProfile.getType().equals(diagramType))
         {
            result.add(toolProfile);
         }
      }
      return result;
   }

   /**
    * Return the <code>ToolProfile</code> for the given <code>diagramType</code> and <code>identifier</code>.
    * <code>null</code> in case of none found.
    * @param diagramType
    * @param identifier
    * @return
    */
   public ToolProfile getProfile(String diagramType, String identifier)
   {
      // Returns the first profile of the type whose identifier equals the given one; a null
      // identifier matches nothing, so the result is null.
      for (ToolProfile toolProfile : getProfiles(diagramType))
      {
         if(toolProfile.getIdentifier().equals(identifier))
         {
            return toolProfile;
         }
      }

      return null;
   }

   /**
    * Gets the full (default) {@link ToolProfile} for the given diagram type.
    * The full profile is identified by the identifier suffix {@link ToolProfilesManager#SUFFIX_FULL}.
    *
    * @param diagramType to get the profile for.
    * @return the {@link ToolProfile} identified as full (default) profile for the given diagram type. <code>null</code> if no such profile is found.
    */
   public ToolProfile getFullToolProfile(String diagramType)
   {
      for (ToolProfile toolProfile : getProfiles(diagramType))
      {
         // Returns the first profile of the type whose identifier ends in "full", the same test as
         // ToolProfile.isFullProfile.
         if(toolProfile.getIdentifier().endsWith(SUFFIX_FULL))
         {
            return toolProfile;
         }
      }

      return null;
   }

   /**
    * Keeps the stored last-used profile if it exists for this type and the user has the use right
    * for it. Otherwise it returns the first profile of the type that the user may use. If none
    * qualifies, it still returns the stored profile, which may be null or one without the right.
    * Example: last used "p2" without the right, profiles p1 (right) and p2 gives p1.
    */
   public ToolProfile getCurrentUsersLastUsedProfile(String diagramType, StringProperty lastUsedProfileProperty)
   {
      ToolProfile lastUsedToolProfile = getProfile(diagramType, WorkSpace.getStringProperty(lastUsedProfileProperty));

      if(lastUsedToolProfile == null || !CurrentUser.hasUseRight(lastUsedToolProfile.getIdentifier()))
      {
         List<ToolProfile> profiles = getProfiles(diagramType);
         for (ToolProfile toolProfile : profiles)
         {
            if(CurrentUser.hasUseRight(toolProfile.getIdentifier()))
            {
               return toolProfile;
            }
         }
      }

      return lastUsedToolProfile;
   }

   public Tool getTool(String toolIdentifier, String stereotype)
   {
      // An empty cache returns null straight away, for example after a failed download.
      if(this.toolsCache == null || this.toolsCache.isEmpty())
      {
         return null;
      }

      // Builds the same identifier + "@@@" + stereotype key that initializeToolsCache used.
      return this.toolsCache.get(toolIdentifier + "@@@" + stereotype);
   }

   public static boolean isBPDExecutableProfile(ToolProfile profile)
   {
      // True only for the one profile whose identifier is exactly PROFILE_BPD_EXECUTABLE.
      return profile.isFullProfile() && profile.getIdentifier().equals(PROFILE_BPD_EXECUTABLE);
   }

   //for updating the tools profiles, a new instance must be created.
   public void clearCache()
   {
      //stop listening to the toolset destructor
      if (INSTANCE != null)
         ObservationManager.unregister("TOOLSET_DESTRUCTOR", INSTANCE);

      //release the resources
      INSTANCE = null;
   }

   /**
    * One profile for a single diagram type, with language-keyed display names and ordered tool
    * groups. Its map and list getters return the live collections, so callers edit the profile in
    * place.
    */
   public static class ToolProfile
   {
      private final String type;
      private final String identifier;
      private final Map<String, String> displayNames = new HashMap<String, String>();
      private final List<ToolProfileGroup> toolProfileGroups = new ArrayList<ToolProfileGroup>();

      public ToolProfile(String type, String identifier)
      {
         super();
         this.type = type;
         this.identifier = identifier;
      }

      public String getType()
      {
         return this.type;
      }

      public String getIdentifier()
      {
         return identifier;
      }

      public void addDisplayName(String language, String displayValue)
      {
         this.displayNames.put(language, displayValue);
      }

      /**
       * Uses the exact language entry when one exists, and otherwise falls back to
       * getDefaultDisplayName.
       */
      public String getDisplayName(String language)
      {
         if(this.displayNames.containsKey(language))
         {
            return this.displayNames.get(language);
         }

         return getDefaultDisplayName();
      }

      /**
       * Lookup order is the configured IBISConfigurationSuite.myLanguageString, then the "default"
       * entry, then "".
       */
      private String getDefaultDisplayName()
      {
         if(this.displayNames.containsKey(IBISConfigurationSuite.myLanguageString))
         {
            return this.displayNames.get(IBISConfigurationSuite.myLanguageString);
         }
         else if(this.displayNames.containsKey("default"))
         {
            return this.displayNames.get("default");
         }
         return "";
      }

      public String getDisplayName()
      {
         return getDefaultDisplayName();
      }

      public void addToolProfileGroup(ToolProfileGroup toolProfileGroup)
      {
         this.toolProfileGroups.add(toolProfileGroup);
      }

      public List<ToolProfileGroup> getToolProfileGroups()
      {
         return toolProfileGroups;
      }

      @Override
      public String toString()
      {
         // Passes the default display name to BasePanel.getLangString under the key
         // "DiagramProfile"; this is the text shown wherever the profile is rendered through
         // toString.
         return BasePanel.getLangString("DiagramProfile", getDisplayName());
      }

      public Map<String, String> getDisplayNames()
      {
         return displayNames;
      }

      /** @return <code>true</code> if the profile is a custom profile provided via the tool profile maintenance. */
      public boolean isCustomProfile()
      {
         // Any profile whose identifier does not end in "full" counts as custom, including one
         // with an empty identifier.
         return !isFullProfile();
      }

      /** @return <code>true</code> if this profile is the standard profile (i.e. default choice) for its diagram type. */
      public boolean isFullProfile()
      {
         return getIdentifier().endsWith(SUFFIX_FULL);
      }
   }

   /**
    * Ordered list of tools plus display names keyed by attribute name, serialized as a Group
    * element.
    */
   public static class ToolProfileGroup
   {
      private final Map<String, String> displayNames = new HashMap<String, String>();
      private final List<Tool> tools = new ArrayList<Tool>();

      public void setDisplayName(String language, String displayValue)
      {
         this.displayNames.put(language, displayValue);
      }

      public String getDisplayName(String language)
      {
         // Unlike ToolProfile, there is no fallback here: a missing language returns null.
         return this.displayNames.get(language);
      }

      public String getDisplayName()
      {
         // Uses the JVM default locale language, not IBISConfigurationSuite.myLanguageString as
         // ToolProfile does.
         return getDisplayName(Locale.getDefault().getLanguage());
      }

      public List<Tool> getTools()
      {
         return tools;
      }

      public Tool addTool(String identifier)
      {
         return addTool(identifier, null);
      }

      public Tool addTool(String identifier, String stereotype)
      {
         Tool tool = new Tool(identifier, stereotype);
         addTool(tool);
         return tool;
      }

      public void addTool(Tool tool)
      {
         this.tools.add(tool);
      }

      public Map<String, String> getDisplayNames()
      {
         return displayNames;
      }

      public void removeTool(Tool tool)
      {
         // Tool does not override equals, so only the same Tool instance is removed.
         this.tools.remove(tool);
      }
   }

   /**
    * A tool identifier with an optional stereotype; only its display names can change after
    * construction.
    */
   public static class Tool
   {
      private final String identifier;
      private final String stereotype;
      private final Map<String, String> displayNames = new HashMap<String, String>();

      public Tool(String identifier, String stereotype)
      {
         super();
         this.identifier = identifier;
         this.stereotype = stereotype;
      }

      public String getIdentifier()
      {
         return identifier;
      }

      public boolean isStereotype()
      {
         return StringUtil.isSet(this.stereotype);
      }

      public String getStereotype()
      {
         return stereotype;
      }

      public void setDisplayName(String language, String displayValue)
      {
         this.displayNames.put(language, displayValue);
      }

      public String getDisplayName(String language)
      {
         return this.displayNames.get(language);
      }

      public String getDisplayName()
      {
         return getDisplayName(Locale.getDefault().getLanguage());
      }

      public Map<String, String> getDisplayNames()
      {
         return displayNames;
      }
   }

   /**
    * Serializes all in-memory profiles to the same XML layout parseProfiles reads. If the upload
    * succeeds, it drops the singleton and creates a fresh one from the server; if it fails, the
    * error is reported and the in-memory profiles are kept. Callers must call getInstance again
    * afterwards, because this object is no longer the singleton.
    */
   public void uploadProfiles()
   {
      if(TRACER.isDebugEnabled())
      {
         TRACER.debug("uploadProfiles()");
      }

      // Builds the whole document in memory before contacting the server, mirroring the element
      // and attribute names that parseProfiles reads.
      Element profilesElement = DocumentHelper.createElement(ELEMENT_NAME_PROFILES);
      profilesElement.addAttribute(ATTRIBUTE_NAME_VERSION, this.version);

      // Walks the live profile list, so profiles added or removed since loading are included in
      // the upload.
      for (ToolProfile toolProfile : getAllProfiles())
      {
         Element profileElement = DocumentHelper.createElement(ELEMENT_NAME_PROFILE);
         profileElement.addAttribute(ATTRIBUTE_NAME_TYPE, toolProfile.getType());
         profileElement.addAttribute(ATTRIBUTE_NAME_IDENTIFIER, toolProfile.getIdentifier());
         setDisplayNames(profileElement, toolProfile.getDisplayNames());

         List<ToolProfileGroup> groups = toolProfile.getToolProfileGroups();
         for (ToolProfileGroup group : groups)
         {
            Element groupElement = profileElement.addElement(ELEMENT_NAME_GROUP);
            setDisplayNames(groupElement, group.getDisplayNames());

            List<Tool> tools = group.getTools();
            for (Tool tool : tools)
            {
               Element toolElement = groupElement.addElement(ELEMENT_NAME_TOOL);
               toolElement.setText(tool.getIdentifier());
               // The stereotype attribute is written only when it is set, matching parseProfiles,
               // which reads it as optional.
               if(StringUtil.isSet(tool.getStereotype()))
               {
                  toolElement.addAttribute(ATTRIBUTE_NAME_STEREOTYPE, tool.getStereotype());
               }
               setDisplayNames(toolElement, tool.getDisplayNames());
            }
         }

         profilesElement.add(profileElement);
      }

      Document profileDocument = DocumentHelper.createDocument(profilesElement);
      InputStream is = null;
      try
      {
         I_IBISClientInterface client = IBISClient.getInstance();
         String fileName = "tool_profiles_upload";
         is = XmlUtil.documentToInputStream(profileDocument);

         client.uploadFile(CurrentUser.getName(), "tool_profiles_upload", "", is);
         // Reload only after a successful upload so the singleton reflects the server state.
         clearCache();
         // Creates and registers a new singleton that downloads the uploaded data again; this
         // object keeps its old state.
         getInstance();
      }
      catch (VelnonexException e)
      {
         // An upload error is logged and reported; the in-memory profiles are kept.
         TRACER.error("uploadProfiles()", e);
         InstantMessagingDialog.addToolsetException("Could not upload the tool profiles to the server.", e);
      }
      finally
      {
         // Runs on both success and failure so the document stream is always closed.
         FileUtil.close(is);
      }
   }

   /**
    * Writes each display-name entry as an attribute on the element; a null or empty map adds
    * nothing.
    */
   private void setDisplayNames(Element element, Map<String, String> displayNames)
   {
      if(displayNames != null && !displayNames.isEmpty())
      {
         Set<Map.Entry<String,String>> entries = displayNames.entrySet();
         for (Map.Entry<String, String> entry : entries)
         {
            element.addAttribute(entry.getKey(), entry.getValue());
         }
      }
   }

   /**
    *
    * @return a list of all existing profiles
    */
   public List<ToolProfile> getAllProfiles()
   {
      // Returns the live list rather than a copy, so changes affect this manager and the next
      // upload.
      return toolProfiles;
   }

   public void removeProfile(ToolProfile profile)
   {
      this.toolProfiles.remove(profile);
   }

   @Override
   public void eventOccurred(String subject, Object object)
   {
      // Other subjects are ignored; on the destructor subject the singleton is unregistered and
      // dropped, so the next getInstance reloads.
      if ("TOOLSET_DESTRUCTOR".equals(subject))
      {
         //kill the instance
         if (INSTANCE != null)
            ObservationManager.unregister("TOOLSET_DESTRUCTOR", INSTANCE);

         INSTANCE = null;
      }
   }
}
