/*
 * Runs a PDMS command document against an archive service and builds a reply document. execute
 * walks the Command elements in order, dispatches each by its Type attribute, and appends every
 * returned Entities element under a LivelinkArchivingConnector root. Get and CreateIfNotExists
 * turn the Condition children into a query; Create, and the no-match branch of CreateIfNotExists,
 * build entities from Entity elements, fill their properties and components, then commit them in
 * one call. Every archive call goes through the con field, which execute sets at its start, so one
 * instance must not run two executes at once.
 */
package com.velnonex.ibis.plugins.pdms;

import com.velnonex.ibis.utils.IBISTracer;

import ixos.dms.Component;
import ixos.dms.ConstraintException;
import ixos.dms.DataTypeEnum;
import ixos.dms.Entity;
import ixos.dms.EntityType;
import ixos.dms.Identifier;
import ixos.dms.PrimitiveDescriptor;
import ixos.dms.PrimitiveType;
import ixos.dms.PropertyDescriptor;
import ixos.dms.PropertyType;
import ixos.dms.PropertyTypeEnum;
import ixos.dms.QueryResult;
import ixos.dms.Rendition;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Executes the commands of a PDMS XML document against the archive.
 * Instances of this class are stick to a certain PDMSConnection. The connection
 * will be injected and this instance can be used like in 'compute only'-style.
 */
public class PDMSConnector implements PDMSXmlDefinitions {
	/**
	 * The tracer instance for this class.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(PDMSConnector.class);
	
	/**
	 * String to detect the command type 'Create If Not Exist' in the commands XML.<br>
	 * <b>Attention:</b> Be very careful changing this constant!
	 */
	private static final String CMD_CREATE_IF_NOT_EXIST = "CreateIfNotExists";
	
	/**
	 * String to detect the command type 'Create' in the commands XML.<br>
	 * <b>Attention:</b> Be very careful changing this constant!
	 */
	private static final String CMD_CREATE = "Create";
	
	/**
	 * String to detect the command type 'Get' in the commands XML.<br>
	 * <b>Attention:</b> Be very careful changing this constant!
	 */
	private static final String CMD_GET = "Get";

	/**
	 * String to detect the command type 'Update' in the commands XML.<br>
	 * <b>Attention:</b> Be very careful changing this constant!
	 */
	private static final String CMD_UPDATE = "Update";

	/**
	 * String to detect the command type 'Update Or Create' in the commands XML.<br>
	 * <b>Attention:</b> Be very careful changing this constant!
	 */
	private static final String CMD_UPDATE_OR_CREATE = "UpdateOrCreate";

	/**
	 * The only one current connection for this instance. 
	 */
	private PDMSConnection con;
	
	/**
	 * XML dates are parsed in GMT.
	 */
	static {
		// XML_DATE comes from the implemented definitions interface, so this zone setting is
		// shared by every user of that constant; only the date formatter is changed here, not the
		// time or date-time ones.
		XML_DATE.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * Executes all commands of the given XML document on the given connection.
	 */
	public Document execute(PDMSConnection connection, Document commandsXml) throws PDMSConnectorException {
		// The private helpers read the connection from this field instead of taking it as a
		// parameter.
		con = connection;
		
		DocumentFactory docFac = new DocumentFactory();
		Document result = docFac.createDocument();
		Element rootE = docFac.createElement("LivelinkArchivingConnector");
		result.setRootElement(rootE);
		
		// Only Command children of the root's Commands element are processed, in document order;
		// other children are ignored.
		Element commandsE = commandsXml.getRootElement().element("Commands");
		Element commandE = null;
		Iterator cmdIter = commandsE.elementIterator("Command");
		
		while (cmdIter.hasNext()) {
			commandE = (Element) cmdIter.next();
			Attribute typeA = commandE.attribute("Type");
			// A command without Type aborts the whole run, and results already built for earlier
			// commands in this call are not returned because the exception leaves before the
			// return.
			if (typeA == null) {
				String msg = "Missing attribute 'Type' in element 'Command'.";
				Tracer.error(msg);
				throw new PDMSConnectorException(msg);
			}
			else {
				Tracer.info("Command " + typeA.getText() + " found in XML.");
			}
			
			Element entitiesE = null;
			// Type values are compared case-sensitively, so "create" falls through to the
			// unknown-command branch.
			if (CMD_CREATE_IF_NOT_EXIST.equals(typeA.getText())) {
				entitiesE = doCreateIfNotExist(commandE);
			}
			else if (CMD_CREATE.equals(typeA.getText())) {
				entitiesE = doCreate(commandE);
			}
			else if (CMD_GET.equals(typeA.getText())) {
				entitiesE = doGet(commandE);
			}
			else if (CMD_UPDATE.equals(typeA.getText())) {
				String msg = "Command 'Update' is not yet supported.";
				Tracer.error(msg);
				throw new PDMSConnectorException(msg);
			}
			else if (CMD_UPDATE_OR_CREATE.equals(typeA.getText())) {
				String msg = "Command 'UpdateOrCreate' is not yet supported.";
				Tracer.error(msg);
				throw new PDMSConnectorException(msg);
			}
			else {
				String msg = "Command '" + typeA.getText() + "' is unknown.";
				Tracer.error(msg);
				throw new PDMSConnectorException(msg);
			}
			
			if (entitiesE != null) {
				result.getRootElement().add(entitiesE);
			}
		}
		
		con = null;
		return result;
	}

	/**
	 * Queries with the command's Condition; if nothing matches, the command's Entities are created
	 * exactly as by Create, so the reply carries Created="true"; otherwise the matches are
	 * reported with Created="false" and nothing is written.
	 */
	private Element doCreateIfNotExist(Element commandE) throws PDMSConnectorException {
		Element entitiesE = null;
		
		QueryResult result = queryTheArchive(commandE);
		
		// Any match at all counts as existing; for example 3 matches create nothing and the reply
		// lists those 3 entities.
		if (result.getRecords().size() == 0) {
			Tracer.info("Create if not exist: Found no matches, entities will be created now.");
			entitiesE = doCreate(commandE);
		}
		else {
			Tracer.info("Create if not exist: Found " +
					result.getRecords().size() + " matches, " + 
					"no entities have to be created."
				);
			
			// A detailed reply loads each matched entity in full; otherwise only Ids taken from
			// the query records are written.
			if (isDetailedResult(commandE)) {
				List<Entity> entities = fetchEntities(result);
				entitiesE = mapLivelinkEntitiesToXmlEntities(entities, true);
			}
			else {
				entitiesE = mapQueryResultToEntitiesElement(result, false);
			}
			
			entitiesE.addAttribute("Created", "false");
		}
		
		return entitiesE;
	}
	
	/**
	 * DetailedResult decides whether type, version and properties are included. Created is "true"
	 * even when the Entities element held no Entity, in which case the list is empty and nothing
	 * is committed.
	 */
	private Element doCreate(Element commandE) throws PDMSConnectorException {		
		List<Entity> entities = createEntitiesAtomically(commandE.element("Entities"));
		Tracer.info("Created " + entities.size() + " new entities.");
		
		Element entitiesE = mapLivelinkEntitiesToXmlEntities(entities, isDetailedResult(commandE));
		entitiesE.addAttribute("Created", "true");
		
		return entitiesE;
	}
	
	/**
	 * Same query and mapping as the match branch of doCreateIfNotExist but without a Created
	 * attribute; zero matches give an empty Entities element.
	 */
	private Element doGet(Element commandE) throws PDMSConnectorException {
		Element entitiesE = null;
		
		QueryResult result = queryTheArchive(commandE);
		
		if (isDetailedResult(commandE)) {
			List<Entity> entities = fetchEntities(result);
			entitiesE = mapLivelinkEntitiesToXmlEntities(entities, true);
		}
		else {
			entitiesE = mapQueryResultToEntitiesElement(result, false);
		}
		
		return entitiesE;
	}
	
	/**
	 * Builds a query from the children of the command's 'Condition' element and runs it.
	 */
	private QueryResult queryTheArchive(Element commandE) throws PDMSConnectorException {
		QueryResult result = null;
		String queryXmlString = null;
		
		// A missing Condition leaves the string null and an empty Condition leaves it empty; both
		// end in the exception below.
		Element conditionE = commandE.element("Condition");
		if (conditionE != null) {
			StringBuffer sb = new StringBuffer();
			Iterator condIter = conditionE.elementIterator();
			Element condE = null;
			while (condIter.hasNext()) {
				condE = (Element) condIter.next();
				// Each condition child is serialized verbatim and followed by the platform line
				// separator; children <a/> and <b/> become "<a/>", separator, "<b/>", separator.
				sb.append(condE.asXML()).append(System.getProperty("line.separator"));
			}
			queryXmlString = sb.toString();
		}
		
		if (queryXmlString == null || queryXmlString.length() == 0) {
			// Type is present here because execute rejects commands without it before dispatching.
			String msg = "Missing a condition in command with type '" + commandE.attribute("Type").getText() + "'";
			Tracer.error(msg);
			throw new PDMSConnectorException(msg);
		}
		
		// The collected conditions become the where clause of the query envelope, with an empty
		// order clause.
		queryXmlString = 
			"<query version=\"1.0\">" +
			"<where>" + queryXmlString + "</where>" +
			"<order></order>" + 
			"</query>";
		
		Tracer.debug("PDMS query to execute: " + System.getProperty("line.separator") + queryXmlString);
		HashMap params = new HashMap();
		int limit = 0;
		
		try {
			Tracer.debug("Execute query.");
			// Only ConstraintException is translated; unchecked exceptions from the query service
			// propagate unchanged.
			result = con.getService().getQueryService().query(queryXmlString, params, limit);
			Tracer.info("Found " + result.getRecords().size() + " matching records.");
		} catch (ConstraintException e) {
			String msg = "An exception occured while querying the archive.";
			Tracer.error(msg);
			throw new PDMSConnectorException(msg, e);
		}
		
		return result;
	}
	
	private List<Entity> fetchEntities(QueryResult queryResult) {
		// Loads the full entity for each record by its id and version number, one getEntity call
		// per record, keeping the record order.
		List<Entity> entities = new ArrayList<Entity>();
		
		Identifier ident = null;
		Entity entity = null;
		List<ixos.dms.Record> records = queryResult.getRecords();
		for(ixos.dms.Record record : records) {
			String id = record.getId();
			Long version = record.getVersionNumber();
			ident = con.getService().createIdentifier(id, version);
			entity = con.getService().getEntity(ident);
			entities.add(entity);
		}
		
		Tracer.info("Fetched " + entities.size() + " entities from query result.");
		
		return entities;
	}

	/**
	 * Builds all entities first and commits them together afterwards.
	 */
	private List<Entity> createEntitiesAtomically(Element entitiesE) throws PDMSConnectorException {
		// Entities are only built in the loop; nothing is committed until the single commit below,
		// so if the third entity fails, the first two are not committed by this method either.
		List<Entity> entitiesCreated = new ArrayList<Entity>();

		try {
			Element typeE = null;
			Element entityE = null;
			Element entityIdE = null;
			Element propertiesE = null;
			Element property = null;
			Element componentsE = null;
			Element component = null;
			EntityType entityType = null;
			Entity entity = null;
			List<Element> propertyEs = null;
			List<Element> componentEs = null;
			Iterator enttIter = entitiesE.elementIterator("Entity");
			
			while (enttIter.hasNext()) {
				entityE = (Element) enttIter.next();

				typeE = entityE.element("Type");
				// The trimmed Type text is looked up in the data dictionary; an unknown type stops
				// creation, and a missing Type element throws inside the try and is wrapped like
				// any other build error.
				entityType = con.getService().getDataDictionary().getEntityType(typeE.getTextTrim());
				if (entityType == null) {
					String msg = "Could not create new entity. " +
						"Reason: Entity type '" + typeE.getTextTrim() + "' does not exist!";
					Tracer.error(msg);
					throw new PDMSConnectorException(msg);
				}
				
				entity = con.getService().createEntity(entityType);
				Tracer.info("Entity of type '" + entityType.getDisplayName() + "' created.");

				entityIdE = entityE.element("Id");
				// An Id element holding only whitespace counts as absent, so the entity keeps the
				// id it was created with.
				if (entityIdE != null && entityIdE.getTextTrim().length() > 0) {
					// set a user defined Id
					entity.setId(entityIdE.getTextTrim());
				}
				
				propertiesE = entityE.element("Properties");
				if (propertiesE != null) {
					propertyEs = propertiesE.elements("Property");
					Iterator propItrt = propertyEs.iterator();
					while (propItrt.hasNext()) {
						property = (Element) propItrt.next();
						addPropertyToEntity(property, entity);
					}
				}
				
				componentsE = entityE.element("Components");
				if (componentsE != null) {
					componentEs = componentsE.elements("Component");
					Iterator compItrt = componentEs.iterator();
					while (compItrt.hasNext()) {
						component = (Element) compItrt.next();
						addComponentToEntity(component, entity);
					}
				}

				entitiesCreated.add(entity);
			}
		}
		catch (Exception e) {
			String msg = "Could not create new entity. Reason: " + e.getMessage();
			Tracer.error(msg);
			throw new PDMSConnectorException(msg, e);
		}
		
		// With no Entity elements the commit is skipped and an empty list is returned.
		if (entitiesCreated.size() > 0) {
			try {
				Tracer.info("Commit " + entitiesCreated.size() + " new created entities.");
				// All built entities go into this one commit call.
				con.getService().commit(entitiesCreated);
			}
			catch (Exception e) {
				String msg = "Could not commit created entity. Reason: " + e.getMessage();
				Tracer.error(msg);
				throw new PDMSConnectorException(msg, e);
			}
		}
		
		return entitiesCreated;
	}
	
	private void addPropertyToEntity(Element propertyE, Entity entity) throws Exception {
		// Looks the name up among the entity type's descriptors, accepts only primitive
		// descriptors, converts the text by the descriptor's data type and sets it; lookup and
		// conversion failures are thrown as plain Exception and wrapped by
		// createEntitiesAtomically.
		String propertyName = propertyE.attributeValue("Name");
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Try to add property '" + propertyName + "'.");
		}
		
		PropertyDescriptor propDesc = entity.getEntityType().getPropertyDescriptor(propertyName, false);
		if (propDesc == null) {
			String msg = "Could not add property '" + propertyName + "' to entity. " +
				"Reason: There is no property descriptor for this property.";
			Tracer.error(msg);
			throw new Exception(msg);
		}

		if (!(propDesc instanceof PrimitiveDescriptor)) {
			String msg = "Could not add property '" + propertyName + "' to entity. " + 
				"Reason: Property descriptor is not of type '" + PrimitiveDescriptor.class.getName() + "'.";
			Tracer.error(msg);
			throw new Exception(msg);
		}
		
		PrimitiveDescriptor primDesc = (PrimitiveDescriptor) propDesc;
		PrimitiveType primType = (PrimitiveType) primDesc.getPropertyType();

		DataTypeEnum dataType = primType.getDataType();
		Object convertedProperty = null;
		
		// A multivalue descriptor receives a list, or null when no entry converted.
		if (primType.isMultivalue()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Property '" + propertyName + "' is a multivalue property.");
			}
			
			ArrayList<Object> multiValueList = new ArrayList<Object>();
			Attribute pmvA = propertyE.attribute("MultiValue");

			// With MultiValue="true" each Value child is converted; otherwise the element's own
			// trimmed text becomes the single entry. Values "a", " ", "b" for a string property
			// give [a, b], because blank text converts to null and is dropped.
			if (pmvA != null && pmvA.getValue().equalsIgnoreCase("true")) {
				List<Element> valueEs = propertyE.elements("Value");
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("XML-Attribute MultiValue of property '" + propertyName + "' is true.");
					Tracer.debug("Found " + valueEs.size() + " value elements in '" + propertyName + "'.");
				}
				
				for(Element valueE: valueEs) {
					convertedProperty = convertPropertyValue(valueE.getTextTrim(), dataType);
					if (convertedProperty != null) {
						multiValueList.add(convertedProperty);
					}
				}
			}
			else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("XML-Attribute MultiValue of property '" + propertyName + "' is false.");
				}
				
				convertedProperty = convertPropertyValue(propertyE.getTextTrim(), dataType);
				if (convertedProperty != null) {
					multiValueList.add(convertedProperty);
				}
			}
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Converted " + multiValueList.size() + " multivalue entries.");
			}
			
			// An all-blank multivalue is stored as null rather than as an empty list.
			if (multiValueList.size() == 0) {
				convertedProperty = null;
			}
			else {
				convertedProperty = multiValueList;
			}
		}
		else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Property '" + propertyName + "' is a simple property.");
			}
			
			convertedProperty = convertPropertyValue(propertyE.getTextTrim(), dataType);
		}
		
		// Null is passed on too, so an empty Property element sets the property to null.
		entity.setProperty(propertyName, convertedProperty);
	}
	
	/**
	 * Converts the text of a property to the Java type of the given data type.
	 * Returns null for empty text.
	 */
	private Object convertPropertyValue(String propertyValue, DataTypeEnum dataType) throws Exception {
		Object convertedValue = null;

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Try to convert property value '" + propertyValue + "' of type '" + dataType.getName() + "'.");
		}
		
		// Blank or null text gives null; every caller passes text already trimmed with
		// getTextTrim.
		if (propertyValue != null && propertyValue.trim().length() > 0) {
			if (DataTypeEnum.BOOLEAN.equals(dataType)) {
				// Boolean.valueOf yields true only for "true" in any case; "yes" or "1" become
				// false without an error.
				convertedValue = Boolean.valueOf(propertyValue);
			}
			else if (DataTypeEnum.DATE.equals(dataType)) {
				// Dates and times are parsed with the shared formatters from the definitions
				// interface; a parse failure propagates to the caller as an exception.
				convertedValue = new Date(XML_DATE.parse(propertyValue).getTime());
			}
			else if (DataTypeEnum.TIME.equals(dataType)) {
				convertedValue = new Time(XML_TIME.parse(propertyValue).getTime());
			}
			else if (DataTypeEnum.DATE_TIME.equals(dataType)) {
				convertedValue = new Timestamp(XML_DATE_TIME.parse(propertyValue).getTime());
			}
			else if (DataTypeEnum.DECIMAL.equals(dataType)) {
				// The decimal keeps the scale of the text, so "1.50" stays 1.50; INTEGER text
				// becomes a Long, so "42" gives 42 and "4.2" throws NumberFormatException.
				convertedValue = new BigDecimal(propertyValue);
			}
			else if (DataTypeEnum.INTEGER.equals(dataType)) {
				convertedValue = new Long(Long.parseLong(propertyValue));
			}
			else if (DataTypeEnum.STRING.equals(dataType) ||
					 DataTypeEnum.LONG_STRING.equals(dataType))
			{
				convertedValue = propertyValue;
			}
			else {
				// Any other data type is rejected, so a new type needs its own branch here.
				String msg = "Data type '" + dataType + "' is unknown.";
				Tracer.error(msg);
				throw new Exception(msg);
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Converted property value '" + propertyValue + "' of type '" + dataType.getName() +
					"' to '" + convertedValue + "'."
				);
			}
		}

		return convertedValue;
	}
	
	/**
	 * Writes the Base64 data of a component into the rendition matching its format,
	 * or into the original rendition if no format is given.
	 */
	private void addComponentToEntity(Element componentE, Entity entity) throws PDMSConnectorException {
		// Name and Data must be present and non-empty; Format is optional and selects the
		// rendition below.
		Element nameE = componentE.element("Name");
		String name = nameE != null ? nameE.getTextTrim() : null;
		if (name == null || name.length() == 0) {
			String msg = "Could not add component. Reason: Missing name for component.";
			Tracer.error(msg);
			throw new PDMSConnectorException(msg);
		}
		
		Element dataE = componentE.element("Data");
		// Data is taken untrimmed, unlike the other child elements.
		String data = dataE != null ? dataE.getText() : null;
		if (data == null || data.length() == 0) {
			String msg = "Could not add component. Reason: Missing data for component.";
			Tracer.error(msg);
			throw new PDMSConnectorException(msg);
		}

		Element formatE  = componentE.element("Format");
		String format = formatE != null ? formatE.getTextTrim() : null;
		
		Element encodingE  = componentE.element("Encoding");
		String encoding = encodingE != null ? encodingE.getTextTrim() : null;
		
		Long version = Identifier.VERSION_CURRENT;
		
		try {
			Rendition rend = null;
			
			// With a Format, the first rendition whose content type equals it is reused, else a
			// new rendition is created; without one, the entity's original rendition must already
			// exist.
			if (format != null && format.length() != 0) {
				Iterator iterRends = entity.getRenditions().iterator();
				while(iterRends.hasNext()) {
					rend = (Rendition) iterRends.next();
					if (format.equals(rend.getContentType())) {
						break;
					}
					else {
						// Reset so that after the loop rend is non-null only when a matching
						// rendition was found.
						rend = null;
					}
				}
				
				if (rend == null) {
					rend = entity.createRendition();
				}
			}
			else {
				rend = entity.getOriginalRendition();
				if (rend == null) {
					String msg = "Could not add component. Reason: Missing format or original rendition.";
					Tracer.error(msg);
					throw new PDMSConnectorException(msg);
				}
			}

			// A component of the same name in the chosen rendition is reused and its content
			// replaced.
			Component comp = rend.getComponent(name);
			
			if (comp == null) {
				comp = rend.createComponent(name);
			}
			
			// convert data to byte stream and write it to the component
			byte[] dataDecoded = Base64.decode(data);
			Long contentLength = Long.valueOf(dataDecoded.length);
			InputStream dataStream = new ByteArrayInputStream(dataDecoded);
			comp.setOutputSource(dataStream, contentLength);
			
			// Without a Format this sets a null content type on a component of the original
			// rendition.
			comp.setContentType(format);
		}
		catch (Exception e) {
			String msg = "Could not add component. Reason: " + e.getMessage();
			Tracer.error(e);
			throw new PDMSConnectorException(msg);
		}
	}
	
	/**
	 * Maps a list of archive entities to the XML structure.
	 */
	private Element mapLivelinkEntitiesToXmlEntities(List<Entity> entities, boolean detailed) {
		// Detailed output adds Type, Version and a Properties element built from the type's
		// primitive descriptors; otherwise an Entity holds only its Id, and an entity without an
		// id yields an empty Entity element.
		DocumentFactory docFac = new DocumentFactory();
		Element entitiesE = docFac.createElement("Entities");
		Element entityE = null;
		Element idE = null;
		Element typeE = null;
		Element versE = null;
		Element propertiesE = null;
		Element propertyE = null;
		List<PropertyDescriptor> propDescs = null;
		PropertyType propType = null;
		String id = null;
		Object propValue = null;
		
		Tracer.info("Map " + entities.size() + " entities to XML.");
		for (Entity entity : entities) {
			entityE = docFac.createElement("Entity");
			
			if (entity.getId() != null) {
				idE = docFac.createElement("Id");
				idE.addText(entity.getId());
				entityE.add(idE);
			}
			
			if (detailed) {
				if (entity.getEntityType().getId() != null) {
					typeE = docFac.createElement("Type");
					typeE.addText(entity.getEntityType().getId());
					entityE.add(typeE);
				}
				
				if (entity.getVersionNumber() != null) {
					versE = docFac.createElement("Version");
					versE.addText(entity.getVersionNumber().toString());
					entityE.add(versE);
				}
				
				propDescs = entity.getEntityType().getPropertyDescriptors(
					PropertyTypeEnum.PRIMITIVE_TYPES, false);
				
				propertiesE = docFac.createElement("Properties");
				for(PropertyDescriptor propDesc: propDescs) {
					propType = propDesc.getPropertyType();
					id = propType.getId();
					// The three system properties are skipped because they are already written as
					// Id, Type and Version.
					if (!("ixos.dms:EntityTypeId".equals(id) ||
						  "ixos.dms:Id".equals(id) ||
						  "ixos.dms:VersNo".equals(id)))
					{
						propValue = entity.getProperty(id);
						// Null values are left out; other values are written with String.valueOf
						// and the property type id as the Name attribute.
						if (propValue != null) {
							propertyE = docFac.createElement("Property");
							propertyE.addText(String.valueOf(propValue));
							propertyE.addAttribute("Name", id);
							propertiesE.add(propertyE);
						}
					}
				}
				// Added even when no property had a value, so every detailed entity carries a
				// Properties element.
				entityE.add(propertiesE);
			}
			
			entitiesE.add(entityE);
		}
		
		return entitiesE;
	}
	
	/**
	 * Maps the records of a query result to the XML structure.
	 */
	private Element mapQueryResultToEntitiesElement(QueryResult result, boolean detailed) {
		// Works from the query records alone without loading entities. Both callers pass
		// detailed=false, so in practice only Id elements taken from ixos.dms:Id are produced.
		DocumentFactory docFac = new DocumentFactory();
		Element entitiesE = docFac.createElement("Entities");
		Element entityE = null;
		Element idE = null;
		Element typeE = null;
		Element versionE = null;
		Element propertiesE = null;
		Element propertyE = null;
		String id = null;
		String type = null;
		Long version = null;
		Object property = null;
		ixos.dms.Record record = null;
		Iterator recIter = result.getRecords().iterator();
		Set properties = null;
		Iterator propIter = null;
		
		while (recIter.hasNext()) {
			record = (ixos.dms.Record) recIter.next();
				
			entityE = docFac.createElement("Entity");
		
			id = (String) record.getProperty("ixos.dms:Id");
			if (id != null) {
				idE = docFac.createElement("Id");
				idE.addText(id);
				entityE.add(idE);
			}

			if (detailed) {
				type = (String) record.getProperty("ixos.dms:EntityTypeId");
				if (type != null) {
					typeE = docFac.createElement("Type");
					typeE.addText(type);
					entityE.add(typeE);
				}

				version = (Long) record.getProperty("ixos.dms:VersNo");
				if (version != null) {
					versionE = docFac.createElement("Version");
					versionE.addText(version.toString());
					entityE.add(versionE);
				}
				
				// The detailed branch lists the keys the record itself carries, not the
				// descriptors of the entity type as the entity mapping does.
				properties = record.getPropertyKeys();
				propertiesE = docFac.createElement("Properties");
				propIter = properties.iterator();
				String pName = null;
				while (propIter.hasNext()) {
					pName = (String) propIter.next();
					if (!("ixos.dms:EntityTypeId".equals(pName) ||
						  "ixos.dms:Id".equals(pName) ||
						  "ixos.dms:VersNo".equals(pName)))
					{
						property = record.getProperty(pName);
						if (property != null) {
							propertyE = docFac.createElement("Property");
							propertyE.addText(String.valueOf(property));
							propertyE.addAttribute("Name", pName);
							propertiesE.add(propertyE);
						}
					}
				}
				entityE.add(propertiesE);
			}
			
			entitiesE.add(entityE);
		}
		
		return entitiesE;		
	}
	
	private boolean isDetailedResult(Element commandE) {
		// DetailedResult is compared ignoring case; a missing attribute or any other value means a
		// short reply.
		Attribute detailedResultA = commandE.attribute("DetailedResult");
		return (detailedResultA != null && detailedResultA.getValue().equalsIgnoreCase("true"));
	}
}
