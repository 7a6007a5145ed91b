package com.velnonex.ibis.plugins.sap.explorer;

/**
 * Element and attribute names shared by the template generator. These constants are used as given.
 * Names taken from function metadata are escaped by the generator instead. The requested attribute
 * takes M for mandatory or C for optional.
 */
public interface XmlTemplateNames
{
  /* Standardnamen für Funktionsroot-Elemente */
  /** Standardname für Funktionsroot-Elemente in Anfragedokumenten */
  public static final String ELEMENT_REQUEST_FUNCTION_ROOT = "SAPREQUEST";
  /** Standardname für Funktionsroot-Elemente in Antwortdokumenten */
  public static final String ELEMENT_RESPONSE_FUNCTION_ROOT = "SAPRESPONSE";

  /** Standardname für Tabelleneinträge (row) */
  public static final String ELEMENT_TABLE_ITEM = "item";

  /** Standardname für das Output-Stammelement */
  public static final String OUTPUT_GROUP = "OUTPUT";
  /** Standardname für das Tables-Stammelement */
  public static final String TABLES_GROUP = "TABLES";
  /** Standardname für das Changing-Stammelement */
  public static final String CHANGING_GROUP = "CHANGING";

  /** Name des Gruppen-Attributes für die Funktionsnamen */
  public static final String ATTR_GROUP = "group";
  /** Name ders Table-Namen-Attributes (für Strukturen und Tabellen) */
  public static final String ATTR_TABLE_NAME = "table";
  /** Name des Attributes für die Anforderung */
  public static final String ATTR_REQUESTED = "req";

  /** Name des Attributes für den Referenztyp */
  public static final String ATTR_REF = "refType";

  /** Name des Attributes für den Typ */
  public static final String ATTR_TYPE = "type";
  /** Name des Attributes für die Länge  */
  public static final String ATTR_LENGTH = "length";
  /** Name des Attributes für den Default-Wert */
  public static final String ATTR_DEFAULT_VALUE = "default";
  /** Name des Attributes für die Beschreibung */
  public static final String ATTR_DESCRIPTION = "description";

  /** Wert für Optionalität, wenn Element benötigt wird */
  public static final String VALUE_REQUESTED_MANDATORY = "M";
  /** Wert für Optionalität, wenn Element optional ist */
  public static final String VALUE_REQUESTED_OPTIONAL = "C";


}
