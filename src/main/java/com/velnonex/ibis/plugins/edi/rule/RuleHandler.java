/*
 * Parses an XML rule document with dom4j into a tree of rule components. A Message root holds
 * Segments (GDVSegments when the root standard is GDV) and Groups; segments hold Elements and
 * Composites, and elements hold Subelements. The attribute named by the rule tag gives each
 * component its name, and when that tag is id each name gets a one-letter kind prefix. Element
 * positions come from a running end position threaded through parseSegment, parseComposite and
 * parseElement. Callers then read the tree through getMessage, getMessageComponent or
 * getNextMessageComponent, and makeCopy gives a second tree with its own iteration state.
 */
package com.velnonex.ibis.plugins.edi.rule;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;

public class RuleHandler {

	static IBISTracer Tracer = IBISTracer.getTracer(RuleHandler.class);

	// rule
	private Message message = null;
	/**
	 * Name of the XML attribute read for component names; every constructor overwrites this
	 * default.
	 */
	private String _ruleTag = "id";
	private String layout = null;
	private String standard = null;

	/**
	 * True when the rule tag is id, which turns on the S_, G_, C_, D_ and B_ name prefixes.
	 */
	private boolean isShortTag = false;
    /**
     * Kept after parsing so that makeCopy can build a fresh tree from a clone.
     */
    private Document ruleDoc = null;

	public RuleHandler(File file, String ruleTag) throws VelnonexException {
		_ruleTag = ruleTag;
		// A null ruleTag throws here, before any parsing.
		if (_ruleTag.equals("id"))
			isShortTag = true;
		ruleDoc = XmlUtil.getDocumentThrowing(file);
		parseRule(ruleDoc);
	}

	public RuleHandler(InputStream is, String ruleTag) throws VelnonexException {
		_ruleTag = ruleTag;
		if (_ruleTag.equals("id"))
			isShortTag = true;
        ruleDoc = XmlUtil.getDocument(is);
        parseRule(ruleDoc);
	}

    /**
     * Called only by makeCopy, with a document that is already cloned.
     */
    private RuleHandler(Document doc, String ruleTag) throws VelnonexException {
        _ruleTag = ruleTag;
        if (_ruleTag.equals("id"))
            isShortTag = true;
        ruleDoc = doc;
        parseRule(ruleDoc);
    }

	private void parseRule(Document doc) throws VelnonexException {

		// Each parse starts with a new Message, so cursor state is never shared with another
		// handler's tree.
		message = new Message();

		// check root element
		List ruleContent = doc.getRootElement().elements();
		// Only direct child elements of the root count; a root with none is rejected.
		if (ruleContent.size() == 0)
			throw new VelnonexException("Rule file does not has content!");

		// layout and standard stay null when their attributes are missing.
		String _layout = doc.getRootElement().attributeValue("layout");
		if (_layout != null) {
			layout = _layout;
		}
		String _standard = doc.getRootElement().attributeValue("standard");
		if (_standard != null) {
			standard = _standard;
		}

		Iterator it = ruleContent.iterator();
		// parse message
		while (it.hasNext()) {

			org.dom4j.Element element = (org.dom4j.Element) it.next();

			// segments
			if (element.getName().equals("Segment")) {

				// repeat stays -1 when loop is missing, is n, or fails to parse; only the value M
				// in required makes the segment mandatory.
				boolean req = false;
				int repeat = -1;
				// The rule-tag attribute must be present, because trim on a missing value throws
				// NullPointerException; with the id tag, ABC becomes S_ABC.
				String name = element.attributeValue(_ruleTag).trim();
				if (isShortTag)
					name = "S_" + name;
				// id is also needed, since setId trims it below; the untrimmed value is kept as
				// the original id.
				String id = element.attributeValue("id");
				String requiredAttr = element.attributeValue("required");
				String repeatAttr = element.attributeValue("loop");

				if ((requiredAttr != null) && (requiredAttr.equals("M"))) {
					req = true;
				}

				if ((repeatAttr != null) && (!repeatAttr.equals("n")))
					try {
						repeat = Integer.parseInt(repeatAttr);
					} catch (Exception e) {
						Tracer.error("Can not parse repeat attribute", e);
					}

				// A GDV standard on the root switches to GDVSegment, which is registered under
				// each key from getSegmentNameKeyList instead of under its name.
				if (standard != null && standard.equalsIgnoreCase("GDV")) {
					// GDVSegment
					String part = element.attributeValue("nummer");
					String version = element.attributeValue("version");
					String sparte = element.attributeValue("sparte");
					GDVSegment segment = parseGDVSegment(element);
					segment.setRepeat(repeat);
					segment.setRequired(req);
					segment.setName(name);
					segment.setId(id.trim());
					segment.setOriginalId(id);
					segment.setVersion(version);
					segment.setPart(part);
					// setSparte must run before the key list is built; a missing sparte attribute
					// makes it throw.
					segment.setSparte(sparte);
					List<String> list = segment.getSegmentNameKeyList();
					// The same segment object is added once per key, so the message can hold more
					// entries than there are Segment tags.
					for (int j = 0; j < list.size(); j++) {
						message.addComponent(list.get(j), segment);
					}
				} else {
					Segment segment = parseSegment(element);
					segment.setRepeat(repeat);
					segment.setRequired(req);
					segment.setName(name);
					segment.setId(id.trim());
					segment.setOriginalId(id);

					message.addComponent(name, segment);
				}
			}
			// segment groups
			else if (element.getName().equals("SegmentGroup")) {
				boolean req = false;
				int repeat = -1;
				// Unlike segment names, group names are not trimmed, and the id may be missing.
				String name = element.attributeValue(_ruleTag);
				if (isShortTag)
					name = "G_" + name;
				String requiredAttr = element.attributeValue("required");
				String repeatAttr = element.attributeValue("loop");

				String id = element.attributeValue("id");
				if ((requiredAttr != null) && (requiredAttr.equals("M"))) {
					req = true;
				}
				if ((repeatAttr != null) && (!repeatAttr.equals("n")))
					try {
						repeat = Integer.parseInt(repeatAttr);
					} catch (Exception e) {
						Tracer.error("Can not parse pos repeat attribute", e);
					}

				// The group's children are parsed before its own attributes are set on it.
				Group group = parseGroup(element);
				group.setRepeat(repeat);
				group.setRequired(req);
				group.setName(name);
				group.setId(id);

				message.addComponent(name, group);
			}
		}
	}

	/**
	 * @param groupXml
	 * @return
	 * @throws VelnonexException
	 */
	private Group parseGroup(org.dom4j.Element groupXml)
			throws VelnonexException {

		// Builds a group from its child tags and recurses for nested SegmentGroup tags; other tags
		// are logged and skipped, and a group tag without child elements throws.
		Group group = new Group();

		// check root element
		List groupContent = groupXml.elements();
		if (groupContent.size() == 0)
			throw new VelnonexException("Rule segment does not has content!");

		// parse group's members (segments and nested groups)
		Iterator it = groupContent.iterator();
		while (it.hasNext()) {

			org.dom4j.Element element = (org.dom4j.Element) it.next();
			// segments
			if (element.getName().equals("Segment")) {

				boolean req = false;
				int repeat = -1;
				String name = element.attributeValue(_ruleTag).trim();
				if (isShortTag)
					name = "S_" + name;
				String id = element.attributeValue("id");
				String requiredAttr = element.attributeValue("required");
				String repeatAttr = element.attributeValue("loop");

				if ((requiredAttr != null) && (requiredAttr.equals("M"))) {
					req = true;
				}

				if ((repeatAttr != null) && (!repeatAttr.equals("n")))
					try {
						repeat = Integer.parseInt(repeatAttr);
					} catch (Exception e) {
						Tracer.error("Can not parse repeat attribute", e);
					}

				// Segments inside groups are always plain Segment objects, even when the standard
				// is GDV.
				Segment segment = parseSegment(element);
				segment.setRepeat(repeat);
				segment.setRequired(req);
				segment.setName(name);
				segment.setId(id.trim());
				segment.setOriginalId(id);

				// The group number comes from the enclosing group's id, so Group_12 gives 12. A
				// missing id throws here, and a non-numeric suffix is ignored, which leaves the
				// number at 0.
				String groupAttr = groupXml.attributeValue("id");
				if (groupAttr.startsWith("Group_")) {
					try {
						// 6 is the length of the Group_ prefix.
						int grNr = Integer.parseInt(groupAttr.substring(6));
						segment.setGroupNr(grNr);
					} catch (Exception e) {
					}
				}

				group.addComponent(name, segment);

			}
			// segment groups
			else if (element.getName().equals("SegmentGroup")) {
				boolean req = false;
				int repeat = -1;

				String name = element.attributeValue(_ruleTag);
				if (isShortTag)
					name = "G_" + name;
				String requiredAttr = element.attributeValue("required");
				String repeatAttr = element.attributeValue("loop");

				if ((requiredAttr != null) && (requiredAttr.equals("M"))) {
					req = true;
				}
				if ((repeatAttr != null) && (!repeatAttr.equals("n")))
					try {
						repeat = Integer.parseInt(repeatAttr);
					} catch (Exception e) {
						Tracer.error("Can not parse pos start attribute", e);
					}

				// Recurses; the segments of a nested group take their group number from that
				// nested group's own id.
				Group nestedGR = parseGroup(element);
				nestedGR.setRepeat(repeat);
				nestedGR.setRequired(req);
				// Nested groups get no id, so getId returns the empty default.
				nestedGR.setName(name);

				group.addComponent(name, nestedGR);

			} else {
				Tracer.debug("Component is not element: " + element.getName());
			}

		}

		return group;
	}

	/**
	 * Parse GDVSegment into runtime structure.
	 * 
	 * @param segmentXml
	 * @return
	 * @throws VelnonexException
	 */
	private GDVSegment parseGDVSegment(org.dom4j.Element segmentXml)
			throws VelnonexException {

		// The overload fills the GDVSegment it is given and returns it, so the cast returns the
		// same object.
		return (GDVSegment) parseSegment(new GDVSegment(), segmentXml);
	}

	/**
	 * Parse segment into runtime structure.
	 * 
	 * @param segmentXml
	 * @return
	 * @throws VelnonexException
	 */
	private Segment parseSegment(org.dom4j.Element segmentXml)
			throws VelnonexException {

		return parseSegment(new Segment(), segmentXml);
	}

	/**
	 * Parse segment into runtime structure.
	 * 
	 * @param segmentXml
	 * @return
	 * @throws VelnonexException
	 */
	private Segment parseSegment(Segment segment, org.dom4j.Element segmentXml)
			throws VelnonexException {

		// Running end position of the last placed element, 0 before the first; composites continue
		// the same numbering.
		int lastPos = 0;

		// check root element
		List segmentContent = segmentXml.elements();
		if (segmentContent.size() == 0)
			throw new VelnonexException("Rule segment does not has content!");

		// parse segment's elements (elements and composites)
		Iterator it = segmentContent.iterator();
		while (it.hasNext()) {

			org.dom4j.Element element = (org.dom4j.Element) it.next();

			// elements
			if (element.getName().equals("Element")) {
				lastPos = parseElement(element, segment, lastPos);
			}
			// composite elemets
			else if (element.getName().equals("CompositeElement")) {

				boolean req = false;
				int repeat = -1;
				String name = element.attributeValue(_ruleTag);
				if (isShortTag)
					name = "C_" + name;
				String requiredAttr = element.attributeValue("required");
				String repeatAttr = element.attributeValue("loop");

				if ((requiredAttr != null) && (requiredAttr.equals("M"))) {
					req = true;
				}
				if ((repeatAttr != null) && (!repeatAttr.equals("n")))
					try {
						repeat = Integer.parseInt(repeatAttr);
					} catch (Exception e) {
						Tracer.error("Can not parse pos start attribute", e);
					}

				// parseComposite does not return its updated position, so the running position is
				// read back as the end of the composite's last element. For example, elements of
				// lengths 3 and 4 placed after position 10 end at 17, and the next element then
				// starts at 18.
				Composite composite = parseComposite(element, lastPos);
				lastPos = (((Element) composite
						.getComponent(composite.getCompontentCount() - 1))
						.getEndPosition());
				composite.setRequired(req);
				composite.setRepeat(repeat);
				composite.setName(name);
				segment.addComponent(name, composite);
			} else {
				Tracer.debug("Component unknown component: "
						+ element.getName());
			}

		}

		return segment;
	}

	/**
	 * @param compositeXml
	 * @return
	 * @throws VelnonexException
	 */
	private Composite parseComposite(org.dom4j.Element compositeXml,
			int lastPos) throws VelnonexException {

		// Only Element children are taken, and each continues from the running position passed in.
		Composite composite = new Composite();

		// check root element
		List compositeContent = compositeXml.elements();
		if (compositeContent.size() == 0)
			throw new VelnonexException(
					"Rule composite element does not has content!");

		// parse composite's elements
		Iterator it = compositeContent.iterator();
		while (it.hasNext()) {

			org.dom4j.Element element = (org.dom4j.Element) it.next();
			if (element.getName().equals("Element")) {
				lastPos = parseElement(element, composite, lastPos);
			} else {
				Tracer.debug("Component is not element: " + element.getName());
			}
		}

		return composite;

	}

	/**
	 * Parse element into runtime structures.
	 * 
	 * @param element
	 * @return
	 */
	private int parseElement(org.dom4j.Element element,
			RuleComponent parent, int lastPos) throws VelnonexException {

		// Builds one element, adds it to the parent and returns the updated running position.
		boolean req = false;
		int start = -1;
		int end = -1;

		String name = element.attributeValue(_ruleTag);
		if (isShortTag)
			name = "D_" + name;
		String _Id = element.attributeValue("id");

		String requiredAttr = element.attributeValue("required");
		String posStartAttr = element.attributeValue("posStart");
		String posEndAttr = element.attributeValue("posEnd");
		String dataTypeAttr = element.attributeValue("type");
		String maxAttr = element.attributeValue("maxLength");
		String fillAttr = element.attributeValue("fillChar");
		String alignAttr = element.attributeValue("align");
		// dPlaces defaults to "0" when the attribute is absent.
		String dpAttr = element.attributeValue("dPlaces", "0");

		if ((requiredAttr != null) && (requiredAttr.equals("M"))) {
			req = true;
		}
		if (posStartAttr != null)
			try {
				start = Integer.parseInt(posStartAttr);
			} catch (Exception e) {
				Tracer.error("Can not parse pos start attribute", e);
			}

		if (posEndAttr != null)
			try {
				end = Integer.parseInt(posEndAttr);
			} catch (Exception e) {
				Tracer.error("Can not parse pos start attribute", e);
			}

		// set max length
		if (start == -1 && end == -1 && maxAttr != null) {
			// Explicit positions take precedence. Only when neither posStart nor posEnd parsed
			// does maxLength place the element right after the previous one: last end 10 and
			// maxLength 5 give start 11 and end 15, and 15 becomes the running position.
			try {
				int max = Integer.parseInt(maxAttr);
				start = lastPos + 1;
				end = lastPos + max;
				lastPos = end;
			} catch (Exception e) {
				Tracer.error("Can not parse pos start attribute", e);
			}
		} else if (start != -1 && end != -1) {
			// With both positions given, the running position jumps to end. With only one given,
			// the other stays -1 and the running position is unchanged.
			lastPos = end;
		}

		Tracer.debug("data element: " + name + " pos start: " + start
				+ " pos end: " + end);
		Element ediElmenet = new Element(start, end, req);
		ediElmenet.setName(name);
		ediElmenet.setId(_Id);

		// Type codes: N gives 1, D gives 2 together with decimal places, B gives 3, and anything
		// else keeps 0.
		if ((dataTypeAttr != null) && (dataTypeAttr.equals("N"))) {
			ediElmenet.setDataType(1);
		} else if ((dataTypeAttr != null) && (dataTypeAttr.equals("D"))) {
			ediElmenet.setDataType(2);
			try {
                // An unparsable dPlaces leaves the decimal places at 0.
                int decimalPlaces = Integer.parseInt(dpAttr);
                ediElmenet.setDecimalPlaces(decimalPlaces);
            } catch (Exception e) {
            }
		} else if ((dataTypeAttr != null) && (dataTypeAttr.equals("B"))) {
			ediElmenet.setDataType(3);
		}
		if (fillAttr != null)
			ediElmenet.setFillChar(fillAttr);
		if (alignAttr != null) {
			// Any align value other than right sets 0; a missing attribute keeps -1.
			if (alignAttr.equals("right"))
				ediElmenet.setAlign(1);
			else
				ediElmenet.setAlign(0);
		}
		// subelements
		if (element.hasContent()) {
			Iterator subElements = element.elementIterator();
			while (subElements.hasNext()) {
				org.dom4j.Element sub = (org.dom4j.Element) subElements.next();
				// Only SubElement children are used, and each carries just a name.
				if (sub.getName().equals("SubElement")) {
					Subelement subelement = new Subelement();
					String nameS = sub.attributeValue(_ruleTag);
					if (isShortTag)
						nameS = "B_" + nameS;
					subelement.setName(nameS);
					ediElmenet.addComponent(nameS, subelement);
				}

			}
		}

		// The element is added to the parent only after it is fully built, under the possibly
		// prefixed name.
		parent.addComponent(name, ediElmenet);

		return lastPos;
	}

	/**
	 * Gets the layout defined in rule.
	 * 
	 * @return
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * Gets next component for edi element.
	 * 
	 * @return
	 */
	public RuleComponent getNextMessageComponent() {
		// Moves the Message's own cursor: the first call returns the first top-level component,
		// later calls return the next one, and null comes back past the end; anyone holding
		// getMessage shares this cursor.
		return message.getNextChild();
	}

	/**
	 * Gets edi element.
	 * 
	 * @return
	 */
	public RuleComponent getMessage() {
		return message;
	}

	/**
	 * Gets a member by name.
	 * 
	 * @param name
	 * @return
	 */
	public RuleComponent getMessageComponent(String name) throws VelnonexException {
		// Looks up by name from the start of the list without moving the cursor; GDV segments are
		// found only by one of their composed keys.
		return message.getMsgComponent(name);
	}

	/**
	 * Makes a copy of this handler and its internal stuff.
	 * 
	 * @return
	 * @throws VelnonexException
	 */
	public RuleHandler makeCopy() throws VelnonexException {
		// Reparses a clone of the kept document with the same rule tag, so the copy gets its own
		// component objects and cursors.
		return new RuleHandler((Document)ruleDoc.clone(), _ruleTag);
	}
}
