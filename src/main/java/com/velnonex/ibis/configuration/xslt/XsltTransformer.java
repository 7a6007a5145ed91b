package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.UntypedAtomicValue;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.w3c.dom.Node;

public class XsltTransformer
{

    static final IBISTracer TRACER = IBISTracer.getTracer(XsltTransformer.class);

    public static final String TRANSFORMER_SAXON = "com.saxonica.config.EnterpriseTransformerFactory";
    public static final String TRANSFORMER_SAXON6 = "com.icl.saxon.TransformerFactoryImpl";
    public static final String TRANSFORMER_XALAN = "org.apache.xalan.processor.TransformerFactoryImpl";
    public static final String TRANSFORMER_XSLTC = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    public static final String TRANSFORMER_SAXON9 = "net.sf.saxon.TransformerFactoryImpl";

    /**
     * URI prefix for XsltVariableDocuments used as global XSLT variables (parameters).
     * The URI is only filled, as soon as an Element is set in the variableTable -
     * so String parameter values remain untouched!
     */
    public static final String DOC_URI_PREFIX_VARIABLE_DOCUMENT = "globalvar:";

    private long transformDuration;
    private long resultSize;

    /**
     * starts a transformation of the given xslt {@link Document} with the sourcePanel's
     * source {@link Document} and inserts the result into the {@link XmlPanelWithVariables} resultPanel
     *
     * @param transformerFactory
     * @param xsltScript
     * @param sourcePanel
     * @param debugger
     * @param resultPanel
     * @throws TransformerException
     */
    public void transform(final TransformerFactory transformerFactory,
            final Document xsltScript,
            final XmlPanelWithVariables sourcePanel,
            XsltDebugger debugger,
            final XmlPanelWithVariables resultPanel) throws TransformerException
    {
        final Document sourceDocument = sourcePanel.getXmlPanel().getDocument();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Result resultTarget = new StreamResult(baos);

        // These attributes are set on the factory before newTransformer, so they apply to the
        // stylesheet compiled next.
        if (debugger != null && (TRANSFORMER_SAXON.equals(transformerFactory.getClass().getName())
                || TRANSFORMER_SAXON9.equals(transformerFactory.getClass().getName())))
        {
            transformerFactory.setAttribute("http://saxon.sf.net/feature/traceListener", new SaxonTraceListener());
            transformerFactory.setAttribute("http://saxon.sf.net/feature/optimizationLevel", "0");
        }

        final Transformer transformer = transformerFactory
                .newTransformer(new StreamSource(new StringReader(
                        xsltScript.asXML())));

        // process work flow variables
        setTransformerParams(transformerFactory, transformer, xsltScript, sourcePanel.getVariableInstanceTable());

        DocumentSource sourceTarget = null;
        // A null source is replaced by an empty document, so the stylesheet still runs without an
        // input.
        final Document documentSafeRef = sourceDocument == null ? DocumentHelper.createDocument() : sourceDocument;
        sourceTarget = new DocumentSource(documentSafeRef);

        // This stores all output documents, e.g. for xsl:result-document elements.
        final HashMap<String, ByteArrayOutputStream> outputs = new HashMap<String, ByteArrayOutputStream>();
        // This must be installed before transform() runs, or result-document output never reaches
        // the outputs map. It throws if a listed factory yields a transformer that is not Saxon's
        // TransformerImpl, and then no transformation takes place.
        setOutputUriResolverForWritingOutputWFVariables(transformer, transformerFactory, outputs);

        final IBISPropertyHandler wfVariables = new IBISPropertyHandler();

        // This holds the start time until the finally block replaces it with the elapsed
        // milliseconds.
        this.transformDuration = System.currentTimeMillis();
        try
        {
            // strange exception about the uri is malformed
            try
            {
                // A StreamResult built over a stream has no system id. A file URI for "temp" in
                // the working directory gives the principal result a base URI, while the output
                // itself still goes to baos.
                if (resultTarget.getSystemId() == null)
                {
                    String systemId = new File("temp").toURI().toURL().toExternalForm();
                    ((StreamResult) resultTarget).setSystemId(systemId);
                }

                transformer.transform(sourceTarget, resultTarget);
                // Only the principal output is counted, not result documents. After a failure the
                // previous size remains.
                this.resultSize = baos.size();
                writeFromOutputsToWFVariables(outputs, wfVariables);
            }
            catch (OutOfMemoryError | MalformedURLException e)
            {
                // free memory!
                resultTarget = null;
                sourceTarget = null;

                baos.reset();
                Runtime.getRuntime().gc();

                IBISConfigurationSuite.handleOOM();

            }
        }
        finally
        {
            // This provides the result set even if an error occured
            this.transformDuration = System.currentTimeMillis()
                    - this.transformDuration;

            // Parameter values are released here, including W3C trees built from element
            // variables.
            transformer.clearParameters();

            IBISConfigurationSuite.longRunner(false, true);

            // setResult updates Swing panels, so it must run on the event dispatch thread. It runs
            // from finally, so the panel shows whatever output exists even when the transformation
            // throws.
            if (SwingUtilities.isEventDispatchThread())
            {
                setResult(xsltScript, resultPanel, baos, wfVariables);
            } else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setResult(xsltScript, resultPanel, baos, wfVariables);
                    }
                });
            }
        }
    }


    /**
     * sets a OutputUriResolver at the current transformer, so that the written output documents
     * of xsl:result-document elements are stored in the provided <code>outputs</code> map (mapping
     * the id of the output to the stored document content)
     *
     * @param transformer        the current transformer
     * @param transformerFactory the transformer factory
     * @param outputs            this map will be filled with the id of an output document (e.g. the uri) as key, and the written document
     *                           content as value. this map is empty before the transformation process and filled during the transformation process sequentially
     * @throws TransformerException
     */
    private void setOutputUriResolverForWritingOutputWFVariables(Transformer transformer, TransformerFactory transformerFactory, final HashMap<String, ByteArrayOutputStream> outputs) throws TransformerException
    {
        if (transformerFactory.getClass().getName().equals(TRANSFORMER_SAXON)
                || isLegacyProcessor(transformerFactory.getClass().getName()))
        {
            if (transformer instanceof TransformerImpl)
            {
                TransformerImpl saxon9Transformer = (TransformerImpl) transformer;
                saxon9Transformer.getUnderlyingController()
                        .setOutputURIResolver(new OutputURIResolver()
                        {
                            @Override
                            public OutputURIResolver newInstance()
                            {
                                // Returning this keeps a single resolver, so every result document
                                // lands in the same outputs map.
                                return this;
                            }

                            @Override
                            public Result resolve(String href, String base)
                                throws XPathException
                            {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                // The key is the URL-decoded href. If two result documents decode
                                // to the same href, the later stream replaces the earlier one in
                                // the map.
                                String hrefWithoutQuery = StringUtil.urlDecodeUTF8(href);
                                outputs.put(hrefWithoutQuery, baos);

                                Result result;
                                result = new StreamResult(baos);
                                return result;
                            }

                            // The stream is deliberately left open. Its bytes are read from the
                            // map after transform() returns.
                            @Override
                            public void close(Result result)
                                throws XPathException
                            {
                            }
                        });
            } else
            {
                throw new TransformerException(
                        "Transformer is not an instance of TransformerImpl.");
            }
        }
        // TODO: do it for other processors as well!

    }

    /**
     * writes all xsl:result-document elements into *double curly bracket* processor properties
     *
     * @param outputs     the map containing the id of the output document (uri) and its content
     * @param wfVariables the processor variables which will be filled sequentially
     */
    private void writeFromOutputsToWFVariables(HashMap<String, ByteArrayOutputStream> outputs, final ISProperties wfVariables) {
        // Each result document becomes one variable. Parseable XML is stored as an XmlDocument,
        // and anything else is stored as UTF-8 text.
        if (outputs != null && !outputs.isEmpty()) {
            for (Map.Entry<String, ByteArrayOutputStream> outputEntry : outputs.entrySet())
            {
                try 
                {
                    Document document = XmlUtil.getDocument(outputEntry.getValue().toByteArray());
                    wfVariables.setProperty(outputEntry.getKey(), document.asXML(), "XmlDocument");
                } 
                catch (VelnonexException e) 
                {
                    wfVariables.setProperty(outputEntry.getKey(), getByteArrayOutputStreamString(outputEntry.getValue()));
                }
            }
        }
    }

    private static String getByteArrayOutputStreamString(ByteArrayOutputStream baos)
    {
        try
        {
            return baos.toString("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            // UTF-8 is always supported by Java, so this branch does not occur in practice.
            return "";
        }
    }

    /**
     * displays the transformation result. this is the endpoint of the process
     * and therefore, this block needs to be surrounded with a try-catch block for out of memory handling
     *
     * @param xsltScript
     * @param resultPanel
     * @param transformedOutputStream
     * @param wfVariables
     */
    private void setResult(Document xsltScript, XmlPanelWithVariables resultPanel, final ByteArrayOutputStream transformedOutputStream, final IBISPropertyHandler wfVariables)
    {
        try
        {
            // The output is treated as XML only for method='xml' or when there is no xsl:output at
            // all. An xsl:output without a method attribute, or a stylesheet root not written with
            // the xsl prefix, falls back to plain text.
            final boolean outputAsXml = xsltScript.matches("/xsl:stylesheet/xsl:output/@method='xml' or /xsl:stylesheet[not(xsl:output)]");

            boolean resultXmlParsingSuccessful = false;
            if (outputAsXml)
            {
                byte[] documentAsByte = transformedOutputStream.toByteArray();
                try
                {
                    final Document document = XmlUtil.getDocument(documentAsByte);
                    resultPanel.getXmlPanel().setDocument(document);
                    resultXmlParsingSuccessful = true;
                } catch (VelnonexException ignored) { }
            }
            if (!resultXmlParsingSuccessful)
            {
                try
                {
                    // The principal output is decoded with the server encoding, while result
                    // documents that fail to parse are decoded as UTF-8.
                    resultPanel.getXmlPanel().setData(transformedOutputStream.toString(ServerConfiguration.getServerEncoding()), MimeTypes.textMimeType);
                } catch (UnsupportedEncodingException e2)
                {
                    TRACER.log(e2);
                }
            }

            // The variable panel is shown only when at least one result document was produced.
            if (!wfVariables.isEmpty())
            {
                resultPanel.hideVariablePanel(false);
                resultPanel.getVariableInstanceTable().initialize(wfVariables);
            } else
            {
                resultPanel.hideVariablePanel(true);
                resultPanel.getVariableInstanceTable().clear();
            }
        } catch (OutOfMemoryError e3)
        {
            transformedOutputStream.reset();
            resultPanel.getXmlPanel().clear();
            resultPanel.hideVariablePanel(true);
            resultPanel.getVariableInstanceTable().clear();

            SwingUtilities.invokeLater(new Runnable()
            {

                @Override
                public void run()
                {
                    IBISConfigurationSuite.handleOOM();
                }
            });
        }

    }

    /**
     * Warnings are ignored, while errors and fatal errors are rethrown so that processing stops at
     * the first one.
     */
    public static class FatalListener implements ErrorListener
    {

        /**
         * Warning. Nothing happens, dummy implementation.
         */
        @Override
        public void warning(final TransformerException exception)
        {
            //Warning: Does not cause the XSLT processor to terminate an operation.
            return;
        }

        /**
         * Rethrows the error.
         */
        @Override
        public void error(final TransformerException exception) throws TransformerException
        {
            //In orde to be able to abandon processing on an error, exceptions are rethrown.
            throw exception;
        }

        /**
         * Fatal error. Rethrows the error.
         */
        @Override
        public void fatalError(final TransformerException exception) throws TransformerException
        {
            throw exception;
        }
    }

    /**
     * Adds the values of the variable table as parameters to the transformer. Only the parameters declared
     * in the script are added, or all variables if the script imports or includes other scripts.
     *
     * @param transformerFactory
     * @param transformer
     * @param scriptDocument     this can be null, in which case no parameters are added
     * @param variableInstanceTable
     */
    public static void setTransformerParams(TransformerFactory transformerFactory, Transformer transformer, Document scriptDocument, VariableInstanceTable variableInstanceTable)
    {
        // Without a variable table, no parameters are set.
        if (variableInstanceTable == null)
        {
            return;
        }

        Map<String, Object> variables = variableInstanceTable.getValueMapWithoutPasswords();
        List<String> paramNamesToAdd = new ArrayList<String>();

        if(scriptDocument != null)
        {
            // Parameters declared in imported or included scripts cannot be seen here, so every
            // variable is passed.
            if(XsltUtil.containsImportsOrIncludes(scriptDocument))
            {
                // this is needed because we have no information about
                // the complete set of global variable names specified in imported or included sub-scripts
                paramNamesToAdd.addAll(variables.keySet());
            }
            else
            {
                Element root = scriptDocument.getRootElement();
                // Only direct children of the root named "param" count, and entries without a name
                // attribute are skipped.
                List<org.dom4j.Element> params = root.elements("param");
                for (org.dom4j.Element param : params)
                {
                    String key = param.attributeValue("name");
                    if(key != null)
                    {
                        paramNamesToAdd.add(key);
                    }
                }
            }
        }

        // Examine each entry in the variable table
        for(String param : paramNamesToAdd)
        {
            Object value = variables.get(param);
            // Variables without a value are not set, so the stylesheet's default for that
            // parameter applies.
            if(value == null)
            {
                continue;
            }
            else if (value instanceof Element)
            {
                Element elementValue = (Element) value;
                addParamWithElementValue(param, elementValue, transformerFactory, transformer);
            }
            else
            {
                addParamWithSimpleValue(param, value, transformerFactory, transformer);
            }
        }
    }

    /**
     * replace transformer.setParameter(param, value);
     *
     * for some versions of saxon, the parameter value needs to be wrapped
     * as an untyped atomic value.
     *
     * @param key the parameter name
     * @param value  the parameter value
     * @param transformerFactory the current transformer factory
     * @param transformer the current transformer
     */
    private static void addParamWithSimpleValue(String key, Object value,
                                                TransformerFactory transformerFactory,
                                                Transformer transformer) {
        //saxon and the legacy processors
        if (TRANSFORMER_SAXON.equals(transformerFactory.getClass().getName())
                || isLegacyProcessor(transformerFactory.getClass().getName()))
        {
            // Saxon-family factories get an untyped atomic built from toString(). For example, the
            // Integer 5 becomes the untyped string "5".
            transformer.setParameter(key, new UntypedAtomicValue(value.toString()));
        }
        //all other processors
        else
        {
            // Other factories receive the raw variable object.
            transformer.setParameter(key, value);
        }
    }

    /**
     * adds the element as a W3C node parameter; its owner document is
     * located at "globalvar:" followed by the parameter name.
     *
     * @param key
     * @param element the current element to add
     * @param factory
     * @param transformer
     */
    private static void addParamWithElementValue(String key, Element element, TransformerFactory factory, Transformer transformer) {
        // Element values reach only Saxon-family factories. For all others, the parameter is not
        // set.
        if(isLegacyProcessor(factory.getClass().getName()) || TRANSFORMER_SAXON.equals(factory.getClass().getName()))
        {
            Node paramValueW3cNode = XmlW3CUtil.convertFrom(element, true);
            if(paramValueW3cNode != null)
            {
                // The owner document becomes identifiable by its URI. For example, key "order"
                // gives "globalvar:order".
                paramValueW3cNode.getOwnerDocument().setDocumentURI(DOC_URI_PREFIX_VARIABLE_DOCUMENT + key);
                transformer.setParameter(key, paramValueW3cNode);
            }
        }
        // TODO: do it for other processors as well!
    }

    /**
     * This returns the elapsed milliseconds of the last transform, measured even when it failed.
     */
    public long getLastDuration()
    {
        return this.transformDuration;
    }

    /**
     * This returns the byte count of the principal output from the last transform that completed.
     */
    public long getSize()
    {
        return this.resultSize;
    }

    /**
     * checks whether the transformerFactoryName matches one of these processors
     * @param transformerFactoryName
     * @return true if it is one of the legacy processors
     */
    public static boolean isLegacyProcessor(String transformerFactoryName)
    {
        // The Saxon 9 factory counts as legacy here, while the Saxon EE factory is checked
        // separately by its callers.
        return TRANSFORMER_SAXON6.equals(transformerFactoryName) || TRANSFORMER_XALAN.equals(transformerFactoryName)
                || TRANSFORMER_XSLTC.equals(transformerFactoryName) || TRANSFORMER_SAXON9.equals(transformerFactoryName);

    }
}
