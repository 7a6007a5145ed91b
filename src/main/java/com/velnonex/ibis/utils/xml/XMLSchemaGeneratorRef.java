/*
 * Builds a W3C XML Schema document from an EDI or flat-file rule document whose root is Message or
 * Flatfile, declaring every rule node as a named global type. generate() resets the two type
 * registries, then generateRoot() builds the xsd:schema root with the Interchange and
 * FunctionalGroup declarations; envelope segments found there already pass through createType and
 * land in the registries. createType then walks the rule tree recursively: a node with children
 * becomes a ComplexType "ct_…", a leaf becomes a SimpleType "st_…", and each is registered in a
 * sorted map that reuses a structurally equal type or renames a differing one with a numeric
 * suffix. Finally all simple types, then all complex types, are written under the schema root,
 * with t_Message given the message attributes and t_Flatfile turned into a repeating choice.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Schema generator that declares each rule node as a named global type and refers to it by type
 * name from its parent's sequence, so identically shaped nodes share one definition.
 */
public class XMLSchemaGeneratorRef extends XMLSchemaGenerator
{
    /**
     * Shared by all inner classes for parse-failure errors and guarded info tracing.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(XMLSchemaGeneratorRef.class);
    /**
     * Leaf-type registry, created afresh by each generate() call and filled by createType,
     * including the envelope lookups made during generateRoot(); it is null before the first
     * generate().
     */
    private SimpleTypeMap _simpleTypeMap = null;
    /**
     * Complex-type registry with the same lifecycle as _simpleTypeMap; the root type t_Message or
     * t_Flatfile is registered here too.
     */
    private ComplexTypeMap _complexTypeMap = null;
    /**
     * Attribute declarations for a Message root, collected in generate() and appended to the
     * t_Message complex type when it is written out.
     */
    private ArrayList<Element> _msgAttr = null;

    /**
     * One xsd:element entry inside a complex type's sequence: the element name, the name of the
     * type it refers to, and occurrence bounds, where an empty bound means the XSD default
     * applies.
     */
    public class SequenceElement
    {
        private String _name = "";
        private String _annotation = "";
        private String _type = "";
        private String _minOccures = "";
        private String _maxOccures = "";

        public SequenceElement(String name)
        {
            _name = name;
        }

        /**
         * Used by addComplexType; the rule element supplies the bounds and the annotation, while
         * name and type are resolved by the caller.
         */
        public SequenceElement(String name, String type, Element element)
        {
            init(name, type, element);
        }

        public String getAnnotation()
        {
            return _annotation;
        }

        public String getMaxOccures()
        {
            return _maxOccures;
        }

        public String getMinOccures()
        {
            return _minOccures;
        }

        public String getName()
        {
            return _name;
        }

        public String getType()
        {
            return _type;
        }

        /**
         * Reads the required, loop and name attributes; bounds not derived here stay empty, which
         * getXSDElementList treats as the XSD default of one.
         */
        private void init(String name, String type, Element ruleElement)
        {
            setName(name);
            String req = ruleElement.attributeValue("required");
            String loop = ruleElement.attributeValue("loop");
            String anno = ruleElement.attributeValue("name");
            // Only the value "C" makes the element optional with minOccures "0"; any other value
            // or a missing attribute leaves the lower bound empty.
            if (req != null && req.equals("C")) // check for conditional
            {
                setMinOccures("0");
            }
            if (StringUtil.isSet(loop)) // check for multiple occurrences of
                                        // element
            {
                // A loop value of "n" means no upper limit.
                if (loop.equals("n")) // unbounded
                {
                    setMaxOccures("unbounded"); //$NON-NLS-1$
                }
                else
                {
                    int loopNumb = 1;
                    // A parse error is only traced; it does not abort the schema build.
                    try
                    {
                        loopNumb = Integer.parseInt(loop);
                    }
                    catch (Exception e)
                    {
                        Tracer.error("SequenceElement.init()", e);
                    }
                    // Counts below 90 are kept verbatim, e.g. loop "5" gives maxOccures "5", while
                    // 90 or more, e.g. "99", is written as unbounded.
                    if (loopNumb < 90)
                    {
                        setMaxOccures(loop);
                    }
                    else
                    {
                        setMaxOccures("unbounded"); //$NON-NLS-1$
                    }
                }
            }
            setType(type);
            // The name attribute becomes the documentation text; it is null when absent, and
            // getXSDElementList then writes no annotation for this entry.
            setAnnotation(anno);
        }

        public void setAnnotation(String annotation)
        {
            _annotation = annotation;
        }

        /**
         * A null argument is ignored, so the previous value (initially "") stays and callers can
         * pass attributeValue results straight through.
         */
        public void setMaxOccures(String max)
        {
            if (max != null)
            {
                _maxOccures = max;
            }
        }

        public void setMinOccures(String min)
        {
            if (min != null)
            {
                _minOccures = min;
            }
        }

        public void setName(String name)
        {
            _name = name;
        }

        /**
         * Arguments are upper bound first, then lower bound.
         */
        public void setOccures(String max, String min)
        {
            setMaxOccures(max);
            setMinOccures(min);
        }

        public void setType(String type)
        {
            _type = type;
        }

        /**
         * ComplexType.isEqual relies on this through ArrayList.equals: name, type and both bounds
         * must match, while the annotation is not compared, so entries differing only in
         * documentation count as equal.
         */
        @Override
        public boolean equals(Object object)
        {
            if (object instanceof SequenceElement)
            {
                SequenceElement sequenceElement = (SequenceElement)object;
                if(this._name.equals(sequenceElement.getName()) == false)
                    return false;
                if(this._type.equals(sequenceElement.getType()) == false)
                    return false;
                if(this._minOccures.equals(sequenceElement.getMinOccures()) == false)
                    return false;
                if(this._maxOccures.equals(sequenceElement.getMaxOccures()) == false)
                    return false;
                return true;
            }
            return false;
        }
    };

    /**
     * Candidate xsd:complexType built by addComplexType: a type name, an optional documentation
     * text and the ordered sequence entries for the rule node's children.
     */
    public class ComplexType
    {
        private String _name = ""; // type name
        // data model description
        private String _Annotation = "";
        // element sequence
        private ArrayList<SequenceElement> _sequence = null;

        public ComplexType(String name)
        {
            _name = name;
            _sequence = new ArrayList<SequenceElement>();
        }

        public void addSequenceElement(SequenceElement element)
        {
            _sequence.add(element);
        }

        public String getAnnotation()
        {
            return _Annotation;
        }

        public String getName()
        {
            return _name;
        }

        /**
         * Structural comparison: the same sequence entries in the same order; the type names and
         * annotations are not compared, which lets the registry reuse one definition for
         * differently named nodes of the same shape.
         */
        public boolean isEqual(ComplexType type)
        {
            return sequenceElements().equals(type.sequenceElements());
        }
        /**
         * Returns the internal list itself, so additions through it change this type.
         */
        public ArrayList<SequenceElement> sequenceElements()
        {
            return _sequence;
        }

        public void setAnnotation(String annotation)
        {
            _Annotation = annotation;
        }

        public void setName(String name)
        {
            _name = name;
        }
    };

    /**
     * Registry of complex types keyed by type name; the TreeMap makes the emitted definitions
     * appear in sorted name order.
     */
    public class ComplexTypeMap
    {
        private Map<String, ComplexType> _map = null;

        public ComplexTypeMap()
        {
            _map = new TreeMap<String, ComplexType>();
        }

        /**
         * Returns the name under which the type should be referenced, or null for a null argument.
         * Trace: if "ct_A" is absent it is stored under that name; if a stored "ct_A" has the same
         * sequence, "ct_A" is returned and the argument is not stored; if it differs, the argument
         * becomes "ct_A_2" and is stored when that key is free. If "ct_A_2" also exists and
         * differs, the suffix is appended again, giving "ct_A_2_3".
         */
        public String addComplexType(ComplexType complexType)
        {
            String name = null;
            if (complexType != null)
            {
                name = complexType.getName();
                if (_map.containsKey(name))
                {
                    ComplexType _type = _map.get(name);
                    int count = 2;
                    while (!_type.isEqual(complexType))
                    {
                        name = name + "_" + count;
                        // Renaming the argument itself keeps its name equal to the key it is
                        // stored under.
                        complexType.setName(name);
                        if (!_map.containsKey(name))
                        {
                            _map.put(name, complexType);
                            return name;
                        }
                        else
                        {
                            _type = _map.get(name);
                            count++;
                        }
                    }
                    // Reached when the loop found an equal stored type under the current name; the
                    // argument is discarded in favour of that type.
                    return name;
                }
                else
                {
                    _map.put(name, complexType);
                }
            }
            return name;
        }

        /**
         * Returns the live map, not a copy.
         */
        public Map<String, ComplexType> getElementMap()
        {
            return _map;
        }

        /**
         * Turns each registered type, in sorted key order, into an xsd:complexType with an
         * optional documentation child and an xsd:sequence whose xsd:element entries refer to
         * other global types by name.
         */
        public List<Element> getXSDElementList(boolean annotate)
        {
            LinkedList<Element> list = new LinkedList<Element>();
            Iterator<String> it = _map.keySet().iterator();
            while (it.hasNext())
            {
                String name = it.next();
                ComplexType _type = _map.get(name);
                Element cType = DocumentHelper.createElement("xsd:complexType");
                cType.addAttribute("name", name);
                // ComplexType annotations start as "", so with annotate set a documentation
                // element is written even when no text was assigned, unless the assigned name
                // attribute was null.
                if (annotate && _type.getAnnotation() != null)
                {
                    Element anno = DocumentHelper.createElement("xsd:annotation");
                    Element doc = DocumentHelper.createElement("xsd:documentation");
                    doc.addText(_type.getAnnotation());
                    anno.add(doc);
                    cType.add(anno);
                }
                Element sequence = DocumentHelper.createElement("xsd:sequence");
                List<SequenceElement> secList = _type.sequenceElements();
                for (SequenceElement sElm : secList)
                {
                    Element sequenceEl = DocumentHelper.createElement("xsd:element");
                    sequenceEl.addAttribute("name", sElm.getName());
                    sequenceEl.addAttribute("type", sElm.getType());
                    String minO = sElm.getMinOccures();
                    String maxO = sElm.getMaxOccures();
                    // Bounds are written only when set and not "1", since one is the XSD default
                    // for both attributes; e.g. min "0" and max "unbounded" both appear, while an
                    // empty min is left out.
                    if (StringUtil.isSet(minO))
                    {
                        if (!minO.equals("1"))
                            sequenceEl.addAttribute("minOccurs", minO);
                    }
                    if (StringUtil.isSet(maxO))
                    {
                        if (!maxO.equals("1"))
                            sequenceEl.addAttribute("maxOccurs", maxO);
                    }
                    if (annotate && sElm.getAnnotation() != null)
                    {
                        Element anno = DocumentHelper.createElement("xsd:annotation");
                        Element doc = DocumentHelper.createElement("xsd:documentation");
                        doc.addText(sElm.getAnnotation());
                        anno.add(doc);
                        sequenceEl.add(anno);
                    }
                    sequence.add(sequenceEl);
                }
                cType.add(sequence);
                list.addLast(cType);
            }
            return list;
        }
    };

    /**
     * Candidate xsd:simpleType for a leaf rule element; the restriction kind decides which facets
     * getXSDElementList writes: length limits, an enumeration from a qualifier reference, a
     * numeric restriction or a regular expression.
     */
    public class SimpleType
    {
        public static final int RES_LENGTH = 0;
        public static final int RES_ENUM = 1;
        public static final int RES_NUMBER = 2;
        public static final int RES_REGEX = 3;

        /**
         * Starts as RES_LENGTH (0); setQualifierRef switches it to RES_ENUM, and createType can
         * override either with RES_NUMBER or RES_REGEX afterwards.
         */
        private int restriction = 0;
        private String name = ""; // type name
        private String minLength = "";
        private String maxLength = "";
        private String qualifierRef = "";
        private String regEx = "";

        public SimpleType(String name)
        {
            this.name = name;
        }

        public String getMaxLength()
        {
            return maxLength;
        }

        public String getMinLength()
        {
            return minLength;
        }

        public String getName()
        {
            return name;
        }

        public String getQualifierRef()
        {
            return qualifierRef;
        }

        public int getRestrictionType()
        {
            return restriction;
        }
        
        public String getRegEx()
        {
            return regEx;
        }

        /**
         * Equality depends on the restriction kind: enumerations compare only the qualifier
         * reference, regular-expression types only the pattern, and length and numeric types only
         * maxLength. minLength and the name never take part, so two length types with maxLength
         * "35" and minLength "1" versus "" share one definition.
         */
        public boolean isEqual(SimpleType type)
        {
            if(Tracer.isInfoEnabled()) Tracer.info("isEqual(): type=" + type);
            boolean result = true;
            if (getRestrictionType() != type.getRestrictionType())
            {
                return false;
            }
            if(Tracer.isInfoEnabled())
            {
                Tracer.info("isEqual(): getResType=" + getRestrictionType());
                Tracer.info("isEqual(): getQRef=" + getQualifierRef());
            }
            if (getRestrictionType() == SimpleType.RES_ENUM)
            {
                if (!getQualifierRef().equals(type.getQualifierRef()))
                {
                    return false;
                }  
                else
                {
                    return true;
                }
            }
            else if (getRestrictionType() == SimpleType.RES_REGEX)
            {
                if(!getRegEx().equals(type.getRegEx()))
                {
                    return false;
                }
                return true;
            }
            else
            {
                if (!getMaxLength().equals(type.getMaxLength()))
                    return false;
            }
            return result;
        }

        public void setRegEx(String regEx)
        {
            this.regEx = regEx;
        }
        
        public void setLengthRestriction(String maxLen, String minLen)
        {
            setMinLength(minLen);
            setMaxLength(maxLen);
        }

        public void setMaxLength(String len)
        {
            if (len != null)
            {
                this.maxLength = len;
            }
        }

        public void setMinLength(String len)
        {
            if (len != null)
            {
                this.minLength = len;
            }
        }

        public void setName(String name)
        {
            this.name = name;
        }

        /**
         * A blank reference is ignored, leaving the current restriction kind unchanged.
         */
        public void setQualifierRef(String referenceName)
        {
            if (StringUtil.isSet(referenceName))
            {
                this.qualifierRef = referenceName;
                setRestrictionType(SimpleType.RES_ENUM);
            }
        }

        public void setRestrictionType(int restrictionType)
        {
            restriction = restrictionType;
        }
    };

    /**
     * Registry of simple types using the same reuse-or-rename scheme as ComplexTypeMap, keyed and
     * emitted in sorted name order.
     */
    public class SimpleTypeMap
    {
        private Map<String, SimpleType> _map = null;

        public SimpleTypeMap()
        {
            _map = new TreeMap<String, SimpleType>();
        }

        /**
         * Same result rules as ComplexTypeMap.addComplexType, judged by SimpleType.isEqual: an
         * equal stored "st_X" is reused, a differing one makes the argument "st_X_2", and a
         * further clash appends another suffix to the already suffixed name.
         */
        public String addSimpleType(SimpleType simpleType)
        {
            String name = null;
            if (simpleType != null)
            {
                name = simpleType.getName();
                if (_map.containsKey(name))
                {
                    SimpleType _type = _map.get(name);
                    int count = 2;
                    while (!_type.isEqual(simpleType))
                    {
                        name = name + "_" + count;
                        simpleType.setName(name);
                        if (!_map.containsKey(name))
                        {
                            _map.put(name, simpleType);
                            return name;
                        }
                        else
                        {
                            _type = _map.get(name);
                            count++;
                        }
                    }
                    return name;
                }
                else
                {
                    _map.put(name, simpleType);
                }
            }
            return name;
        }

        public Map<String, SimpleType> getElementMap()
        {
            return _map;
        }

        /**
         * Writes each registered type, in key order, as an xsd:simpleType with exactly one
         * xsd:restriction child.
         */
        public List<Element> getXSDElementList(boolean annotate)
        {
            LinkedList<Element> list = new LinkedList<Element>();
            Iterator<String> it = _map.keySet().iterator();
            while (it.hasNext())
            {
                String name = it.next();
                SimpleType _type = _map.get(name);
                Element sType = DocumentHelper.createElement("xsd:simpleType");
                sType.addAttribute("name", name);
                Element res = null;
                // With a qualifier reference, the inherited getQRestriction builds the
                // restriction; if it returns null, the built-in branches below run, and an
                // enumeration type then falls into the string branch.
                if(!_type.getQualifierRef().equals(""))
                {
                    res = getQRestriction(_type.getQualifierRef(), annotate, null);
                }
                if (res == null)
                {
                    res = DocumentHelper.createElement("xsd:restriction");
                    if (_type.getRestrictionType() == SimpleType.RES_NUMBER)
                    {
                        // An empty or non-numeric maxLength is traced and width 1 is used, e.g. a
                        // numeric type with maxLength "" gets setRestrictionNumeric(res, 1).
                        int maxLength = 1;
                        try {
                            maxLength = Integer.parseInt(_type.getMaxLength());
                        } catch (NumberFormatException e)
                        {
                            Tracer.error("getXSDElementList()", e);
                        }
                        setRestrictionNumeric(res, maxLength);
                    }
                    else if(_type.getRestrictionType() == SimpleType.RES_REGEX)
                    {
                        setRestrictionRegEx(res, _type.getRegEx());
                    }
                    else
                    {
                        // Length kind, or an enumeration whose qualifier lookup gave nothing: a
                        // string base with maxLength and then minLength facets, each only when
                        // non-empty.
                        setRestrictionString(res);
                        if (!_type.getMaxLength().equals(""))
                        {
                            Element maxLength = DocumentHelper.createElement("xsd:maxLength");
                            maxLength.addAttribute("value", _type.getMaxLength());
                            res.add(maxLength);
                        }
                        if (!_type.getMinLength().equals(""))
                        {
                            Element minLength = DocumentHelper.createElement("xsd:minLength");
                            minLength.addAttribute("value", _type.getMinLength());
                            res.add(minLength);
                        }
                    }
                }
                sType.add(res);
                list.addLast(sType);
            }
            return list;
        }
    }

    /**
     * Without a rules document, generate() yields a schema holding only the xsd:schema root.
     */
    public XMLSchemaGeneratorRef()
    {
        super();
    }

    /**
     * The rules document's root element decides in generate() which declarations are produced.
     */
    public XMLSchemaGeneratorRef(Document rules)
    {
        super(rules);
    }

    /**
     * Adds one sequence entry per child in document order, resolving each child's type through
     * createType first, which recurses into grandchildren. Children for which createType returns
     * null, i.e. Qualifier elements, are skipped.
     */
    private void addComplexType(List<Element> list, ComplexType complexType)
    {
        if (list == null || list.isEmpty())
        {
            return; // nothing to do
        }
        Iterator<Element> it = list.iterator();
        while (it.hasNext())
        {
            Element cmplElement = it.next();
            String elmType = "";
            if (cmplElement != null)
            {
                // The nested types are registered before this entry exists, so the returned name
                // may already carry a numeric suffix from the registry.
                elmType = createType(cmplElement);
            }

            if (elmType != null)
            {
                complexType.addSequenceElement(new SequenceElement(getElementName(cmplElement), elmType, cmplElement));
            }
        }
        return ;
    }

    /**
     * Returns the registered type name for a rule element, or null for a Qualifier. Elements with
     * children become "ct_" plus the element name, leaves "st_" plus the element name, before the
     * registry possibly renames them.
     */
    private String createType(Element elm)
    {
        if (elm.getName().equals("Qualifier")) 
        {
            return null;
        }
        String name = getElementName(elm);
        List<Element> list = elm.elements();
        if (list != null && list.size() > 0)
        {
            ComplexType complexType = new ComplexType("ct_" + name); //$NON-NLS-1$
            if (isAnnotationSet())
            {
                complexType.setAnnotation(elm.attributeValue("name")); //$NON-NLS-1$
            }
            // Children are resolved before the parent is registered, so its sequence holds the
            // final names of nested types, which is what ComplexType.isEqual compares.
            addComplexType(list, complexType);
            name = _complexTypeMap.addComplexType(complexType);
        }
        else
        {
            SimpleType simpleType = new SimpleType("st_" + name); //$NON-NLS-1$
            String min = elm.attributeValue("minLength"); //$NON-NLS-1$
            String max = elm.attributeValue("maxLength"); //$NON-NLS-1$
            // Length limits are taken only when at least one is given; a missing one stays empty
            // because the setters ignore null.
            if (StringUtil.isSet(min) || StringUtil.isSet(max))
            {
                simpleType.setLengthRestriction(max, min);
            }
            // The default "" leaves the restriction kind unchanged; a non-empty qRef switches it
            // to enumeration.
            simpleType.setQualifierRef(elm.attributeValue("qRef","")); //$NON-NLS-1$ //$NON-NLS-2$
            // These checks run after the qualifier reference, so type "N" or "RX" overrides an
            // enumeration; the pattern comes from the regex attribute, defaulting to "".
            if (elm.attributeValue("type","").equals("N")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                simpleType.setRestrictionType(SimpleType.RES_NUMBER);
            }
            else if(elm.attributeValue("type","").equals("RX")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                simpleType.setRestrictionType(SimpleType.RES_REGEX);
                simpleType.setRegEx(elm.attributeValue("regex","")); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // calculate length restrictions from flatfile
            // element posStart and posEnd properties
            String posStart = elm.attributeValue("posStart", ""); //$NON-NLS-1$ //$NON-NLS-2$
            String posEnd = elm.attributeValue("posEnd", ""); //$NON-NLS-1$ //$NON-NLS-2$
            int length = -1;
            if (StringUtil.isSet(posStart) && StringUtil.isSet(posEnd))
            {
                try
                {
                    int start = Integer.parseInt(posStart);
                    int end = Integer.parseInt(posEnd);
                    // Positions are inclusive: posStart "5" and posEnd "12" give length 8, which
                    // then replaces any maxLength attribute. A parse failure is traced and leaves
                    // length at -1, so no override happens.
                    length = end - start + 1;
                }
                catch (Exception e)
                {
                    Tracer.error("createType()", e);
                }
            }
            if (length > -1)
            {
                simpleType.setMaxLength(String.valueOf(length));
            }
            // Registration may return an existing equal type's name or a suffixed one; that name
            // is what the parent's sequence entry refers to.
            name = _simpleTypeMap.addSimpleType(simpleType);
        }
        return name;
    }

    /**
     * Builds a new schema on each call; the registries are reset before generateRoot() because
     * envelope lookups made there go through createType, which needs non-null maps, and the types
     * they register are written out below with the rest.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Document generate()
    {
        _msgAttr = new ArrayList<Element>();
        _simpleTypeMap = new SimpleTypeMap();
        _complexTypeMap = new ComplexTypeMap();
        setSchema(generateRoot());
        // Without rules the schema consists of the root built by generateRoot() alone.
        if (getRule() == null)
        {
            return getSchema();
        }
        Element ruleRoot = getRule().getRootElement();
        // Any other root name leaves the schema with only the parts built by generateRoot().
        if (ruleRoot.getName().equals("Message") //$NON-NLS-1$
                || ruleRoot.getName().equals("Flatfile")) //$NON-NLS-1$
        {
            // The root type is named "t_" plus the root name; the Message and Flatfile element
            // declarations refer to t_Message and t_Flatfile.
            ComplexType complexType = new ComplexType("t_" + ruleRoot.getName()); //$NON-NLS-1$
            if (ruleRoot.getName().equals("Message")) //$NON-NLS-1$
            {
                // The inherited helper's result is held until t_Message is emitted, because the
                // type element does not exist yet.
                List<Element> attrList = createMessageElementAttributes(ruleRoot);
                _msgAttr.addAll(attrList);
            }
            List<Element> list = ruleRoot.elements();
            // A root without children registers no root type, so no t_Message or t_Flatfile
            // definition is written.
            if (list != null && list.size() > 0)
            {
                if (isAnnotationSet())
                {
                    complexType.setAnnotation(ruleRoot.attributeValue("name")); //$NON-NLS-1$
                }
                addComplexType(list, complexType);
                _complexTypeMap.addComplexType(complexType);
            }
            Element sType = null;
            // All simple types come first, then all complex types, each group in sorted name
            // order.
            Iterator<Element> it = _simpleTypeMap.getXSDElementList(isAnnotationSet()).iterator();
            while (it.hasNext())
            {
                sType = it.next();
                getSchema().getRootElement().add(sType);
            }
            Element cType = null;
            it = _complexTypeMap.getXSDElementList(isAnnotationSet()).iterator();
            while (it.hasNext())
            {
                cType = it.next();
                if (cType.attributeValue("name").equals("t_" + "Message")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    // The attributes go after the sequence already inside cType, matching XSD
                    // order where attribute declarations follow the content model.
                    for (int i = 0; i < _msgAttr.size(); i++)
                    {
                        Element attr = _msgAttr.get(i);
                        cType.add(attr);
                    }
                }
                else if (cType.attributeValue("name").equals("t_" + "Flatfile")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    // For a flat file the root's children may appear in any order and repeat: the
                    // sequence becomes an xsd:choice with minOccurs 1 and maxOccurs unbounded, and
                    // the global Flatfile element is added just before its type.
                    Element sq = cType.element("xsd:sequence"); //$NON-NLS-1$
                    if (sq != null)
                    {
                        sq.setName("xsd:choice"); //$NON-NLS-1$
                        sq.addAttribute("minOccurs", "1"); //$NON-NLS-1$ //$NON-NLS-2$
                        sq.addAttribute("maxOccurs", "unbounded"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    Element flatElement = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                    flatElement.addAttribute("name", "Flatfile"); //$NON-NLS-1$ //$NON-NLS-2$
                    flatElement.addAttribute("type", "t_" + "Flatfile"); //$NON-NLS-1$ //$NON-NLS-2$
                    getSchema().getRootElement().add(flatElement);
                }
                getSchema().getRootElement().add(cType);
            }
        }
        return getSchema();
    }

    /**
     * Builds the xsd:schema root. For a Message rule it declares the Interchange element with
     * optional envelope segments around the messages, and for X12, or EDIFACT with a group header,
     * it adds the global FunctionalGroup element.
     */
    private Document generateRoot()
    {
        Element root = DocumentHelper.createElement("xsd:schema"); //$NON-NLS-1$
        if (isAnnotationSet())
        {
            Element annot = getAnnotation("W3C XML Schema generated by Example Systems EDI-XML rule editor"); //$NON-NLS-1$
            if (annot != null)
                root.add(annot);
        }
        // Declares the xsd prefix used by every element name created in this class.
        root.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$ //$NON-NLS-2$
        if (getRule() == null)
        {
            return DocumentHelper.createDocument(root);
        }
        // The Interchange element is attached to the root only in the Message branch below; for
        // other roots it is built but not added.
        Element inter = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
        if (isAnnotationSet())
        {
            Element annot = getAnnotation("EDI-XML interchange declaration ( EDI-XML document root tag)"); //$NON-NLS-1$
            if (annot != null)
            {
                inter.add(annot);
            }
        }
        if (getRule().getRootElement().getName().equals("Message")) //$NON-NLS-1$
        {
            inter.addAttribute("name", "Interchange"); //$NON-NLS-1$ //$NON-NLS-2$
            Element cType = DocumentHelper.createElement("xsd:complexType"); //$NON-NLS-1$
            // The sequence is attached to cType further down and filled afterwards; later
            // additions still end up inside cType because the same element object is attached.
            Element sequence = DocumentHelper.createElement("xsd:sequence"); //$NON-NLS-1$
            // EDI-XML document format attribute
            Element attr = DocumentHelper.createElement("xsd:attribute"); //$NON-NLS-1$
            attr.addAttribute("name", "format"); //$NON-NLS-1$ //$NON-NLS-2$
            attr.addAttribute("use", "required"); //$NON-NLS-1$ //$NON-NLS-2$
            attr.addAttribute("type", "xsd:string"); //$NON-NLS-1$ //$NON-NLS-2$

            // EDIFACT UNA string attribute
            Element unaAttr = DocumentHelper.createElement("xsd:attribute"); //$NON-NLS-1$
            unaAttr.addAttribute("name", "unaData"); //$NON-NLS-1$ //$NON-NLS-2$
            unaAttr.addAttribute("use", "optional"); //$NON-NLS-1$ //$NON-NLS-2$
            unaAttr.addAttribute("type", "xsd:string"); //$NON-NLS-1$ //$NON-NLS-2$

            Element msg = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
            // X12, or EDIFACT with a functional group header, refers to the global FunctionalGroup
            // element added at the end; otherwise Message is declared directly with type
            // t_Message.
            if (EDIFormat.getFORMAT_X12().getFormat().equals(
                    getRule().getRootElement().attributeValue("standard", "")) //$NON-NLS-1$ //$NON-NLS-2$
                    || (isFunctionalGroupHeader() && EDIFormat.getFORMAT_EDIFACT().getFormat().equals(
                            getRule().getRootElement().attributeValue("standard", "")))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                msg.addAttribute("ref", "FunctionalGroup");
            }
            else
            {
                msg.addAttribute("name", "Message"); //$NON-NLS-1$ //$NON-NLS-2$
                msg.addAttribute("type", "t_" + "Message"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Applies to both forms, so an interchange may hold any number of messages or groups.
            msg.addAttribute("maxOccurs", "unbounded"); //$NON-NLS-1$ //$NON-NLS-2$
            cType.add(sequence);
            cType.add(attr);
            cType.add(unaAttr);
            inter.add(cType);
            root.add(inter);
            // The interchange header goes first in the sequence; its element name is the type name
            // minus its three-character prefix, e.g. type "ct_InterchangeHeader" gives element
            // "InterchangeHeader", and a suffixed "ct_X_2" gives "X_2".
            if (isInterchangeHeader())
            {
                String _header = getEnvelopeHeader();
                if (_header != null)
                {
                    String name = _header.substring(3);
                    Element header = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                    header.addAttribute("name", name); //$NON-NLS-1$
                    header.addAttribute("type", _header); //$NON-NLS-1$
                    sequence.add(header);
                }
            }
            sequence.add(msg);
            // EDIFACT only: an optional object header, an optional Object string and an optional
            // object trailer follow the message entry, in that order.
            if (isInterchangeHeader())
            {
                if (getRule().getRootElement().attributeValue("standard", "").equals(EDIFormat.getFORMAT_EDIFACT().getFormat())) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    String _oHeader = getObjectHeader();
                    if (_oHeader != null)
                    {
                        String name = _oHeader.substring(3);
                        Element header = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                        header.addAttribute("name", name); //$NON-NLS-1$
                        header.addAttribute("type", _oHeader); //$NON-NLS-1$
                        header.addAttribute("minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
                        sequence.add(header);
                    }

                    String elmName = "Object"; //$NON-NLS-1$
                    Element obj = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                    obj.addAttribute("type", "xsd:string"); //$NON-NLS-1$ //$NON-NLS-2$
                    obj.addAttribute("name", elmName); //$NON-NLS-1$
                    obj.addAttribute("minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
                    sequence.add(obj);

                    String _oTrailer = getObjectTrailer();
                    if (_oTrailer != null)
                    {
                        String name = _oTrailer.substring(3);
                        Element trailer = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                        trailer.addAttribute("name", name); //$NON-NLS-1$
                        trailer.addAttribute("type", _oTrailer); //$NON-NLS-1$
                        trailer.addAttribute("minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
                        sequence.add(trailer);
                    }
                }
            }
            // The interchange trailer is appended last, after the message and any EDIFACT object
            // entries.
            if (isInterchangeHeader())
            {
                String _trailer = getEnvelopeTrailer();
                if (_trailer != null)
                {
                    String name = _trailer.substring(3);
                    Element trailer = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                    trailer.addAttribute("name", name); //$NON-NLS-1$
                    trailer.addAttribute("type", _trailer); //$NON-NLS-1$
                    sequence.add(trailer);
                }
            }
        }
        // For X12, or with a group header for EDIFACT, the global FunctionalGroup element that the
        // message reference points to is added.
        if ((EDIFormat.getFORMAT_X12().getFormat().equals(
                        getRule().getRootElement().attributeValue("standard", ""))) //$NON-NLS-1$ //$NON-NLS-2$
                || (isFunctionalGroupHeader() && EDIFormat.getFORMAT_EDIFACT().getFormat().equals(
                        getRule().getRootElement().attributeValue("standard", "")))) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // Building the group also registers the group header and trailer types through
            // createType.
            Element group = getX12FunctionalGroup();
            if(Tracer.isInfoEnabled()) Tracer.info("generateRoot(): group=" + group);
            if (group != null)
            {
                root.add(group);
            }
        }
        return DocumentHelper.createDocument(root);
    }

    /**
     * Returns null for blank text, so every caller checks before adding the result.
     */
    private Element getAnnotation(String name)
    {
        Element anno = null;
        if (StringUtil.isSet(name))
        {
            anno = DocumentHelper.createElement("xsd:annotation"); //$NON-NLS-1$
            Element doc = DocumentHelper.createElement("xsd:documentation"); //$NON-NLS-1$
            doc.addText(name);
            anno.add(doc);
        }
        return anno;
		
    }

    /**
     * Returns the element name from its tag name attribute, prefixed by the
     * element kind unless the xmlTag attribute is used.
     * 
     * @param element
     */
    private String getElementName(Element element)
    {
        // A null element yields an empty name.
        if (element == null)
        {
            return "";
        }
        // With the xmlTag attribute configured, its value is used unprefixed.
        if (getTagNameAttribute().equals("xmlTag"))
        {
            return element.attributeValue(getTagNameAttribute());
        }
        String elementName = element.getName();
        String prefix = "";
        if (elementName.equals("Segment"))
        {
            prefix = "S_";
        }
        else
        {
            if (elementName.equals("SegmentGroup"))
            {
                prefix = "G_";
            }
            else
            {
                if (elementName.equals("Element"))
                {
                    prefix = "D_";
                }
                else
                {
                    if (elementName.equals("CompositeElement"))
                    {
                        prefix = "C_";
                    }
                    else
                    {
                        if (elementName.equals("SubElement"))
                        {
                            prefix = "B_";
                        }
                    }
                }
            }
        }
        // E.g. a Segment whose tag-name attribute holds "BGM" becomes "S_BGM"; element kinds not
        // listed above get no prefix.
        return prefix + element.attributeValue(getTagNameAttribute());
    }

    /**
     * These wrappers each look up one envelope segment by its xmlTag value through
     * getEnveloperPart.
     */
    private String getObjectHeader()
    {
        return getEnveloperPart("ObjectHeader");
    }

    private String getObjectTrailer()
    {
        return getEnveloperPart("ObjectTrailer");
    }

    private String getEnvelopeHeader()
    {
        return getEnveloperPart("InterchangeHeader");
    }

    /**
     * Finds the Segment under an Enveloper root whose xmlTag equals the given value and converts
     * it with createType, which registers its types and returns the type name. Returns null when
     * no envelope rules are set or no segment matches.
     */
    private String getEnveloperPart(String type)
    {
        String header = null;
        if (getEnvRules() != null)
        {
            // The match always uses xmlTag, whatever tag-name attribute getElementName is
            // configured with; the values passed in are the fixed literals of the wrappers above.
            String xPath = "/Enveloper/Segment[@xmlTag='" + type + "']";
            Element elm = (Element)getEnvRules().getRootElement().selectSingleNode(xPath);
            if (elm != null)
            {
                header = createType(elm);
            }
        }
        return header;
    }

    private String getEnvelopeTrailer()
    {
        return getEnveloperPart("InterchangeTrailer");
    }

    private String getFGHeader()
    {
        return getEnveloperPart("FunctionalGroupHeader");
    }

    private String getFGTrailer()
    {
        return getEnveloperPart("FunctionalGroupTrailer");
    }

    /**
     * Declares FunctionalGroup as an optional group header, then a FunctionalGroupDetail element
     * holding any number of Message elements of type t_Message, then an optional group trailer.
     */
    private Element getX12FunctionalGroup()
    {
        Element group = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
        group.addAttribute("name", "FunctionalGroup");
        if (isAnnotationSet())
        {
            Element annot = getAnnotation("X12 functional group");
            if (annot != null)
            {
                group.add(annot);
            }
        }
            Element cType = DocumentHelper.createElement("xsd:complexType"); //$NON-NLS-1$
            Element sequence = DocumentHelper.createElement("xsd:sequence"); //$NON-NLS-1$

            Element gr = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
            gr.addAttribute("name", "FunctionalGroupDetail");
            Element cTypeGr = DocumentHelper.createElement("xsd:complexType"); //$NON-NLS-1$
            Element sequenceGr = DocumentHelper.createElement("xsd:sequence"); //$NON-NLS-1$
            cTypeGr.add(sequenceGr);
            Element msg = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
            msg.addAttribute("name", "Message"); //$NON-NLS-1$ //$NON-NLS-2$
            msg.addAttribute("type", "t_" + "Message"); //$NON-NLS-1$ //$NON-NLS-2$
            msg.addAttribute("maxOccurs", "unbounded"); //$NON-NLS-1$ //$NON-NLS-2$
            sequenceGr.add(msg);
            gr.add(cTypeGr);

            cType.add(sequence);
            group.add(cType);
            // Both lookups return null unless the envelope rules define the segment, in which case
            // that part is left out of the sequence.
            String _g_header = getFGHeader();
            String _g_trailer = getFGTrailer();
            if (_g_header != null)
            {
                // As for the interchange segments, the element name drops the three-character
                // "ct_" or "st_" prefix of the type name.
                String name = _g_header.substring(3);
                Element header = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                header.addAttribute("name", name); //$NON-NLS-1$
                header.addAttribute("type", _g_header); //$NON-NLS-1$
                sequence.add(header);
            }
            // The detail element sits between header and trailer, so the order in the sequence is
            // header, messages, trailer.
            sequence.add(gr);
            if (_g_trailer != null)
            {
                String name = _g_trailer.substring(3);
                Element trailer = DocumentHelper.createElement("xsd:element"); //$NON-NLS-1$
                trailer.addAttribute("name", name); //$NON-NLS-1$
                trailer.addAttribute("type", _g_trailer); //$NON-NLS-1$
                sequence.add(trailer);
            }
        return group;
    }
}
