/*
 * Loads an XML Schema document into a model of top-level definitions, and resolves names across
 * the schemas it includes, redefines and imports. Construction gets the DOM through the locator,
 * checks that the root is a schema element and reads redefines at once. Imports and includes load
 * lazily, on the first call to getMetaData, getImportedSchemas or getIncludedSchemas. One XsdMeta
 * instance is handed to every child document created here, so the used (location, namespace) pairs
 * and the per-namespace schema lists are shared across the tree and a location registered once is
 * reused. The createDefined* lookups search this document, then imported or included ones
 * recursively, with a per-call set of visited URIs that stops cycles, while editing methods change
 * both the Defined maps and the DOM and report removals to listeners.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdEventListener;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdMeta;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdRedefined;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.FileNotFoundException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;

public class XsdDocumentImpl implements XsdDocument {

    private static final long serialVersionUID = 1L;

    public static final String LOCAL_NAME = "/*/*[local-name()='";

    /**
     * Joins the local-name test to the name test in those XPath expressions; callers insert the
     * name and close the predicate with "']".
     */
    public static final String AND_NAME = "' and @name='";

    /**
     * Maps of this document's own top-level definitions by kind, queried by every lookup and
     * edited by the remove and convert methods; setFrom replaces it with a fresh instance.
     */
    private Defined defined = new Defined(this);

    /**
     * Included and redefined documents, keyed by the include or redefine DOM element that brought
     * them in; not final because setFrom swaps in an insertion-ordered map, so later lookups walk
     * includes in the order they were added.
     */
    private HashMap<Element, XsdDocument> includedAndRedefinedSchemas = new HashMap<Element, XsdDocument>();

    /**
     * Imported documents keyed by their import element; readImports clears and refills it, and
     * addImport adds to it directly.
     */
    private final HashMap<Element, XsdDocument> importedSchemas = new HashMap<Element, XsdDocument>();

    private Document schema;

    /**
     * Target namespace taken over from an including or redefining parent; when set it overrides
     * the schema's own targetNamespace attribute in getTargetNamespaceURI.
     */
    private String adoptedTargetNamespaceURI;

    /**
     * Namespace scanner created on the first prefix or URI lookup that the root element can't
     * answer, then reused for later lookups.
     */
    private NamespaceAware nsa;

    private URI schemaURI;

    /**
     * Lazy-load flags that stay false until readImports or readIncludes run;
     * unloadAdditionalSchemas and setFrom reset them so the next access reloads.
     */
    private boolean readImportsDone = false;

    private boolean readIncludesDone = false;

    /**
     * Registry of loaded schemas and used locations; child documents created by this class receive
     * this same instance, so clearing it affects the whole tree.
     */
    private XsdMeta metaData;

    /**
     * Cache for getRoots; null until the first call computes it.
     */
    private List<XsdBit> roots;

    /**
     * Transient, so it is null after deserialization; getXsdLocator then re-creates the default
     * locator.
     */
    private transient XsdLocator xsdLocator = new DefaultXsdLocator();

    /**
     * Caller-supplied prefix-to-URI map that getInstanceNamespace reads and extends.
     */
    private Map<String, String> instanceNamespaceDefaults;

    // event listener
    private List<XsdEventListener> listeners;
    /**
     * When false, fireEvent drops events even though listeners are registered.
     */
    private boolean listenersEnabled = true;

    /**
     * Creates a root document with its own new meta data; the locator is set before createFrom
     * because both loading and redefine handling read it.
     */
    XsdDocumentImpl(URI schemaLocation, XsdLocator xsdLocator) {
        this.metaData = new XsdMeta(this);
        setXsdLocator(xsdLocator);
        createFrom(schemaLocation);
    }

    /**
     * Loads a schema into an existing meta data registry, as readImports does for imported
     * documents, which keep their own target namespace.
     */
    XsdDocumentImpl(URI schemaLocation, XsdMeta metaData, XsdLocator xsdLocator) {
        this.metaData = metaData;
        setXsdLocator(xsdLocator);
        createFrom(schemaLocation);
    }

    /**
     * Used for includes and redefines: the parent's namespace is stored before loading, so
     * getTargetNamespaceURI already returns it while init reads this document's redefines.
     */
    XsdDocumentImpl(URI schemaLocation, XsdMeta metaData, String targetNamespaceURIFromParent, XsdLocator xsdLocator) {
        this.metaData = metaData;
        this.adoptedTargetNamespaceURI = targetNamespaceURIFromParent;
        setXsdLocator(xsdLocator);
        createFrom(schemaLocation);
    }

    /**
     * A relative location is resolved against the URI of the meta data's root document, so
     * types.xsd next to a root ending in /s/main.xsd becomes a URI ending in /s/types.xsd. The
     * locator branch wraps any exception and a null result in XsdException; the stream branch maps
     * FileNotFoundException and UnknownHostException to their own localized messages and anything
     * else to a generic one carrying the exception class name.
     */
    private void createFrom(URI schemaLocation) {
        XsdHelper.log("createFrom() #" + hashCode() + "; schemaLocation: " + schemaLocation + "; xsdLocator: " + xsdLocator);
        // relative schemalocation?
        if((!schemaLocation.isAbsolute()) && (metaData != null) && (metaData.getRoot() != null)
                && (metaData.getRoot().getURI() != null)) {
            schemaLocation = metaData.getRoot().getURI().resolve(schemaLocation);
        }

        if(xsdLocator != null) {
            XsdHelper.log("using XsdLocator...");
            try {
                this.schema = xsdLocator.getImportDocument(schemaLocation);
            } catch(Exception e) {
                throw new XsdException("Could not load schema from location " + schemaLocation, e);
            }

            if(schema == null) {
                throw new XsdException("Could not load schema from location " + schemaLocation);
            }

            // The URI must be set before init, because readRedefines resolves redefine locations
            // relative to it through getLocation.
            this.schemaURI = schemaLocation;
            init();
        } else {
            try {
                this.schema = XmlUtil.getDocument(schemaLocation.toURL().openStream());
                this.schemaURI = schemaLocation;
                init();
            } catch(Exception e) {
                XsdHelper.Tracer.error("createFrom(): error loading schemaLocation " + schemaLocation, e);
                if(e instanceof FileNotFoundException)
                    throw XsdException.newInstanceWithLocalizedMsg("XsdException.ErrorLoadingSchema.FileNotFound",
                            schemaLocation.toString());
                if(e instanceof UnknownHostException)
                    throw XsdException.newInstanceWithLocalizedMsg("XsdException.ErrorLoadingSchema.UnknownHost",
                            schemaLocation.toString(), e.getMessage());
                throw XsdException.newInstanceWithLocalizedMsg("XsdException.ErrorLoadingSchema", schemaLocation.toString(), e
                        .getClass().getSimpleName()
                        + " - " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Wraps an already parsed DOM; schemaURI and metaData are assigned before init because
     * readRedefines resolves locations against the URI and registers redefined documents in the
     * meta data.
     */
    XsdDocumentImpl(Document schemaDocument, URI schemaLocation, XsdLocator xsdLocator) {
        this.schemaURI = schemaLocation;
        this.metaData = new XsdMeta(this);
        this.schema = schemaDocument;
        setXsdLocator(xsdLocator);
        init();
    }

    @Override
    public void setFrom(XsdDocument xsd) {
        this.schemaURI = xsd.getURI();
        this.metaData = new XsdMeta(this);
        this.readImportsDone = false;
        this.readIncludesDone = false;
        this.includedAndRedefinedSchemas = new LinkedHashMap<Element, XsdDocument>();
        this.roots = null;
        this.schema = xsd.getSchemaXmlDefinition();
        this.xsdLocator = xsd.getXsdLocator();
        this.defined = new Defined(this);
        init();
    }

    //
    // namespace lookup
    //
    @Override
    public Namespace getNamespaceForPrefix(String prefix) {
        Namespace ns = schema.getRootElement().getNamespaceForPrefix(prefix);
        if(ns == null) {
            if(nsa == null) {
                nsa = new NamespaceAware();
                nsa.parse(schema);
            }
            ns = nsa.getNamespace(prefix);
        }
        return ns;
    }

    @Override
    public Namespace getNamespaceForURI(String uri) {
        Namespace ns = schema.getRootElement().getNamespaceForURI(uri);
        if(ns == null) {
            if(nsa == null) {
                nsa = new NamespaceAware();
                nsa.parse(schema);
            }
            ns = new Namespace(nsa.getNamespacesByUri().get(uri), uri);
        }
        return ns;
    }

    //
    // Intialisation/configuration (includes/imports/redefines)
    //

    private void init() {
        if((schema == null) || (schema.getRootElement() == null)) {
            throw new XsdException("this is not an xml file!");
        }
        String rootName = schema.getRootElement().getName();
        if(!"schema".equals(rootName)) {
            throw new XsdException("this is no xml schema file!");
        }

        // NB: imports and includes are not read here, they are loaded on first use.

        readRedefines();
    }

    @Override
    public XsdMeta getMetaData() {
        if(!readImportsDone) {
            readImports();
        }
        if(!readIncludesDone) {
            readIncludes();
        }
        return metaData;
    }

    /**
     * Resolves a schemaLocation relative to this document's URI. With a locator, a null result is
     * an error only when a location was given, so an import carrying only a namespace can still
     * resolve through the locator or yield null; without a locator, a missing location returns
     * null and a failing resolution throws.
     */
    URI getLocation(String schemaLocation, String namespaceURI) {
        if(xsdLocator != null) {
            URI location = xsdLocator.resolveImportURI(schemaURI, schemaLocation, namespaceURI);
            if((location == null) && (schemaLocation != null)) {
                throw new XsdException("the included schema " + schemaLocation + " could not be found!");
            }

            return location;
        } else {
            if(schemaLocation == null) {
                return null;
            }
            try {
                return UrlUtil.getLocationURI(schemaURI, schemaLocation);
            } catch(Exception e) {
                throw new XsdException("the included schema " + schemaLocation + " could not be found!", e);
            }
        }
    }

    private void readIncludes() {
        // Set before the loop, so a failure while loading one include leaves the flag true and
        // later calls don't repeat the read.
        readIncludesDone = true;

        Iterator i = this.schema.getRootElement().elements("include").iterator();
        while(i.hasNext()) {
            Element includeElement = (Element)i.next();

            String schemaLocation = includeElement.attributeValue("schemaLocation");
            // Includes are resolved under this document's target namespace, which the locator, the
            // used-location check and the child's adopted namespace all use.
            URI location = getLocation(schemaLocation, getTargetNamespaceURI());
            if(location != null) {

                String locationURI = location.toString();

                // The (location, namespace) pair is recorded before the child is built, so a
                // schema that includes this one back finds the pair marked and doesn't load it
                // again.
                if(!metaData.isUsedSchemaLocation(locationURI, getTargetNamespaceURI())) {
                    metaData.addUsedSchemaLocation(locationURI, getTargetNamespaceURI());

                    // load the included schema
                    XsdDocument includeDocument = new XsdDocumentImpl(location, metaData, getTargetNamespaceURI(), xsdLocator);
                    includedAndRedefinedSchemas.put(includeElement, includeDocument);
                    metaData.addSchema(includeDocument.getTargetNamespaceURI(), includeDocument);

                } else {
                    // Already loaded elsewhere in the tree: the registered document is reused; if
                    // the registry has none for the pair, the include element is left out of the
                    // map.
                    XsdDocument includeDocument = metaData.getSchemaByLocation(locationURI, getTargetNamespaceURI());
                    if(includeDocument != null) {
                        includedAndRedefinedSchemas.put(includeElement, includeDocument);
                    }
                }
            }
        }
    }

    private void readRedefines() {
        Iterator i = this.schema.getRootElement().elements("redefine").iterator();
        while(i.hasNext()) {
            Element redefineElement = (Element)i.next();

            String schemaLocation = redefineElement.attributeValue("schemaLocation");
            URI location = getLocation(schemaLocation, getTargetNamespaceURI());
            // A redefine without a resolvable location is an error, unlike an import, which may
            // have none.
            if(location == null) {
                throw new XsdException("redefine element could not be resolved");
            }

            XsdDocument redefineDocument = null;
            String locationURI = location.toString();
            if(!metaData.isUsedSchemaLocation(locationURI, getTargetNamespaceURI())) {
                metaData.addUsedSchemaLocation(locationURI, getTargetNamespaceURI());

                // load the redefined schema
                redefineDocument = new XsdDocumentImpl(location, metaData, getTargetNamespaceURI(), xsdLocator);
                includedAndRedefinedSchemas.put(redefineElement, redefineDocument);
                metaData.addSchema(redefineDocument.getTargetNamespaceURI(), redefineDocument);

            } else {
                redefineDocument = metaData.getSchemaByLocation(locationURI, getTargetNamespaceURI());
                if(redefineDocument != null) {
                    includedAndRedefinedSchemas.put(redefineElement, redefineDocument);
                }
            }

            // Only complexType children are applied: each becomes a new top-level type, the
            // original of the same name is fetched from the redefined document's complex-type map,
            // both are linked, and the new type goes into this document's definitions. Other child
            // kinds are read past without effect.
            if(redefineDocument != null) {
                // only complexType redefinitions are handled so far

                Iterator iterator = redefineElement.elementIterator();
                while(iterator.hasNext()) {
                    Element redefineChild = (Element)iterator.next();

                    if("complexType".equals(redefineChild.getName())) {

                        // read new type from internal element
                        XsdComplexTypeTopLevel complexType = XsdHelper.createComplexTypeTopLevel(redefineChild, redefineDocument);
                        // The type is built in the context of the redefined document but then
                        // assigned to this one, which holds the redefinition.
                        complexType.setSchema(this);
                        // get original type
                        XsdComplexType redefinedType = (XsdComplexType)redefineDocument.getNamedBit(redefineChild
                                .attributeValue("name"), getTargetNamespaceURI(), 5);

                        // The two links let createDefinedType follow getRedefinedBy from the
                        // original to the newest redefinition.
                        redefinedType.setRedefinedBy(complexType);
                        complexType.setRedefineBase(redefinedType);

                        // Entered into this document's map, so lookups here find the redefinition
                        // before reaching included or redefined documents.
                        defined.addComplexTypeToMap(complexType);

                    } else if("simpleType".equals(redefineChild.getName())) {
                        // TODO redefine simple type
                    } else if("group".equals(redefineChild.getName())) {
                        // TODO redefine group
                    } else if("attributeGroup".equals(redefineChild.getName())) {
                        // TODO redefine attribute group
                    }

                }
            }
        }
    }

    private void readImports() {
        // Set first, so a failing import doesn't cause the read to be retried on every later
        // access.
        readImportsDone = true;

        // Cleared before re-reading, so a repeated run rebuilds the map only from the import
        // elements present in the DOM.
        importedSchemas.clear();

        Iterator i = this.schema.getRootElement().elements("import").iterator();
        while(i.hasNext()) {
            Element importElement = (Element)i.next();

            String schemaLocation = importElement.attributeValue("schemaLocation");

            String namespaceURI = importElement.attributeValue("namespace");
            // An import without a namespace attribute is keyed under the empty string, the same
            // key the no-namespace lookup in createDefinedType reads.
            if(namespaceURI == null) {
                namespaceURI = "";
            }

            // schemaLocation may be null!!!
            URI location = getLocation(schemaLocation, namespaceURI);
            if(location != null) {
                String locationURI = location.toString();

                if(!metaData.isUsedSchemaLocation(locationURI, namespaceURI)) {
                    metaData.addUsedSchemaLocation(locationURI, namespaceURI);
                    
                    XsdHelper.log("readImports() #" + hashCode() + "; schemaLocation: " + schemaLocation + "; locationURI: " + location + "; XsdDocument-SchemaURI: " + this.schemaURI + "; xsdLocator: " + xsdLocator);
                    // load new import
                    XsdDocument importedSchema = new XsdDocumentImpl(location, metaData, xsdLocator);
                    importedSchemas.put(importElement, importedSchema);
                    // Registered under the namespace declared on the import element.
                    metaData.addSchema(namespaceURI, importedSchema);

                } else {
                    XsdDocument importedSchema = metaData.getSchemaByLocation(locationURI, namespaceURI);
                    if(importedSchema != null) {
                        importedSchemas.put(importElement, importedSchema);
                    }
                }
            } else {
                // No location resolved: namespaces that XsdHelper treats as internal get a
                // generated document; other location-less imports are left out of the map.
                if(XsdHelper.isInternalSchemaURI(namespaceURI)) {
                    XsdDocument importedSchema = XsdHelper.createInternalDocument(namespaceURI);
                    importedSchemas.put(importElement, importedSchema);
                    metaData.addSchema(namespaceURI, importedSchema);
                }
            }

        }
    }

    /**
     * Returns the namespace a prefixed name belongs to when that differs from both this target
     * namespace and the empty namespace, else null. A null parent, an empty prefix or a prefix
     * equal to the parent element's own prefix count as local. Example: name ext:Address, parent
     * prefix xs, ext bound to urn:ext in the parent's schema and target urn:main gives urn:ext.
     */
    private String getImportNamespaceUriIfImportNeeded(String name, XsdBit parent) {
        String importURI = null;
        // check whether type is imported
        String prefix = XsdHelper.getPrefix(name);
        if(parent != null && prefix.length() > 0 && !prefix.equals(parent.getXmlDefinition().getQName().getNamespacePrefix())) {
            // The prefix is resolved in the parent's schema, since the name was written there, not
            // necessarily in this document.
            Namespace namespace = parent.getSchema().getNamespaceForPrefix(prefix);

            // An unbound prefix is an error instead of a fallback to a local lookup.
            if(namespace == null) {
                throw new XsdException("Could not find a namespace definition for the prefix '" + prefix + "' from " + name
                        + "!");
            }
            if(!namespace.getURI().equals(this.getTargetNamespaceURI()) && !namespace.getURI().equals("")) {
                importURI = namespace.getURI();
            }
        }
        return importURI;
    }

    @Override
    public boolean isDefined(String name) {
        return defined.isDefined(name);
    }

    /**
     * returns the imported schemas for the given namespaceURI.
     */
    private List<XsdDocument> getImportedSchemas(String globalDefinedBit, String namespaceURI) {
        List<XsdDocument> documents = getMetaData().getSchema(namespaceURI);
        if(documents.isEmpty()) {
            throw new XsdException("An imported document with the namespace URI '" + namespaceURI + "' could not be found. ("
                    + globalDefinedBit + ")");
        }

        List<XsdDocument> xsdDocumentsToReturn = new ArrayList<XsdDocument>(documents.size());
        for(XsdDocument document : documents) {
            if(document.getTargetNamespaceURI().equals(namespaceURI)) {
                xsdDocumentsToReturn.add(document);
            }
        }

        if(xsdDocumentsToReturn.isEmpty()) {
            throw new XsdException("The imported global defined element " + globalDefinedBit + " in namespace " + namespaceURI
                    + " could not be found in imported schemas!");
        }
        return xsdDocumentsToReturn;
    }

    @Override
    public final XsdTypeReference createDefinedType(String name, XsdBit parent, String targetNamespaceURI) {
        // protect the parser against endless loops
        Set<URI> alreadyVisitedSchemaURIs = new HashSet<URI>();
        return createDefinedType(name, parent, targetNamespaceURI, alreadyVisitedSchemaURIs);
    }

    /**
     * Resolution order: a built-in type when the namespace argument is the XML Schema namespace;
     * otherwise, for a name whose prefix points to another namespace, each imported document of
     * that namespace; otherwise this document's complex types, then its simple types, then
     * included documents, then no-namespace imports for unprefixed names. A found type that was
     * redefined is replaced by its last redefinition.
     */
    private final XsdTypeReference createDefinedType(String name, XsdBit parent, String targetNamespaceURI,
            Set<URI> alreadyVisitedSchemaURIs) {
        // A document already visited in this lookup returns null so the caller moves to its next
        // candidate; documents without a URI are not tracked.
        if(schemaURI != null) {
            if(alreadyVisitedSchemaURIs.contains(schemaURI)) {
                return null;
            }
            alreadyVisitedSchemaURIs.add(schemaURI);
        }

        String namePrefix = XsdHelper.getPrefix(name);

        XsdTypeReference typeReference = null;

        // Built-ins are recognized only when the caller passes the XML Schema namespace, for
        // example xs:string with that namespace yields a built-in reference.
        if("http://www.w3.org/2001/XMLSchema".equals(targetNamespaceURI) && XsdHelper.isBuildInType(XsdHelper.getLocalName(name))) {
            XsdBuildinTypeTopLevel buildinTypeTopLevel = XsdHelper.getBuildInType(XsdHelper.getLocalName(name));
            if(buildinTypeTopLevel != null) {
                typeReference = XsdHelper.createBuildinTypeReference(parent, buildinTypeTopLevel);
            }
        } else {
            String importURI = getImportNamespaceUriIfImportNeeded(name, parent);
            if(importURI != null) {

                List<XsdDocument> impSchemas = getImportedSchemas(name, importURI);
                for(XsdDocument importedSchema : impSchemas) {
                    // Each imported document searches with its own target namespace and the shared
                    // visited set; the first non-null result ends the loop.
                    typeReference = ((XsdDocumentImpl)importedSchema).createDefinedType(name, parent, importedSchema
                            .getTargetNamespaceURI(), alreadyVisitedSchemaURIs);
                    if(typeReference != null) {
                        break;
                    }
                }

            } else {
                // From here the name is local, so tns:Order becomes Order, and included documents
                // receive the local form.
                name = XsdHelper.getLocalName(name);
                if(defined.isComplexType(name)) {
                    XsdComplexTypeTopLevel xsdComplexTypeTopLevel = defined.getComplexType(name);
                    if(xsdComplexTypeTopLevel != null) {
                        typeReference = XsdHelper.createComplexTypeReference(parent, xsdComplexTypeTopLevel);
                    }
                } else if(defined.isSimpleType(name)) {
                    XsdSimpleTypeTopLevel xsdSimpleTypeTopLevel = defined.getSimpleType(name);
                    if(xsdSimpleTypeTopLevel != null) {
                        typeReference = XsdHelper.createSimpleTypeReference(parent, xsdSimpleTypeTopLevel);
                    }
                }

                if((typeReference == null) && (getIncludedSchemas() != null)) {
                    for(Iterator<XsdDocument> iterator = getIncludedSchemas().values().iterator(); typeReference == null
                            && iterator.hasNext();) {
                        XsdDocumentImpl inc = (XsdDocumentImpl)iterator.next();
                        // Included documents share this document's namespace, so this target
                        // namespace is passed down.
                        typeReference = inc.createDefinedType(name, parent, this.getTargetNamespaceURI(), alreadyVisitedSchemaURIs);
                    }
                }

                // Calling getImportedSchemas reads this document's imports if needed, so
                // no-namespace imports are registered in the meta data before it is queried under
                // the empty key.
                if(typeReference == null && StringUtil.isNotSet(namePrefix) && (getImportedSchemas() != null)) {
                    // names without prefix may also be defined in imported schemas without namespace
                    for(XsdDocument noNamespaceImport : metaData.getSchema("")) {
                        typeReference = ((XsdDocumentImpl)noNamespaceImport).createDefinedType(name, parent, noNamespaceImport
                                .getTargetNamespaceURI(), alreadyVisitedSchemaURIs);
                        if(typeReference != null) {
                            break;
                        }
                    }
                }
            }
        }

        // Walks getRedefinedBy to the end of the chain, so A redefined by B redefined by C
        // resolves to C, and rebuilds the reference for the same parent.
        if(typeReference != null && typeReference.getRedefinedBy() != null) {
            // follow the chain of redefinitions to the last redefining type
            XsdType redefined = (XsdType)typeReference.getRedefinedBy();
            while(redefined.getRedefinedBy() != null) {
                redefined = (XsdType)redefined.getRedefinedBy();
            }

            if(redefined.getCategory() == XsdBit.COMPLEX_TYPE) {
                typeReference = XsdHelper.createComplexTypeReference(parent, (XsdComplexTypeTopLevel)redefined);
            } else if(redefined.getCategory() == XsdBit.SIMPLE_TYPE) {
                typeReference = XsdHelper.createSimpleTypeReference(parent, (XsdSimpleTypeTopLevel)redefined);
            } else if(typeReference.getCategory() == XsdBit.BUILDIN_TYPE) {
                typeReference = XsdHelper.createBuildinTypeReference(parent, (XsdBuildinTypeTopLevel)redefined);
            }
        }

        return typeReference;
    }

    /**
     * The target namespace argument isn't passed on; groups are resolved through the name's prefix
     * alone.
     */
    @Override
    public XsdGroup createDefinedGroup(String name, Element definition, XsdBit parent, String targetNamespaceURI) {
        // protect the parser against endless loops
        Set<URI> alreadyVisitedSchemaURIs = new HashSet<URI>();
        return createDefinedGroup(name, definition, parent, alreadyVisitedSchemaURIs);
    }

    /**
     * Same order as the type lookup without the built-in and no-namespace steps: imports for a
     * foreign prefix, else this document's groups, else included documents depth-first.
     */
    private XsdGroup createDefinedGroup(String name, Element definition, XsdBit parent, Set<URI> alreadyVisitedSchemaURIs) {
        if(schemaURI != null) {
            if(alreadyVisitedSchemaURIs.contains(schemaURI)) {
                return null;
            }
            alreadyVisitedSchemaURIs.add(schemaURI);
        }

        XsdGroup result = null;
        // check whether type is imported
        String importURI = getImportNamespaceUriIfImportNeeded(name, parent);
        if(importURI != null) {
            List<XsdDocument> impSchemas = getImportedSchemas(name, importURI);
            for(XsdDocument importedSchema : impSchemas) {
                result = ((XsdDocumentImpl)importedSchema).createDefinedGroup(name, definition, parent, alreadyVisitedSchemaURIs);
                if(result != null) {
                    break;
                }
            }

        } else {
            name = XsdHelper.getLocalName(name);
            if(defined.isGroup(name)) {
                result = XsdHelper.createGroupReference(parent, definition, defined.getGroup(name));
            }
            if((result == null) && (getIncludedSchemas() != null)) {
                for(Iterator<XsdDocument> iterator = getIncludedSchemas().values().iterator(); result == null
                        && iterator.hasNext();) {
                    XsdDocumentImpl includedSchema = (XsdDocumentImpl)iterator.next();
                    result = includedSchema.createDefinedGroup(name, definition, parent, alreadyVisitedSchemaURIs);
                }
            }
        }

        return result;
    }

    @Override
    public XsdAttributeGroup createDefinedAttributeGroup(String name, Element definition, XsdBit parent, String targetNamespaceURI) {
        // protect the parser against endless loops
        Set<URI> alreadyVisitedSchemaURIs = new HashSet<URI>();
        return createDefinedAttributeGroup(name, definition, parent, alreadyVisitedSchemaURIs);
    }

    /**
     * Same search as for groups, against the attribute-group map.
     */
    private XsdAttributeGroup createDefinedAttributeGroup(String name, Element definition, XsdBit parent,
            Set<URI> alreadyVisitedSchemaURIs) {
        if(schemaURI != null) {
            if(alreadyVisitedSchemaURIs.contains(schemaURI)) {
                return null;
            }
            alreadyVisitedSchemaURIs.add(schemaURI);
        }

        XsdAttributeGroup result = null;
        // check whether type is imported
        String importURI = getImportNamespaceUriIfImportNeeded(name, parent);
        if(importURI != null) {
            List<XsdDocument> impSchemas = getImportedSchemas(name, importURI);
            for(XsdDocument importedSchema : impSchemas) {
                result = ((XsdDocumentImpl)importedSchema).createDefinedAttributeGroup(name, definition, parent,
                        alreadyVisitedSchemaURIs);
                if(result != null) {
                    break;
                }
            }

        } else {
            name = XsdHelper.getLocalName(name);
            if(defined.isAttributeGroup(name)) {
                result = XsdHelper.createAttributeGroupReference(parent, definition, defined.getAttributeGroup(name));
            }
            if((result == null) && (getIncludedSchemas() != null)) {
                for(Iterator<XsdDocument> iterator = getIncludedSchemas().values().iterator(); result == null
                        && iterator.hasNext();) {
                    XsdDocumentImpl includedSchema = (XsdDocumentImpl)iterator.next();
                    result = includedSchema.createDefinedAttributeGroup(name, definition, parent, alreadyVisitedSchemaURIs);
                }
            }
        }

        return result;
    }

    @Override
    public final XsdElementReference createDefinedElement(String name, Element definition, XsdBit parent, String targetNamespaceURI) {
        // protect the parser against endless loops
        Set<URI> alreadyVisitedSchemaURIs = new HashSet<URI>();

        XsdElementReference result = createDefinedElement(name, definition, parent, targetNamespaceURI, alreadyVisitedSchemaURIs);

        if(result == null) {
            // no definition found: reference without top-level element
            result = XsdHelper.createElementReference(parent, definition, null);
        }

        return result;
    }

    /**
     * Included documents are searched with this document's target namespace and imported ones with
     * their own; the visited set is shared across the whole search.
     */
    private final XsdElementReference createDefinedElement(String name, Element definition, XsdBit parent,
            String targetNamespaceURI, Set<URI> alreadyVisitedSchemaURIs) {
        XsdHelper.log(" createDefinedElement() - name: " + name + "  parent: " + (parent != null ? parent.getName() : parent) + "  targetNamespaceURI: " + targetNamespaceURI);
        if(schemaURI != null) {
            if(alreadyVisitedSchemaURIs.contains(schemaURI)) {
                return null;
            }
            alreadyVisitedSchemaURIs.add(schemaURI);
        }

        XsdElementReference result = null;
        // check whether type is imported
        String importURI = getImportNamespaceUriIfImportNeeded(name, parent);
        if(importURI != null) {
            List<XsdDocument> impSchemas = getImportedSchemas(name, importURI);
            for(XsdDocument importedSchema : impSchemas) {
                result = ((XsdDocumentImpl)importedSchema).createDefinedElement(name, definition, parent, importedSchema
                        .getTargetNamespaceURI(), alreadyVisitedSchemaURIs);
                if(result != null) {
                    break;
                }
            }

        } else {
            name = XsdHelper.getLocalName(name);
            if(defined.isElement(name)) {
                result = XsdHelper.createElementReference(parent, definition, defined.getElement(name));
            }
            if((result == null) && (getIncludedSchemas() != null)) {
                for(Iterator<XsdDocument> iterator = getIncludedSchemas().values().iterator(); result == null
                        && iterator.hasNext();) {
                    XsdDocumentImpl includedSchema = (XsdDocumentImpl)iterator.next();
                    result = includedSchema.createDefinedElement(name, definition, parent, this.getTargetNamespaceURI(),
                            alreadyVisitedSchemaURIs);
                }
            }
        }

        return result;
    }

    /**
     * Like groups, the namespace argument isn't passed on; the name's prefix decides the search
     * path.
     */
    @Override
    public final XsdAttributeReference createDefinedAttribute(String name, Element definition, XsdBit parent,
            String targetNamespaceURI) {
        // protect the parser against endless loops
        Set<URI> alreadyVisitedSchemaURIs = new HashSet<URI>();
        return createDefinedAttribute(name, definition, parent, alreadyVisitedSchemaURIs);
    }

    /**
     * Same search as for elements, against the attribute map.
     */
    private final XsdAttributeReference createDefinedAttribute(String name, Element definition, XsdBit parent,
            Set<URI> alreadyVisitedSchemaURIs) {
        if(schemaURI != null) {
            if(alreadyVisitedSchemaURIs.contains(schemaURI)) {
                return null;
            }
            alreadyVisitedSchemaURIs.add(schemaURI);
        }

        XsdAttributeReference result = null;
        // check whether type is imported
        String importURI = getImportNamespaceUriIfImportNeeded(name, parent);
        if(importURI != null) {
            List<XsdDocument> impSchemas = getImportedSchemas(name, importURI);
            for(XsdDocument importedSchema : impSchemas) {
                result = ((XsdDocumentImpl)importedSchema).createDefinedAttribute(name, definition, parent, alreadyVisitedSchemaURIs);
                if(result != null) {
                    break;
                }
            }

        } else {
            name = XsdHelper.getLocalName(name);
            if(defined.isAttribute(name)) {
                result = XsdHelper.createAttributeReference(parent, definition, defined.getAttribute(name));
            }
            if((result == null) && (getIncludedSchemas() != null)) {
                for(Iterator<XsdDocument> iterator = getIncludedSchemas().values().iterator(); result == null
                        && iterator.hasNext();) {
                    XsdDocumentImpl includedSchema = (XsdDocumentImpl)iterator.next();
                    result = includedSchema.createDefinedAttribute(name, definition, parent, alreadyVisitedSchemaURIs);
                }
            }
        }

        return result;
    }

    @Override
    public XsdBit getNamedBit(String localName, String namespaceURI, int category) {
        XsdBit bit = null;

        String targetNamespaceURI = getTargetNamespaceURI();
        if(namespaceURI.equals(targetNamespaceURI)) {
            bit = getNamedBit(localName, category);
        }

        if(bit == null) {
            for(XsdDocument document : getMetaData().getSchema(namespaceURI)) {
                if(document.getTargetNamespaceURI().equals(namespaceURI)) {
                    bit = document.getNamedBit(localName, category);
                    if(bit != null) {
                        return bit;
                    }
                }
            }

            // Fallback -> search in all schemas
            Collection<List<XsdDocument>> all = getMetaData().getSchemas().values();
            for(List<XsdDocument> list : all) {
				for(XsdDocument document : list) {
					if(document.getTargetNamespaceURI().equals(namespaceURI)) {
						bit = document.getNamedBit(localName, category);
						if(bit != null) {
							return bit;
						}
					}
				}
            }
        }
        return bit;
    }

    @Override
    public XsdBit getNamedBit(String localName, int category) {
        XsdBit bit;

        if(category == 5) {
            bit = defined.getComplexType(localName);
        } else if(category == 4) {
            bit = defined.getSimpleType(localName);
        } else if(category == 1) {
            bit = defined.getElement(localName);
        } else if(category == 2) {
            bit = defined.getAttribute(localName);
        } else if(category == 7) {
            bit = defined.getAttributeGroup(localName);
        } else if(category == 6) {
            bit = defined.getGroup(localName);
        } else {
            throw new XsdException("the category " + category + " is not allowed!");
        }

        return bit;
    }

    @Override
    public XsdTypeTopLevel getNamedType(String localName, String namespaceURI) {
        XsdTypeTopLevel type = null;

        if(XsdHelper.isSchemaNamespace(namespaceURI)) {
            type = XsdHelper.getBuildInType(localName);
        }

        if(type == null) {
            type = (XsdTypeTopLevel)getNamedBit(localName, namespaceURI, 5);
            if(type == null) {
                type = (XsdTypeTopLevel)getNamedBit(localName, namespaceURI, 4);
            }
        }

        return type;
    }

    // //////////////
    // XML document structure changes
    // //////////////

    @Override
    public XsdElementTopLevel removeTopLevelElement(String name) {
        XsdElementTopLevel element = defined.removeElementFromMap(name);
        if(element != null) {
            Node xmlNode = getXmlDefinition().selectSingleNode(LOCAL_NAME + "element" + AND_NAME + name + "']");
            xmlNode.detach();
        }
        return element;
    }

    @Override
    public XsdComplexTypeTopLevel removeTopLevelComplexType(String name) {
        // Same map-then-DOM removal for complexType children of the root.
        XsdComplexTypeTopLevel complexType = defined.removeComplexTypeFromMap(name);
        if(complexType != null) {
            Node xmlNode = getXmlDefinition().selectSingleNode(LOCAL_NAME + "complexType" + AND_NAME + name + "']");
            xmlNode.detach();
        }
        return complexType;
    }

    @Override
    public XsdSimpleTypeTopLevel removeTopLevelSimpleType(String name) {
        // Same map-then-DOM removal for simpleType children of the root.
        XsdSimpleTypeTopLevel simpleType = defined.removeSimpleTypeFromMap(name);
        if(simpleType != null) {
            Node xmlNode = getXmlDefinition().selectSingleNode(LOCAL_NAME + "simpleType" + AND_NAME + name + "']");
            xmlNode.detach();
        }
        return simpleType;
    }

    @Override
    public XsdAttributeTopLevel removeTopLevelAttribute(String name) {
        // Same map-then-DOM removal for attribute children of the root.
        XsdAttributeTopLevel attribute = defined.removeAttributeFromMap(name);
        if(attribute != null) {
            Node xmlNode = getXmlDefinition().selectSingleNode(LOCAL_NAME + "attribute" + AND_NAME + name + "']");
            xmlNode.detach();
        }
        return attribute;
    }

    @Override
    public XsdBit removeTopLevelBit(XsdBit bit) {
        XsdTopLevel topLevel;
        if(bit.getCategory() == XsdBit.ELEMENT_NODE) {
            topLevel = removeTopLevelElement(bit.getName());
        } else if(bit.getCategory() == XsdBit.ATTRIBUTE_NODE) {
            topLevel = removeTopLevelAttribute(bit.getName());
        } else if(bit.getCategory() == XsdBit.SIMPLE_TYPE) {
            topLevel = removeTopLevelSimpleType(bit.getName());
        } else if(bit.getCategory() == XsdBit.COMPLEX_TYPE) {
            topLevel = removeTopLevelComplexType(bit.getName());
        } else {
            topLevel = null;
        }
        if(topLevel != null) {
            // The index is looked up in the ordered top-level list after removal and sent with the
            // REMOVED event.
            int idx = getDefinedBits().getOrderedTopLevelElements().indexOf(topLevel);
            fireEvent(new XsdEvent(null, topLevel, idx, XsdEvent.ACTION.REMOVED));
        }
        return topLevel;
    }

    //
    // uri
    //
    @Override
    public void setURI(URI location) {
        // A change is a switch between null and non-null or two unequal URIs, so null to null
        // changes nothing; on change, loaded imports and includes are dropped because their
        // locations were resolved against the old URI.
        boolean uriChanged = ((schemaURI == null) && (location != null)) || ((schemaURI != null) && !schemaURI.equals(location));
        this.schemaURI = location;
        if(uriChanged) {
            unloadAdditionalSchemas();
        }
    }

    @Override
    public URI getURI() {
        return schemaURI;
    }

    @Override
    public void unloadAdditionalSchemas() {
        // Resets both flags so the next getMetaData, getImportedSchemas or getIncludedSchemas
        // reloads from the DOM, and clears the meta data, which every document sharing it sees.
        readIncludesDone = false;
        readImportsDone = false;
        metaData.clear();
    }

    //
    // elements/attributes qualified
    //
    @Override
    public boolean isAttributeFormDefaultQualified() {
        // An absent attribute counts as unqualified, matching the XML Schema default.
        return this.schema.getRootElement().attributeValue("attributeFormDefault", "unqualified").equals("qualified");
    }

    @Override
    public void setAttributeFormDefaultQualified(boolean qualified) {
        // Unqualified is expressed by removing the attribute, not by writing the value
        // unqualified.
        if(!qualified) {
            XmlUtil.removeAttribute(this.schema.getRootElement(), "attributeFormDefault");
        } else {
            this.schema.getRootElement().addAttribute("attributeFormDefault", "qualified");
        }
    }

    @Override
    public boolean isElementFormDefaultQualified() {
        // An absent elementFormDefault counts as unqualified, as for attributes.
        return this.schema.getRootElement().attributeValue("elementFormDefault", "unqualified").equals("qualified");
    }

    @Override
    public void setElementFormDefaultQualified(boolean qualified) {
        // As for attributes, unqualified removes the attribute instead of writing it.
        if(!qualified) {
            XmlUtil.removeAttribute(this.schema.getRootElement(), "elementFormDefault");
        } else {
            this.schema.getRootElement().addAttribute("elementFormDefault", "qualified");
        }
    }

    //
    // target namespace
    //

    @Override
    public String getNamespacePrefix() {
        return this.schema.getRootElement().getNamespacePrefix();
    }

    @Override
    public String getTargetNamespaceURI() {
        // Never returns null: the adopted namespace first, then the root's targetNamespace
        // attribute, else the empty string, which isTargetNamespace reads as having no namespace.
        if(adoptedTargetNamespaceURI != null) {
            return adoptedTargetNamespaceURI;
        }

        if(this.schema != null) {
            Element root = this.schema.getRootElement();
            if(root != null) {
                String targetNamespaceURI = schema.getRootElement().attributeValue("targetNamespace");
                if(targetNamespaceURI != null) {
                    return targetNamespaceURI;
                }
            }
        }

        return "";
    }

    @Override
    public boolean isTargetNamespace() {
        return getTargetNamespaceURI().length() > 0;
    }

    // ///////////
    // TODO redesign (may not always exist!)
    // for example inlined complexType has no own prefix!
    // ///////////
    @Override
    public String getTargetNamespacePrefix() {
        // Looks only at the root element's bindings and returns the empty string when the root
        // binds no prefix to the target namespace.
        String prefix = "";
        String namespace = getTargetNamespaceURI();
        if(namespace != null) {
            Namespace ns = this.schema.getRootElement().getNamespaceForURI(namespace);
            if(ns != null) {
                prefix = ns.getPrefix();
            }
        }
        return prefix;
    }

    @Override
    public void setAdoptedTargetNamespaceURI(String adoptedTargetNamespaceURI) {
        this.adoptedTargetNamespaceURI = adoptedTargetNamespaceURI;
    }

    //
    // additional XML functions
    //

    @Override
    public List<XsdBit> getAllRoots() {
        // Fresh visited set per call, so each schema contributes once even when it is included
        // from several places.
        Set<URI> alreadyVisitedSchemaURIs = new HashSet<URI>();
        return getAllRoots(alreadyVisitedSchemaURIs);
    }

    /**
     * Collects annotations, elements and attributes from this document's ordered top-level list,
     * then appends those of included documents depth-first; imports are not followed.
     */
    private List<XsdBit> getAllRoots(Set<URI> alreadyVisitedSchemaURIs) {
        if(schemaURI != null) {
            if(alreadyVisitedSchemaURIs.contains(schemaURI)) {
                return Collections.emptyList();
            }
            alreadyVisitedSchemaURIs.add(schemaURI);
        }

        List<XsdBit> rootsList = new ArrayList<XsdBit>();
        for(XsdBit bit : getDefinedBits().getOrderedTopLevelElements()) {
            if((bit.getCategory() == XsdBit.ANNOTATION) || (bit.getCategory() == XsdBit.ELEMENT_NODE)
                    || (bit.getCategory() == XsdBit.ATTRIBUTE_NODE)) {
                rootsList.add(bit);
            }
        }

        if(getIncludedSchemas() != null) {
            for(XsdDocument included : getIncludedSchemas().values()) {
                rootsList.addAll(((XsdDocumentImpl)included).getAllRoots(alreadyVisitedSchemaURIs));
            }
        }

        return rootsList;
    }

    @Override
    public Defined getDefinedBits() {
        return this.defined;
    }

    @Override
    public Map<Element, XsdDocument> getImportedSchemas() {
        if(!readImportsDone) {
            readImports();
        }

        return importedSchemas;
    }

    @Override
    public Map<Element, XsdDocument> getIncludedSchemas() {
        if(!readIncludesDone) {
            readIncludes();
        }

        return includedAndRedefinedSchemas;
    }

    @Override
    public void addImport(XsdDocument schema, String namespaceURI) {
        // Uses the document's own URI as schemaLocation when it has one, else the import element
        // gets none.
        addImport(schema, namespaceURI, schema.getURI() != null ? schema.getURI().toString() : null);
    }

    @Override
    public void addImport(XsdDocument schema, String namespaceURI, String schemaLocation) {
        // Existing imports are read first because readImports clears the map; if it ran later it
        // would rebuild the map from the DOM and load this import's location instead of keeping
        // the given object.
        if(!readImportsDone) {
            readImports();
        }

        String namespaceURIToUse = (namespaceURI != null ? namespaceURI : "");

        Element importElement = DocumentHelper.createElement(new QName("import", new Namespace("xs",
                "http://www.w3.org/2001/XMLSchema")));
        // Inserted as the root's first child, since XML Schema requires imports before other
        // top-level declarations.
        this.schema.getRootElement().elements().add(0, importElement);

        if(schemaLocation != null) {
            importElement.addAttribute("schemaLocation", schemaLocation);
        }
        importElement.addAttribute("namespace", namespaceURIToUse);

        // register the imported schema immediately
        if(!metaData.isUsedSchemaLocation(schemaLocation, namespaceURIToUse)) {
            metaData.addUsedSchemaLocation(schemaLocation, namespaceURIToUse);
            importedSchemas.put(importElement, schema);
            metaData.addSchema(namespaceURIToUse, schema);
        } else {
            XsdHelper.log("addImport(): a schema with schemaLocation '" + schemaLocation + "' and namespaceURI '"
                    + namespaceURIToUse + "' is already used");
        }
    }

    @Override
    public void addInclude(XsdDocument schema) {
        addInclude(schema, schema.getURI() != null ? schema.getURI().toString() : null);
    }

    @Override
    public void addInclude(XsdDocument includeDocument, String schemaLocation) {
        if((schemaLocation == null) && (includeDocument.getURI() == null)) {
            throw new XsdException("addInclude(): no schemaLocation given");
        }

        if(!readIncludesDone) {
            readIncludes();
        }

        String schemaLocationToUse = (schemaLocation != null ? schemaLocation : includeDocument.getURI().toString());

        // take over this TNS from including XML document
        includeDocument.setAdoptedTargetNamespaceURI(getTargetNamespaceURI());

        Element includeElement = DocumentHelper.createElement(new QName("include", new Namespace("xs",
                "http://www.w3.org/2001/XMLSchema")));
        schema.getRootElement().elements().add(0, includeElement);

        if(schemaLocationToUse != null) {
            includeElement.addAttribute("schemaLocation", schemaLocationToUse);

        }

        // register the included schema immediately
        if(!metaData.isUsedSchemaLocation(schemaLocationToUse, getTargetNamespaceURI())) {
            metaData.addUsedSchemaLocation(schemaLocationToUse, getTargetNamespaceURI());
            includedAndRedefinedSchemas.put(includeElement, includeDocument);
            metaData.addSchema(includeDocument.getTargetNamespaceURI(), includeDocument);
        } else {
            // TODO: re-use schema in "used schemas"
            includedAndRedefinedSchemas.put(includeElement, includeDocument);
        }
    }

    @Override
    public List<XsdBit> getRoots() {
        if(roots == null) {
            roots = new ArrayList<XsdBit>();

            // get all top-level elements with a complex type
            StringBuilder xPath = new StringBuilder();

            List processingInstructions = schema.processingInstructions("instance-root");
            if(!processingInstructions.isEmpty()) {
                xPath.append(LOCAL_NAME + "element' and (");
                for(Iterator i = processingInstructions.iterator(); i.hasNext();) {
                    ProcessingInstruction pi = (ProcessingInstruction)i.next();
                    xPath.append("@name='" + pi.getValue("name")).append("'");
                    if(i.hasNext()) {
                        xPath.append(" or ");
                    }
                }
                xPath.append(")]");

            } else {
                // Without them: every top-level element or annotation whose type attribute is
                // absent or doesn't start with the xsd: prefix.
                xPath.append(LOCAL_NAME + "element' or local-name()='annotation'][not(@type) or not(starts-with(@type,'xsd:'))]");
            }

            List declarationNodes = schema.selectNodes(xPath.toString());

            for(Iterator i = declarationNodes.iterator(); i.hasNext();) {
                Element declaration = (Element)i.next();
                // Annotations are matched by the default XPath but dropped here; only elements
                // whose type is complex are kept.
                if(!declaration.getName().equals("annotation")) {
                    XsdElement xsdElement = getDefinedBits().getElement(declaration.attributeValue("name"));
                    if(xsdElement.getType().getCategory() == XsdBit.COMPLEX_TYPE) {
                        roots.add(xsdElement);
                    }
                }
            }

        }
        // no roots found: return all
        if(roots.isEmpty()) {
            return getAllRoots();
        } else {
            return roots;
        }
    }

    //
    // Util
    //

    @Override
    public void setId(String id) {
        // Writes id on the schema root, replacing any existing value.
        getXmlDefinition().getRootElement().addAttribute("id", id);
    }

    @Override
    public String getId() {
        // Empty string when the root has no id attribute.
        return getXmlDefinition().getRootElement().attributeValue("id", "");
    }

    @Override
    public Document getXmlDefinition() {
        // Both accessors return the same DOM held by this object, so edits through either one
        // change this schema.
        return this.schema;
    }

    @Override
    public Document getSchemaXmlDefinition() {
        return this.schema;
    }

    @Override
    public List<Document> getAllSchemaXmlDefinitions() {
        // Covers this document and its direct includes and imports only, loading them if needed;
        // schemas nested deeper are not added.
        List<Document> schemas = new ArrayList<Document>();

        schemas.add(schema);

        for(XsdDocument includedSchema : getIncludedSchemas().values()) {
            schemas.add(includedSchema.getSchemaXmlDefinition());
        }

        for(XsdDocument importedSchema : getImportedSchemas().values()) {
            schemas.add(importedSchema.getSchemaXmlDefinition());
        }

        return schemas;
    }

    @Override
    public XsdLocator getXsdLocator() {
        // Re-creates the default locator when the field is null, as it is after deserialization of
        // the transient field.
        if(this.xsdLocator == null) {
            this.xsdLocator = new DefaultXsdLocator();
        }
        return xsdLocator;
    }

    @Override
    public void setXsdLocator(XsdLocator xsdLocator) {
        // A null argument keeps the current locator, so constructors called with null keep the
        // default from the field initializer.
        if(xsdLocator != null) {
            this.xsdLocator = xsdLocator;
        }
    }

    // //////////////////
    // utility functionality
    // //////////////////

    @Override
    public void convertToTopLevelType(XsdType type, String topLevelName) {
        // Turns an anonymous type into a named top-level one: a clone of its XML becomes a simple
        // type when the category is simple and a complex type otherwise, receives the name in both
        // model and XML, and the owning element is switched to it. The type's parent must be an
        // XsdElement, or the cast throws.
        XsdTopLevel topLevel;
        if(type.getCategory() == XsdBit.SIMPLE_TYPE) {
            topLevel = getDefinedBits().addSimpleType(
                    XsdHelper.createSimpleTypeTopLevel((Element)type.getXmlDefinition().clone(), this));
        } else {
            topLevel = getDefinedBits().addComplexType(
                    XsdHelper.createComplexTypeTopLevel((Element)type.getXmlDefinition().clone(), this));
        }
        topLevel.setName(topLevelName);
        topLevel.getXmlDefinition().addAttribute("name", topLevelName);

        XsdElement parent = (XsdElement)type.getParent();
        parent.setType((XsdType)topLevel);
    }

    @Override
    public void convertToTopLevelRef(XsdNode node) {
        XsdContainer parent = (XsdContainer)node.getParent();
        // The index is taken before removal so the reference lands where the node was, so a node
        // at index 2 is replaced at index 2.
        int idx = parent.getChildren().indexOf(node);

        XsdTopLevel topLevel;
        XsdReference reference;
        if(node.getCategory() == XsdBit.ATTRIBUTE_NODE) {
            topLevel = getDefinedBits().addAttribute(
                    XsdHelper.createAttributeTopLevel((Element)node.getXmlDefinition().clone(), this));
            reference = XsdHelper.createAttributeReference(parent, XsdXmlHelper.createLocalAttribute(this, node.getName()),
                    (XsdAttributeTopLevel)topLevel);
        } else {
            topLevel = getDefinedBits().addElement(
                    XsdHelper.createElementTopLevel((Element)node.getXmlDefinition().clone(), this));
            reference = XsdHelper.createElementReference(parent, XsdXmlHelper.createLocalElement(this, node.getName()),
                    (XsdElementTopLevel)topLevel);
        }

        parent.removeChild(node);
        parent.addChild(reference, idx);
        // Occurrence bounds are stripped from the top-level copy since XML Schema forbids
        // minOccurs and maxOccurs on global declarations; the reference built in its place is the
        // one that keeps the position.
        XmlUtil.removeAttribute(topLevel.getXmlDefinition(), "minOccurs");
        XmlUtil.removeAttribute(topLevel.getXmlDefinition(), "maxOccurs");
    }

    @Override
    public List<XsdComplexType> getDerivations(XsdComplexType type) {
        LinkedList<XsdComplexType> derivations = new LinkedList<XsdComplexType>();
        getDerivations(type, this, derivations);

        // search all known schemas
        for(List<XsdDocument> list : getMetaData().getSchemas().values()) {
            for(XsdDocument schm : list) {
				getDerivations(type, schm, derivations);
			}
        }

        return derivations;
    }

    private void getDerivations(XsdComplexType type, XsdDocument schema, List<XsdComplexType> derivations) {
        for(XsdComplexType complexType : schema.getDefinedBits().getComplexTypes().values()) {
            // TODO resolve prefix references!
            if(complexType.getDerivation().getBase().getQName().equals(type.getQName())) {
                derivations.add(complexType);
            }
        }
    }

    @Override
    public XsdBit getXsdForDefinitionElement(Element element) {
        return searchElementDeep(getDefinedBits().getOrderedTopLevelElements(), element);
    }

    private XsdBit searchElementDeep(List<? extends XsdBit> children, Element element) {
        for(XsdBit bit : children) {
            if(bit.getXmlDefinition() == element) {
                return bit;
            } else if(XsdHelper.isNode(bit) && ((bit = ((XsdNode)bit).getType()).getXmlDefinition() == element)) {
                return bit;
            } else if(bit instanceof XsdContainer) {
				XsdBit result = searchElementDeep(((XsdContainer) bit).getChildren(), element);
				if(result != null) {
					return result;
				}
            }
        }

        return null;
    }

    //
    // Event listener
    //

    @Override
    public void addEventListener(XsdEventListener listener) {
        // The list is created on the first add; ArrayList keeps duplicates, so a listener added
        // twice is notified twice.
        if(this.listeners == null) {
            this.listeners = new ArrayList<XsdEventListener>();
        }
        this.listeners.add(listener);
    }

    @Override
    public void removeEventListener(XsdEventListener listener) {
        if(this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public void fireEvent(XsdEvent event) {
        // Listeners are called in registration order, and the event is logged once per listener.
        if((this.listeners != null) && this.listenersEnabled) {
            for(XsdEventListener listener : this.listeners) {
                listener.eventOccured(event);
                XsdHelper.log(event.getBit(), "fireEvent()", "" + event.getAction());
            }
        }
    }

    @Override
    public void setListenersEnabled(boolean value) {
        this.listenersEnabled = value;
    }

    @Override
    public boolean isListenersEnabled() {
        return listenersEnabled;
    }

    //
    // namespaces
    //

    @Override
    public void setInstanceNamespacesDefaults(Map<String, String> defaults) {
        this.instanceNamespaceDefaults = defaults;
    }

    @Override
    public Namespace getInstanceNamespace() {
        String prefix = getTargetNamespacePrefix();
        String uri = getTargetNamespaceURI();

        if((uri != null) && (uri.length() != 0)) {

            if((prefix == null) || (prefix.length() == 0)) {
                prefix = getUnusedPrefix();
            }

            if(this.instanceNamespaceDefaults != null) {
                if(this.instanceNamespaceDefaults.containsValue(uri)) {
                    for(Map.Entry<String, String> entry : this.instanceNamespaceDefaults.entrySet()) {
                        if(uri.equals(entry.getValue())) {
                            prefix = entry.getKey();
                        }
                    }
                } else {
                    while(this.instanceNamespaceDefaults.containsKey(prefix)) {
                        // append a random lower-case char until the prefix is unused
                        char next;
                        // Draws 0 to 121 and rejects values below 'a' (97), so each appended char
                        // is one of a to y; a taken ns might become nsq.
                        while((next = (char)new SecureRandom().nextInt(122)) < 'a') {
                        }
                        prefix += next;
                    }
                    this.instanceNamespaceDefaults.put(prefix, uri);
                }
            }

            return new Namespace(prefix, uri);
        }

        return null;
    }

    private String getUnusedPrefix() {
        // Starts from ns and appends random letters, as in getInstanceNamespace, until the root
        // element no longer binds the prefix.
        String newPrefix = "ns";
        while(this.schema.getRootElement().getNamespaceForPrefix(newPrefix) != null) {
            // append a random lower-case char until the prefix is unused
            char next;
            while((next = (char)new SecureRandom().nextInt(122)) < 'a') {
            }
            newPrefix += next;
        }
        return newPrefix;
    }

    @Override
    public String toString() {
        // Renders the DOM, not the model, as pretty-printed XML.
        return XmlUtil.serializePretty(getXmlDefinition());
    }

    ////
    //  Utility methods
    //

    public Document debugStructure() {
        // Builds a new XML tree describing this document, its includes and imports recursively,
        // and all their definitions.
        return new Debug().getStructure();
    }

    class Debug {
        //scans the schema structure and create a document model containing the whole schema structure
        public Document getStructure() {
            Element root = debugCreateRoot(XsdDocumentImpl.this, XsdDocumentImpl.this);
            debugSchema(root, XsdDocumentImpl.this);
            return DocumentHelper.createDocument(root);
        }

        /**
         * Creates a schema element carrying the URI of from relative to base, its namespaces and
         * nested included and imported schemas; the getIncludedSchemas and getImportedSchemas
         * calls load them if needed.
         */
        private Element debugCreateRoot(XsdDocument base, XsdDocument from) {
            Element root = DocumentHelper.createElement("schema");
            if(from.getURI() != null && base.getURI() != null) {
                root.addAttribute("uri", relativizeURI("" + base.getURI(), "" + from.getURI()));
            }
            Element namespaces = root.addElement("namespaces");
            namespaces.addAttribute("targetNamespaceURI", from.getTargetNamespaceURI());
            namespaces.addAttribute("targetNamespacePrefix", from.getTargetNamespacePrefix());
            Map<String, String> map = XmlUtil.getNamespaces(from.getXmlDefinition().getRootElement());
            for(Map.Entry<String, String> entry : map.entrySet()) {
                Element namespace = namespaces.addElement("namespace");
                namespace.addAttribute("prefix", entry.getKey());
                namespace.addAttribute("uri", entry.getValue());
            }
            debugGroup(root, "included", from, from.getIncludedSchemas().values());
            debugGroup(root, "imported", from, from.getImportedSchemas().values());
            return root;
        }

        /**
         * Adds the wrapper element only when there are documents; each gets its own root relative
         * to the current document, followed by its definitions.
         */
        private void debugGroup(Element root, String groupName, XsdDocument xsdDocument, Collection<XsdDocument> schemas) {
            if(!schemas.isEmpty()) {
                Element imported = root.addElement(groupName);
                for(XsdDocument addional : schemas) {
                    Element rootSchema = debugCreateRoot(xsdDocument, addional);
                    imported.add(rootSchema);
                    debugSchema(rootSchema, addional);
                }
            }
        }

        /**
         * Lists definitions kind by kind in a fixed order: elements, attributes, groups, attribute
         * groups, complex types, simple types.
         */
        private void debugSchema(Element root, XsdDocument schema) {
            if(schema.getDefinedBits().getElements().size() > 0) {
                debugStructureBranch(root, schema.getDefinedBits().getElements().values());
            }
            if(schema.getDefinedBits().getAttributes().size() > 0) {
                debugStructureBranch(root, schema.getDefinedBits().getAttributes().values());
            }
            if(schema.getDefinedBits().getGroups().size() > 0) {
                debugStructureBranch(root, schema.getDefinedBits().getGroups().values());
            }
            if(schema.getDefinedBits().getAttributeGroups().size() > 0) {
                debugStructureBranch(root, schema.getDefinedBits().getAttributeGroups().values());
            }
            if(schema.getDefinedBits().getComplexTypes().size() > 0) {
                debugStructureBranch(root, schema.getDefinedBits().getComplexTypes().values());
            }
            if(schema.getDefinedBits().getSimpleTypes().size() > 0) {
                debugStructureBranch(root, schema.getDefinedBits().getSimpleTypes().values());
            }
        }

        /**
         * Bits reporting isRecursive are skipped, which keeps the walk from following them again.
         * A node with a named type records the type's QName; with an anonymous type the walk
         * continues into that type. Redefined bits record their base's schema URI relative to
         * their own.
         */
        private Element debugStructureBranch(Element branchElement, Collection<? extends XsdBit> bits) {
            //for every element of our schema
            for(XsdBit bit : bits) {
                if(!bit.isRecursive()) {

                    //Create a element of the name of the category(element,attribute etc.)
                    Element bitElement = branchElement.addElement(bit.getCategoryName());

                    //Then add the qualified name as attribute to it
                    if(bit.getName() != null) {
                        bitElement.addAttribute("name", bit.getQName().toString());
                    }

                    if(XsdHelper.isNode(bit)) {
                        //Get the type
                        XsdType type = ((XsdNode)bit).getType();

                        //named type: reference it, otherwise descend into the anonymous type
                        if(type.getName() != null) {
                            bitElement.addAttribute("type", type.getQName() + "");
                        } else {
                            bit = type;
                        }
                    }
                    if(bit instanceof XsdRedefined) {
                        XsdRedefined redefined = (XsdRedefined)bit;
                        if(redefined.getRedefineBase() != null) {
                            bitElement.addAttribute("redefinedBaseURI", relativizeURI(bit.getSchema().getURI() + "", redefined
                                    .getRedefineBase().getSchema().getURI()
                                    + ""));
                        }
                    }
                    if(bit instanceof XsdContainer) {
                        XsdContainer container = (XsdContainer)bit;
                        debugStructureBranch(bitElement, container.getChildren());
                    }
                }
            }
            return branchElement;
        }

        /**
         * Strips the base's directory when relative contains it anywhere, so base a/x/main.xsd and
         * a/x/sub/t.xsd give sub/t.xsd; otherwise relative is returned unchanged. A base without a
         * slash makes lastIndexOf return -1 and substring throw.
         */
        private String relativizeURI(String base, String relative) {
            int idx = base.lastIndexOf('/');
            String basePath = base.substring(0, idx);
            if(relative.indexOf(basePath) >= 0) { return relative.substring(basePath.length() + 1); }
            return relative;
        }
    }
}
