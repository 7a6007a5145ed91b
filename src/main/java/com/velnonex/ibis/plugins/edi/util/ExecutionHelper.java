/*
 * Prepares the stream array that an EDI plugin module receives. It checks the property streams and
 * wraps the activity properties. It then picks a branch by module index: parse EDI, compose EDI,
 * flat file, meta, or EDIFACT enveloper. For each branch it resolves rule streams, the envelope
 * rule and XSD schemas into fixed slots: 0 properties, 1 workflow variables, 2 first rule, 3
 * enveloper, 4 first schema, and extra rules and schemas after these. With autodetect on, the
 * input text is read once and the format and rule names are detected from raw EDI or EDI-XML
 * headers; the input stream is then rebuilt from that text. Rules and schemas are passed along
 * through EDIModel wrappers over the shared pHandler. Several fields (pHandler, autodetect,
 * extendedAutodetect, myCharacterEncoding) are set in prepareStreams and read by later helpers, so
 * prepareStreams must run first on each call.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.plugins.edi.EDIXMLHandler;
import com.velnonex.ibis.plugins.edi.FormatResolverFactory;
import com.velnonex.ibis.plugins.edi.model.AutoDetectionMappings;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.resolver.EDIFactResolver;
import com.velnonex.ibis.plugins.edi.resolver.Resolver;
import com.velnonex.ibis.plugins.edi.resolver.X12Resolver;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.StAXUtils;
import com.velnonex.ibis.utils.xml.XMLSchemaGenerator;
import com.velnonex.ibis.utils.xml.XMLSchemaGeneratorFactory;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the base connector, which supplies myVersion, myModuleName and
 * initializeModuleAndWorkflowNames used when a schema file name is built from module data.
 */
public class ExecutionHelper extends IBISBaseConnector
{
    private final Logger logger = LoggerFactory.getLogger(ExecutionHelper.class);
    /**
     * Used to read and re-encode the input text during autodetection and to parse EDI-XML bytes;
     * setProperties replaces it with the model's encoding.
     */
    private String myCharacterEncoding = "ISO-8859-1";

    /**
     * Key in the activity properties that tells the executing module which directory (ediRulePath
     * or flatRulePath) holds its rules.
     */
    private static final String RULE_PATH = "rulePath";
    /**
     * Compared case-insensitively with the start of the rule file name in getEdiFormat, and
     * exactly with the Interchange format attribute in EDI-XML detection.
     */
    private static final String EDIFACT = "EDIFACT";
    private static final String X12 = "X12";

    /**
     * Replaced on every prepareStreams call; every new EDIModel built in the helpers wraps this
     * handler, so the helpers depend on prepareStreams having set it.
     */
    private IBISPluginPropertyHandler pHandler = null;

    /**
     * Both paths end with a separator, so a rule file name can be appended directly.
     */
    private final String ediRulePath;
    private final String flatRulePath;

    /**
     * Copied from the configured format in setProperties; it decides whether input is read for
     * detection and whether schema names come from rule names or from the module name.
     */
    private boolean autodetect = false;
    /**
     * When true, EDIFACT rule names also carry agency and association-assigned code, and EDI-XML
     * detection reads those attributes.
     */
    private boolean extendedAutodetect = false;

    /**
     * Filled on the first getSchemaFileName call only and kept for the life of this instance, so
     * later calls reuse the first module name even with other module data.
     */
    private String ediModuleVersion = null;
    private String ediModuleName = null;

    /**
     * @param ibisRootDirectory the IBIS root directory the rule paths are built from
     */
    public ExecutionHelper(String ibisRootDirectory)
    {
        //edi rule path
        //conf/edi/
        this.ediRulePath = ibisRootDirectory + File.separator + "conf"  + File.separator +"edi"+File.separator;

        //flat rule path
        //conf/flatfile/
        this.flatRulePath = ibisRootDirectory + File.separator + "conf"  + File.separator +"flatfile"+File.separator;

    }


    /**
     * inserts the RULE in the property message
     *
     * <p>if autodetect is true, the input message and input property message streams may be modified</p>
     *
     * @param inputMessage is the input data stream array
     * @param propertyMessage is the input property data stream array
     * @param module adapter module index
     * @param data plugin executor data if executor is not null
     * @return array of InputStreams mapped as the array of the input data and array of the input property;
     * rules and enveloper mapped to property streams
     * @throws VelnonexException
     */
    public InputStream[] prepareStreams(InputStream[] inputMessage, InputStream[] propertyMessage,  int module, PluginExecutorData data) throws VelnonexException
    {
        logger.debug("prepareStreams() for EDI modules");

        // A null array is rejected before any length check; an empty array is rejected below with
        // the same message key.
        if (propertyMessage == null)
        {
            throw new VelnonexException("MissingPropertyMessage");
        }

        // The input array is only checked for more than one stream; the branches below read
        // inputMessage[0].
        if (inputMessage.length > 1)
        {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }

        if (propertyMessage.length == 0)
        {
            throw new VelnonexException("MissingPropertyMessage");
        }

        // Wraps the first property stream; readAndCheckProperties also stamps data.lastModified
        // when it is absent.
        pHandler = readAndCheckProperties(propertyMessage[0]);

        // The model reads and writes through pHandler, so settings made here show up in the stream
        // written to slot 0 at the end.
        EDIModel model = new EDIModel(pHandler);

        // Slot 1 holds the workflow variables; their ISTagName value is passed to every repository
        // and enveloper lookup.
        IBISPropertyHandler workflowVariables = new IBISPropertyHandler(propertyMessage[1]);

        EDIFormat format;

        // Ten slots cover the single-rule layout (0 to 4); getNewPropertyMessage enlarges it when
        // autodetection finds several rules.
        InputStream[] newPropertyMessage = new InputStream[10];

        // Module 0 parses EDI, 1 composes EDI, 2 and 3 handle flat files, 4 is a meta module and 5
        // only returns the EDIFACT enveloper; any other index throws.
        switch (module)
        {
            case 0: //parse EDI
                format = model.getFormat();

                // Must precede the autodetect check, because it sets the autodetect field from the
                // format configured at the module.
                setProperties(data, model, workflowVariables, format);

                pHandler.setProperty(RULE_PATH, ediRulePath);

                if(autodetect)
                {
                    String ediData;
                    try
                    {
                        // The input stream is consumed completely here, so it is rebuilt from the
                        // same text further down.
                        ediData = IBISFileHandler.readStreamAsString(inputMessage[0], myCharacterEncoding);
                    }
                    catch (Exception e)
                    {
                        throw new VelnonexException("Can not read data input stream: ", e);
                    }

                    // The formatted text goes to format detection, which writes the detected
                    // format, rule name or rule map and delimiters into pHandler, or throws when
                    // no resolver matches.
                    prepareEDIXMLAutodetect(EDIXMLHandler.formatData(ediData, model));

                    // Re-read, because detection replaced the format held in the properties.
                    format = model.getFormat();

                    try
                    {
                        // The same encoding is used as for reading, so the next module gets the
                        // text that was examined for detection.
                        inputMessage[0] = new ByteArrayInputStream(ediData.getBytes(myCharacterEncoding));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        throw new VelnonexException("Can not read data - unsupported encoding:", e);
                    }

                    // Only enlarges the array when detection stored a rule map, for example 16
                    // slots for three rules.
                    newPropertyMessage = getNewPropertyMessage(model, newPropertyMessage);
                }

                // Fills in an UNKNOWN format from the rule file name prefix so the matching
                // enveloper is chosen next.
                format = getEdiFormat(model, format);

                // getRule must run before mapRuleStreams: for several rules it writes each rule's
                // array index into the rule map, and prepareRulesAndSchemas reads those indices.
                InputStream[] rule = getRule(model, workflowVariables);

                InputStream envRule = getEnvRule(format, workflowVariables);

                // propertyMessage[2] carries the global module data; it is only used to build a
                // schema name when autodetect is off.
                InputStream[] schema = getSchema(model, propertyMessage[2], workflowVariables);

                mapRuleStreams(newPropertyMessage, pHandler, rule, envRule, schema);

                break;
            case 1: //compose EDI
                format = model.getFormat();

                setProperties(data, model, workflowVariables, format);

                pHandler.setProperty(RULE_PATH, ediRulePath);

                if(autodetect)
                {
                    String ediData;
                    try
                    {
                        ediData = IBISFileHandler.readStreamAsString(inputMessage[0], myCharacterEncoding);
                    }
                    catch (Exception e)
                    {
                        throw new VelnonexException("Can not read data input stream: ", e);
                    }


                    // EDI-XML input is scanned for Interchange and Message headers instead of
                    // being given to an EDI resolver.
                    prepareXMLEDIAutodetect(ediData);

                    format = model.getFormat();

                    try
                    {
                        inputMessage[0] = new ByteArrayInputStream(ediData.getBytes(myCharacterEncoding));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        throw new VelnonexException("Can not read data - unsupported encoding:", e);
                    }

                    newPropertyMessage = getNewPropertyMessage(model, newPropertyMessage);
                }

                // Done after detection so a rule name found in the XML can still decide an UNKNOWN
                // format.
                format = getEdiFormat(model, format);

                mapRuleStreams(newPropertyMessage, pHandler, getRule(model, workflowVariables), getEnvRule(format, workflowVariables),
                        getSchema(model, propertyMessage[2], workflowVariables));


                break;
            // Both flat-file module indices share this branch.
            case 2: // this means FlatFile
            case 3:
                format = model.getFormat();

                // Runs with the configured format so the autodetect flag and encoding come from
                // the module settings before the format is forced to FLATFILE.
                setProperties(data, model, workflowVariables, format);

                format = EDIFormat.getFORMAT_FLATFILE();
                pHandler.setProperty(RULE_PATH, flatRulePath);

                // Stored in the model so getRule and getSchema run with the flat-file format; no
                // autodetection is done in this branch.
                model.setEDIFormat(format);
                //we do not have envelope rule in the case of FLATFILE
                mapRuleStreams(newPropertyMessage, pHandler, getRule(model, workflowVariables), null,
                        getSchema(model, propertyMessage[2], workflowVariables));

                break;
            case 4: // meta module

                // Meta modules only apply the settings; slots 2 to 4 stay null.
                format = model.getFormat();

                setProperties(data, model, workflowVariables, format);

                break;
            case 5: // EDIFACT enveloper meta module
                // setProperties is not called here, so autodetect and the encoding keep their
                // values from an earlier call on this instance.
                envRule = EDIUtils.getEDIFACTEnveloper(null);
                newPropertyMessage[2] = envRule;
                // no data stream!
                break;
            default:
                throw new VelnonexException("Cannot prepare properties for not supported module [" + module + "]!");
        }

        // no input message stream is required for meta modules

        newPropertyMessage[0] = pHandler.getInputStream();
        // Written after the switch for every module, so all property changes made while preparing
        // (rule path, autodetect flag, rule maps) are in the returned streams.
        newPropertyMessage[1] = workflowVariables.getInputStream();

        return newPropertyMessage;
    }

    /**
     * Loads the per-call settings from the model into fields shared by the other helpers.
     */
    private void setProperties(PluginExecutorData data, EDIModel model, IBISPropertyHandler workflowVariables, EDIFormat format)
    {
        // With no executor data, the model is told not to cache the rule file.
        if(data == null)
        {
            model.cacheRuleFile(false);
        }

        autodetect = format.isAUTODETECT();

        if(autodetect)
        {
            // The flag is set anew on every call. It steers branches in
            // prepareStreams, getSchema and generateSchema.
            pHandler.setProperty("use.autodetect", "true");
        }

        extendedAutodetect = model.isExtendedAutodetect();

        // The current field value is passed in, so each call's result becomes the argument of the
        // next call.
        myCharacterEncoding = model.getCharacterEncoding(myCharacterEncoding);

        if (logger.isDebugEnabled())
        {
            logger.debug("prepareStream(): workflow variables={}", workflowVariables);
        }
    }

    /**
     * Reserves two slots per rule, one for the rule and one for its schema, and ten beyond, so
     * three rules give 16 slots.
     */
    private InputStream[] getNewPropertyMessage(EDIModel model, InputStream[] newPropertyMessage)
    {
        // With no rule map, the given ten-slot array is returned as is; otherwise it is dropped,
        // which is fine because no streams were stored in it yet.
        if (model.getRuleFileMap() != null)
        {
            int size = model.getRuleFileMap().size();
            newPropertyMessage = new InputStream[2 * size + 10];
        }

        return newPropertyMessage;
    }

    /**
     * Only an UNKNOWN format is changed; the prefix test trims and upper-cases the name, so
     * "edifact-ORDERS-D-96A.xml" gives EDIFACT. A name with none of the three prefixes keeps
     * UNKNOWN.
     */
    private EDIFormat getEdiFormat(EDIModel model, EDIFormat format)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("prepareStream(): EDI format={}", format);
        }

        String file = model.getRuleFileName();

        if(format.isUNKNOWN())
        {
            if(file.trim().toUpperCase().startsWith(EDIFACT))
            {
                format = EDIFormat.getFORMAT_EDIFACT();
                model.setEDIFormat(format);
            }
            else if(file.trim().toUpperCase().startsWith(X12))
            {
                format = EDIFormat.getFORMAT_X12();
                model.setEDIFormat(format);
            }
            else if(file.trim().toUpperCase().startsWith("DATANORM"))
            {
                format = EDIFormat.getFORMAT_DATANORM();
                model.setEDIFormat(format);
            }
        }
        return format;
    }

    /**
     * checks if edi rules should be read from custom path or IBIS inner RuleCache
     * @param model
     * @param workflowVariables
     * @return
     * @throws VelnonexException
     */
    private InputStream[] getRule(EDIModel model, IBISPropertyHandler workflowVariables) throws VelnonexException
    {
        // Rules come from the custom repository path when one is set, else from the EDI data
        // facade.
        final String ruleRepositoryPath = model.getEDIRuleRepositoryPath();

        Map<String, String> ruleFiles = model.getRuleFileMap();

        InputStream[] is;

        Map<String, String> rulesModifiedMap;

        // A rule map only exists after autodetection finds several message types; each map key is
        // then loaded into its own array slot.
        if (ruleFiles != null)
        {
            rulesModifiedMap = new HashMap<>(ruleFiles.size());

            is = new InputStream[ruleFiles.size()];

            int counter = 0;

            // Starts at index 0; the loop writes each key's slot index into the map as a string.
            buildRuleDetails(model, workflowVariables, ruleRepositoryPath, ruleFiles, rulesModifiedMap, is, counter);

            // Written back so the index values reach the properties, where prepareRulesAndSchemas
            // reads them.
            model.setRuleFileMap(ruleFiles);

            model.setRuleModifiedMap(rulesModifiedMap);

            // Cleared because each rule's modified value is now kept per rule in rulesModifiedMap.
            model.setLastModified("");

            return is;
        }

        return getRulesInputStreams(model, workflowVariables, ruleRepositoryPath);
    }

    /**
     * Returns a one-element array for the single-rule case; if none of the three cases applies,
     * the element stays null.
     */
    private InputStream[] getRulesInputStreams(EDIModel model, IBISPropertyHandler workflowVariables, String ruleRepositoryPath) throws VelnonexException
    {
        InputStream[] is;
        is = new InputStream[1];

        // getRuleFile() returns RULE-File property value
        if (model.isSetRuleFile() && model.isSetRuleFileName())
        {
            // Both properties set means the RULE-File property holds the compressed rule itself; a
            // decompression failure is only logged and the slot stays null.
            String data = model.getRuleFile();
            try
            {
                is[0] = XmlUtil.decompressXML2InputStream(data);
            }
            catch (Exception t)
            {
                logger.error("Cannot decompress rule file");
            }
        }
        else if (model.isSetRuleFile()) // RULE-FileName
        {
            String ruleFile = model.getRuleFile();

            if (ruleFile == null)
            {
                throw new VelnonexException("RuleFileNameNotDefined");
            }

            getRuleFromCache(model, workflowVariables, ruleRepositoryPath, is, ruleFile);
        }
        else if (!model.isSchemaFileSet() && model.isSetRuleFileName())
        {
            // The rule file name is used only when no schema file is set at the module.
            String ruleFile = model.getRuleFileName();

            if (ruleFile == null)
            {
                throw new VelnonexException("RuleFileNameNotDefined");
            }

            getRuleFromCache(model, workflowVariables, ruleRepositoryPath, is, ruleFile);
        }
        return is;
    }

    /**
     * Fills is[0] from the repository when a repository path is set, otherwise from the data
     * facade after checking that the rule exists there.
     */
    private void getRuleFromCache(EDIModel model, IBISPropertyHandler workflowVariables, String ruleRepositoryPath, InputStream[] is, String ruleFile) throws VelnonexException
    {
        if (ruleFile.isEmpty())
        {
            // An empty name is rejected before any lookup.
            throw new VelnonexException("CannotHandleDataRuleFilePropertyNotDefined");
        }
        else
        {
            if (!ruleRepositoryPath.isEmpty())
            {
                is[0] = getStreamFromRepository(ruleRepositoryPath, ruleFile, model.isEDIRuleRepositoryPathRecursive(), getTagName(workflowVariables));
            }
            else
            {
                // A missing rule raises RuleFileDoesNotExists with the name; a failure while
                // reading it afterwards is only logged and leaves the slot null.
                if (!ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsRule(ruleFile))
                {
                    throw new VelnonexException("RuleFileDoesNotExists", ruleFile);
                }

                try
                {
                    is[0] = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleFile);

                    model.setLastModified("");
                }
                catch (Exception e)
                {
                    logger.error("getRule()", e);
                }
            }
        }
    }

    /**
     * Loads every rule named in the map into consecutive slots of is and replaces each map value
     * with its slot index.
     */
    private void buildRuleDetails(EDIModel model, IBISPropertyHandler workflowVariables, String ruleRepositoryPath, Map<String, String> ruleFiles,
                                  Map<String, String> rulesModifiedMap, InputStream[] is, int counter) throws VelnonexException
    {
        // Slot order follows the key set's iteration order; for keys A and B that order is A then
        // B, giving A=0 and B=1.
        for (String ruleFile : ruleFiles.keySet())
        {
            if (!ruleRepositoryPath.isEmpty()) // priorirty one is custom path
            {
                String tagName = getTagName(workflowVariables);
                is[counter] = getStreamFromRepository(ruleRepositoryPath, ruleFile, model.isEDIRuleRepositoryPathRecursive(), tagName);
            }
            else
            {
                if (!ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsRule(ruleFile))
                {
                    throw new VelnonexException("RuleFileDoesNotExists", ruleFile);
                }

                try
                {
                    is[counter] = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleFile);
                }
                catch (Exception e)
                {
                    logger.error("getRule()", e);
                }
            }

            // Replacing the value of a key that is already present does not change the map's
            // structure, so the key-set loop keeps running.
            ruleFiles.put(ruleFile, counter + "");
            // Each rule starts with an empty modified value.
            rulesModifiedMap.put(ruleFile, "");
            counter++;
        }
    }

    private String getTagName(IBISPropertyHandler wfVariables)
    {
        // Returns null when the workflow variables have no ISTagName; lookups are then made
        // without a tag.
        return wfVariables.getProperty("ISTagName", null);
    }

    /**
     * Picks the envelope rule for the format: ODETTE shares the EDIFACT enveloper; flat file and
     * other formats get null, which leaves slot 3 empty.
     */
    private InputStream getEnvRule(EDIFormat format, IBISPropertyHandler workflowVariables) throws VelnonexException
    {
        // enveloper
        if (format.isEDIFACT())
        {
            return EDIUtils.getEDIFACTEnveloper(getTagName(workflowVariables));
        }
        else if (format.isEDIGAS())
        {
            return EDIUtils.getEDIGASEnveloper(getTagName(workflowVariables));
        }
        else if (format.isODETTE())
        {
            return EDIUtils.getEDIFACTEnveloper(getTagName(workflowVariables));
        }
        else if (format.isX12())
        {
            return EDIUtils.getX12Enveloper(getTagName(workflowVariables));
        }
        else if (format.isDATANORM())
        {
            return EDIUtils.getDATANORMEnveloper(getTagName(workflowVariables));
        }

        return null;
    }

    /**
     * Returns one schema stream per rule, indexed like the rules, or an empty array when
     * validation is off.
     */
    private InputStream[] getSchema(EDIModel model, InputStream globalModuleDataAsXmlStream, IBISPropertyHandler workflowVariables) throws VelnonexException
    {
        Map<String, String> schemaMap = new HashMap<>();

        Map<String, String> ruleFiles = model.getRuleFileMap();

        Map<String, String> ruleMap = new HashMap<>();

        if (logger.isDebugEnabled())
        {
            logger.debug("getSchema() validate={}", model.isValidation());
        }

        if (!model.isValidation())
        {
            // The empty array makes mapRuleStreams leave slot 4 null in the single-rule case.
            return new InputStream[0];
        }

        int counter = 0;

        // For a single rule the map holds only its name with index "0"; for several rules it
        // copies the autodetected rule map.
        buildRuleMap(model, ruleFiles, ruleMap, counter);

        String ruleFileName;

        InputStream[] schemaInputStream = new InputStream[ruleMap.size()];

        for (String s : ruleMap.keySet())
        {
            ruleFileName = s;

            String schemaFileName;

            // Without autodetect a compressed schema stored at the module wins and is returned at
            // once; otherwise a name from the module name is used.
            if(!autodetect)
            {
                if (model.isSchemaFileSet()) // versuche schema zu lesen wenn gesetzt
                {
                    String schemaCompressed = getSchemaFromModule(model);

                    if(StringUtil.isSet(schemaCompressed))
                    {
                        schemaInputStream[counter] = XmlUtil.decompressXML2InputStream(schemaCompressed);
                        // Returns with only the slot at counter filled, skipping the loop's other
                        // entries and the schema map update.
                        return schemaInputStream;
                    }
                     // SCHEMA-File property set but zero length!
                    logger.warn("getSchema(): schema not properly set at module!");
                }
                else
                {
                    logger.warn("getSchema(): schema not set at module!");
                }

                // no schema set at module, generate it
                schemaFileName = getSchemaFileName(model, globalModuleDataAsXmlStream);
            }
            else
            {
                // With autodetect each rule gets its own schema named after the rule, and
                // schemaMap records the rule's array index for prepareSchemas.
                schemaFileName = getAutoDetectionSchemaFileName(model, ruleFileName);
                schemaMap.put(ruleFileName, counter + "");
                logger.debug("getSchema(): auto detection schema file name={}", schemaFileName);
            }

            getSchema(model, workflowVariables, schemaFileName, counter, schemaInputStream, ruleFileName);

            counter++;
        }

        // Without autodetect the map stays empty, so prepareSchemas maps no schema slots.
        model.setRuleSchemaMap(schemaMap);

        return schemaInputStream;
    }

    /**
     * Looks up the schema by file name in the data facade. When it is absent, the schema is
     * generated from the rule, saved under that name so later calls read it, and returned.
     */
    private void getSchema(EDIModel model, IBISPropertyHandler workflowVariables, String schemaFileName, int counter, InputStream[] schemaInputStream,
                           String ruleFileName) throws VelnonexException
    {
        if (!ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsSchema(schemaFileName))
        {
            Document schemaDocument;

            schemaDocument = generateSchema(ruleFileName, workflowVariables, model);

            try
            {
                logger.debug("getSchema(): saving schema {} to EDI facade", schemaFileName);

                ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().setSchema(schemaFileName, XmlUtil.documentToInputStream(schemaDocument));
            }
            catch (Exception e)
            {
                logger.error("getSchema(): error while saving schema!", e);
                throw new VelnonexException("Cannot set edi schema to data facade!", e);
            }

            // A second stream is made from the document because the first was handed to the facade
            // for saving.
            schemaInputStream[counter] = XmlUtil.documentToInputStream(schemaDocument);
        }
        else
        {
            try
            {
                logger.debug("getSchema(): read schema file {} from EDI facade", schemaFileName);
                schemaInputStream[counter] = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getSchema(schemaFileName);
            }
            catch (Exception e)
            {
                logger.error("getSchema(): error while reading schema!", e);
                throw new VelnonexException("Cannot get edi schema from data facade!", e);
            }
        }
    }

    /**
     * counter is only used for the single-rule entry.
     */
    private void buildRuleMap(EDIModel model, Map<String, String> ruleFiles, Map<String, String> ruleMap, int counter)
    {
        if (ruleFiles == null)
        {
            ruleMap.put(model.getRuleFileName(), counter + "");
        }
        else
        {
            ruleMap.putAll(ruleFiles);
        }
    }

    /**
     * Generates an XSD from a rule: autodetect reads the rule from the facade by name, otherwise
     * from the model's compressed rule. The generator then gets the envelope rules, no
     * annotations, and the tag attribute that matches the output tag style.
     */
    private Document generateSchema(String ruleFile, IBISPropertyHandler workflowVariables, EDIModel model) throws VelnonexException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("generateSchema()");
        }

        XMLSchemaGenerator generator;

        if(autodetect)
        {
            generator = getAutoDetectionXmlSchemaGenerator(model, ruleFile);
        }
        else
        {
            generator = getXmlSchemaGenerator(model);
        }


        if (generator != null)
        {
            prepareSchemaGeneratorWithEnveloperRule(model.getFormat(), workflowVariables, generator);

            generator.setAnnotation(false);
            String tagAttr = "xmlTag";
            // Short output tags take element names from the rule's id attribute, long tags from
            // xmlTag.
            if (model.isShortXMLOutputTags())
            {
                tagAttr = "id";
            }
            generator.setTagNameAttribute(tagAttr);
            return generator.generate();
        }
        else
        {
            // Null when the rule could not be loaded; the caller still builds a stream from it.
            return null;
        }
    }

    /**
     * Any failure to decompress or build is logged and turned into null, so generateSchema returns
     * null rather than throwing.
     */
    private XMLSchemaGenerator getXmlSchemaGenerator(EDIModel model)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getXmlSchemaGenerator()");
        }

        try
        {
            String ruleData = model.getRuleFile();
            Document doc = XmlUtil.decompressXML(ruleData);
            if (doc == null)
            {
                return null;
            }

            XMLSchemaGenerator generator = getSchemaGenerator(doc, model);
            prepareSchemaGeneratorWithQualifierDocument(model, generator);

            return generator;
        }
        catch (Exception t)
        {
            logger.error("getXmlSchemaGenerator(): Cannot decompress rule file!", t);
            return null;
        }
    }

    /**
     * Unlike the non-autodetect path, a read failure here is thrown as a VelnonexException.
     */
    private XMLSchemaGenerator getAutoDetectionXmlSchemaGenerator(EDIModel model, String ruleFile) throws VelnonexException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getAutoDetectionXmlSchemaGenerator()");
        }

        try
        {
            XMLSchemaGenerator generator = getSchemaGenerator(XmlUtil.getDocument(ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleFile)), model);
            prepareAutoDetectionSchemaGeneratorWithQualifierDocument(ruleFile, generator);
            return generator;
        }
        catch (IOException e)
        {
            logger.error("getAutoDetectionXmlSchemaGenerator()", e);
            throw new VelnonexException("Cannot init EDI schema generator!", e);
        }
    }

    /**
     * A qualifier document is optional: when the facade has none, or reading it fails, the
     * generator runs without one.
     */
    private void prepareAutoDetectionSchemaGeneratorWithQualifierDocument(String ruleFile, XMLSchemaGenerator generator)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("prepareAutoDetectionSchemaGeneratorWithQualifierDocument()");
        }

        try
        {
            if (ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsQualifier(ruleFile))
            {
                Document document = XmlUtil.getDocument(ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRuleQualifier(ruleFile));

                if (document != null)
                {
                    generator.setQualifier(document);
                }
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("prepareAutoDetectionSchemaGeneratorWithQualifierDocument(): qualifier file [{}]  does not exist!", ruleFile);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("prepareAutoDetectionSchemaGeneratorWithQualifierDocument(): Can not read qualifier document!", e);
        }
    }

    /**
     * A failure to get the model's qualifier is only logged; generation continues without it.
     */
    private void prepareSchemaGeneratorWithQualifierDocument(EDIModel model, XMLSchemaGenerator generator)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("prepareSchemaGeneratorWithQualifierDocument()");
        }

        try
        {
            Document document = model.getRuleQualifierDocument();
            if (document != null)
            {
                generator.setQualifier(document);
            }
        }
        catch (Exception t)
        {
            logger.error("prepareSchemaGeneratorWithQualifierDocument(): Can not decompress qualifier file !", t);
        }
    }

    /**
     * EDIFACT and EDIGAS both get the EDIFACT envelope rules here; ODETTE and all other formats
     * get no interchange header and no envelope rules.
     */
    private void prepareSchemaGeneratorWithEnveloperRule(EDIFormat format, IBISPropertyHandler workflowVariables, XMLSchemaGenerator generator) throws VelnonexException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("prepareSchemaGeneratorWithEnveloperRule()");
        }

        try
        {
            if (format.isEDIFACT() || format.isEDIGAS())
            {
                generator.setInterchangeHeader(true);
                InputStream edifactEnveloper = EDIUtils.getEDIFACTEnveloper(getTagName(workflowVariables));
                generator.setEnvRules(XmlUtil.getDocument(edifactEnveloper));
            }
            else if (format.isX12())
            {
                generator.setInterchangeHeader(true);
                InputStream x12Enveloper = EDIUtils.getX12Enveloper(getTagName(workflowVariables));
                generator.setEnvRules(XmlUtil.getDocument(x12Enveloper));
            }
            else if (format.isDATANORM())
            {
                generator.setInterchangeHeader(true);
                InputStream datanormEnveloper = EDIUtils.getDATANORMEnveloper(getTagName(workflowVariables));
                generator.setEnvRules(XmlUtil.getDocument(datanormEnveloper));
            }
        }
        catch (Exception t)
        {
            logger.error("prepareSchemaGeneratorWithEnveloperRule(): Can not set edi rule enveloper!", t);
            throw new VelnonexException("Cannot set edi rule enveloper!", t);
        }
    }

    /**
     * Builds "rule.<module name>-longTags.xsd" or "-shortTags"; for module name Orders with short
     * tags this gives "rule.Orders-shortTags.xsd". It returns "" when module data cannot be read.
     */
    private String getSchemaFileName(EDIModel model, InputStream globalModuleDataAsXmlStream)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getSchemaFileName()");
        }

        try
        {
            // The module data stream is only read on the first call; later calls reuse the cached
            // name.
            if (ediModuleVersion == null)
            {
                IBISPluginPropertyHandler pluginProperties = new IBISPluginPropertyHandler(model.getProperties());

                // Sets the inherited myVersion and myModuleName, which are copied just below.
                initializeModuleAndWorkflowNames(pluginProperties, globalModuleDataAsXmlStream);

                ediModuleVersion = myVersion;
                ediModuleName = myModuleName;

                if (logger.isDebugEnabled())
                {
                    logger.debug("getSchemaFileName(): version={}, module name={}", ediModuleVersion, ediModuleName);
                }
            }

            String tagExtension = "-longTags";

            if (model.isShortXMLOutputTags())
            {
                tagExtension = "-shortTags";
            }

            String schemaFileName = "rule." + ediModuleName + tagExtension + ".xsd";

            if (logger.isDebugEnabled())
            {
                logger.debug("getSchemaFileName(): schema file name={}", schemaFileName);
            }

            return schemaFileName;
        }
        catch (VelnonexException e)
        {
            logger.error("getSchemaFileName(): Cannot get EDI-XML schema!", e);
        }

        return "";
    }

    /**
     * Drops the last four characters, which are expected to be the ".xml" that
     * getAutodetectRuleFileName appends. For example, "EDIFACT-ORDERS-D-96A.xml" with short tags
     * and style 1 becomes "EDIFACT-ORDERS-D-96A-shortTags-vb.xsd".
     */
    private String getAutoDetectionSchemaFileName(EDIModel model, String ruleFile)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getAutoDetectionSchemaFileName()");
        }

        String tagExtension = "-longTags" + getSchemaStylePrefix(model);

        if (model.isShortXMLOutputTags())
        {
            tagExtension = "-shortTags" + getSchemaStylePrefix(model);
        }

        int idx = ruleFile.length() - ".xml".length();
        return ruleFile.substring(0, idx) + tagExtension + ".xsd";
    }


    /**
     * Returns "-rd" for style 0, "-vb" for style 1, and "" when no style is set or for any other
     * value.
     */
    private static String getSchemaStylePrefix(EDIModel model)
    {
        String stylePrefix = "";

        if (model.isSetGenerateSchemaStyle()) // switch the "RD|VB" only when set
        {
            int schemaStyle = model.getGenerateSchemaStyle();

            if (schemaStyle == 0) // russian doll
            {
                stylePrefix = "-rd";
            }
            else if (schemaStyle == 1) // venetian blind
            {
                stylePrefix = "-vb";
            }
        }

        return stylePrefix;
    }

    /**
     * @param model the model
     * @return the compressed schema set at the module - russian doll or venetian blind, with short or long tags
     */
    private String getSchemaFromModule(EDIModel model)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getSchemaFromModule()");
        }

        // An explicit style at the module wins: 0 selects russian doll, any other value venetian
        // blind.
        if (model.isSetGenerateSchemaStyle())
        {
            if (model.getGenerateSchemaStyle() == 0) // russian doll
            {
                return getRussianDollSchemaCompressed(model);
            }
            return getVenetianBlindSchemaCompressed(model);
        }

        // With no style set, a flat layout uses russian doll, EDIFACT and X12 use venetian blind,
        // and everything else uses russian doll.
        if (model.getLayout().isFlatLayout())
        {
            return getRussianDollSchemaCompressed(model);
        }

        if (model.getFormat().isEDIFACT() || model.getFormat().isX12())
        {
            return getVenetianBlindSchemaCompressed(model);
        }

        return getRussianDollSchemaCompressed(model);
    }

    private String getVenetianBlindSchemaCompressed(EDIModel model)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getVenetianBlindSchemaCompressed()");
        }

        if (model.isShortXMLOutputTags())
        {
            return model.getShortVenetianBlindSchemaCompressed();
        }

        return model.getLongVenetianBlindSchemaCompressed();
    }

    private String getRussianDollSchemaCompressed(EDIModel model)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getRussianDollSchemaCompressed()");
        }

        if (model.isShortXMLOutputTags())
        {
            return model.getShortRussianDollSchemaCompressed();
        }

        return model.getLongRussianDollSchemaCompressed();
    }

    /**
     * Passes the style to the factory only when the module sets one, otherwise the factory picks
     * its default.
     */
    private XMLSchemaGenerator getSchemaGenerator(Document doc, EDIModel model)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("getSchemaGenerator()");
        }

        if (model.isSetGenerateSchemaStyle()) // switch the schema style only when set at module
        {
            return XMLSchemaGeneratorFactory.getInstance(doc, model.getGenerateSchemaStyle());
        }

        return XMLSchemaGeneratorFactory.getInstance(doc);
    }

    /**
     * EDIData is raw EDI text. A resolver chosen from its content supplies the standard, the rule
     * file name(s) and the delimiters, which are written into a fresh model over pHandler.
     */
    private void prepareEDIXMLAutodetect(String EDIData) throws VelnonexException
    {
        //check for edi format
        FormatResolverFactory factory = new FormatResolverFactory(EDIData);
        Resolver resolver = factory.getFormatResolver();

        if (resolver == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("prepareEDIXMLAutodetect() can't use standard EDI resolver - it will try parse using custom setup");
            }

            // No recognizable standard stops the parse with a message key instead of falling back.
            throw new VelnonexException("CannotAutoDetectDataFormatTryCustomFormat");
        }

        EDIModel model = new EDIModel(pHandler);

        String standard = resolver.getStandard();

        if("EDIFACT".equals(standard))
        {
            EDIFactResolver edifactResolver = (EDIFactResolver) resolver;

            // must be modifiable
            Map<String, String> names = edifactResolver.getAllRuleFileNames().stream().collect(Collectors.toMap(entry -> entry, entry -> ""));

            // A map is stored only for more than one message type; a single rule goes through
            // setRuleFileName below.
            if (names.size() > 1)
            {
                model.setRuleFileMap(names);
            }
        }
        else if("X12".equals(standard))
        {
            X12Resolver x12Resolver = (X12Resolver) resolver;
            Map<String, String> names = x12Resolver.getAllRuleFileNames();

            if (names.size() > 1)
            {
                model.setRuleFileMap(names);
            }
        }
        else if("HL7".equals(standard))
        {
            // HL7 gets the configured mappings so the resolver can match a custom rule file name.
            AutoDetectionMappings mappings = model.getAutoDetectionMappings();
            resolver.setAutoDetectionMappings(mappings.getMappings(new EDIFormat(standard)));
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("standard: {}", standard);
        }

        String fileName = resolver.getMatchingMappingFileName();

        // A custom mapping name wins; otherwise the name is built from header fields, and EDIGAS
        // uses its EDIGAS version.
        if(StringUtils.isBlank(fileName))
        {
            fileName = getAutodetectRuleFileName(standard, resolver.getMessage(),
                    resolver.getVersion(),
                    resolver.getRelease(),
                    resolver.getAgency(),
                    resolver.getAssociationAssigned(), resolver.getEdigasVersion(), true);
        }

        Delimiters delimiters = resolver.getDelimiters();

        //set EDIModel
        model.setEDIFormat(new EDIFormat(standard));
        model.setRuleFileName(fileName);
        setDelimiters(model, delimiters);
    }

    /**
     * Copies delimiters by index: 0 segment, 1 element, 2 composite, 3 escape, 4 decimal, 6
     * repetition and 7 output decimal; index 5 is not read. A null object leaves the model
     * unchanged.
     */
    private void setDelimiters(EDIModel model, Delimiters delimiters) throws VelnonexException
    {
        if(delimiters != null)
        {
            String segmentDelimiter = delimiters.getDelimeter(0);
            model.setSegmentDelimiter(segmentDelimiter);

            // A segment delimiter containing a line break or NUL replaces the raw value with an
            // escaped form set just above.
            if (segmentDelimiter.contains("\n") || segmentDelimiter.contains("\r") || segmentDelimiter.contains("\0"))
            {
                model.setSegmentDelimiter(IBISUtilsHandler.quoteEscapedChars(segmentDelimiter));
            }

            model.setElementDelimiter(delimiters.getDelimeter(1));
            model.setCompositeElementDelimiter(delimiters.getDelimeter(2));
            model.setDecimalDelimiter(delimiters.getDelimeter(4));
            model.setEscapeDelimiter(delimiters.getDelimeter(3));
            model.setRepetitionDelimiter(delimiters.getDelimeter(6));
            model.setOutputDecimalDelimiter(delimiters.getDelimeter(7));
        }
    }

    /**
     * Streams through EDI-XML headers to find the standard and one rule name per distinct message
     * type. For HL7 with mappings, it also reads the MSH segment.
     */
    private void prepareXMLEDIAutodetect(String data) throws VelnonexException
    {
        EDIModel model = new EDIModel(pHandler);

        try
        {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Validation, DTD support and external entity resolution are switched off; only
            // element names and attributes are needed.
            inputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

            XMLStreamReader parser = inputFactory.createXMLStreamReader(new ByteArrayInputStream(data.getBytes(myCharacterEncoding)));

            // header values
            String fileName = "";
            String standard = "";
            final String INTERCHANGE = "Interchange";
            final String MESSAGE = "Message";

            // Rule names as keys with empty values; getRule later replaces the values with slot
            // indices.
            Map<String, String> rules = new HashMap<>();
            // Element depth: raised on each start tag and lowered on each end tag, so the
            // Interchange root is at level 1.
            int level = 0;

            // HL7 handling
            boolean useAutoDetectionMappings = !model.getAutoDetectionMappings().
                    getMappings(new EDIFormat("HL7")).isEmpty();

            // MSH segment
            String MSH_Element_Name = null;
            // Only captured for HL7 when mappings exist; it takes priority over the name built
            // from headers.
            org.w3c.dom.Document MSH_Segment = null;

            /*
                <Interchange format="EDIFACT" qualifier="UNOC">
                  <Message id="MessageGroup-0-2" type="DIPADV" version="3" release="1">

                <Interchange format="X12" qualifier="00401">
                  <Message id="MessageGroup-0" type="856" version="004010" release="" agency="">

                <Interchange format="HL7" qualifier="ADT-A08" version="2.3" encoding="UTF-8">
             */
            for (int event = parser.next(); event != XMLStreamConstants.END_DOCUMENT; event = parser.next())
            {
                switch (event)
                {
                    case XMLStreamConstants.START_ELEMENT:
                        level++;
                        String currentElement = parser.getLocalName();

                        if (INTERCHANGE.equals(currentElement))
                        {
                            // standard EDIFACT, X12, HL7
                            standard = parser.getAttributeValue(null, "format");
                        }
                        else if (MESSAGE.equals(currentElement))
                        {
                            // A Message directly under Interchange is at level 2; X12 and EDIFACT
                            // can also nest it at level 4 inside group elements.
                            if ((level == 2 || (X12.equals(standard) && level == 4)
                                    || (EDIFACT.equals(standard) && level == 4)) && standard != null)
                            {
                                // get type, version and release
                                String type = parser.getAttributeValue(null, "type");
                                String version = parser.getAttributeValue(null, "version");
                                String release = parser.getAttributeValue(null, "release");
                                String agency = "";
                                String associationAssigned = "";

                                if (extendedAutodetect)
                                {
                                    agency = parser.getAttributeValue(null, "agency");
                                    if(agency == null){
                                        agency = "";
                                    }
                                    associationAssigned = parser.getAttributeValue(null, "assoc_assigned");
                                    if(associationAssigned == null){
                                        associationAssigned = "";
                                    }
                                }

                                // isEdiXmlAdapter false makes an EDIGAS name use the version
                                // attribute.
                                fileName = getAutodetectRuleFileName(standard, type, version, release, agency, associationAssigned,"", false);

                                // ignore duplicates!, could be ...-2.xml, ...-3.xml
                                rules.put(fileName, "");
                            }
                        }
                        else if ("HL7".equals(standard) && level == 3 && useAutoDetectionMappings)
                        {
                            // get MSH segment for mapping
                            if (MSH_Element_Name == null)
                            {
                                // The MSH tag name depends on short or long output tags and is
                                // looked up once.
                                MSH_Element_Name = HL7Util.getHL7MSHXMLTagName(model.isShortXMLOutputTags());
                            }

                            if (currentElement.equals(MSH_Element_Name))
                            {
                                MSH_Segment = StAXUtils.readAsW3CDomElement(parser);
                            }
                        }
                        break;

                    case XMLStreamConstants.END_ELEMENT:
                        level--;
                        break;
                }
            }

            if (MSH_Segment != null)
            {
                logger.debug("MSH: {}", XmlW3CUtil.convertToString(MSH_Segment));
            }
            else
            {
                logger.debug("MSH is null!");
            }

            // A rule name derived from the MSH segment replaces the one from the headers; null
            // keeps the header name.
            if (MSH_Segment != null)
            {
                // priority is on custom mappings
                String detectedRuleFileName = HL7Util.detectHL7RuleNameFromMSHSegment(model, MSH_Segment);

                logger.debug("MSH: {}", detectedRuleFileName);

                if (detectedRuleFileName != null)
                {
                    fileName = detectedRuleFileName;
                }
            }

            // The detected standard is published in the properties under data.standard.
            pHandler.setProperty("data.standard", standard);

            // Two messages of the same type, version and release give one map key, so they count
            // as one rule. With no Message element the rule file name is set to "".
            if (rules.size() > 1)
            {
                model.setRuleFileMap(rules);
            }
            else
            {
                model.setRuleFileName(fileName);
            }
        }
        catch (Exception e)
        {
            logger.error("Invalid EDI-XML document: ", e);
            // Any parse or lookup error ends here; the cause is logged and a message key is
            // thrown.
            throw new VelnonexException("CannotAutodetectEDIXMLFormat");
        }
    }

    /**
     * Builds standard-type-version-release.xml, so EDIFACT, ORDERS, D, 96A gives
     * "EDIFACT-ORDERS-D-96A.xml". Extended EDIFACT appends agency and association, for example
     * "-UN-A1". EDIGAS uses type plus EDIGAS version from raw EDI, or plus version from EDI-XML.
     */
    protected String getAutodetectRuleFileName(String standard, String type, String version, String release, String agency, String associationAssigned, String edigasVersion, boolean isEdiXmlAdapter)
    {
        String fileName;
        fileName = standard + "-" + type + "-" + version + "-" + release;
        if(extendedAutodetect && standard.equals(EDIFACT))
        {
            fileName = standard + "-" + type + "-" + version + "-" + release + "-" + agency + "-" + associationAssigned;
        }
        if(isEdiXmlAdapter && standard.equals("EDIGAS"))
        {
            fileName = standard + "-" + type + "-" + edigasVersion;
        }
        else if(!isEdiXmlAdapter && standard.equals("EDIGAS"))
        {
            fileName = standard + "-" + type + "-" + version;
        }
        fileName = fileName + ".xml";

        if (logger.isDebugEnabled())
        {
            logger.debug("getAutodetectRuleFileName(): rule file={}", fileName);
        }

        return fileName;
    }


    /**
     * reads the activity properties from the property stream and sets the last modified
     * time stamp if it is not set yet
     *
     * @param is the property stream of the activity
     * @return the property handler that wraps the specified stream
     */
    private IBISPluginPropertyHandler readAndCheckProperties(InputStream is)
    {
        IBISPluginPropertyHandler propHandler = new IBISPluginPropertyHandler(is);

        String lastModified = propHandler.getProperty("data.lastModified", "");

        // Only an absent or empty value is stamped with the current time in milliseconds. This
        // goes through a model over the same handler, so the returned handler carries the stamp.
        if (StringUtil.isNotSet(lastModified))
        {
            EDIModel model = new EDIModel(propHandler);
            model.setLastModified(System.currentTimeMillis());
        }

        return propHandler;
    }


    /**
     * Slot 3 always gets the enveloper (null for flat file). A single rule goes to slot 2 with its
     * first schema, if any, in slot 4. Several rules are spread over further slots by
     * prepareRulesAndSchemas.
     */
    private void mapRuleStreams(InputStream[] streams, IBISPropertyHandler propHandler, InputStream[] rule, InputStream ruleEnv, InputStream[] schema)
    {
        streams[3] = ruleEnv;

        if (rule.length == 1)
        {
            streams[2] = rule[0];

            if (schema != null && schema.length > 0)
            {
                streams[4] = schema[0];
            }
            else
            {
                streams[4] = null;
            }
        }
        else
        {
            prepareRulesAndSchemas(streams, propHandler, rule, schema);
        }
    }

    private void prepareRulesAndSchemas(InputStream[] streams, IBISPropertyHandler propHandler, InputStream[] rule, InputStream[] schema)
    {
        // Both maps are read back from pHandler. They hold each rule's and schema's index in the
        // rule and schema arrays, written by getRule and getSchema.
        Map<String, String> ruleFiles = new EDIModel(pHandler).getRuleFileMap();
        Map<String, String> schemaFiles = new EDIModel(pHandler).getRuleSchemaMap();

        if (ruleFiles != null)
        {
            // Rules fill slot 2 first and then slots 5, 6 and on. For three rules this gives slots
            // 2, 5 and 6, which fit in the 16-slot array from getNewPropertyMessage.
            int newIndex = 2;

            for (Map.Entry<String, String> ruleEntry : ruleFiles.entrySet())
            {
                // Array index recorded by buildRuleDetails.
                int index = Integer.parseInt(ruleEntry.getValue());

                streams[newIndex] = rule[index];

                // The value now names the output slot instead of the array index; changing an
                // existing key's value does not disturb the iteration.
                ruleFiles.put(ruleEntry.getKey(), newIndex + "");

                if (newIndex == 2)
                {
                    newIndex = 5;
                }
                else
                {
                    newIndex ++;
                }
            }

            // Stores the slot numbers so a downstream module can find each rule's stream.
            new EDIModel(propHandler).setRuleFileMap(ruleFiles);

            prepareSchemas(streams, propHandler, schema, ruleFiles, schemaFiles);
        }
    }

    private void prepareSchemas(InputStream[] streams, IBISPropertyHandler propHandler, InputStream[] schema, Map<String, String> ruleFiles, Map<String, String> schemaFiles)
    {
        if (schemaFiles != null)
        {
            // Schemas fill slot 4 first and then the slots after the last rule. For three rules,
            // slot 7 follows 4 and then 8, so schemas use 4, 7 and 8.
            int start = 4;

            for (Map.Entry<String, String> entry : schemaFiles.entrySet())
            {
                int index = Integer.parseInt(entry.getValue());
                streams[start] = schema[index];

                schemaFiles.put(entry.getKey(), start + "");

                if (start == 4)
                {
                    start = ruleFiles.size() + 4;
                }
                else
                {
                    start ++;
                }
            }
        }

        if (schemaFiles != null)
        {
            // Stores the schema slot numbers in the properties as the rule slots were.
            new EDIModel(propHandler).setRuleSchemaMap(schemaFiles);
        }
    }


    /**
     * By default the path is the repository path joined with the rule name; a recursive search
     * replaces it with the path of the matching entry. The tag name is passed to repository
     * access, and I/O errors are thrown as VelnonexException.
     */
    private InputStream getStreamFromRepository(String repositoryPath, String ruleName, boolean searchRecursive, String tagName) throws VelnonexException
    {
        try
        {
            String pathWithFileName = EDIUtils.getRepositoryPathWithFileName(repositoryPath, ruleName);

            if (logger.isDebugEnabled())
            {
                logger.debug("getStreamFromRepository(): read rule from repository, path={}", pathWithFileName);
            }

            if (searchRecursive)
            {
                pathWithFileName = getPathWithFileNameRecursively(repositoryPath, ruleName, tagName);
            }


            return GenericRepositoryAccess.getInstance().getInputStream(pathWithFileName, tagName);
        }
        catch (IOException e)
        {
            logger.error("Cannot read EDI rule file from repository!", e);
            throw new VelnonexException("Cannot read EDI rule file from repository!", e);
        }
    }

    private String getPathWithFileNameRecursively(String repositoryPath, String ruleName, String tagName) throws VelnonexException
    {
        // Lists rules under the repository path recursively and returns the path of the first
        // repository entry whose file name equals ruleName exactly. With no such entry it throws.
        List<EDIRuleDetails> ediRulesDetails = EDIUtils.getEDIRuleListFromRepository(repositoryPath, ruleName, true, tagName);

        for (EDIRuleDetails ruleDetails : ediRulesDetails)
        {
            if (ruleDetails instanceof EDIRuleRepositoryDetails)
            {
                String fileName = ruleDetails.getFileName();

                if (logger.isDebugEnabled())
                {
                    logger.debug("getPathWithFileNameRecursively(): search for ruleName={}, found={}", ruleName, fileName);
                }

                if (fileName.equals(ruleName))
                {
                    return ((EDIRuleRepositoryDetails)ruleDetails).getRepositoryPath();
                }
            }
        }

        throw new VelnonexException("EDI rule file [" + ruleName + "] not found in repository path " + repositoryPath + "!");
    }
}
