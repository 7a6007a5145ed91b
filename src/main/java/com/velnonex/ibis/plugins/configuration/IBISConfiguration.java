/*
 * Reads the whole first input message into memory and then takes one of three paths. If the module
 * property Operation equals getDataStreamSize, ignoring case, the input's byte count is stored as
 * a workflow system property and the input is passed through unchanged. If the input's root is
 * ISConfiguration, it is checked against the bundled schema and unmarshalled into a model. One
 * processor is then built per Operation element, and their responses are joined into a single
 * output. Otherwise every module property is copied into the system properties and the input is
 * passed through unchanged. Only the first and last paths write system properties to the second
 * property output.
 */
package com.velnonex.ibis.plugins.configuration;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.configuration.model.ISConfigurationModel;
import com.velnonex.ibis.plugins.configuration.model.ISConfigurationResponse;
import com.velnonex.ibis.plugins.configuration.model.ISConfigurationResponses;
import com.velnonex.ibis.plugins.configuration.model.OperationType;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.ISConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.ISConfigurationProcessorFactory;
import com.velnonex.ibis.plugins.edi.util.ReadWriteFileLockHandler;
import com.velnonex.ibis.plugins.edi.util.ReadWriteFileLockHandlerFactory;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.JAXBUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.validation.Schema;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * Plugin that executes IS configuration requests (an 'ISConfiguration' document with one or more operations).
 * With the module property 'Operation' set to 'getDataStreamSize' it instead writes the size of the input
 * message to the workflow system property 'ISDataStreamSize' and passes the input through unchanged.
 */
public class IBISConfiguration implements I_IBISPluginInterface, I_IBIS_ModuleVariablesInfoProvider {

    private final static IBISTracer Tracer = IBISTracer.getTracer(IBISConfiguration.class);
    /**
     * Serves two purposes: it is the key the size is written under, and it is the module variable
     * advertised to callers.
     */
    private static final String PROPERTY_KEY_IS_DATA_STREAM_SIZE = "ISDataStreamSize";
    private static final String OPERATION_GET_DATA_STREAM_SIZE = "getDataStreamSize";

    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
            OutputStream[] propertyOutputMessages) throws VelnonexException {
        // Index 0 holds the payload for both input and output, while propertyMessages[0] holds
        // module properties and [1] holds workflow system properties. The input is buffered
        // because it is either echoed back or parsed.
        byte[] input = getInputAsBytes(inputMessages[0]);
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
        IBISPropertyHandler systemPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);

        // The size check runs before any XML parsing, so a size request does not need an XML
        // payload.
        if (isDataStreamSizeRequest(propertyHandler)) {
            writeDataStreamSizeToPropertyHandler(input, systemPropertyHandler);
            // System properties are saved before the payload is echoed to the output stream.
            systemPropertyHandler.save(propertyOutputMessages[1]);
            writeBytesToOutput(input, outputMessages[0]);
            return;
        }

        Document inputDocument = XmlUtil.getDocument(input);
        if (isISConfigurationRequest(inputDocument)) {
            // a request that breaks model/configuration.xsd is refused before any operation runs
            validateInputAgainstSchema(inputDocument);
            executeISConfigurationRequest(outputMessages[0], propertyHandler, systemPropertyHandler, inputDocument);
        } else {
            setModulePropertiesAsWorkflowSystemProperties(outputMessages[0], propertyOutputMessages[1], input, propertyHandler,
                    systemPropertyHandler);
        }
    }

    /**
     * Compares the root's local name in exact case, so a root such as isconfiguration falls
     * through to the property-copy path.
     */
    private boolean isISConfigurationRequest(Document document) {
        Element rootElement = document.getRootElement();

        return rootElement != null && rootElement.getName().equals("ISConfiguration");
    }

    @Deprecated
    private void setModulePropertiesAsWorkflowSystemProperties(OutputStream outputMessage, OutputStream propertyOutputMessage,
            byte[] input, IBISPropertyHandler propertyHandler, IBISPropertyHandler systemPropertyHandler) {
        if (Tracer.isDebugEnabled())
            Tracer.debug("Set all module properties as workflow system properties!");

        // Keys and values are cast to String, so a non-String entry would raise ClassCastException
        // partway through the copy.
        Set<Map.Entry<Object, Object>> moduleProperties = propertyHandler.toProperties().entrySet();
        for (Map.Entry<Object, Object> moduleProperty : moduleProperties) {
            String name = (String) moduleProperty.getKey();
            String value = (String) moduleProperty.getValue();
            systemPropertyHandler.setProperty(name, value);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("systemPropertyHandler: name=" + name + ", value=" + value);
            }
        }
        systemPropertyHandler.save(propertyOutputMessage);
        writeBytesToOutput(input, outputMessage);
    }

    /**
     * Any exception is routed to processException. This covers processor creation, the login check
     * and each operation. The responses are written only after every operation succeeds, so
     * results from earlier operations are lost when a later one fails.
     */
    private void executeISConfigurationRequest(OutputStream outputMessage, IBISPropertyHandler propertyHandler,
            IBISPropertyHandler systemPropertyHandler, Document inputDocument) throws VelnonexException {
        try {
            ISConfigurationResponses responses = processOperations(inputDocument, propertyHandler, systemPropertyHandler);
            writeResponseToOutput(responses, outputMessage);
        } catch (Exception e) {
            Tracer.error("Error occurred while executing IS Configuration Request", e);
            processException(e, inputDocument, outputMessage);
        }
    }

    /**
     * An VelnonexException becomes one error response, attributed to the first Operation element
     * whichever operation failed. Any other exception is rethrown wrapped, and no response is
     * written.
     */
    private void processException(Exception e, Document inputDocument, OutputStream outputMessage) throws VelnonexException {
        if (e instanceof VelnonexException) {
            ISConfigurationResponses responses = new ISConfigurationResponses();
            // The first Operation element is used whichever operation failed. If the document has
            // no Operation, the response is built with null.
            ISConfigurationResponse response = new ISConfigurationResponse(getOperationElement(inputDocument, 1));
            response.setError(e);
            responses.addProcessResponse(response);
            writeResponseToOutput(responses, outputMessage);
            return;
        }

        // A non-VelnonexException propagates to the caller, and the output stream is left
        // unwritten.
        throw new VelnonexException("", e);
    }

    private ISConfigurationResponses processOperations(Document input, IBISPropertyHandler propertyHandler,
            IBISPropertyHandler systemPropertyHandler) throws Exception {
        ISConfigurationResponses responses = new ISConfigurationResponses();

        // All processors are built and login-checked before any of them runs. For example, a
        // failed login for the third operation stops the first and second from running.
        List<ISConfigurationProcessor> processors = createAndInitializeProcessors(input, propertyHandler, systemPropertyHandler);
        for (ISConfigurationProcessor processor : processors) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("processOperation(): " + processor);
            }
            // Responses are added in the same order as the operations.
            ISConfigurationResponse processResponse = processor.process();
            responses.addProcessResponse(processResponse);
        }
        return responses;
    }

    /**
     * Builds the processors in document order, one per operation. The factory picks each type, and
     * each one receives its XML element, the shared model and both property handlers. The login
     * check runs immediately after initialisation, so it sees a fully set-up processor.
     */
    protected List<ISConfigurationProcessor> createAndInitializeProcessors(Document document, IBISPropertyHandler modulePHandler,
            IBISPropertyHandler systemPHandler) throws VelnonexException {
        ISConfigurationModel model = createModel(document);

        List<OperationType> operations = model.getOperation();
        List<ISConfigurationProcessor> processorList = new ArrayList<ISConfigurationProcessor>(operations.size());

        for (int i = 0; i < operations.size(); i++) {
            OperationType operation = operations.get(i);
            ISConfigurationProcessor processor = createProcessor(operation);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("createAndInitializeProcessors(): operation=" + operation.getName() + ", use=" + processor);
            }
            // XPath positions start at 1, so list index 0 maps to Operation[1]. This assumes the
            // model lists operations in document order.
            Element operationElement = getOperationElement(document, i + 1);
            initializeProcessor(operationElement, modulePHandler, systemPHandler, model, processor);
            // check the client login before any operation is processed
            testIBISClientConnection(processor);
            processorList.add(processor);
        }
        return processorList;
    }

    private Element getOperationElement(Document document, int operation) {
        Element element = document.getRootElement();
        // The path is absolute, so the element is found whatever the context node is.
        String xPath = "/ISConfiguration/Operation[" + operation + "]";

        return (Element) element.selectSingleNode(xPath);
    }

    private ISConfigurationProcessor createProcessor(OperationType operation) throws VelnonexException {
        return ISConfigurationProcessorFactory.getInstance(operation);
    }

    private void initializeProcessor(Element operationElement, IBISPropertyHandler modulePHandler,
            IBISPropertyHandler systemPHandler, ISConfigurationModel model, ISConfigurationProcessor processor) {
        // Every processor receives the same model and the same two handlers, so a property change
        // made by one operation is visible to later ones.
        processor.setRequest(operationElement);
        processor.setModel(model);
        processor.setModulePropertyHandler(modulePHandler);
        processor.setSystemPropertyHandler(systemPHandler);
    }

    /**
     * The client returned by getIBISClient is discarded. The call is made only for login-capable
     * processors, so any exception it throws aborts the request before any operation runs.
     */
    void testIBISClientConnection(ISConfigurationProcessor processor) throws VelnonexException {
        if (processor instanceof AbstractISConfigurationProcessor
                && ((AbstractISConfigurationProcessor) processor).canLoginWithIBISClient()) {
            ((AbstractISConfigurationProcessor) processor).getIBISClient();
        }
    }

    void validateInputAgainstSchema(Document document) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("validateInputAgainstSchema()");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Loaded from the classpath relative to this class's package. If the resource is missing,
        // validation is skipped, with only a debug trace.
        InputStream schemaStream = IBISConfiguration.class.getResourceAsStream("model/configuration.xsd");
        if (schemaStream != null) {
            try {
                ReadWriteFileLockHandler instance = ReadWriteFileLockHandlerFactory.getInstance();
                List<InputStream> xsdStreams = new ArrayList<InputStream>(1);
                xsdStreams.add(schemaStream);
                Schema schema = instance.compileSchema(xsdStreams);
                // The validator writes its messages into baos, and they become the exception
                // detail, decoded as UTF-8.
                if (!Validator.validate(document, baos, schema)) {
                    String error = StringUtil.createStringUTF8(baos.toByteArray());
                    throw new VelnonexException("Input document has no valid structure!", error);
                }
            } catch (SAXException e) {
                // Schema compilation and parse failures are wrapped in VelnonexException. That
                // exception is thrown before the try in executeISConfigurationRequest, so it
                // reaches the caller instead of becoming an error response.
                throw new VelnonexException("", e);
            } finally {
                // Both streams are closed on every outcome, including a validation failure.
                IOUtils.closeQuietly(baos);
                IOUtils.closeQuietly(schemaStream);
            }
        } else {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("validateInputAgainstSchema(): IBISConfiguration schema for validation not found!");
            }
        }
    }

    private ISConfigurationModel createModel(Document document) throws VelnonexException {
        // Maps the whole dom4j document onto the model through JAXB. Its operation list drives how
        // many processors are built.
        return JAXBUtil.deserializeDom4JDocumentToObject(document, ISConfigurationModel.class);
    }

    private void writeResponseToOutput(ISConfigurationResponses responses, OutputStream outputMessage) {
        byte[] bytes = responses.getBytes();
        writeBytesToOutput(bytes, outputMessage);
    }

    /**
     * Write failures are only traced, not rethrown. The stream is closed in every case, so each
     * output stream is written exactly once.
     */
    private void writeBytesToOutput(byte[] bytes, OutputStream outputMessage) {
        try {
            outputMessage.write(bytes);
            outputMessage.flush();
        } catch (IOException e) {
            Tracer.error("writeBytesToOutput()", e);
        } finally {
            IOUtils.closeQuietly(outputMessage);
        }
    }

    private void writeDataStreamSizeToPropertyHandler(byte[] input, IBISPropertyHandler handler) {
        // The key is formed by joining three parts with "@@@". Its property is removed from the
        // system properties before the size is recorded.
        handler.removeProperty("ISCurrentLogin" + "@@@" + "InternCall");
        // Stores the byte length of the buffered input, for example 2048 for a 2048-byte message,
        // whatever its encoding.
        handler.setProperty(PROPERTY_KEY_IS_DATA_STREAM_SIZE, input.length);
    }

    private boolean isDataStreamSizeRequest(IBISPropertyHandler propertyHandler) {
        // The default of "" makes a missing property count as a blank name, which is not a size
        // request.
        String operationName = propertyHandler.getProperty("Operation", "");

        if (StringUtils.isNotBlank(operationName))
            return operationName.equalsIgnoreCase(OPERATION_GET_DATA_STREAM_SIZE);

        return false;
    }

    private byte[] getInputAsBytes(InputStream inputMessage) throws VelnonexException {
        try {
            return IBISUtilsHandler.readStream(inputMessage).toByteArray();
        } catch (IOException e) {
            Tracer.error("getInputAsBytes()", e);
            throw new VelnonexException("", e);
        }
    }

    //
    // IBIS MODULE VARIABLES/PROPERTIES SECTION
    //

    @Override
    public Set<String> getModuleVariableNames() {
        // Lists the one variable this plugin can produce, whatever operation is configured.
        Set<String> varNames = new HashSet<String>();
        varNames.add(PROPERTY_KEY_IS_DATA_STREAM_SIZE);

        return varNames;
    }

    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
        // The variable is offered only when the module properties select the size operation.
        // Otherwise an empty, immutable list is returned.
        if (isDataStreamSizeRequest(moduleProperties)) {
            List<IBISModuleVariableInfo> variables = new ArrayList<IBISModuleVariableInfo>(1);
            variables.add(new IBISModuleVariableInfo(PROPERTY_KEY_IS_DATA_STREAM_SIZE));

            return variables;
        }

        return Collections.<IBISModuleVariableInfo> emptyList();
    }
}
