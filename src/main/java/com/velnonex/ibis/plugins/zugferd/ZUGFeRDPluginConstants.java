/*
 * Gathers, as static constants, the option keys and their defaults, the version and
 * conformance-level strings, the XSD file-name sets for each version and level, and the PDF/A
 * extension-schema vocabulary for the ZUGFeRD plug-in. The central structure is SCHEMAS. It maps a
 * key of the form version, '@', level to the set of schema files for that combination, so the
 * version strings and level strings defined here together make up its keys. ACCEPTED_FILENAMES
 * gathers the default embedded invoice file names into one lookup set. Every collection is a Guava
 * immutable type built during static initialization, so none can be changed after the class is
 * loaded.
 */
package com.velnonex.ibis.plugins.zugferd;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.util.Map;
import java.util.Set;

/**
 * Only static members and no instance state; the private constructor at the end blocks
 * instantiation from outside.
 */
public class ZUGFeRDPluginConstants {

  /**
   * The two plug-in type values defined here; an int other than 0 or 1 matches neither strategy.
   */
  public static final int READER_STRATEGY = 0;
  public static final int WRITER_STRATEGY = 1;

  public static final String PLUGIN_NAME = "ZUGFeRD";

  public static final String COMPONENT_NAME = "ZUGFeRD Plug-in";

  /**
   * The version strings double as the part before '@' in SCHEMAS keys, so "2.1" here is the prefix
   * of "2.1@BASIC".
   */
  public static final String ZUGFERD_VERSION_1 = "1.0";
  public static final String ZUGFERD_VERSION_2 = "2.0";

  public static final String ZUGFERD_VERSION_2_1 = "2.1";
  public static final String ZUGFERD_VERSION_2_2 = "2.2";
  public static final String ZUGFERD_VERSION_2_3 = "2.3";

  /**
   * UTF-8 is one of the charsets every Java platform must support, so a charset lookup by this
   * name does not fail; it also matches the encoding declared in DEFAULT_VALUE_OPTION_INVOICE.
   */
  public static final String DATA_ENCODING = "UTF-8";

  /**
   * Option keys are compared by exact spelling and start with a lowercase letter; most pair by
   * name with a DEFAULT_VALUE_OPTION_ constant below, such as OPTION_VALIDATE_INPUT_PDF with
   * DEFAULT_VALUE_OPTION_VALIDATE_INPUT_PDF.
   */
  public static final String OPTION_PLUGINTYPE = "pluginType";
  public static final String OPTION_VALIDATEINVOICE = "validateInvoice";
  public static final String OPTION_VALIDATE_INPUT_PDF = "validateInputPdf";
  public static final String OPTION_INVOICE = "invoice";
  public static final String OPTION_ZUGFERD_PDF_METADATA = "zugferdPdfMetaData";
  public static final String OPTION_EXTRACT_ALL_METADATA = "extractAllMetaData";
  public static final String OPTION_ZUGFERD_NAMESPACE = "zugferdNamespace";
  public static final String OPTION_ZUGFERD_VERSION = "zugferdVersion";
  public static final String OPTION_ZUGFERD_METADATA = "zugferdMetaData";
  /**
   * Unlike the option keys above, these four start with a capital letter and follow the property
   * names of the ZUGFeRD XMP extension schema; the SCHEMA_*_DESCRIPTION texts below describe three
   * of them.
   */
  public static final String OPTION_ZUGFERD_METADATA_CONFORMANCELEVEL = "ConformanceLevel";
  public static final String OPTION_ZUGFERD_METADATA_DOCUMENTFILENAME = "DocumentFileName";
  public static final String OPTION_ZUGFERD_METADATA_DOCUMENTTYPE = "DocumentType";
  public static final String OPTION_ZUGFERD_METADATA_VERSION = "Version";

  /**
   * 0 is the value of READER_STRATEGY, so the default plug-in type equals the reader strategy.
   */
  public static final int DEFAULT_VALUE_OPTION_PLUGINTYPE = 0;
  public static final boolean DEFAULT_VALUE_OPTION_VALIDATEINVOICE = false;
  /**
   * Input PDF validation defaults to on, while invoice validation and extraction of all metadata
   * default to off.
   */
  public static final boolean DEFAULT_VALUE_OPTION_VALIDATE_INPUT_PDF = true;
  public static final boolean DEFAULT_VALUE_OPTION_EXTRACT_ALL_METADATA = false;
  /**
   * There is one default namespace per version; only the 1.0 and 2.0 strings differ from each
   * other and from the rest.
   */
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_1_NAMESPACE = "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_NAMESPACE = "urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#";
  /**
   * The 2.1, 2.2 and 2.3 defaults hold the identical string, so choosing any of these three
   * versions yields the same namespace.
   */
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_1_NAMESPACE = "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_2_NAMESPACE = "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_3_NAMESPACE = "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic";
  /**
   * The 1.0 and 2.0 default file names differ only in letter case. That matters because String
   * equality, and therefore membership in ACCEPTED_FILENAMES, is case-sensitive.
   */
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_METADATA_DOCUMENTFILENAME = "ZUGFeRD-invoice.xml";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_METADATA_DOCUMENTFILENAME = "zugferd-invoice.xml";
  /**
   * The three default file names for 2.1, 2.2 and 2.3 are the same string.
   */
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_1_METADATA_DOCUMENTFILENAME = "factur-x.xml";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_2_METADATA_DOCUMENTFILENAME = "factur-x.xml";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_3_METADATA_DOCUMENTFILENAME = "factur-x.xml";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_2_1_METADATA_XRECHNUNG_DOCUMENTFILENAME = "xrechnung.xml";
  /**
   * Six add calls give only four entries. ImmutableSet drops repeats, so "factur-x.xml", added for
   * 2.1, 2.2 and 2.3, appears once, leaving ZUGFeRD-invoice.xml, zugferd-invoice.xml, factur-x.xml
   * and xrechnung.xml. Membership is exact, so "Factur-X.xml" would not be found, and iteration
   * follows the order of first insertion.
   */
  public static final Set<String> ACCEPTED_FILENAMES = ImmutableSet.<String>builder()
      .add(DEFAULT_VALUE_OPTION_ZUGFERD_METADATA_DOCUMENTFILENAME)
      .add(DEFAULT_VALUE_OPTION_ZUGFERD_2_METADATA_DOCUMENTFILENAME)
      .add(DEFAULT_VALUE_OPTION_ZUGFERD_2_1_METADATA_DOCUMENTFILENAME)
      .add(DEFAULT_VALUE_OPTION_ZUGFERD_2_1_METADATA_XRECHNUNG_DOCUMENTFILENAME)
      .add(DEFAULT_VALUE_OPTION_ZUGFERD_2_2_METADATA_DOCUMENTFILENAME)
      .add(DEFAULT_VALUE_OPTION_ZUGFERD_2_3_METADATA_DOCUMENTFILENAME)
      .build();
  /**
   * The default conformance level "BASIC" equals the BASIC level constant below, so it can be
   * combined with a version to form a SCHEMAS key such as "2.1@BASIC".
   */
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_METADATA_CONFORMANCELEVEL = "BASIC";
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_METADATA_DOCUMENTTYPE = "INVOICE";
  /**
   * The default metadata version "1.0" is the same string as ZUGFERD_VERSION_1.
   */
  public static final String DEFAULT_VALUE_OPTION_ZUGFERD_METADATA_VERSION = "1.0";
  /**
   * This is the smallest well-formed XML document: a declaration plus one empty root element. It
   * parses, but it carries no invoice content.
   */
  public static final String DEFAULT_VALUE_OPTION_INVOICE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root/>";

  // known Conformance Levels - key is used in SCHEMAS Map to select the currently used ConformanceLevel
  public static final String BASIC = "BASIC";
  /**
   * The value is spelled without an underscore or hyphen, so it matches the key suffix in
   * "2.1@BASICWL", even though the 2.1 and 2.2 file names spell the level BASIC-WL.
   */
  public static final String BASIC_WL = "BASICWL";
  public static final String EN_16931 = "EN16931";
  public static final String EXTENDED = "EXTENDED";
  public static final String MINIMUM = "MINIMUM";
  /**
   * SCHEMAS has a CII key only under version 2.3 ("2.3@CII") and no key ending in XRECHNUNG. A get
   * for "2.1@CII", for example, therefore returns null from the ImmutableMap.
   */
  public static final String XRECHNUNG = "XRECHNUNG";
  public static final String CII = "CII";

  public static final String ZUGFERD_PREFERED_NAMESPACE_PREFIX = "zf";

  /**
   * Version 1.0 has no sets per level. Its key puts "SCHEMAS" after the '@' instead of a level
   * name, so "1.0@BASIC" finds nothing and only this exact key selects the 1.0 files.
   */
  public static final String ZUGFERD_1P0_SCHEMA = "1.0@SCHEMAS";
  /**
   * Like each 1.0, 2.0, 2.1 and 2.2 set, this one holds four file names: three data-type schemas
   * (unqualified, qualified, reusable aggregate) and one root schema whose name has no data-type
   * suffix.
   */
  public static final Set<String> ZUGFERD_1P0_XSD = ImmutableSet.<String>builder()
      .add("ZUGFeRD_1p0_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_15.xsd")
      .add("ZUGFeRD_1p0_urn_un_unece_uncefact_data_standard_QualifiedDataType_12.xsd")
      .add("ZUGFeRD_1p0_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_12.xsd")
      .add("ZUGFeRD_1p0.xsd")
      .build();

  /**
   * In 2.0, BASICWL and MINIMUM are two keys in SCHEMAS for this one shared set, so both levels
   * resolve to the same four files.
   */
  public static final String ZUGFERD_2P0_BASICWL_SCHEMAS = "2.0@BASICWL";
  public static final String ZUGFERD_2P0_MINIMUM_SCHEMAS = "2.0@MINIMUM";
  public static final Set<String> BASICWL_MINIMUM_2P0_XSD = ImmutableSet.<String>builder()
      .add("zugferd2p0_basicwl_minimum_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("zugferd2p0_basicwl_minimum_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("zugferd2p0_basicwl_minimum_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("zugferd2p0_basicwl_minimum.xsd")
      .build();
  /**
   * In 2.0, BASIC and EN16931 likewise share one set, whose file names carry en16931 for both
   * levels.
   */
  public static final String ZUGFERD_2P0_BASIC_SCHEMAS = "2.0@BASIC";
  public static final String ZUGFERD_2P0_EN16931_SCHEMAS = "2.0@EN16931";
  public static final Set<String> BASIC_EN16931_2P0_XSD = ImmutableSet.<String>builder()
      .add("zugferd2p0_en16931_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("zugferd2p0_en16931_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("zugferd2p0_en16931_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("zugferd2p0_en16931.xsd")
      .build();
  /**
   * EXTENDED is the only 2.0 level with a set of its own.
   */
  public static final String ZUGFERD_2P0_EXTENDED_SCHEMAS = "2.0@EXTENDED";
  public static final Set<String> EXTENDED_2P0_XSD = ImmutableSet.<String>builder()
      .add("zugferd2p0_extended_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("zugferd2p0_extended_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("zugferd2p0_extended_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("zugferd2p0_extended.xsd")
      .build();

  /**
   * From 2.1 on, each level has its own set; 2.1 covers five levels with FACTUR-X_ file names.
   */
  public static final String ZUGFERD_2P1_BASIC_SCHEMAS = "2.1@BASIC";
  public static final Set<String> BASIC_2P1_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_BASIC_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_BASIC.xsd")
      .build();
  public static final String ZUGFERD_2P1_BASICWL_SCHEMAS = "2.1@BASICWL";
  public static final Set<String> BASICWL_2P1_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_BASIC-WL_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC-WL_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC-WL_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_BASIC-WL.xsd")
      .build();
  public static final String ZUGFERD_2P1_EN16931_SCHEMAS = "2.1@EN16931";
  public static final Set<String> EN16931_2P1_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_EN16931_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_EN16931_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_EN16931_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_EN16931.xsd")
      .build();
  public static final String ZUGFERD_2P1_EXTENDED_SCHEMAS = "2.1@EXTENDED";
  public static final Set<String> EXTENDED_2P1_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_EXTENDED_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_EXTENDED_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_EXTENDED_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_EXTENDED.xsd")
      .build();
  public static final String ZUGFERD_2P1_MINIMUM_SCHEMAS = "2.1@MINIMUM";
  public static final Set<String> MINIMUM_2P1_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_MINIMUM_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_MINIMUM_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_MINIMUM_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_MINIMUM.xsd")
      .build();

  /**
   * Unlike the 1.0, 2.0 and 2.1 constants, the 2.2 and 2.3 keys and sets are private, so code
   * outside this class reaches them only through SCHEMAS.
   */
  private static final String ZUGFERD_2P2_MINIMUM_SCHEMAS = "2.2@MINIMUM";
  private static final String ZUGFERD_2P2_EXTENDED_SCHEMAS = "2.2@EXTENDED";
  private static final String ZUGFERD_2P2_EN16931_SCHEMAS = "2.2@EN16931";
  private static final String ZUGFERD_2P2_BASICWL_SCHEMAS = "2.2@BASICWL";
  private static final String ZUGFERD_2P2_BASIC_SCHEMAS = "2.2@BASIC";

  /**
   * Each 2.2 set lists the same four file names as the matching 2.1 set. They are separate
   * objects, but Set equality compares members, so equals between the pair returns true.
   */
  private static final Set<String> MINIMUM_2P2_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_MINIMUM_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_MINIMUM_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_MINIMUM_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_MINIMUM.xsd")
      .build();
  private static final Set<String> EXTENDED_2P2_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_EXTENDED_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_EXTENDED_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_EXTENDED_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_EXTENDED.xsd")
      .build();
  private static final Set<String> EN16931_2P2_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_EN16931_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_EN16931_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_EN16931_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_EN16931.xsd")
      .build();
  private static final Set<String> BASICWL_2P2_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_BASIC-WL_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC-WL_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC-WL_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_BASIC-WL.xsd")
      .build();
  private static final Set<String> BASIC_2P2_XSD = ImmutableSet.<String>builder()
      .add("FACTUR-X_BASIC_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("FACTUR-X_BASIC_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("FACTUR-X_BASIC.xsd")
      .build();

  /**
   * 2.3 adds a sixth level, CII, besides the five used for 2.1 and 2.2.
   */
  private static final String ZUGFERD_2P3_MINIMUM_SCHEMAS = "2.3@MINIMUM";
  private static final String ZUGFERD_2P3_EXTENDED_SCHEMAS = "2.3@EXTENDED";
  private static final String ZUGFERD_2P3_EN16931_SCHEMAS = "2.3@EN16931";
  private static final String ZUGFERD_2P3_BASICWL_SCHEMAS = "2.3@BASICWL";
  private static final String ZUGFERD_2P3_BASIC_SCHEMAS = "2.3@BASIC";
  private static final String ZUGFERD_2P3_CII_SCHEMAS = "2.3@CII";

  /**
   * The 2.3 sets use a file-name prefix different from 2.1 and 2.2, and they spell the level
   * BASICWL rather than BASIC-WL.
   */
  private static final Set<String> MINIMUM_2P3_XSD = ImmutableSet.<String>builder()
      .add("Factur-X_1.07.2_MINIMUM_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_MINIMUM_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_MINIMUM_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("Factur-X_1.07.2_MINIMUM.xsd")
      .build();
  private static final Set<String> EXTENDED_2P3_XSD = ImmutableSet.<String>builder()
      .add("Factur-X_1.07.2_EXTENDED_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_EXTENDED_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_EXTENDED_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("Factur-X_1.07.2_EXTENDED.xsd")
      .build();
  private static final Set<String> EN16931_2P3_XSD = ImmutableSet.<String>builder()
      .add("Factur-X_1.07.2_EN16931_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_EN16931_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_EN16931_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("Factur-X_1.07.2_EN16931.xsd")
      .build();
  private static final Set<String> BASICWL_2P3_XSD = ImmutableSet.<String>builder()
      .add("Factur-X_1.07.2_BASICWL_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_BASICWL_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_BASICWL_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("Factur-X_1.07.2_BASICWL.xsd")
      .build();
  /**
   * Here the root schema is added first. ImmutableSet keeps insertion order, so iterating this set
   * yields it before the data-type schemas, whereas the other 2.x sets yield it last.
   */
  private static final Set<String> BASIC_2P3_XSD = ImmutableSet.<String>builder()
      .add("Factur-X_1.07.2_BASIC.xsd")
      .add("Factur-X_1.07.2_BASIC_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("Factur-X_1.07.2_BASIC_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("Factur-X_1.07.2_BASIC_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .build();

  /**
   * With 65 file names, this is by far the largest set: the root CrossIndustryInvoice_100pD22B.xsd
   * plus code-list, identifier-list and data-type schemas sharing that prefix.
   */
  private static final Set<String> CII_2P3_XSD = ImmutableSet.<String>builder()
      .add("CrossIndustryInvoice_100pD22B.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_EDIFICAS-EU_AccountingAccountType_D11A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_EDIFICAS-EU_AccountingAmountType_D11A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_ISO_ISO3AlphaCurrencyCode_2012-08-31.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_ActionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_AddressType_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_AdjustmentReasonDescriptionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_AllowanceChargeIdentificationCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_AllowanceChargeReasonCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_AutomaticDataCaptureMethodCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_CargoOperationalCategoryCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_CargoTypeCode_1996Rev2Final.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_CommodityIdentificationCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_CommunicationMeansTypeCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_ContactFunctionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DangerousGoodsPackingCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DangerousGoodsRegulationCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DateOnlyFormatCode_D21B.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DeliveryTermsCode_2020.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DeliveryTermsFunctionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DimensionTypeCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DocumentNameCode_Accounting_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DocumentNameCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DocumentStatusCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DutyorTaxorFeeCategoryCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_DutyTaxFeeTypeCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_EventTimeReferenceCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_EventTimeReferenceCodePaymentTermsEvent_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_FreightChargeQuantityUnitBasisCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_FreightChargeTariffCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_GoodsTypeCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_GoodsTypeExtensionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_LocationFunctionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_MeasurementUnitCommonCodeLinear_4.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_MeasurementUnitCommonCodeVolume_4.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_MeasurementUnitCommonCodeWeight_4.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_MessageFunctionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PackageTypeCode_2006.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PackagingMarkingCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PartyRoleCode_ChargePaying_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PartyRoleCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PaymentGuaranteeMeansCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PaymentMeansChannelCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PaymentMeansCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PaymentTermsTypeCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_PriceTypeCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_ReferenceTypeCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_SealConditionCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_SealingPartyRoleCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_StatusCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_StatusDescriptionCode_AccountingDebitCredit_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TimeOnlyFormatCode_D21B.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TimePointFormatCode_D21B.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TransportEquipmentCategoryCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TransportEquipmentFullnessCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TransportMeansTypeCode_2007.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TransportModeCode_2.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TransportMovementStageCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_codelist_standard_UNECE_TransportPaymentArrangementCode_D22A.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_data_standard_QualifiedDataType_100.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_data_standard_ReusableAggregateBusinessInformationEntity_100.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_data_standard_UnqualifiedDataType_100.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_identifierlist_standard_ISO_ISOTwo-letterCountryCode_SecondEdition2006.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_identifierlist_standard_UNECE_FreightCostCode_4.xsd")
      .add("CrossIndustryInvoice_100pD22B_urn_un_unece_uncefact_identifierlist_standard_UNECE_PaymentTermsDescriptionIdentifier_D22A.xsd")
      .build();

  /**
   * Maps "version@level" to schema file names. For example, ZUGFERD_VERSION_2_1 + "@" + BASIC_WL
   * gives "2.1@BASICWL" and selects BASICWL_2P1_XSD. There are 22 keys: six for 2.3, five each for
   * 2.2, 2.1 and 2.0 (the 2.0 keys over three sets), and one for 1.0. Guava's build() throws
   * IllegalArgumentException on a repeated key, so adding an existing key breaks class
   * initialization, while repeated values are allowed.
   */
  public static final Map<String, Set<String>> SCHEMAS =
      ImmutableMap.<String, Set<String>>builder()
          .put(ZUGFERD_2P3_MINIMUM_SCHEMAS, MINIMUM_2P3_XSD)
          .put(ZUGFERD_2P3_EXTENDED_SCHEMAS, EXTENDED_2P3_XSD)
          .put(ZUGFERD_2P3_EN16931_SCHEMAS, EN16931_2P3_XSD)
          .put(ZUGFERD_2P3_BASICWL_SCHEMAS, BASICWL_2P3_XSD)
          .put(ZUGFERD_2P3_BASIC_SCHEMAS, BASIC_2P3_XSD)
          .put(ZUGFERD_2P3_CII_SCHEMAS, CII_2P3_XSD)

          .put(ZUGFERD_2P2_MINIMUM_SCHEMAS, MINIMUM_2P2_XSD)
          .put(ZUGFERD_2P2_EXTENDED_SCHEMAS, EXTENDED_2P2_XSD)
          .put(ZUGFERD_2P2_EN16931_SCHEMAS, EN16931_2P2_XSD)
          .put(ZUGFERD_2P2_BASICWL_SCHEMAS, BASICWL_2P2_XSD)
          .put(ZUGFERD_2P2_BASIC_SCHEMAS, BASIC_2P2_XSD)

          .put(ZUGFERD_2P1_MINIMUM_SCHEMAS, MINIMUM_2P1_XSD)
          .put(ZUGFERD_2P1_EXTENDED_SCHEMAS, EXTENDED_2P1_XSD)
          .put(ZUGFERD_2P1_EN16931_SCHEMAS, EN16931_2P1_XSD)
          .put(ZUGFERD_2P1_BASICWL_SCHEMAS, BASICWL_2P1_XSD)
          .put(ZUGFERD_2P1_BASIC_SCHEMAS, BASIC_2P1_XSD)

          .put(ZUGFERD_2P0_BASIC_SCHEMAS, BASIC_EN16931_2P0_XSD)
          .put(ZUGFERD_2P0_EN16931_SCHEMAS, BASIC_EN16931_2P0_XSD)

          .put(ZUGFERD_2P0_BASICWL_SCHEMAS, BASICWL_MINIMUM_2P0_XSD)
          .put(ZUGFERD_2P0_MINIMUM_SCHEMAS, BASICWL_MINIMUM_2P0_XSD)

          .put(ZUGFERD_2P0_EXTENDED_SCHEMAS, EXTENDED_2P0_XSD)

          .put(ZUGFERD_1P0_SCHEMA, ZUGFERD_1P0_XSD)

          .build();

  public static final String ZUGFERD_BASE_URI = "urn:example:zugferd";
  /**
   * These are labels for the two extension-schema descriptions, one named for ZUGFeRD and one for
   * Factur-X.
   */
  public static final String ZUGFERD_SCHEMA_NAME = "ZUGFeRD PDFA Extension Schema";
  public static final String FACTURE_X_SCHEMA_NAME = "Factur-X PDFA Extension Schema";

  /**
   * These are the PDF/A namespaces for describing XMP extension schemas and their properties. They
   * must match exactly, including the trailing '#'.
   */
  public static final String PDFA_NAMESPACE = "http://www.aiim.org/pdfa/ns/schema#";
  public static final String PDFA_PROPERTY_NAMESPACE = "http://www.aiim.org/pdfa/ns/property#";

  /**
   * These field names come from the PDF/A extension-schema vocabulary: schema, namespaceURI and
   * property belong to a schema description, and name belongs to a property description.
   */
  public static final String PDFA_NAME = "name";
  public static final String PDFA_NAMESPACE_URI = "namespaceURI";
  public static final String PDFA_PROPERTY = "property";
  public static final String PDFA_SCHEMA = "schema";

  /**
   * "Text" is a PDF/A property value type and "external" a PDF/A property category, both used when
   * describing a property.
   */
  public static final String SCHEMA_TEXT = "Text";
  public static final String SCHEMA_CATEGORY_EXTERNAL = "external";

  /**
   * These description texts go with the DocumentFileName, Version and ConformanceLevel properties;
   * DocumentType gets none here.
   */
  public static final String SCHEMA_FILE_NAME_DESCRIPTION = "name of the embedded XML invoice file";
  public static final String SCHEMA_VERSION_DESCRIPTION = "The actual version of the ZUGFeRD data";
  public static final String SCHEMA_LEVEL_DESCRIPTION = "The conformance level of the ZUGFeRD data";

  /**
   * RES is resolved once, during static initialization. If getInstance throws, the class fails to
   * initialize and every member that is not a compile-time constant becomes unreachable; String
   * literals used elsewhere are inlined and still work.
   */
  public static final ResourceManager RES = ResourceManager.getInstance(ZUGFeRDPluginConstants.class, "bundle");

  /**
   * Each value is a short identifier, not display text, and has to match exactly wherever it is
   * looked up.
   */
  public static final String LANGUAGE_KEY_SET_NAMESPACE = "OptionSetZUGFeRDNamespace";
  public static final String LANGUAGE_KEY_PANEL_PLUGIN_TYPE = "PanePluginType";
  public static final String LANGUAGE_KEY_CONFIGURE_NAMESPACE = "PaneConfigureNamespace";
  public static final String LANGUAGE_KEY_ZUGFERD_NAMESPACE = "OptionZUGFeRDNamespace";
  public static final String LANGUAGE_KEY_OPTION_VALIDATE_INVOICE = "OptionValidateInvoice";
  public static final String LANGUAGE_KEY_VALIDATE_ALL_METADATA = "OptionExtractAllMetadata";
  public static final String LANGUAGE_KEY_CONFIGURE = "PaneConfigure";
  public static final String LANGUAGE_KEY_MISSING_INPUT = "MissingInput";
  public static final String LANGUAGE_KEY_MISSING_NAMESPACE = "ErrorMissingNamespace";
  public static final String LANGUAGE_KEY_WIZARD_TITLE = "WizardPanelTitle";
  public static final String LANGUAGE_KEY_WIZARD_DESCRIPTION = "WizardPanelDescription";
  public static final String LANGUAGE_KEY_PDFA1 = "OptionValidatePDFA1";
  public static final String LANGUAGE_KEY_OPTION_READ = "OptionRead";
  public static final String LANGAUGE_KEY_OPTION_WRITE = "OptionWrite";
  /**
   * Despite the OPTION_ prefix, these two and the next three hold identifiers in the style of the
   * language keys; they start with a capital letter, unlike the option keys near the top.
   */
  public static final String OPTION_MANUAL_VERSION = "OptionManualVersion";
  public static final String OPTION_AUTOMATIC_VERSION = "OptionAutomaticVersion";
  public static final String PROPERTY_MANUAL_VERSION = "ManualVersionDetection";
  public static final String VERSION_DETECTION = "PaneVersionDetection";
  public static final String LANGAUGE_KEY_ZUGFERD_VERSION = "ZugferdVersion";

  /**
   * These five component names are distinct from each other and share no value with the option or
   * language keys above.
   */
  public static final String COMPONENT_NAME_PDFA1CB = "ValidatePDFA1CheckBox";
  public static final String COMPONENT_NAME_SET_NAMESPACECB = "SetNamespaceCheckBox";
  public static final String COMPONENT_NAME_ZUGFERD_NAMESPACE_TF = "ZUGFeRDNamespace";
  public static final String COMPONENT_NAME_VALIDATE_INVOICE_READCB = "ValidateInvoiceCheckBoxRead";
  public static final String COMPONENT_NAME_EXTRACT_ALL_CB = "ExtractMetadataCheckBox";


  /**
   * The constructor is empty and private so no instance is created from outside; every member is
   * static.
   */
  private ZUGFeRDPluginConstants() {
  }
}
