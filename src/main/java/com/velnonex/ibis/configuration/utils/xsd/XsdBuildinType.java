/*
 * Names the XML Schema built-in data types as string constants, each holding the type's local
 * name. The same types also appear as a nested XML string in which each type's element sits inside
 * the type it derives from and carries type='ur', 'primitive' or 'derived'. Names that clash with
 * Java keywords get a trailing underscore, as in boolean_, float_, double_, long_, int_, short_
 * and byte_.
 */
package com.velnonex.ibis.configuration.utils.xsd;

/**
 * See http://www.w3.org/TR/xmlschema-2/#built-in-datatypes.
 * 
 */
public interface XsdBuildinType extends XsdType {
	// BuildinType IDs

	public static final String typeSystemAsXML = "<!-- XML Schema type system - http://www.w3.org/TR/xmlschema-2/#built-in-datatypes --><t:anyType xmlns:t='types' xmlns:g='groups' type='ur'>    <t:anySimpleType type='ur'>    <g:dateTimes>      <t:duration type='primitive'/>      <t:dateTime type='primitive'/>      <t:time type='primitive'/>      <t:date type='primitive'/>      <t:gYearMonth type='primitive'/>      <t:gYear type='primitive'/>      <t:gMonthDay type='primitive'/>      <t:gDay type='primitive'/>      <t:gMonth type='primitive'/>    </g:dateTimes>    <g:numbers>      <t:float type='primitive'/>      <t:double type='primitive'/>      <t:decimal type='primitive'>        <t.integer type='derived'>          <t:nonPositiveInteger type='derived'>            <t:negativeInteger type='derived'/>          </t:nonPositiveInteger>          <t:nonNegativeInteger type='derived'>            <t:unsignedLong type='derived'>              <t:unsignedInt type='derived'>                <t:unsignedShort type='derived'>                  <t:unsignedByte type='derived'/>                </t:unsignedShort>              </t:unsignedInt>            </t:unsignedLong>            <t:positiveInteger type='derived'/>          </t:nonNegativeInteger>          <t:long type='derived'>            <t:int type='derived'>              <t:short type='derived'>                <t:byte type='derived'/>              </t:short>            </t:int>          </t:long>        </t.integer>      </t:decimal>    </g:numbers>    <t:string type='primitive'>      <t:normalizedString type='derived'>        <t:token type='derived'>          <t:language type='derived'/>          <t:Name type='derived'>            <t:NCName type='derived'>              <t:ID type='derived'/>              <t:IDREF type='derived'>                <t:IDREFS type='derived'/>              </t:IDREF>              <t:ENTITY type='derived'>                <t:ENTITIES type='derived'/>              </t:ENTITY>            </t:NCName>          </t:Name>          <t:NMTOKEN type='derived'>            <t:NMTOKENS type='derived'/>          </t:NMTOKEN>        </t:token>      </t:normalizedString>    </t:string>    <t:boolean type='primitive'/>    <t:base64Binary type='primitive'/>    <t:hexBinary type='primitive'/>    <t:anyURI type='primitive'/>    <t:QName type='primitive'/>    <t:NOTATION type='primitive'/>  </t:anySimpleType> </t:anyType>";

	/**
	 * The root of the hierarchy, with anySimpleType directly beneath it and every other type under
	 * anySimpleType.
	 */
	public static final String anyType = "anyType";

	public static final String anySimpleType = "anySimpleType";

	/**
	 * The date and time primitives, which sit in their own dateTimes group in the hierarchy
	 * string.
	 */
	public static final String duration = "duration";

	public static final String dateTime = "dateTime";

	public static final String time = "time";

	public static final String date = "date";

	public static final String gYearMonth = "gYearMonth";

	public static final String gYear = "gYear";

	public static final String gMonthDay = "gMonthDay";

	public static final String gDay = "gDay";

	public static final String gMonth = "gMonth";

	/**
	 * Primitives that fall in neither the number group nor the date group and sit directly under
	 * anySimpleType.
	 */
	public static final String boolean_ = "boolean";

	public static final String base64Binary = "base64Binary";

	public static final String hexBinary = "hexBinary";

	public static final String anyURI = "anyURI";

	public static final String QName = "QName";

	public static final String NOTATION = "NOTATION";

	/**
	 * The numeric primitives, of which only decimal has subtypes.
	 */
	public static final String float_ = "float";

	public static final String double_ = "double";

	public static final String decimal = "decimal";

	/**
	 * integer derives from decimal, and nonPositiveInteger, nonNegativeInteger and long each
	 * derive from integer.
	 */
	public static final String integer = "integer";

	public static final String nonPositiveInteger = "nonPositiveInteger";

	public static final String negativeInteger = "negativeInteger";

	public static final String nonNegativeInteger = "nonNegativeInteger";

	/**
	 * unsignedLong and positiveInteger derive from nonNegativeInteger, and unsignedInt,
	 * unsignedShort and unsignedByte each narrow the one before.
	 */
	public static final String unsignedLong = "unsignedLong";

	public static final String positiveInteger = "positiveInteger";

	public static final String unsignedInt = "unsignedInt";

	public static final String unsignedShort = "unsignedShort";

	public static final String unsignedByte = "unsignedByte";

	/**
	 * The signed chain long, int, short, byte, where each type narrows the one before it.
	 */
	public static final String long_ = "long";

	public static final String int_ = "int";

	public static final String short_ = "short";

	public static final String byte_ = "byte";

	/**
	 * string is primitive, and normalizedString and then token derive from it in turn.
	 */
	public static final String string = "string";

	public static final String normalizedString = "normalizedString";

	public static final String token = "token";

	public static final String language = "language";

	/**
	 * Name derives from token, NCName from Name, and ID, IDREF and ENTITY from NCName.
	 */
	public static final String Name = "Name";

	public static final String NCName = "NCName";

	public static final String ID = "ID";

	public static final String IDREF = "IDREF";

	/**
	 * IDREFS derives from IDREF, and ENTITIES from ENTITY.
	 */
	public static final String IDREFS = "IDREFS";

	public static final String ENTITY = "ENTITY";

	public static final String ENTITIES = "ENTITIES";

	/**
	 * NMTOKEN derives from token, and NMTOKENS from NMTOKEN.
	 */
	public static final String NMTOKEN = "NMTOKEN";

	public static final String NMTOKENS = "NMTOKENS";

}
