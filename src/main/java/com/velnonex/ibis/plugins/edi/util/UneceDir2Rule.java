/*
 * Parses the plain-text UN/EDIFACT directory files of one release into in-memory maps of code
 * lists, elements, composites and segments, then reads one message specification and turns it into
 * a dom4j rule document. parse drives the flow: it unpacks the archive, runs the four directory
 * parsers once with the service layout and once with the directory layout, parses the message,
 * deletes the unpacked folder and builds the rule with write2rule. The maps are instance state
 * shared by all passes and calls, and elements must be parsed before composites and segments,
 * because those parsers use the element and composite maps to classify lines. Column offsets, file
 * names and separator lines all come from the Properties objects that the two layout methods
 * build.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * This class represents a UN/EDIFACT directory parser that converts a message
 * of a UNECE directory into a rule document.
 *
 */
public class UneceDir2Rule {
    /**
     * Shared logger for all instances; the count messages at the end of the parsers are only built
     * when debug output is enabled.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(UneceDir2Rule.class);

    /**
     * Element definitions keyed by element id, filled by parseElementDir. parseCompositeDir and
     * parseSegmentDir use this map to tell element lines apart from other lines, so it must be
     * filled before they run.
     */
    private final Map<String, Element> elementDir;
    /**
     * Composite definitions keyed by id. parseSegmentDir uses this map to recognise composite
     * lines, and parseCompositeDir empties it when the composite file of a pass does not exist.
     */
    private final Map<String, Composite> compositeDir;
    /**
     * Segment definitions keyed by segment id; createSegment throws when a message references an
     * id that is not here.
     */
    private final Map<String, Segment> segmentDir;
    /**
     * Code lists keyed by list id, and that id is compared with element ids: any element whose id
     * is a key here is written with type QL and a qRef to the list.
     */
    private final Map<String, QualifierList> qualifierDir;


    /**
     * Every directory and message file is decoded with this single-byte charset, so the separator
     * lines compared with equals must match the text in this decoding.
     */
    private final String myCharacterEncoding = "ISO-8859-1";

    /**
     * Characters removed from name tokens by removeChars when xmlTag values are built; configure
     * fills the set.
     */
    private final Set<String> badChars = new HashSet<>();
    /**
     * Base folder under which parse creates the unece working folder.
     */
    private final File folder;

    /**
     * Sets base path to unzip UNECE files. The unece folder will contain
     * all version folders with unzipped UNECE message directories
     * (e.g. folder/unece/d11a/&lt;UNECE FILES&gt;).
     * The unzipped version folders (unece/d11a) will be deleted automatically
     * after parsing
     *
     */
    public UneceDir2Rule(File folder) {
        // Only compositeDir is ever cleared, so repeated parse calls on one instance add to or
        // overwrite the entries left by earlier calls.
        this.elementDir = new HashMap<>();
        this.compositeDir = new HashMap<>();
        this.segmentDir = new HashMap<>();
        this.qualifierDir = new HashMap<>();

        this.generatedRule = null;
        this.folder = folder;

        // Fills badChars, which getXMLTag depends on through removeChars.
        configure();

    }

    @SuppressWarnings("nls")
    protected void configure() {
        // Each of these is deleted by removeChars, and the character that follows it is
        // upper-cased, e.g. "e-mail" becomes "eMail".
        badChars.add(".");
        badChars.add("/");
        badChars.add("\\");
        badChars.add("-");
        badChars.add(")");
        badChars.add("(");
        badChars.add("&");
        badChars.add(">");
        badChars.add("<");
        badChars.add("'");
        badChars.add("\"");
        badChars.add("|");
        badChars.add("³");
    }

    /**
     * Properties for the service specification for the given release
     */
    @SuppressWarnings("nls")
    private Properties getServiceDirProperties(File sourceDir, String release) {
        // Layout of the service specification files, which sit in a service subfolder of the
        // release folder.
        Properties parserConfig = new Properties();
        String qualiIdOld = "\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4";
        String elemtIdOld = "\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4";
        String elemtIdNew = "------------------------------------------------------------------------------";
        // The separator lines depend on the release, compared as lowercase strings. "00b" uses the
        // first qualifier line with the hyphen element line. From "01a" up to just before "02b",
        // the hyphen qualifier line is used with the first element line. From "02b" on, hyphen
        // lines are used for both. Any other release keeps the first lines for both.
        String qualiId = qualiIdOld;
        String elemeId = elemtIdOld;
        if (release.toLowerCase().compareTo("00b") == 0) {
            qualiId = qualiIdOld;
            elemeId = elemtIdNew;
        }
        String qualiIdNew = "----------------------------------------------------------------------";
        if (release.toLowerCase().compareTo("01a") >= 0) {
            qualiId = qualiIdNew;
            elemeId = elemtIdOld;
        }
        if (release.toLowerCase().compareTo("02b") >= 0) {
            qualiId = qualiIdNew;
            elemeId = elemtIdNew;
        }
        // The parsers build each path as SourceDir plus the matching FileName by string
        // concatenation, which is why every FileName starts with a separator.
        parserConfig.setProperty("SourceDir", sourceDir.getAbsolutePath());
        parserConfig.setProperty("QualifierFileName", File.separator + "service" + File.separator + "qd");
        parserConfig.setProperty("QualifierStartIdentifier", qualiId);
        // The IdPos values are zero-based substring offsets at which the parsers start reading an
        // id from a line.
        parserConfig.setProperty("QualifierIdPos", "2");

        parserConfig.setProperty("ElementFileName", File.separator + "service" + File.separator + "ed");
        parserConfig.setProperty("ElementStartIdentifier", elemeId);
        parserConfig.setProperty("ElementIdPos", "3");

        parserConfig.setProperty("CompositeFileName", File.separator + "service" + File.separator + "cd");
        parserConfig.setProperty("CompositeStartIdentifier", "\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4");
        parserConfig.setProperty("CompositeIdPos", "6");
        // The UsePos values are zero-based columns of a two-character usage field; in composites
        // the representation is read from two columns after it.
        parserConfig.setProperty("CompositeUsePos", "59");

        parserConfig.setProperty("SegmentFileName", File.separator + "service" + File.separator + "sd");
        parserConfig.setProperty("SegmentStartIdentifier", "\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4");
        parserConfig.setProperty("SegmentIdPos", "6");
        parserConfig.setProperty("SegmentUsePos", "56");

        // Compared with LineNumberReader.getLineNumber, which is 1-based after a read, so the
        // fifth line of the message file supplies the name.
        parserConfig.setProperty("MsgNameLine", "5");
        parserConfig.setProperty("MsgIdPos", "7");
        // Each repetition of this three-space shift after MsgIdPos raises a component's nesting
        // level by one.
        parserConfig.setProperty("MsgIdShift", "   ");
        // The header identifiers are matched with startsWith, and the value is taken from one
        // character after the identifier's end, then trimmed.
        parserConfig.setProperty("MsgTyIdentifier", "                                           Message Type :");
        parserConfig.setProperty("MsgVeIdentifier", "                                           Version      :");
        parserConfig.setProperty("MsgReIdentifier", "                                           Release      :");

        parserConfig.setProperty("MsgFuIdentifier", "1.1    Functional definition");

        parserConfig.setProperty("MsgScIdentifier", "4.1    Segment clarification");
        // A second spelling of the segment clarification heading that parseMessage also accepts.
        parserConfig.setProperty("MsgScIdentifierError1", "4.1  | Segment clarification");
        
        parserConfig.setProperty("MsgStIdentifier", "4.3.1  Segment table");
        parserConfig.setProperty("MsgStIdPos", "7");
        parserConfig.setProperty("MsgStUsePos", "53");

        return parserConfig;
    }

    @SuppressWarnings("nls")
	protected Properties getDirProperties(File sourceDir, String release) {
        // Layout of the release directory files, which sit directly in the release folder, not in
        // a service subfolder.
        Properties parserConfig = new Properties();
        String idt = "\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4";
        // From "01c" on, by string comparison, all four directory files use the hyphen separator
        // line.
        if (release.toLowerCase().compareTo("01c") >= 0) {
            idt = "----------------------------------------------------------------------";
        }
        int releaseYear = 0;
        String releaseVersion = "";
        // A three-character release such as "11B" gives year 11 and letter "b". Other lengths, or
        // a non-numeric year (which is caught and logged), leave the year at 0 and the message id
        // column at 7.
        if (release.length() == 3) {
            try {
                releaseYear = Integer.parseInt(release.substring(0, 2));
                releaseVersion = release.substring(2).toLowerCase();
            } catch (Exception e) {
                Tracer.debug("Error by parsing release: " + release, e);
            }
        }
        // Worked cases: "10B" keeps 7; "11A" keeps 7; "11B" gives 8; "12A" gives 8.
        int _msgIDPos = 7;
        // From release 11B on, message ids start one position further to the right
        if (!releaseVersion.isEmpty() && releaseYear > 0 &&
            ((releaseYear == 11 && releaseVersion.equals("b"))
                 || releaseYear > 11
           )
           )
        {
            _msgIDPos = 8;
        }

        parserConfig.setProperty("SourceDir", sourceDir.getAbsolutePath());
        // Code lists, elements, composites and segments each have one file, and all four share the
        // same separator line.
        parserConfig.setProperty("QualifierFileName", File.separator + "uncl");
        parserConfig.setProperty("QualifierStartIdentifier", idt);
        parserConfig.setProperty("QualifierIdPos", "5");

        parserConfig.setProperty("ElementFileName", File.separator + "eded");
        parserConfig.setProperty("ElementStartIdentifier", idt);
        parserConfig.setProperty("ElementIdPos", "5");

        parserConfig.setProperty("CompositeFileName", File.separator + "edcd");
        parserConfig.setProperty("CompositeStartIdentifier", idt);
        parserConfig.setProperty("CompositeIdPos", "7");
        parserConfig.setProperty("CompositeUsePos", "55");

        parserConfig.setProperty("SegmentFileName", File.separator + "edsd");
        parserConfig.setProperty("SegmentStartIdentifier", idt);
        parserConfig.setProperty("SegmentIdPos", "7");
        parserConfig.setProperty("SegmentUsePos", "55");

        parserConfig.setProperty("MsgNameLine", "5");
        // The same column is used for ids in the segment clarification and in the segment table.
        parserConfig.setProperty("MsgIdPos", _msgIDPos + "");
        parserConfig.setProperty("MsgIdShift", "   ");
        parserConfig.setProperty("MsgTyIdentifier", "                                           Message Type :");
        parserConfig.setProperty("MsgVeIdentifier", "                                           Version      :");
        parserConfig.setProperty("MsgReIdentifier", "                                           Release      :");
        parserConfig.setProperty("MsgFuIdentifier", "1.1    Functional definition");

        parserConfig.setProperty("MsgScIdentifier", "4.1    Segment clarification");
        parserConfig.setProperty("MsgScIdentifierError1", "4.1  | Segment clarification");

        parserConfig.setProperty("MsgStIdentifier", "4.3.1  Segment table");
        parserConfig.setProperty("MsgStIdPos", _msgIDPos + "");
        parserConfig.setProperty("MsgStUsePos", "53");

        return parserConfig;
    }

    @SuppressWarnings("nls")
	public Document write2rule(Message msg) throws Exception {
        // Stays null only when msg is null, and the check after the if turns that case into an
        // exception.
        Document rule = null;
        // Collects the ids of code lists referenced by elements; a TreeSet keeps each id once and
        // in ascending order, which is the order the List elements are written in.
        Set<String> qualifier = new TreeSet<>();
        // This container is appended to the root after the message tree even when it holds no
        // lists.
        org.dom4j.Element qElm = DocumentHelper.createElement("Qualifier");
        if (msg != null) {
            org.dom4j.Element root = DocumentHelper.createElement("Message");
            root.addAttribute("layout", "hwed");
            root.addAttribute("agency", "UN");
            root.addAttribute("standard", "EDIFACT");
            root.addAttribute("name", msg.getName());
            root.addAttribute("type", msg.getType());
            root.addAttribute("version", msg.getVersion());
            root.addAttribute("release", msg.getRelease());

            rule = DocumentHelper.createDocument(root);
            org.dom4j.Element parent = rule.getRootElement();
            List<MessageComponent> list = msg.getComponents();
            // The components arrive in file order with nesting levels, and the tree is rebuilt
            // from the change in level between neighbours: lastLevel and last describe the
            // previous component, and parent is the element the next one is added to.
            int lastLevel = 1;
            org.dom4j.Element last = null;
            for (MessageComponent mc : list) {
                int level = mc.getLevel();
                String id = mc.getID();
                org.dom4j.Element elm = null;
                // Ids with this prefix were made by parseMessage for segment groups, and the rest
                // of the id is the group number, e.g. "SSSS4" becomes id Group_4.
                if (id.startsWith("SSSS")) {
                    String gnr = id.substring(4);
                    elm = DocumentHelper.createElement("SegmentGroup");
                    elm.addAttribute("id", "Group_" + gnr);
                    elm.addAttribute("name", mc.getDescription().trim());
                    elm.addAttribute("required", mc.getUse().toUpperCase());
                    elm.addAttribute("loop", mc.getRepeat() + "");
                    elm.addAttribute("xmlTag", "SegmentGroup_" + gnr);
                } else {
                    // Every other id is looked up in segmentDir, and createSegment fails when it
                    // is not found.
                    elm = createSegment(mc, qualifier);
                }

                if (last != null) {
                    // A deeper level nests under the previous component. For levels 1,1,2,2,1: the
                    // first two go under Message, the third and fourth under the second, and the
                    // fifth climbs back to Message. A jump of more than one level still nests only
                    // one step deeper.
                    if (level > lastLevel) {
                        parent = last;
                    } else if (level < lastLevel) {
                        // Climbs one parent for each level given up, e.g. going from level 3 back
                        // to level 1 climbs twice.
                        for (int j = level; j < lastLevel; j++) {
                            parent = parent.getParent();
                        }
                    }
                }
                parent.add(elm);

                // The comparison is with the directly preceding component, not with the level of
                // the current parent.
                lastLevel = level;
                last = elm;
            }

            //Append qualifier
            for (String qid : qualifier) {
                QualifierList ql = qualifierDir.get(qid);
                if (ql != null) {
                    // Each referenced code list becomes a List of Code children, whose text is the
                    // code value and whose def is the trimmed code name.
                    org.dom4j.Element listEl = DocumentHelper.createElement("List");
                    listEl.addAttribute("id", ql.getID());
                    listEl.addAttribute("name", ql.getName());

                    List<RuleComponent> codes = ql.getQualifiers();
                    for (RuleComponent rc : codes) {
                        org.dom4j.Element codeEl = DocumentHelper.createElement("Code");
                        codeEl.addAttribute("def", rc.getName().trim());
                        codeEl.addAttribute("exp", "");
                        codeEl.setText(rc.getID());
                        listEl.add(codeEl);
                    }
                    qElm.add(listEl);
                }
            }

        }
        // Reached only when no message was passed in.
        if (rule == null) {
            throw new VelnonexException("Rule element is null!");
        }
        rule.getRootElement().add(qElm);

        return rule;
    }

    @SuppressWarnings("nls")
	private org.dom4j.Element createSegment(MessageComponent mc, Set<String> qualifier) throws VelnonexException {
        // Segment attributes come from the message component, but the child elements come from the
        // segment definition in segmentDir, in the order parseSegmentDir stored them.
        org.dom4j.Element elm = DocumentHelper.createElement("Segment");
        elm.addAttribute("id", mc.getID());
        elm.addAttribute("name", mc.getName().trim());
        elm.addAttribute("required", mc.getUse().toUpperCase());
        elm.addAttribute("loop", mc.getRepeat() + "");
        elm.addAttribute("xmlTag", getXMLTag(mc.getName()));
        Segment sg = segmentDir.get(mc.getID());

        if (sg == null) {
            throw new VelnonexException("Can not not find segment (" + mc.getID() + ") in segment directory");
        }

        // Counts how often each child id has appeared within this segment, so repeated ids get
        // distinct id and xmlTag values.
        Map<String, String> ids = new HashMap<>();
        String id = null;
        List<SegmentComponentLink> list = sg.getElements();
        for (SegmentComponentLink scl : list) {

            // The link type set by parseSegmentDir decides both the cast and which builder runs,
            // so a link's type must match the class of the object it holds.
            int type = scl.getComponentType();
            org.dom4j.Element component = null;

            if (type == SegmentComponentLink.E_TYPE) {
                Element el = (Element) scl.getElement();
                id = el.getID();
                component = createElement(el, qualifier);
            } else if (type == SegmentComponentLink.CE_TYPE) {
                Composite cel = (Composite) scl.getElement();
                id = cel.getID();
                component = createComposite(cel, qualifier);
            }
            if (component != null) {
                // Usage comes from the segment's link, not from the element or composite
                // definition.
                component.addAttribute("required", scl.getUse().toUpperCase());
            }

            // A repeated id gets a suffix from its occurrence number: the first 3055 stays "3055",
            // the second becomes "3055_2" and the third "3055_3"; xmlTag gets the same suffix.
            int cnt = getElementCount(ids, id);
            if (cnt > 0) {
                cnt = cnt + 1;
                if (component != null) {
                    String txt = component.attributeValue("id");
                    component.addAttribute("id", txt + "_" + cnt);
                    txt = component.attributeValue("xmlTag");
                    component.addAttribute("xmlTag", txt + "_" + cnt);
                }
            }
            elm.add(component);
        }

        return elm;
    }

    @SuppressWarnings("nls")
	private org.dom4j.Element createElement(Element el, Set<String> qualifier) {
        // maxLength is the element's length and minLength its minimum length, both set in
        // parseElementDir from the representation text.
        org.dom4j.Element elm = DocumentHelper.createElement("Element");
        elm.addAttribute("id", el.getID());
        elm.addAttribute("name", el.getName());
        elm.addAttribute("minLength", el.getMinLength() + "");
        elm.addAttribute("maxLength", el.getLength() + "");
        // Membership in qualifierDir overrides the parsed type, and the id is recorded so that
        // write2rule appends the matching code list.
        if (qualifierDir.containsKey(el.getID())) {
            qualifier.add(el.getID());
            elm.addAttribute("type", "QL");
            elm.addAttribute("qRef", el.getID());
        } else {
            elm.addAttribute("type", el.getType().toUpperCase());
        }
        elm.addAttribute("xmlTag", getXMLTag(el.getName()));
        return elm;
    }

    @SuppressWarnings("nls")
	private org.dom4j.Element createComposite(Composite cel, Set<String> qualifier) {
        org.dom4j.Element elm = DocumentHelper.createElement("CompositeElement");
        elm.addAttribute("id", cel.getID());
        // The name is lower-cased, while the xmlTag is built from the original name and ends in CE
        // to set it apart from element tags.
        elm.addAttribute("name", cel.getName().trim().toLowerCase());
        elm.addAttribute("xmlTag", getXMLTag(cel.getName()) + "CE");

        Map<String, String> ids = new HashMap<>();
        List<ElementLink> list = cel.getElements();

        for (ElementLink ell : list) {
            org.dom4j.Element component = createElement(ell.getElement(), qualifier);
            // A positive length given for this use of the element inside the composite replaces
            // the element's own maxLength; zero means none was parsed.
            if (ell.getLinkedLength() > 0) {
                component.addAttribute("maxLength", ell.getLinkedLength() + "");
            }
            component.addAttribute("required", ell.getUse().toUpperCase());

            // Same duplicate suffixing as in createSegment, but counted per composite.
            int cnt = getElementCount(ids, ell.getElement().getID());
            if (cnt > 0) {
                cnt = cnt + 1;
                String txt = component.attributeValue("id");
                component.addAttribute("id", txt + "_" + cnt);
                txt = component.attributeValue("xmlTag");
                component.addAttribute("xmlTag", txt + "_" + cnt);
            }
            elm.add(component);
        }
        return elm;
    }

    /**
     * Returns how often id was seen before in this map and records this sighting, with counts
     * stored as strings. For three calls with one id the results are 0, 1, 2; callers add one, so
     * the suffixes become _2 and _3.
     */
    private int getElementCount(Map<String, String> ids, String id) {
        int cnt = 0;
        String count = ids.get(id);
        if (count == null) {
            ids.put(id, "1");
        } else {
            cnt = Integer.parseInt(count);
            ids.put(id, (cnt + 1) + "");
        }
        return cnt;
    }

    @SuppressWarnings("nls")
	private String getXMLTag(String name) {
        String xmlName = name.replace('/', ' ');
        String tag = "";
        StringTokenizer st = new StringTokenizer(xmlName);
        int counter = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            try {
                token = removeChars(new StringBuffer(token));
            } catch (Exception e) {
                Tracer.error("getXMLTag()", e);
            }
            // removeChars can empty a token, such as a lone "-", and the substring calls below
            // need at least one character.
            if (token.isEmpty() || token.equals(" ")) {
                continue;
            }
            // A token ending in a comma is appended without the comma and ends the tag; its tail
            // keeps its case, unlike other tokens, whose tails are lower-cased.
            if (token.endsWith(",")) {
                tag = tag + token.substring(0, 1).toUpperCase() + token.substring(1, token.length() - 1);
                break;
            } else {
                tag = tag + token.substring(0, 1).toUpperCase() + token.substring(1).toLowerCase();
                counter++;
                // At most six tokens contribute, because the loop stops once the counter passes
                // five.
                if (counter > 5) {
                    break;
                }
            }
        }
        return tag;
    }

    private String removeChars(StringBuffer data) {
        // Deletes every occurrence of each bad character and upper-cases the character that moves
        // into its place; the result does not depend on the set's iteration order.
        for (String bad : badChars) {
            int start = 0;
            int pos;
            while ((pos = data.toString().indexOf(bad, start)) > -1) {
                // After a deletion the following characters shift left, so the next search starts
                // again at the same position.
                start = pos;
                data.deleteCharAt(pos);
                // A deleted trailing character leaves nothing to upper-case.
                if (pos < data.length()) {
                    data.setCharAt(pos, (data.charAt(pos) + "").toUpperCase().charAt(0));
                }
            }
        }
        return data.toString();
    }

    public void parse(String mm, String fileName) throws Exception {
        // A null source folder makes decompressZipFile read the archive from the repository.
        parse(mm, fileName, null);
    }

    public void parse(String mm, String fileName, String srcDir) throws Exception {

        // unzip UNECE files

        File uneceDir = new File(this.folder, "unece");
        // The working folder is created on first use and kept; only the release subfolder is
        // deleted after parsing.
        if (!uneceDir.exists()) {
            uneceDir.mkdirs();
        }

        // The file name must contain a dot, otherwise substring throws. Example: "d11a.zip" gives
        // stem "d11a", version "D" and release "11A".
        String ff = fileName.substring(0, fileName.indexOf("."));
        String ver = ff.substring(0, 1).toUpperCase();
        String rel = ff.substring(1).toUpperCase();

        // All parsers read from this folder, so the archive has to unpack into unece/<stem in
        // lower case>, e.g. unece/d11a.
        File versionDir = new File(uneceDir, ff.toLowerCase());
        decompressZipFile(fileName, srcDir, uneceDir);

        // Read 'service' information specified with parameters for the given release
        Properties serviceDirProperties = getServiceDirProperties(versionDir, rel);
        // Service definitions are read first. Elements precede composites and segments because
        // those parsers classify lines by looking up elementDir and compositeDir.
        parseQualifierDir(serviceDirProperties);
        parseElementDir(serviceDirProperties);
        parseCompositeDir(serviceDirProperties);
        parseSegmentDir(serviceDirProperties);

        // Read 'dir' (UNCL List, ..) specific information that exists in the given zip file with parameters for the given release
        Properties dirProperties = getDirProperties(versionDir, rel);
        // The directory pass writes into the same maps, so ids defined in both places keep the
        // directory definition; a missing composite file empties compositeDir.
        parseQualifierDir(dirProperties);
        parseElementDir(dirProperties);
        parseCompositeDir(dirProperties);
        parseSegmentDir(dirProperties);

        // With the example above, this reads msg/<mm>_D.11A from the release folder.
        Message msg = parseMessage(mm, "_" + ver, rel, dirProperties);

        // delete unzipped directory
        try {
            // A failed delete is only logged, so the rule is still built.
            IBISFileHandler.deleteDirectoryRecursive(versionDir);
        } catch (VelnonexException ie) {
            Tracer.error("parse()", ie);
        }

        if (msg != null) {
            // The result is kept for getRuleDocument.
            generatedRule = write2rule(msg);
        } else {
            Tracer.debug("no msg found :(");
        }
    }

    /**
     * Decompressing the UNECE zip file from the file system or the IBIS repository.
     *
     * @param fileName the filename (zip file)
     * @param srcDir directory on the file system containing the zip file; if null, the zip file is read from the repository
     * @param targetDir directory to place decompressed EDI files
     */
    private void decompressZipFile(String fileName, String srcDir, File targetDir) throws IOException, VelnonexException {

        // With a source folder the archive is read from the file system, and the repository is not
        // touched.
        if (srcDir != null) {
            File srcFile = new File(srcDir, fileName);
            Tracer.debug("parse() - Read rule source from file system. Path: " + srcFile.getAbsolutePath());
            IBISFileCompressor.decompressDirectory(targetDir, srcFile);
            return;
        }

        // default code to read EDI specification files from repository
        String repositoryPath = "inubitrepository://" + Misc.replace("/Global/System/EDI Specification", " ", "%20") + "/EDIFACT/" + fileName;
        String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(repositoryPath);
        Tracer.debug("parse() - Read rule source from repository. Path: " + repositoryFilePath);

        InputStream is;
        try {
            is = GenericRepositoryAccess.getInstance().getInputStream(repositoryFilePath, null);
        } catch (IOException e) {
            Tracer.error("Can not read EDI specification file from repository", e);
            // Read failures are logged and rethrown as VelnonexException with the IOException as
            // cause.
            throw new VelnonexException("Can not read EDI specification file from repository", e);
        }
        IBISFileCompressor.decompressDirectory(targetDir, is);
    }

    /**
     * Parse the code list(s) for considered release
     * @param parserConfig parser configuration naming the code list file and its layout
     * @throws Exception
     */
    public void parseQualifierDir(Properties parserConfig) throws Exception {
        String file = parserConfig.getProperty("SourceDir") + parserConfig.getProperty("QualifierFileName");
        String qualifierStartIdentifier = parserConfig.getProperty("QualifierStartIdentifier");
        try(LineNumberReader lr = new LineNumberReader(
                new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(file), myCharacterEncoding)))) {


            String line;
            boolean startID = false;
            boolean startDesc = false;
            boolean startRepr = false;
            // Everything before the first separator line is skipped as file preamble.
            boolean skipLine = true;
            int index = Integer.parseInt(parserConfig.getProperty("QualifierIdPos"));
            QualifierList qualifierList = null;
            while ((line = lr.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                // A separator line closes the current list, which is stored by its id, and opens a
                // new one whose id comes from the next non-blank line.
                if (line.equals(qualifierStartIdentifier)) {
                    skipLine = false;
                    if (qualifierList != null) {
                        qualifierDir.put(qualifierList.getID(), qualifierList);
                    }
                    qualifierList = new QualifierList();
                    startID = true;
                    continue;
                } else if (skipLine)
                    continue;

                // The id runs from QualifierIdPos to the first space found at least four columns
                // later, and the rest of the line is the text. Every non-blank line after the
                // first separator needs such a space, otherwise substring throws.
                int index2= line.indexOf(" ", index+4);
                String id = line.substring(index,index2).trim();
                String txt = line.substring(index2);

                if (startID) {
                    qualifierList.setID(id);
                    // The header text is cut at its last space and trimmed, so its final word is
                    // not part of the list name.
                    String name = txt.substring(0, txt.lastIndexOf(" ")).trim();
                    qualifierList.setName(name);
                    startID = false;
                    continue;
                }

                // Desc: and Repr: lines, and the blank-id lines that continue them, belong to the
                // list header and are skipped.
                if (id.equals("Desc:") || (id.isEmpty() && startDesc)) {
                    startDesc = true;
                    continue;
                } else if (id.equals("Repr:") || (id.isEmpty() && startRepr)) {
                    startDesc = false;
                    startRepr = true;
                    continue;
                } else if (!id.isEmpty()) {
                    startDesc = false;
                    startRepr = false;

                    // A line with a non-empty id is a code. Its name keeps the raw text with its
                    // leading space, which write2rule trims.
                    RuleComponent q = new RuleComponent(id);
                    q.setName(txt);
                    q.setDescription("");
                    // Further non-blank lines are joined into the code's description until a blank
                    // line or a line ending in a period is read; that line is consumed here.
                    while ((line = lr.readLine()) != null && !line.trim().isEmpty()
                           && !line.trim().endsWith(".")
                           ) {
                        String d = q.getDescription() + " " + line.trim();
                        q.setDescription(d);
                    }
                    qualifierList.addQualifier(q);
                }

            } // while

            // A file without any separator line fails here; otherwise the last open list is
            // stored, since no later separator does it.
            if (qualifierList == null) throw new VelnonexException("Qualifier list is null!");
            qualifierDir.put(qualifierList.getID(), qualifierList);

        }

        if (Tracer.isDebugEnabled()) Tracer.debug("Qualifier count: " + qualifierDir.size());

    }


    /**
     * Parse all elements for considered release
     * @param parserConfig parser configuration naming the element file and its layout
     * @throws Exception
     */
    public void parseElementDir(Properties parserConfig) throws Exception {
        String file = parserConfig.getProperty("SourceDir") + parserConfig.getProperty("ElementFileName");
        try(LineNumberReader lr = new LineNumberReader(new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(file), myCharacterEncoding)))) {

            String line;
            boolean startElement = false;
            boolean skipLine = true;
            // Unlike the qualifier parser, the space that ends the id is searched from
            // ElementIdPos itself.
            int index = Integer.parseInt(parserConfig.getProperty("ElementIdPos"));
            Element element = null;
            while ((line = lr.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                String elementStartIdentifier = parserConfig.getProperty("ElementStartIdentifier");
                if (line.equals(elementStartIdentifier)) {
                    skipLine = false;
                    if (element != null) {
                        elementDir.put(element.getID(), element);
                    }
                    element = new Element();
                    startElement = true;
                    continue;
                } else if (skipLine)
                    continue;

                int index2 = line.indexOf(" ", index);
                String id = line.substring(index,index2).trim();
                String txt = line.substring(index2);

                // The first line after a separator carries the id and name; the name drops the
                // last word of the text.
                if (startElement) {
                    element.setID(id);
                    String name = txt.substring(0, txt.lastIndexOf(" ")).trim();
                    element.setName(name);
                    startElement = false;
                    continue;
                }

                // Desc: lines and any line with an empty id column are appended to the element's
                // description, separated by single spaces.
                if (id.equals("Desc:") || id.isEmpty()) {
                    String desc = element.getDescription();
                    if (desc == null) {
                        desc = txt.trim();
                    } else {
                        desc = desc + " " + txt.trim();
                    }
                    element.setDescription(desc);
                } else if (id.equals("Repr:")) {
                    txt = txt.trim();
                    int pos = txt.indexOf("..");
                    if (pos > 0) {
                        String type = txt.substring(0, pos).trim();
                        String rep = txt.substring(pos + 2).trim();
                        if (type.equals("a")) {
                            type = "an";
                        }
                        element.setType(type);
                        element.setLength(Integer.parseInt(rep));
                        element.setMinLength(1);
                    } else {
                        // A fixed-length form without "..": the order of the checks matters, since
                        // "an" must be tested before the bare "a" prefix.
                        if (txt.startsWith("n")) {
                            element.setType("n");
                            String rep = txt.substring(1).trim();
                            element.setLength(Integer.parseInt(rep));
                            element.setMinLength(Integer.parseInt(rep));
                        } else if (txt.startsWith("an")) {
                            element.setType("an");
                            String rep = txt.substring(2).trim();
                            element.setLength(Integer.parseInt(rep));
                            element.setMinLength(Integer.parseInt(rep));
                        } else if (txt.startsWith("a")) {
                            element.setType("an");
                            String rep = txt.substring(1).trim();
                            element.setLength(Integer.parseInt(rep));
                            element.setMinLength(Integer.parseInt(rep));
                        }
                    }
                }

            }
            // A file without any separator line fails; otherwise the last element is stored.
            if (element == null) {
                throw new VelnonexException("Element is null!");
            }
            elementDir.put(element.getID(), element);

        }
        if (Tracer.isDebugEnabled()) Tracer.debug("Elm count: " + elementDir.size());

    }


    /**
     * Parse all composite elements for considered release
     * @param parserConfig parser configuration naming the composite file and its layout
     * @throws Exception
     */
    public void parseCompositeDir(Properties parserConfig) throws Exception {
        String file = parserConfig.getProperty("SourceDir") + parserConfig.getProperty("CompositeFileName");
        // When the file is absent, the composites of earlier passes are discarded and this pass
        // adds none.
        if(!new File(file).exists()){
        	compositeDir.clear();
        	return;
        }
        try(LineNumberReader lr = new LineNumberReader(new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(file), myCharacterEncoding)))) {

            String line;
            Composite composite = null;
            boolean startID = false;
            boolean startDesc = false;
            // useFound is false while the last element link is still waiting for its usage field,
            // which then comes from the next line.
            boolean useFound = true;
            boolean skipLine = true;
            int index = Integer.parseInt(parserConfig.getProperty("CompositeIdPos"));
            int index3 = Integer.parseInt(parserConfig.getProperty("CompositeUsePos"));
            while ((line = lr.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                String compositeStartIdentifier = parserConfig.getProperty("CompositeStartIdentifier");
                if (line.equals(compositeStartIdentifier)) {
                    skipLine = false;
                    if (composite != null) {
                        compositeDir.put(composite.getID(), composite);
                    }
                    composite = new Composite();
                    startID = true;
                    continue;
                } else if (skipLine || line.length() < index) {
                    continue;
                }

                int index2= line.indexOf(" ", index);
                if(index2<0){
                	continue;
                }
                int index4 = index3 + 2;

                String id = line.substring(index, index2).trim();
                String txt = line.substring(index2);
                String use = null;
                String elRep = null;
                // When the line reaches the usage column, two characters are read as usage and the
                // first word after them as representation. The length part is parsed like the
                // element Repr, e.g. "an..17" gives "17" and "n3" gives "3".
                if(line.length() > index3 + 1){
                    use = line.substring(index3, index4).trim();
                    String rep = line.substring(index4).trim();
                    if(rep.contains(" ")){
                        rep = rep.substring(0, rep.indexOf(" "));
                    }
                    int pos = rep.indexOf("..");
                    if(pos>0){
                        elRep = rep.substring(pos + 2).trim();
                    }else{
                        if (rep.startsWith("n")) {
                            elRep = rep.substring(1).trim();
                        } else if (rep.startsWith("an")) {
                            elRep = rep.substring(2).trim();
                        } else if (rep.startsWith("a")) {
                            elRep = rep.substring(1).trim();
                        }
                    }
                }

                // The header line gives the id and the untrimmed name; createComposite trims it.
                if (startID) {
                    composite.setID(id);
                    composite.setName(txt);
                    startID = false;
                    continue;
                }

                // A Desc: line starts the description, and blank-id lines continue it only while
                // startDesc holds.
                if (id.equals("Desc:") || (id.isEmpty() && startDesc)) {
                    startDesc = true;
                    String desc = composite.getDescription();
                    if (desc == null) {
                        desc = txt.trim();
                    } else {
                        desc = desc + " " + txt.trim();
                    }
                    composite.setDescription(desc);
                } else {
                        // Lines whose id is a known element add a link, and while useFound is
                        // false the next line of any id completes the last link instead.
                        if (elementDir.containsKey(id) || !useFound) {
                            startDesc = false;
                            ElementLink el;
                            if (useFound) {
                                el = new ElementLink(elementDir.get(id));
                                // Positions are 1-based and follow file order within the
                                // composite.
                                int pos = composite.getElements().size() + 1;
                                el.setPosition(pos);
                                composite.addElement(el);
                            } else {
                                el = composite.getElements().get(composite.getElements().size() - 1);
                            }

                            // Without a usage field the link stays open for the next line; with
                            // one, the line's length part is stored as the link's own length.
                            if (use == null || use.isEmpty()) {
                                useFound = false;
                            } else {
                                el.setUse(use);
                                useFound = true;

                                if(elRep != null){
                                    el.setLinkedLength(Integer.parseInt(elRep));
                                }
                            }
                        }
                }

            }
            if (composite == null) {
                throw new VelnonexException("Composite is null!");
            }
            compositeDir.put(composite.getID(), composite);

        }

        if (Tracer.isDebugEnabled()) Tracer.debug("Composite count: " + compositeDir.size());

    }


    /**
     * Parse all segments for considered release
     * @param parserConfig parser configuration naming the segment file and its layout
     * @throws Exception
     */
    public void parseSegmentDir(Properties parserConfig) throws Exception {
        String file = parserConfig.getProperty("SourceDir") + parserConfig.getProperty("SegmentFileName");

        try(LineNumberReader lr = new LineNumberReader(new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(file), myCharacterEncoding)))) {

            String line;
            Segment segment = null;
            boolean startID = false;
            boolean startDesc = false;
            boolean useFound = true;
            boolean skipLine = true;
            // SegmentIdPos is a zero-based offset, and SegmentUsePos is the start of the
            // two-character usage field read below.
            int index = Integer.parseInt(parserConfig.getProperty("SegmentIdPos"));
            int index3 = Integer.parseInt(parserConfig.getProperty("SegmentUsePos"));
            while ((line = lr.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                String segmentStartIdentifier = parserConfig.getProperty("SegmentStartIdentifier");
                if (line.equals(segmentStartIdentifier)) {
                    skipLine = false;
                    if (segment != null) {
                        segmentDir.put(segment.getID(), segment);
                    }
                    segment = new Segment();
                    startID = true;
                    continue;
                } else if (skipLine)
                    continue;

                int index2= line.indexOf(" ", index);
                int index4 = index3+2;
                if(index2<0){
                	continue;
                }
                String id = line.substring(index, index2).trim();
                String txt = line.substring(index2);
                String use = null;
                if(line.length() > index3 + 1){
                    use = line.substring(index3, index4).trim();
                }

                if (startID) {
                    segment.setID(id);
                    segment.setName(txt);
                    startID = false;
                    continue;
                }

                // A Function: line starts the segment description, and blank-id lines continue it
                // while startDesc holds.
                if (id.equals("Function:") || (id.isEmpty() && startDesc)) {
                    startDesc = true;
                    String desc = segment.getDescription();
                    if (desc == null) {
                        desc = txt.trim();
                    } else {
                        desc = desc + " " + txt.trim();
                    }
                    segment.setDescription(desc);
                } else if (!elementDir.containsKey(id) && useFound) {
                    if (!compositeDir.containsKey(id)) {
                        continue;
                    }
                    startDesc = false;
                    // Composite links are marked CE_TYPE, so createSegment casts them to Composite
                    // and expands them from compositeDir.
                    SegmentComponentLink el = new SegmentComponentLink(compositeDir.get(id));
                    int pos = segment.getElements().size() + 1;
                    el.setPosition(pos);
                    el.setComponentType(SegmentComponentLink.CE_TYPE);
                    segment.addElement(el);

                    // skip the element lines of the composite, its elements come from the composite directory
                    if(use!=null && !use.isEmpty()){
                        el.setUse(use);
                        while ((line = lr.readLine()) != null && !line.trim().isEmpty()) {
                            // skip
                        }
                    }else{
                        // Without a usage field, the next line is expected to complete this link.
                        useFound = false;
                        continue;
                    }

                }else{
                    // Reached for a known element id, or for any line while a usage is pending; in
                    // the pending case the last link, element or composite, gets the usage.
                    startDesc = false;
                    SegmentComponentLink el;
                    if (useFound) {
                        el = new SegmentComponentLink(elementDir.get(id));
                        int pos = segment.getElements().size() + 1;
                        el.setPosition(pos);
                        // Element links are marked E_TYPE so that createSegment casts them to
                        // Element.
                        el.setComponentType(SegmentComponentLink.E_TYPE);
                        segment.addElement(el);
                    } else {
                        el = segment.getElements().get(segment.getElements().size() - 1);
                    }

                    if (use == null || use.isEmpty()) {
                        useFound = false;
                    } else {
                        el.setUse(use);
                        useFound = true;
                    }
                }
            }
            // A file without any separator line fails; otherwise the last segment is stored.
            if (segment == null) {
                throw new VelnonexException("Segment is null!");
            }
            segmentDir.put(segment.getID(), segment);

        }

        if (Tracer.isDebugEnabled()) Tracer.debug("Segment count: " + segmentDir.size());

    }

	/**
	 * parses the given message
	 *
	 * @param _msg
	 *            message name
	 * @param _msg_suffix
     *            message suffix
     * @param version
     *            release
	 * @param parserConfig
	 *            config
	 * @return Message
	 * @throws Exception on error
	 */
    protected Message parseMessage(String _msg, String _msg_suffix, String version, Properties parserConfig) throws Exception {
        // The message file lives in the msg subfolder, e.g. SourceDir/msg/<mm>_D.11A.
        String file = parserConfig.getProperty("SourceDir") + File.separator + "msg" + File.separator + _msg + _msg_suffix + "." + version;
        FileInputStream fis = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis, myCharacterEncoding));

        LineNumberReader lr = new LineNumberReader(reader);
        String line;
        Message msg = new Message(_msg);
        msg.setDescription("");

        // Set only when the segment clarification heading is found; without it the method throws
        // at its end.
        boolean cFound = false;
        // read the message header and description until the segment clarification is found
        while ((line = lr.readLine()) != null) {
            int lnNr = lr.getLineNumber();
            // Only the line whose 1-based number equals MsgNameLine sets the name.
            if (lnNr == Integer.parseInt(parserConfig.getProperty("MsgNameLine"))) {
                msg.setName(line.trim());
            }

            if (line.startsWith(parserConfig.getProperty("MsgTyIdentifier"))) {
                msg.setType(line.substring(parserConfig.getProperty("MsgTyIdentifier").length() + 1).trim());
            }

            if (line.startsWith(parserConfig.getProperty("MsgVeIdentifier"))) {
                msg.setVersion(line.substring(parserConfig.getProperty("MsgVeIdentifier").length() + 1).trim());
            }

            if (line.startsWith(parserConfig.getProperty("MsgReIdentifier"))) {
                msg.setRelease(line.substring(parserConfig.getProperty("MsgReIdentifier").length() + 1).trim());
            }

            // After the functional definition heading one line is skipped, and the following
            // non-blank lines are joined into the message description.
            if (line.startsWith(parserConfig.getProperty("MsgFuIdentifier"))) {
                lr.readLine();
                while ((line = lr.readLine()) != null && !line.trim().isEmpty()) {
                    String d = msg.getDescription() + " " + line.trim();
                    msg.setDescription(d);
                }
            }

            // The description loop can read to the end of the file, which leaves line null, so
            // this check stops the later startsWith calls from failing.
            if (line == null) throw new VelnonexException("Line is null!");

            if (line.startsWith(parserConfig.getProperty("MsgScIdentifier"))
                    || line.startsWith(parserConfig.getProperty("MsgScIdentifierError1"))) {
                cFound = true;
                break;
            }
        }

        // List Message
        int indexID = Integer.parseInt(parserConfig.getProperty("MsgIdPos"));
        // The component list is read from MsgIdPos on; each leading shift raises the level, so
        // with a shift of three spaces, six extra spaces give level 3.
        String msgIdShift = parserConfig.getProperty("MsgIdShift");
        if (cFound) {
            String lastID = "";

            // Phase one lists the components in the clarification section, phase two skips to the
            // segment table, and phase three adds usage and repeat to the listed components by
            // position.
            while ((line = lr.readLine()) != null) {
                int _level = 1;
                if (line.trim().isEmpty())
                    continue;
                String txt = line.substring(indexID);

                while (txt.startsWith(msgIdShift)) {
                    txt = txt.substring(msgIdShift.length());
                    _level++;
                }
                // A comma and space at index 3 marks a segment entry such as "BGM, Beginning of
                // message"; the two listed text forms that have the same shape are skipped.
                if (txt.indexOf(", ") == 3) {
                    if (txt.startsWith("and, ") || txt.startsWith("A,B, ")) {
                        continue;
                    }
                    String id = txt.substring(0, 3);

                    // Skips repeats of the previous id and anything that is not three upper-case
                    // letters.
                    if (!mustParseMessageComponent(id, lastID)) {
                        continue;
                    }
                    lastID = id;

                    // The name starts after the id, the comma and the space.
                    String name = txt.substring(5).trim();
                    MessageComponent mc = new MessageComponent(id);
                    mc.setName(name);
                    mc.setDescription("");
                    // Following non-blank lines form the description, and the blank line that ends
                    // it is consumed.
                    while ((line = lr.readLine()) != null && !line.trim().isEmpty()) {
                        String d = mc.getDescription() + " " + line.trim();
                        mc.setDescription(d);
                    }
                    // Positions start at 1 and follow the order of the list; phase three looks up
                    // components by the same position.
                    int pos = msg.getComponents().size() + 1;
                    mc.setPosition(pos);                    
                    mc.setLevel(_level);
                    msg.addComponent(pos, mc);
                    
                    // UNT ends the list, and the remaining clarification text is not read as
                    // components.
                    if (id.equals("UNT"))
                    	break; // found end of message

                } else if (txt.startsWith("Segment group")) {
                    // Group headings need a colon. "Segment group 4: Name" gives number "4" and id
                    // "SSSS4", because the number starts at offset 13, after the 13 characters of
                    // the heading words.
                    int pos2 = txt.indexOf(":");
                    if (pos2 == -1) {
                        continue;
                    }
                    int segGrPos = line.indexOf("Segment group");
                    String gnr = txt.substring(13, pos2).trim();
                    String id = "SSSS" + gnr;
                    String name = txt.substring(pos2 + 1).trim();
                    // Skips a heading with the same id as the previous component.
                    if (id.equals(lastID))
                        continue;

                    lastID = id;
                    MessageComponent mc = new MessageComponent(id);
                    mc.setName(name);
                    mc.setDescription("");
                    while ((line = lr.readLine()) != null && !line.trim().isEmpty()) {
                        // A continuation line that is blank at the heading's column extends the
                        // group name, appended without a space; other continuation lines extend
                        // the description.
                        if (line.charAt(segGrPos) == ' ') {
                            String nm = mc.getName() + line.trim();
                            mc.setName(nm);
                        } else {
                            String d = mc.getDescription() + " " + line.trim();
                            mc.setDescription(d);
                        }
                    }
                    int pos = msg.getComponents().size() + 1;
                    mc.setPosition(pos);                    
                    mc.setLevel(_level);                    
                    msg.addComponent(pos, mc);
                }

            } // while

            // Message components use and length
            while ((line = lr.readLine()) != null && !line.startsWith(parserConfig.getProperty("MsgStIdentifier"))) {
            }

            // Counts the accepted table rows, so the n-th row is matched to the n-th component
            // from the clarification.
            int index = 0;
            int stIdPos = Integer.parseInt(parserConfig.getProperty("MsgStIdPos"));
            int stUsePos = Integer.parseInt(parserConfig.getProperty("MsgStUsePos"));
            boolean skipLine = true;
            while ((line = lr.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                // The three characters at MsgStIdPos are the row's id; rows are ignored until the
                // UNH row is reached.
                String mcId = line.substring(stIdPos, stIdPos + 3);
                if (mcId.equals("UNH")) skipLine = false;

                // Rows shorter than the usage column, or blank before it, carry no usage and are
                // skipped without counting.
                if (skipLine || line.length() < stUsePos || line.substring(0, stUsePos).trim().isEmpty()) {
                    continue;
                }

                index++;
                // The usage is one character, typically C or M, at MsgStUsePos.
                String use = line.substring(stUsePos, stUsePos + 1);
                if (use.trim().isEmpty()) {
                    // A blank usage means the row wraps; a missing next line ends the table, and a
                    // blank next line skips the row after it has been counted.
                    String line_break = lr.readLine(); // the row continues on the next line
                    if (line_break == null)
                    	break;
                    if (line_break.trim().isEmpty())
                    	continue;
                    // Joins the first MsgStUsePos-1 characters of the row with the continuation
                    // from MsgStUsePos on, which moves the continuation one column left; so when
                    // the usage column holds neither C nor M, the column before it is used.
                    line = line.substring(0, stUsePos - 1) + line_break.substring(stUsePos);
                    use = line.substring(stUsePos, stUsePos + 1);
                    if ((!use.equals("C")) && (!use.equals("M"))) {
                        use = line.substring(stUsePos - 1, stUsePos);
                    }
                }
                // The repeat starts two columns after the usage and is cut at the first space, or
                // else at the first hyphen or the other marker character, e.g. "10 text" gives 10
                // and "99----" gives 99; anything that is not a number makes parseInt throw.
                String repeat_tmp = line.substring(stUsePos + 2).trim();

                // cut off trailing text from repeat value
                if (Tracer.isDebugEnabled()) Tracer.debug("r1: " + repeat_tmp);
                if (repeat_tmp.contains(" ")) {
                    repeat_tmp = repeat_tmp.substring(0, repeat_tmp.indexOf(" "));
                } else if (repeat_tmp.contains("-")) {
                    repeat_tmp = repeat_tmp.substring(0, repeat_tmp.indexOf("-"));
                } else if (repeat_tmp.contains("Ä")) {
                    repeat_tmp = repeat_tmp.substring(0, repeat_tmp.indexOf("Ä"));
                }
                if (Tracer.isDebugEnabled()) Tracer.debug("r2: " + repeat_tmp);
                int repeat = Integer.parseInt(repeat_tmp);

                // Group rows carry their number after "---- Segment group ", which is 19
                // characters long, so the number starts 19 columns after the marker. It ends at
                // the next space, or at a hyphen found before it, and the id becomes SSSS plus
                // that number.
                int posSg = line.indexOf("---- Segment ");
                int posSgOld = line.indexOf("ÄÄÄÄ Segment ");
                if (posSg > -1) {
                    int pe0 = line.indexOf("-", posSg + 19);
                    int pe = line.indexOf(" ", posSg + 19);
                    if (pe0 < pe) {
                        pe = pe0;
                    }
                    String gnr = line.substring(posSg + 19, pe).trim();
                    mcId = "SSSS" + gnr;
                } else if (posSgOld > -1) {
                    // The older marker form uses the same offset and ends the number at the next
                    // space.
                    int pe = line.indexOf(" ", posSgOld + 19);
                    String gnr = line.substring(posSgOld + 19, pe).trim();
                    mcId = "SSSS" + gnr;
                }

                // The table must list the same components in the same order as the clarification;
                // a missing or different id at any position throws.
                MessageComponent mc = msg.getComponent(index);
                if (mc == null) {
                    throw new Exception("Message component (" + mcId + ") with index: " + index + " not found in segment clarification");
                }

                String mcIdOrig = mc.getID();
                if (!mcIdOrig.equals(mcId)) {
                    throw new Exception("Invalid Message component (" + mcId + ") index: " + index + " within segment table specification. Segment clarification component in this position is - " + mcIdOrig);
                }

                mc.setUse(use);
                mc.setRepeat(repeat);

                // UNT ends the table; the reader is closed on this path before the message is
                // returned.
                if (mcId.equals("UNT")) {
                	break;  // found end of table
                }
            }
            lr.close();

            return msg;

        }
        lr.close();

        // Reached when the clarification heading never appears; no message is built.
        throw new Exception("Segment clarification position not found");
    }

    /**
     * Checks whenever the msg component should be parsed or not.
     *  
     * If the id does not match 3 uppercase names, we can assume that is not a message component, only
     * to have the three initial characters ('XXX')
     * 
     * @param id - the message id
     * @param lastID - the last parsed id
     * @return - true if if must parse the msg compoment, false if must not
     */
	private boolean mustParseMessageComponent(String id, String lastID) {
		// Repeated lines for the same id are read only once.
		if( id.equals(lastID) ) {
			return false;
		}
		
		// Rejects text that only looks like an entry, such as a three-character word that is not
		// all upper case.
		return isThreeLetterUpperCase(id);
	}
	
    /**
     * Checks whenever the msg id contains just 3 characters in uppercase. 
     * 
     * @param id - the message id
     * @return - true if supplied id matches the id criteria, false if not
     */
    boolean isThreeLetterUpperCase(String id) {
        // matches requires the whole string to be exactly three letters A to Z, e.g. "UNH" passes,
        // while "Unh" and "A,B" fail.
        Pattern p = Pattern.compile("[A-Z]{3}"); //$NON-NLS-1$
        Matcher m = p.matcher(id);
        return m.matches();
    }

	/**
	 * Holds the document from the latest parse call that built a message, and null before any such
	 * call.
	 */
	public Document getRuleDocument() {
		return generatedRule;
	}

	/**
	 * Common id, name and description shared by code lists, codes, elements, composites, segments,
	 * messages and message components.
	 */
	protected static class RuleComponent {
		private String id = null;

		private String name = null;

		private String description = null;

		public RuleComponent() {
		}

		public RuleComponent(String id) {
			setID(id);
		}

		public void setID(String id) {
			this.id = id;
		}

		public String getID() {
			return id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

	}

	/**
	 * An element definition with the type "n" or "an" and the lengths that parseElementDir takes
	 * from its representation.
	 */
	protected static class Element extends RuleComponent {
		private String type = null;

		/**
		 * Maximum length, written as maxLength unless a composite link gives its own positive
		 * length.
		 */
		private int len = 0;

		/**
		 * Minimum length: 1 for ".." representations and equal to the length for fixed ones.
		 */
		private int minlen = 0;

		public Element() {
		}

		public Element(String id) {
			super(id);
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public void setLength(int l) {
			len = l;
		}

		public int getLength() {
			return len;
		}

		public void setMinLength(int l) {
			minlen = l;
		}

		public int getMinLength() {
			return minlen;
		}

	}

	/**
	 * A composite whose links keep the order of the composite file.
	 */
	protected static class Composite extends RuleComponent {
		private final List<ElementLink> elements = new ArrayList<>();

		public Composite() {
		}

		public Composite(String id) {
			super(id);
		}

		public void addElement(ElementLink e) {
			elements.add(e);
		}

		public List<ElementLink> getElements() {
			return elements;
		}
	}

	// message
	protected static class Message extends RuleComponent {
		/**
		 * Components in file order, used by write2rule to build the tree.
		 */
		private final List<MessageComponent> components = new ArrayList<>();

		/**
		 * The same components keyed by their 1-based position, used by parseMessage to match
		 * segment table rows.
		 */
		private final Map<Integer, MessageComponent> cpMap = new HashMap<>();

		private String msgT;

		private String msgV;

		private String msgR;

		public Message() {
		}

		public Message(String id) {
			super(id);
		}

		public void setType(String t) {
			msgT = t;
		}

		public String getType() {
			return msgT;
		}

		public void setVersion(String v) {
			msgV = v;
		}

		public String getVersion() {
			return msgV;
		}

		public void setRelease(String r) {
			msgR = r;
		}

		public String getRelease() {
			return msgR;
		}

		/**
		 * Callers pass the list size plus one, so the map key and the list order match.
		 */
		public void addComponent(int pos, MessageComponent comp) {
			components.add(comp);
			cpMap.put(pos, comp);
		}

		public List<MessageComponent> getComponents() {
			return components;
		}

		public MessageComponent getComponent(int pos) {
			return cpMap.get(pos);
		}
	}

	/**
	 * One segment or segment group of a message: usage and repeat come from the segment table, and
	 * level from the indentation in the clarification.
	 */
	protected static class MessageComponent extends RuleComponent {
		private String use = null;

		/**
		 * Written as the loop attribute of the segment or group.
		 */
		private int repeat = 0;

		private int pos = 0;

		/**
		 * Nesting depth starting at 1, which write2rule compares between neighbours to place the
		 * element.
		 */
		private int level = 0;

		public MessageComponent(String id) {
			super(id);
		}

		public void setUse(String u) {
			use = u;
		}

		public String getUse() {
			return use;
		}

		public void setRepeat(int r) {
			repeat = r;
		}

		public int getRepeat() {
			return repeat;
		}

		public void setPosition(int p) {
			pos = p;
		}

		public int getPosition() {
			return pos;
		}

		public void setLevel(int p) {
			level = p;
		}

		public int getLevel() {
			return level;
		}
	}

	/**
	 * A segment whose links, to elements or composites, keep the order of the segment file.
	 */
	protected static class Segment extends RuleComponent {
		private final List<SegmentComponentLink> elements = new ArrayList<>();

		public Segment() {
		}

		public Segment(String id) {
			super(id);
		}

		public void addElement(SegmentComponentLink sc) {
			elements.add(sc);
		}

		public List<SegmentComponentLink> getElements() {
			return elements;
		}
	}


	/**
	 * Links an element into a composite with its usage, its 1-based position and, when positive, a
	 * length that replaces the element's own maximum.
	 */
	protected static class ElementLink {
    	private Element element = null;
		private String use = null;
		private int len = 0;
		private int pos = 0;

		public ElementLink(Element e) {
			setElement(e);
		}

		public void setElement(Element e) {
			element = e;
		}

		public Element getElement() {
			return element;
		}

		public void setUse(String u) {
			use = u;
		}

		public String getUse() {
			return use;
		}

		public void setLinkedLength(int l) {
			len = l;
		}

		public int getLinkedLength() {
			return len;
		}

		public void setPosition(int p) {
			pos = p;
		}

		public int getPosition() {
			return pos;
		}
	}

	/**
	 * Links an element or a composite into a segment, and the type flag tells createSegment which
	 * of the two it holds.
	 */
	protected static class SegmentComponentLink {
		public static final int E_TYPE = 0;

		public static final int CE_TYPE = 1;

		private RuleComponent element = null;

		private String use = null;

		private int pos = 0;

		/**
		 * Defaults to E_TYPE, and parseSegmentDir sets the type explicitly on every link it
		 * creates.
		 */
		private int type = E_TYPE;

		public SegmentComponentLink(RuleComponent e) {
			setElement(e);
		}

		public void setElement(RuleComponent e) {
			element = e;
		}

		public RuleComponent getElement() {
			return element;
		}

		public void setUse(String u) {
			use = u;
		}

		public String getUse() {
			return use;
		}

		public void setPosition(int p) {
			pos = p;
		}

		public int getPosition() {
			return pos;
		}

		public void setComponentType(int type) {
			this.type = type;
		}

		public int getComponentType() {
			return type;
		}
	}

	/**
	 * A code list, whose codes are RuleComponents with the code value as id and the code text as
	 * name.
	 */
	protected static class QualifierList extends RuleComponent {
		private final List<RuleComponent> qualifiers = new ArrayList<>();

		public QualifierList() {
		}

		public void addQualifier(RuleComponent q) {
			qualifiers.add(q);
		}

		public List<RuleComponent> getQualifiers() {
			return qualifiers;
		}

	}

    /**
     * Rule built by the last parse call that produced a message, and null until then.
     */
    private Document generatedRule;
}
