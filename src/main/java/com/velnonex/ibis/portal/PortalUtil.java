/*
 * Static helpers for portal integration code. They read the portal version from a portlet request
 * and scramble password bytes reversibly. They build and read dom4j XML documents that list
 * deployed process instances (task lists, documentation portlets and web application modules).
 * They also merge and extend zip files, copy and checksum files, convert capabilities and users
 * with JAXB, and look up values in system configuration and server properties. The XML builders
 * and readBPCDeployedInteractionModuleInstances share the element-name constants, so the path
 * PortletArchiveDescriptions/archive/taskLists/taskList that one writes is the path the other
 * reads. cryptStr and decryptStr are inverses that share MAGIC, and encodePassword, the only
 * instance method, reuses cryptStr; no mutable state is kept between calls.
 */
package com.velnonex.ibis.portal;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ExternalSystemUtils;
import com.velnonex.ibis.external.systems.PortletArchiveDescription;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.ConfigElem;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.portal.bpc.pojo.BPCDeployedInstancesPOJO;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TVFS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.portlet.PortletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.InputSource;

public class PortalUtil implements ExternalSystemUtils {
  private static final IBISTracer Tracer =
          IBISTracer.getTracer(PortalUtil.class);
  /**
   * Offset added to every scrambled value in cryptStr and subtracted again in decryptStr; both
   * directions must use the same value or restored bytes come out wrong.
   */
  private static final int MAGIC = 1375398432;
  /**
   * Root element name of every archive description document built here and the first step of the
   * XPath in readBPCDeployedInteractionModuleInstances.
   */
  private static final String PORTLET_ARCHIVE_DESCRIPTIONS =
          "PortletArchiveDescriptions";

  /**
   * Container and item element names for task lists; the builders write them and the reader's
   * XPath depends on them, so changing one side breaks the other.
   */
  private static final String TASK_LISTS = "taskLists";
  private static final String TASK_LIST = "taskList";

  private static final String DOCUMENTATION_PORTLETS = "documentationPortlets";
  private static final String DOCUMENTATION_PORTLET = "documentationPortlet";
  /**
   * Fixed name attribute written on every documentationPortlet element; the distinguishing text
   * goes into title.
   */
  public static final String DOCUMENTATION_PORTLET_NAME = "Documentation";

  private static final String WEB_APPLICATION_MODULES = "webApplicationModules";
  private static final String WEB_APPLICATION_MODULE = "webApplicationModule";
  /**
   * Fixed name attribute for web application module elements; title, id and uuid carry the
   * per-module values.
   */
  private static final String WEB_APPLICATION_MODULE_NAME = "Web Application";

  private static final String TASKLIST_NAME = "Tasklist";
  /**
   * Attribute names shared by the task list, documentation and web application item elements.
   */
  private static final String INSTANCEID = "instanceId";
  private static final String TITLE = "title";

  /**
   * Returns the portal info string unparsed; the version helpers below parse the same string.
   */
  public static String determinePortal(PortletRequest request) {

    return request.getPortalContext().getPortalInfo();
  }

  /**
   * Determines the major portal version as a String
   * @return the major version or -1 if something went wrong
   */
  public static String getMajorVersionFromRequest(PortletRequest request) {
    return getVersionNumberAtPositionFromRequest(request, 1);
  }

  /**
   * Determines the minor portal version as a String
   * @return the minor version or -1 if something went wrong
   */
  public static String getMinorVersionFromRequest(PortletRequest request) {
    return getVersionNumberAtPositionFromRequest(request, 2);
  }

  /**
   * Get the version number on a specific position out of the portal info
   * @param request The portlet request (for getting the portal info
   * @param position The position of the version number in the regular
   *                 expression match (1=Major; 2=Minor)
   * @return The wanted version number or -1
   */
  public static String getVersionNumberAtPositionFromRequest(
          PortletRequest request, int position) {

    String portalInfo = request.getPortalContext().getPortalInfo();

    // The leading dot always consumes the first character, then any non-digits, then two
    // dot-separated groups of one to three digits; for "Portal 8.5.0" group 1 is "8" and group 2
    // is "5". Because of the leading dot, the version digits must start at the second character or
    // later for a match.
    Pattern pattern = Pattern.compile(".[^\\d]*(\\d{1,3})\\.(\\d{1,3}).*");
    Matcher matcher = pattern.matcher(portalInfo);
    if (!matcher.matches()) {
      return "-1";
    }

    // The pattern always has exactly two groups, so any position above 2 returns "-1", while
    // position 0 returns the whole matched string.
    if (matcher.groupCount() < position) {
      return "-1";
    }

    return matcher.group(position);
  }

  /**
   * Decrypts a given byte array and returns the result into a second given
   * byte array. Check length of parameters
   */
  public static void decryptStr(byte[] buf , byte[] restoredBuf) {
    // Each clear byte takes four scrambled bytes, so the input must be exactly four times the
    // output length; any other size, or a null or empty buffer, leaves restoredBuf untouched.
    if (buf == null || buf.length == 0)
      return ;
    if (restoredBuf == null || restoredBuf.length == 0)
      return ;
    if (restoredBuf.length*4 != buf.length)
      return ;
    // Convert 4 bytes into one value (the first byte keeps its sign)
    for (int i=0; i<buf.length; i+=4) {
      // Rebuilds the big-endian value written by cryptStr: the top byte is sign-extended and the
      // lower three are masked to 0..255 before being shifted into place.
      long bigChar = (((long)buf[i]) << 24 & ~0xffffffL) |
              ((long)0xFF & ((long)buf[i+1])) << 16 |
              ((long)0xFF & ((long)buf[i+2])) << 8 |
              ((long)0xFF & ((long)buf[i+3]));
      // Undoes cryptStr in reverse order: subtract MAGIC, divide by three, invert. For a clear
      // byte 0, cryptStr stores 3 * -1 + MAGIC, so this yields -3, then -1, then ~(-1) = 0.
      bigChar =  bigChar - MAGIC;
      byte pw = (byte) (~(bigChar/3));
      restoredBuf[i/4] = pw;
    }
  }

  /**
   * Decrypts a given byte array and returns the result string
   * @param buf
   * @return the decrypted str
   */
  public static String decryptStr (byte[] buf) {
    if (buf == null)
      return null;

    // Integer division drops up to three trailing bytes when the length is not a multiple of four;
    // the four-to-one check in decryptStr then fails, and the zero-filled buffer is converted as
    // it is.
    byte[] deCryptedStrBuf = new byte[buf.length/4];
    PortalUtil.decryptStr(buf, deCryptedStrBuf);

    return StringUtil.createStringUTF8(deCryptedStrBuf);
  }

  /**
   * Encrypts a given byte array and places the result in a second given byte
   * array. The result buffer must be 4 times as large the source buffer
   * @param buf The buffer to be encrypted
   * @param cryptedBuf The target for the result
   */
  public static void cryptStr(byte[] buf, byte[] cryptedBuf) {
    // Same size rule as decryptStr: the target must be exactly four times the source, otherwise
    // nothing is written.
    if (buf == null || buf.length == 0)
      return;
    if (cryptedBuf == null || cryptedBuf.length == 0)
      return;
    if (cryptedBuf.length != buf.length*4)
      return;

    long b;
    long tempLong;
    // ~ maps a byte x to -x-1, so inputs -128..127 become 127..-128 before tripling; the value
    // decryptStr divides after removing MAGIC is therefore always a multiple of three and the
    // division is exact.
    for (int i=0; i<buf.length; i++) {
      //invert byte, multiply by three, add magic
      //and write 4 bytes, most significant first:
      b = 3 * (long)(byte) ~buf[i] + MAGIC;
      tempLong = b >>> 24;
      cryptedBuf[i*4] = (byte)tempLong;
      tempLong = (b >>> 16) & 0xffL;
      cryptedBuf[i*4+1] = (byte)tempLong;
      tempLong = (b >>> 8) & 0xffL;
      cryptedBuf[i*4+2] = (byte)tempLong;
      b = b & 0xffL;
      cryptedBuf[i*4+3] = (byte)b;
    }
  }

  /**
   * Encrypt a given String and places the result in a byte array
   * @param str The string to be encrypted
   * @return The encrypted string
   */
  public static byte[] cryptStr(String str) {
    if (str == null)
      return null;

    // The output is four times the length of the byte array from StringUtil.getBytesUTF8, and
    // decryptStr(byte[]) converts it back to a String.
    byte[] strByteBuf = StringUtil.getBytesUTF8(str);
    byte[] cryptedStrBuf = new byte[strByteBuf.length*4];
    PortalUtil.cryptStr(strByteBuf, cryptedStrBuf);

    return cryptedStrBuf;
  }

  /**
   * Builds the same PortletArchiveDescriptions shape as buildBPCDocument from a map of instance
   * type to deployed instances. A null map gives only the root; otherwise one archive named
   * "Process Instances" holds one container per recognised type.
   */
  public static Document buildBPCDeployedModuleInstances(Map<String, List<BPCDeployedInstancesPOJO>> bpcDeployedInstancesPOJOMap) {
    Document document = DocumentHelper.createDocument();

    Element root = document.addElement(PORTLET_ARCHIVE_DESCRIPTIONS);
    if (bpcDeployedInstancesPOJOMap != null) {
      Element archiveElem = root.addElement("archive");

      Element archiveNameElem = archiveElem.addElement("name");
      archiveNameElem.setText("Process Instances");
      if (bpcDeployedInstancesPOJOMap != null && bpcDeployedInstancesPOJOMap.size() > 0) {

        // Keys are compared ignoring case: "interaction", "documentation" and "inubitwebapp"
        // select the container, and other keys are ignored. Two keys that differ only in case each
        // add their own container.
        bpcDeployedInstancesPOJOMap.forEach((instanceType, instances)-> {
          if (instanceType.equalsIgnoreCase("interaction")) {
            Element tlElems = archiveElem.addElement(TASK_LISTS);
            instances.forEach((bpcDeployedInstancesPOJO) -> {
              Element tlElem = tlElems.addElement(TASK_LIST);
              tlElem.addAttribute("name", TASKLIST_NAME);
              // The module instance id is written twice, as id and as instanceId; title holds the
              // module name.
              tlElem.addAttribute("id", bpcDeployedInstancesPOJO.getModuleInstanceId());
              tlElem.addAttribute("title", bpcDeployedInstancesPOJO.getModuleName());
              tlElem.addAttribute(INSTANCEID, bpcDeployedInstancesPOJO.getModuleInstanceId());
            });

          }
          if (instanceType.equalsIgnoreCase("documentation")) {
            Element docElements = archiveElem.addElement(DOCUMENTATION_PORTLETS);
            instances.forEach((bpcDeployedInstancesPOJO) -> {
              Element docElement = docElements.addElement(DOCUMENTATION_PORTLET);
              docElement.addAttribute("name", DOCUMENTATION_PORTLET_NAME);
              docElement.addAttribute("id", bpcDeployedInstancesPOJO.getModuleInstanceId());
              docElement.addAttribute(TITLE, bpcDeployedInstancesPOJO.getModuleName());
              docElement.addAttribute(INSTANCEID, bpcDeployedInstancesPOJO.getModuleInstanceId());
            });

          }
          if (instanceType.equalsIgnoreCase("inubitwebapp")) {
            Element webAppElements = archiveElem.addElement(WEB_APPLICATION_MODULES);
            instances.forEach((bpcDeployedInstancesPOJO) -> {
              Element webAppElement = webAppElements.addElement(WEB_APPLICATION_MODULE);
              webAppElement.addAttribute("name", WEB_APPLICATION_MODULE_NAME);
              webAppElement.addAttribute("id", bpcDeployedInstancesPOJO.getModuleInstanceId());
              // Web app titles append the instance id, so module "Orders" with id "42" gives
              // "Orders (42)". This is the same shape that prepareWebAppListElements splits on
              // parentheses, and only this type also gets a uuid.
              webAppElement.addAttribute(TITLE, bpcDeployedInstancesPOJO.getModuleName() + " (" + bpcDeployedInstancesPOJO.getModuleInstanceId()+ ")");
              webAppElement.addAttribute(INSTANCEID, bpcDeployedInstancesPOJO.getModuleInstanceId());
              webAppElement.addAttribute("uuid", bpcDeployedInstancesPOJO.getModuleUUId());

            });

          }
        });

      }
    }

    return document;
  }



  /**
   * Creates an xml-document describing the given archives to send to the
   * client
   * @param archDescrs the details to create the xml-document
   * @return the xml document
   */
  public static Document buildBPCDocument(
          PortletArchiveDescription[] archDescrs) {
    Tracer.debug("Start: Build xml document to send to the client");

    Document document = DocumentHelper.createDocument();

    // Each description gets its own archive named "Process Instances". Its documentation, task
    // list and web app sections are added in that order, each only when its trigger key is in the
    // metadata map.
    Element root = document.addElement(PORTLET_ARCHIVE_DESCRIPTIONS);
    if (archDescrs != null) {
      for (PortletArchiveDescription archDescr : archDescrs) {
        Map<String, String[]> metaData = archDescr.getMetaData();

        Element archiveElem =
                root.addElement("archive");

        Element archiveNameElem = archiveElem.addElement("name");
        archiveNameElem.setText("Process Instances");
        if (metaData != null) {
          if (metaData.containsKey("DocumentationPortletNames")) {
            prepareDocumentationElements(metaData, archiveElem);
          }
          // The trigger key is TaskListElements, but prepareTaskListElements writes items only
          // when TaskListNames is also non-empty; otherwise an empty taskLists container remains.
          if (metaData.containsKey("TaskListElements")) {
            prepareTaskListElements(metaData, archiveElem);
          }
          if (metaData.containsKey("WebAppModuleNames")) {
            prepareWebAppListElements(metaData, archiveElem);
          }
        }
      }

      // Logged only when archDescrs is non-null.
      Tracer.debug("End: Build xml document to send to the client");
    }

    return document;
  }

  /**
   * Always adds a taskLists container, then one taskList per string in TaskListElements, reading
   * id and title out of each string's text rather than parsing it as XML.
   */
  private static void prepareTaskListElements(Map<String, String[]> metaData, Element archiveElem) {
    Element tlElems = archiveElem.addElement(TASK_LISTS);
    String[] taskListNames = metaData.get("TaskListNames");

    if (taskListNames != null && taskListNames.length > 0) {
      String[] taskListelements = metaData.get("TaskListElements");

      if (taskListelements != null && taskListelements.length > 0) {
        for (String tasklistInstances : taskListelements) {

          // Each string is cut at id=" and at name=" and read up to the next quote; for <taskList
          // id="7" name="Inbox"/> this yields id "7" and title "Inbox". A string lacking either
          // marker has no index 1 and throws ArrayIndexOutOfBoundsException.
          String[] taskListID = tasklistInstances.split("id=\"");
          String id = taskListID[1].trim().split("\"")[0];

          String[] tasklistTitle = tasklistInstances.split("name=\"");
          String filteredTasklistTitle = tasklistTitle[1].trim().split("\"")[0];

          // The name attribute is always the fixed Tasklist label; the parsed name goes into
          // title.
          Element tlElem = tlElems.addElement(TASK_LIST);
          tlElem.addAttribute("name", TASKLIST_NAME);
          tlElem.addAttribute(TITLE, filteredTasklistTitle);

          tlElem.addAttribute("id", id);
        }
      }
    }
  }

  /**
   * Creates the container even when no names are present, then one documentationPortlet per name
   * with that name as title; no id is written here, unlike buildBPCDeployedModuleInstances.
   */
  private static void prepareDocumentationElements(Map<String, String[]> metaData, Element archiveElem) {
    Element monitorElems = archiveElem.addElement(DOCUMENTATION_PORTLETS);
    String[] monitorPortletNames =
            metaData.get("DocumentationPortletNames");
    if ((monitorPortletNames != null) && (monitorPortletNames.length > 0)) {
      for (String monitorPortletName : monitorPortletNames) {
        Element monElem =
                monitorElems.addElement(DOCUMENTATION_PORTLET);
        monElem.addAttribute("name", DOCUMENTATION_PORTLET_NAME);
        monElem.addAttribute(TITLE, monitorPortletName);
      }
    }
  }

  private static void prepareWebAppListElements(Map<String, String[]> metaData, Element archiveElem) {
    Element webAppElems = archiveElem.addElement(WEB_APPLICATION_MODULES);
    String[] webAppNames =
            metaData.get("WebAppModuleNames");
    String[] webAppGUIds =
            metaData.get("WebAppModuleGUIds");

    if ((webAppNames != null) && (webAppNames.length > 0)) {
      for (String webAppName : webAppNames) {

        // Names are expected as "Name (id)": splitting "Orders (42)" on either parenthesis gives
        // ["Orders ", "42"], so the id is "42". A name without parentheses throws
        // ArrayIndexOutOfBoundsException.
        String[] webAppID = webAppName.split("\\(|\\)");
        String id = webAppID[1].trim().split("\"")[0];

        Element webAppElem =
                webAppElems.addElement(WEB_APPLICATION_MODULE);
        webAppElem.addAttribute("name", WEB_APPLICATION_MODULE_NAME);
        webAppElem.addAttribute(TITLE, webAppName);

        webAppElem.addAttribute("id", id);

        // Each GUId entry has the form "uuid (Name (id))": the text before the first parenthesis
        // is the uuid, and the text between the first ( and the last ) is the full web app name.
        // "abc-1 (Orders (42))" gives "abc-1" and "Orders (42)", which matches the name above
        // ignoring case; dom4j replaces an existing attribute, so if several entries match, the
        // last one wins.
        for (String webAppGUId : webAppGUIds) {
          String[] guID = webAppGUId.split("\\(|\\)");
          String guId = guID[0].trim().split("\"")[0];
          String mappedWebAppName = webAppGUId.substring(webAppGUId.indexOf("(") + 1, webAppGUId.lastIndexOf(")"));
          if (mappedWebAppName.equalsIgnoreCase(webAppName)) {
            webAppElem.addAttribute("uuid", guId);
          }
        }
      }
    }
  }

  /**
   * Creates an xml-document describing the progress of archive actions to send to the client
   * @param archiveNames names of the installing archives that shall be reported
   * @param command the command that shall be reported
   * @return description of the current status of the installation processes
   */
  public static Document buildArchiveActionProgressDocument(String[] archiveNames,
          String command, String[] commandParams) {
    Document document = DocumentHelper.createDocument();

    Element root = document.addElement("PortletArchiveActionProgress");
    Element actionElem = root.addElement("action");
    actionElem.addAttribute("command", command);

    if (archiveNames != null) {
      for (String aName : archiveNames) {
        // Progress, current part and result are read per archive name and command from the
        // PortletDeployment cache, so each call reports the state at that moment and repeated
        // calls show later progress.
        int progress =
                PortletDeployment.getArchiveActionProgressInCache(aName, command);
        Element progressElem = root.addElement("progress");
        progressElem.addAttribute("archive", aName);
        progressElem.addAttribute("progress", Integer.toString(progress));
        String currentPart =
                PortletDeployment.getArchiveActionCurrentPartInCache(aName,
                command);
        progressElem.addAttribute("currentPart", currentPart);
        String result =
                PortletDeployment.getArchiveActionResultInCache(aName, command);
        progressElem.addAttribute("result", result);
      }
    }
    return document;
  }

  public static List<String> readBPCDeployedInteractionModuleInstances (String xmlContent) {
    List<String> taskLists = new ArrayList<>();

    try {
      SAXReader reader = new SAXReader();
      // external entities are never resolved
      reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      Document document = reader.read(new StringReader(xmlContent));

      // Only taskList items under the exact path written by the builders are read, and their title
      // (the module name in buildBPCDeployedModuleInstances) is collected rather than the id.
      List<Node> nodesList = document.selectNodes("/"+ PORTLET_ARCHIVE_DESCRIPTIONS + "/archive/"+ TASK_LISTS + "/" + TASK_LIST);

      for (Node taskList : nodesList) {
        taskLists.add(((DefaultElement) taskList).attribute(TITLE).getValue());
      }

    } catch (DocumentException ex) {
      // Reading fails before any title is collected, so malformed XML is logged and an empty list
      // is returned rather than an exception.
      Tracer.error("Error reading BPC deployed interaction module instances list:" + ex.getMessage());
    }

    return taskLists;
  }

  /**
   * Extends a given zip-file with the entries of a given, source zip-archive
   * @param zSrc  The source zip file
   * @param zipToExtend The zip file that shall be extended by the
   * entries of the given, source zip archive
   * @return The names of all entries of the source zip archive as were they
   * were added to the zip file in the given set of strings
   * @throws IOException
   */
  public static Set<String> extendZipFile(ZipFile zSrc, File zipToExtend)
          throws IOException {

    // One buffer is reused for every entry copy.
    byte[] buf = new byte[8192];

    Set<String> ret = new HashSet<>();

    // TrueZIP treats the zip file as a virtual directory: paths below its absolute path address
    // entries inside it, and the writes are held until TVFS.umount at the end.
    TFile theArchive = new TFile(zipToExtend.getAbsolutePath());
    Enumeration<? extends ZipEntry> entries = zSrc.entries();
    while (entries != null && entries.hasMoreElements()) {
      ZipEntry e = entries.nextElement();
      if (!e.isDirectory()) {
        if (!isRelativeEntryWithinArchive(e.getName()))
          continue; // entry would be placed outside of the archive

        File newFile = new File(e.getName());

        TFile newDir = new TFile(zipToExtend.getAbsolutePath() + File.separatorChar + newFile.getParentFile());

        // mkdirs returns false when the directory already exists, so the entry is skipped only
        // when the directory was neither created nor present.
        boolean dirCreated = newDir.mkdirs();

        if (!dirCreated && !newDir.exists())
          continue; // cannot create new directory

        String newEntryName = zipToExtend.getAbsolutePath() + "/" + e.getName();
        TFile newEntryFile = new TFile(newEntryName);

        // Entries already in the target are kept unchanged, and their names are left out of the
        // returned set.
        if (newEntryFile.exists())
          continue; // file existing

        ret.add(e.getName());
        BufferedInputStream inZipStream = null;
        try (OutputStream out =
                new TFileOutputStream(newEntryName);) {
          inZipStream =
                  new BufferedInputStream(zSrc.getInputStream(e));
          copyStreams(inZipStream, out, buf);
        } finally {
          // The zip input stream is opened in the body rather than as a resource, so it needs its
          // own close here.
          IOUtils.closeQuietly(inZipStream);
        }
      }
    }

    // Unmounting writes the pending changes into the zip file; every entry must be copied before
    // this call.
    TVFS.umount(theArchive);

    return ret;
  }

  /**
   * "a/./b" normalizes to a/b and is accepted, while "a/../../x" normalizes to ../x and is
   * rejected. Path.startsWith compares whole name elements, so "..x/y" passes, and a name that
   * cannot become a Path is rejected.
   */
  private static boolean isRelativeEntryWithinArchive(String entryName) {
    if (entryName == null || entryName.startsWith("/") || entryName.startsWith("\\"))
      return false;
    try {
      Path p = Paths.get(entryName).normalize();
      return !p.isAbsolute() && !p.startsWith("..");
    } catch (InvalidPathException ex) {
      return false;
    }
  }

  /**
   * Merges the files of a list of zip-files into a given, output zip-file.
   * The result file will contain all files that are no directories of all
   * source files without duplicates.
   * @param zFiles The list of source, zip-files to merge
   * @param mergedOutputFile The file where the result shall be written to
   * @return The names of all entries of all source zip files as they are
   * written to the result file in a set
   * @throws IOException
   */
  public static Set<String> mergeZipFiles(List<ZipFile> zFiles,
          File mergedOutputFile) throws IOException {
    // A null or empty list returns null without creating the output file.
    if ((zFiles == null) || (zFiles.isEmpty())) {
      return null;
    }

    Set<String> allZipEntries = new HashSet<>();

    ZipOutputStream zos = null;
    FileOutputStream fos = null;
    try {

      // Create a stream to write to the merged, output Zip file.
      fos = new FileOutputStream(mergedOutputFile);
      zos = new ZipOutputStream(fos);

      // Zip files are processed in list order, and the first entry with a given name wins; later
      // duplicates and all directory entries are skipped.
      for (ZipFile zf : zFiles) {
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries != null && entries.hasMoreElements()) {
          ZipEntry e = entries.nextElement();
          if (allZipEntries.contains(e.getName())) {
            continue; // zip entries should not be written twice
          }

          if (e.isDirectory()) {
            continue; // directories shall be omitted
          }

          // The new entry carries only the name, so the source entry's time, size and method are
          // not copied and ZipOutputStream applies its own defaults.
          ZipEntry ze = new ZipEntry(e.getName());
          // Begin writing a new ZIP file entry and
          // positions the stream to the start of the entry data.
          zos.putNextEntry(ze);

          InputStream is = zf.getInputStream(e);
          BufferedInputStream in = new BufferedInputStream(is);

          copyStreams(in, zos);

          // closeEntry must come before the next putNextEntry; the name is recorded only after the
          // entry was fully written.
          zos.closeEntry();

          in.close();
          is.close();

          allZipEntries.add(e.getName());
        }
      }
    } finally {
      // Closing the ZipOutputStream writes the zip's central directory; without it the output is
      // not a readable archive.
      if (zos != null) {
        zos.close();
      }

      if (fos != null) {
        fos.close();
      }
    }

    return allZipEntries;
  }

  /**
   * Copies all bytes of the input stream to the output stream
   * @param in
   * @param out
   * @param buf
   * @throws IOException
   */
  public static void copyStreams(BufferedInputStream in, OutputStream out, byte[] buf) throws IOException {
    // Reads until end of stream and writes exactly the bytes read each time; neither stream is
    // closed or flushed, so the caller owns both.
    int bytesRead;
    while ((bytesRead = in.read(buf)) != -1) {
      out.write(buf, 0, bytesRead);
    }
  }

  /**
   * Copies all bytes of the input stream to the output stream
   * @param in
   * @param out
   * @throws IOException
   */
  public static void copyStreams(BufferedInputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    copyStreams(in, out, buf);
  }

  /**
   * Converts a given guid by removing special chars (whitespaces and minus
   * chars) to a defensive name
   * @param guid The guid to be converted
   * @return The converted guid
   */
  public static String convertGuidToDefensiveName(String guid) {
    if (guid == null)
      return null;

    // Removes only hyphens and plain spaces, so "1a2b-3c 4d" becomes "1a2b3c4d", while tabs and
    // other characters are kept.
    String ret = guid.replace("-", "");
    ret = ret.replace(" ", "");

    return ret;
  }

  /**
   * Generates a check sum for the given file's contents
   * @param f The file for which the checksum is to be generated
   * @return The checksum or -1 if the file does not exists or if an
   * error occured while generating
   */
  public static long getCheckSum(File f) {
    CRC32 crc = new CRC32();

    // The buffer is capped at 100000 bytes. For an empty file its length is 0, read returns 0, the
    // loop ends at once and the CRC of no data, 0, is returned; a missing file also has length 0
    // but then fails to open and gives -1.
    byte[] buf = new byte[(int) Math.min(f.length(), 100000)];

    int bytesRead;
    BufferedInputStream bis = null;
    FileInputStream fis = null;

    try {
      fis = new FileInputStream(f);
      bis = new BufferedInputStream(fis);

      // With a non-empty buffer, read returns -1 at end of file, which also ends the loop; since
      // CRC32 values lie in 0..2^32-1, -1 can only mean an error.
      while ((bytesRead = bis.read(buf, 0, buf.length)) > 0) {
        crc.update(buf, 0, bytesRead);
      }
    } catch (FileNotFoundException e) {
      Tracer.error("Could not find file " + f.getAbsolutePath() + ": " +
              e.getMessage());
      return -1;
    } catch (IOException e) {
      Tracer.error("IOException with file " + f.getAbsolutePath() + ": " +
              e.getMessage());
      return -1;
    } finally {
      IOUtils.closeQuietly(bis);
      IOUtils.closeQuietly(fis);
    }

    return crc.getValue();
  }

  /**
   * Copies a given source file byte by byte to a given destination file
   * @param src
   * @param dest
   * @throws IOException
   */
  public static void copyFile(File src, File dest) throws IOException {
    int bytesRead;

    FileInputStream fis = null;
    BufferedInputStream bis = null;

    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try {
      fis = new FileInputStream(src);
      bis = new BufferedInputStream(fis);

      // dest is created, or truncated if it exists.
      fos = new FileOutputStream(dest);
      bos = new BufferedOutputStream(fos);

      byte[] buf = new byte[8192];

      while ((bytesRead = bis.read(buf)) != -1) {
        bos.write(buf, 0, bytesRead);
      }
      // Closing inside the try lets a failure while flushing the buffered output reach the caller;
      // the quiet closes in finally only clean up after earlier failures.
      bos.close();
    } finally {
      IOUtils.closeQuietly(bis);
      IOUtils.closeQuietly(fis);
      IOUtils.closeQuietly(bos);
      IOUtils.closeQuietly(fos);
    }
  }

  /**
   * Parses a string containing portal capabilities xml
   * @param portalCapsStr The string containing the capabilities of a portal
   * @return The portal capability object or null if the parsing went wrong
   */
  public static PortalCapabilities parsePortalCapabilities(
          String portalCapsStr) {
    try {
      // A new JAXBContext is created on every call, and any JAXB failure, including invalid XML,
      // yields null.
      JAXBContext jc =
              JAXBContext.newInstance(PortalCapabilities.class);
      Unmarshaller u = jc.createUnmarshaller();
      StringReader sr = new StringReader(portalCapsStr);
      return (PortalCapabilities) u.unmarshal(sr);
    } catch (JAXBException e) {
      return null;
    }
  }

  /**
   * Creates a portal capability xml string
   * @param caps The portal capabilities
   * @return The string containing the portal capabilities xml
   */
  public static String xmlifyPortalCapabilities(PortalCapabilities caps) {
    try {
      JAXBContext jc =
              JAXBContext.newInstance(PortalCapabilities.class);
      Marshaller m = jc.createMarshaller();
      StringWriter sw = new StringWriter(1024);

      // This changes the caller's object: a missing version is set to "1.0" before marshalling and
      // stays set afterwards.
      if (caps.getVersion()==null)
          caps.setVersion("1.0");
      
      m.marshal(caps, sw);

      return sw.toString();
    } catch (JAXBException e) {
      return null;
    }
  }

  /**
   * Creates an xml string for a given user
   * @param user The user to xmlify
   * @return The user's xml string or null if anything went wrong
   */
  public static String xmlifyExternalUser(User user) {
    try {
      JAXBContext jc =
              JAXBContext.newInstance(User.class);
      Marshaller m = jc.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      // Wrapping the user in a JAXBElement gives the root element an explicit namespace and the
      // local name User.
      QName qName =
              new QName("velnonex.com/ibis/external/base", "User");
      JAXBElement<User> rootUser =
              new JAXBElement<User>(qName, User.class, user);
      StringWriter sw = new StringWriter(1024);

      m.marshal(rootUser, sw);

      return sw.toString();
    } catch (JAXBException e) {
      return null;
    }
  }

  /**
   * Converts an VelnonexExternalException into an VelnonexException and throws it
   * @param iee The VelnonexExternalException to be converted
   * @throws VelnonexException The converted (and thrown) exception
   */
  public static VelnonexException throwVelnonexException(VelnonexExternalException iee)
          throws VelnonexException {
    // This always throws and never returns normally; the declared return type lets a caller place
    // the call after throw so the compiler treats the branch as ended.
    throw convertToVelnonexException(iee);
  }

  /**
   * Converts an VelnonexExternalException into an VelnonexException
   * @param iee The VelnonexExternalException to be converted
   * @return The converted VelnonexException
   */
  public static VelnonexException convertToVelnonexException(
          VelnonexExternalException iee) {
    // Only the message and the stack trace are carried over, so the new exception reports the
    // original throw site.
    VelnonexException ie = new VelnonexException(iee.getMessage());
    ie.setStackTrace(iee.getStackTrace());

    return ie;
  }

  @Override
  public byte[] encodePassword(String password) {
    // Scrambles like cryptStr(String), with four output bytes per UTF-8 byte: "abc" gives 12
    // bytes. An empty password gives an empty array, because cryptStr returns early on empty
    // input.
    if (password != null) {
      byte[] passwordBuf;
      try {
        passwordBuf = password.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        Tracer.error("Unsupported encoding:" + e.getMessage());
        return null;
      }
      byte[] cryptedBuf =
              new byte[passwordBuf.length * 4];
      cryptStr(passwordBuf, cryptedBuf);
      return cryptedBuf;
    } else {
      return null;
    }
  }

  /**
   * Sets a key value pair to a given system configuration. If the key already
   * exists its associated value shall be updated. Otherwise a new
   * configuration element shall be created
   * @param sc The system configuration to set the key value pair on
   * @param key The key of the configuration to be set
   * @param value The value of the configuration to be set
   */
  public static void setSystemConfigElem(SystemConfiguration sc, String key,
          String value) {
    // A null sc or key changes nothing; a null value is stored like any other.
    if (sc == null)
      return;

    if (key == null)
      return;

    List<ConfigElem> ceList = sc.getConfigElem();
    // Only the first element with a matching key is updated; later duplicates keep their old
    // values.
    for (ConfigElem ce : ceList) {
      if (key.equals(ce.getKey())) {
        ce.setValue(value);
        return;
      }
    }
    // With no match, a new element is appended to the list returned by getConfigElem.
    ConfigElem ce = new ConfigElem();
    ce.setKey(key);
    ce.setValue(value);
    ceList.add(ce);
  }

  /**
   * Retrieves the value to a given key from a given system configuration
   * @param sc The system configuration to get the value from
   * @param key The key to look for
   * @return The value or null if key was not found or null
   */
  public static String getSystemConfigElem(SystemConfiguration sc, String key) {
    if (sc == null)
      return null;

    if (key == null)
      return null;

    // Returns the first match; a stored null value and a missing key both give null.
    List<ConfigElem> ceList = sc.getConfigElem();
    for (ConfigElem ce : ceList)
      if (key.equals(ce.getKey()))
        return ce.getValue();

    return null;
  }


  public static String getModuleInstanceContent(String bpcInstanceType, String bpcModuleInstanceId, String bpcInstanceModuleName) {
    // Documentation instances are found by module name and interaction instances by module
    // instance id; any other type, including inubitwebapp, gives an empty string.
    if (bpcInstanceType.equalsIgnoreCase("documentation")) {
      return PortalUtil.getDocumentationModuleInstanceStr(bpcInstanceModuleName);

    }
    if (bpcInstanceType.equalsIgnoreCase("interaction")) {
      return PortalUtil.getInteractionModuleInstanceStr(bpcModuleInstanceId);
    }
    return "";
  }


  private static String getDocumentationModuleInstanceStr (String bpcInstanceModuleName) {
    /* get documentation module properties */
    MapProperty portalDeploymentConfig = ServerConfiguration.getProperty(ServerConfiguration.PortalDeploymentDefault);
    // Searches the enabled documentation portlets of the default portal deployment configuration
    // and returns the XML of the first whose name attribute equals bpcInstanceModuleName ignoring
    // case, or "" when the property is absent or nothing matches.
    DocumentationModuleProperty documentationPortletsProps = (DocumentationModuleProperty) portalDeploymentConfig
            .get(ServerConfiguration.PortalDocumentationPortlets);
    String docName;
    if (documentationPortletsProps != null) {
      List<Element> docPortletListTmp = documentationPortletsProps.getEnabledDocumentationPortlets();

      if (docPortletListTmp != null) {
        for (Element docPortlet : docPortletListTmp) {
          docName = docPortlet.attributeValue("name");
          if (bpcInstanceModuleName.equalsIgnoreCase(docName)) {
            return docPortlet.asXML();
          }
        }
      }
    }
    return "";
  }

  public static List<String> getPortalProcessRoles() throws VelnonexException {
    try {
      if (!ServerConfiguration.isProcessUserServerAvailable()) {
        throw new VelnonexException("NoProcessUserServerConfigured");
      } else {
        I_IBISClientInterface client = IBISClient.getInstance();
        if (client != null) {
          String addUserGroup = "";
          if (CurrentUser.isUsingAdditionalUserGroup()) {
            // When the current user works under an additional group, that group is sent as a
            // suffix after @@@SwitchUserGroup; otherwise an empty string is sent with the user
            // name.
            addUserGroup = "@@@SwitchUserGroup" + CurrentUser.getGroup();
          }
          Document roles = XmlUtil.parseTextAsDocument(client.getObject(CurrentUser.getName(), addUserGroup, "PortalRoleList"));
          if (roles != null) {
            // Each child of the root contributes its name attribute, in document order; a child
            // without that attribute contributes null.
            return roles.getRootElement().elements().stream().map(element -> element.attributeValue("name")).collect(Collectors.toList());
          }
        }
        // A null client or a null parse result gives an empty list rather than an error.
        return Collections.emptyList();
      }
    } catch (VelnonexException ex) {
      // Every VelnonexException from the block, including the one thrown above, is replaced by one
      // of two message keys; availability is checked again to choose which key.
      if (!ServerConfiguration.isProcessUserServerAvailable()) {
        throw new VelnonexException("NoProcessUserServerConfigured");
      } else {
        throw new VelnonexException("ErrorGettingPortalRoles");
      }
    }
  }

  private static String getInteractionModuleInstanceStr(String bpcModuleInstanceId) {
    /* get tasklists module properties */
    MapProperty portalDeploymentConfig = ServerConfiguration.getProperty(ServerConfiguration.PortalDeploymentDefault);
    // Returns the XML of the first enabled task list in the default portal deployment
    // configuration whose id matches bpcModuleInstanceId ignoring case, or "" when the property is
    // absent or nothing matches.
    TasklistsProperty tasklistsProperty = (TasklistsProperty) portalDeploymentConfig.get(ServerConfiguration.PortalTasklists);

    if (tasklistsProperty != null) {
      List<Element> enabledTasklists = tasklistsProperty.getEnabledTasklists();
      if (enabledTasklists != null) {
        /* get the document that contains the properties of one instance */
        for (Element taskListElem : enabledTasklists) {
          String id = taskListElem.attributeValue("id");

          if (bpcModuleInstanceId.equalsIgnoreCase(id)) {
            return taskListElem.asXML();
          }
        }
      }
    }
    return "";
  }
}
