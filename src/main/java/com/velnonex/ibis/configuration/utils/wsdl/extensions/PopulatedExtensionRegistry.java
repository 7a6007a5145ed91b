/*
 * Extends wsdl4j's ready-made extension registry. For each of the three XML Schema element names,
 * schemas under wsdl:types are read and written with the DOM4J schema deserializer and serializer
 * and created as SchemaImpl objects. For each EL version, the partner link type, property and
 * property alias elements are bound at definition level. These registrations run after the
 * superclass constructor, so for these names the entries made here are the ones in effect.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PartnerLinkType;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PartnerLinkTypeSerializer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAliasSerializer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertySerializer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PartnerLinkTypeImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PropertyAliasImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PropertyImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.DOM4JSchemaDeserializer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.DOM4JSchemaSerializer;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.schema.SchemaConstants;

/**
 * The extension registry of wsdl4j with the project's own extensions: the schemas of the types
 * are read into {@link SchemaImpl}s, and the partner link types, properties and property aliases
 * of every EL version are read and written with their serializers.
 */
public class PopulatedExtensionRegistry extends com.ibm.wsdl.extensions.PopulatedExtensionRegistry {

	private static final long serialVersionUID = 1L;

	public PopulatedExtensionRegistry() {
		DOM4JSchemaSerializer schemaSerializer = new DOM4JSchemaSerializer();
		DOM4JSchemaDeserializer schemaDeserializer = new DOM4JSchemaDeserializer();
		// The same serializer and deserializer instances are shared by all three schema element
		// names.
		for (QName schema : new QName[] { SchemaConstants.Q_ELEM_XSD_1999, SchemaConstants.Q_ELEM_XSD_2000, SchemaConstants.Q_ELEM_XSD_2001 }) {
			registerSerializer(Types.class, schema, schemaSerializer);
			registerDeserializer(Types.class, schema, schemaDeserializer);
			// mapExtensionTypes tells the registry which class to instantiate when it creates an
			// extension of this name under Types.
			mapExtensionTypes(Types.class, schema, SchemaImpl.class);
		}
		// Created once, outside the loop, so every EL version shares one serializer object per
		// element kind.
		PartnerLinkTypeSerializer partnerLinkTypeSerializer = new PartnerLinkTypeSerializer();
		PropertySerializer propertySerializer = new PropertySerializer();
		PropertyAliasSerializer propertyAliasSerializer = new PropertyAliasSerializer();
		// Every version constant gets the same three bindings, so a document in any EL version is
		// read into the same implementation classes. Each EL serializer object both writes and
		// reads its element.
		for (ELConstants.Version version : ELConstants.Version.values()) {
			registerSerializer(Definition.class, version.Q_ELEM_PARTNERLINKTYPE, partnerLinkTypeSerializer);
			registerDeserializer(Definition.class, version.Q_ELEM_PARTNERLINKTYPE, partnerLinkTypeSerializer);
			mapExtensionTypes(Definition.class, version.Q_ELEM_PARTNERLINKTYPE, PartnerLinkTypeImpl.class);
			registerSerializer(Definition.class, version.Q_ELEM_PROPERTY, propertySerializer);
			registerDeserializer(Definition.class, version.Q_ELEM_PROPERTY, propertySerializer);
			mapExtensionTypes(Definition.class, version.Q_ELEM_PROPERTY, PropertyImpl.class);
			registerSerializer(Definition.class, version.Q_ELEM_PROPERTYALIAS, propertyAliasSerializer);
			registerDeserializer(Definition.class, version.Q_ELEM_PROPERTYALIAS, propertyAliasSerializer);
			mapExtensionTypes(Definition.class, version.Q_ELEM_PROPERTYALIAS, PropertyAliasImpl.class);
		}
	}
}
