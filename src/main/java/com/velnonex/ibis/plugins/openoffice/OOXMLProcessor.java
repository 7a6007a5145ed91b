/*
 * Turns an XML request into OpenOffice document operations and writes the modified XML back out.
 * Each child of the root must be OOWriter or OOCalc. For each one, a document is opened from an
 * embedded InputDocument or created empty, the element's children are applied as actions in order,
 * and the children are then removed. If the element has an outputFilter attribute, the document is
 * saved with that filter, Base64 encoded and added as an OutputDocument child. The current
 * document is kept in a field shared by the processing and output steps and is closed when
 * processing ends.
 */
package com.velnonex.ibis.plugins.openoffice;

import com.velnonex.ibis.plugins.openoffice.api.OOCalcDocument;
import com.velnonex.ibis.plugins.openoffice.api.OODocument;
import com.velnonex.ibis.plugins.openoffice.api.OOException;
import com.sun.star.lib.uno.adapter.ByteArrayToXInputStreamAdapter;
import com.velnonex.ibis.plugins.openoffice.api.OOSession;
import com.velnonex.ibis.plugins.openoffice.api.OOWriterDocument;
import com.velnonex.ibis.plugins.utils.IBISPluginXMLUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.Base64InputStream;
import com.velnonex.ibis.utils.io.Base64OutputStream;
import com.sun.star.awt.Size;
import com.sun.star.container.NoSuchElementException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

class OOXMLProcessor {

    private static final IBISTracer Tracer = IBISTracer.getTracer(OOXMLProcessor.class);

    private final OOSession session;
    /**
     * Set by processOOWriterElement or processOOCalcElement and read afterwards by
     * createDocumentOutputFormatAsStream, so output can only be produced after an element has been
     * processed; each new document element replaces it.
     */
    private OODocument document;

    OOXMLProcessor(OOSession session) {
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    void process(InputStream is, OutputStream os)
            throws VelnonexException, com.sun.star.uno.Exception, IOException, OOException {
        Tracer.debug("Process XML input");

        Document xmlDoc = IBISPluginXMLUtils.getDocument(is);
        //Element MUST be a OOWriter, OOCalc or any other supported office-type element

        try {

            // Root children are handled in document order; an unsupported name stops processing
            // with an exception after earlier elements have already been applied.
            for (Iterator<Element> it = xmlDoc.getRootElement().elementIterator(); it.hasNext();) {
                Element documentElement = it.next();
                if ("OOWriter".equals(documentElement.getName())) {
                    processOOWriterElement(documentElement);
                } else if ("OOCalc".equals(documentElement.getName())) {
                    processOOCalcElement(documentElement);

                } else {
                    throw new VelnonexException("Unsupported document element: " + documentElement.getName());
                }

                //check for outputFilter attribute of OODocument and add Output-Element
                if (documentElement.attributeValue("outputFilter") != null){
                    // Runs after the element's children were cleared, so the OutputDocument added
                    // here is the only child left, e.g. an OOWriter with an outputFilter and a
                    // TextInsert comes back holding just an OutputDocument with the encoded file.
                    ByteArrayOutputStream bos = createDocumentOutputFormatAsStream(documentElement.attributeValue("outputFilter"));
                    // Base64 output is made of ASCII characters, so decoding the buffer as
                    // US-ASCII gives the text to embed.
                    addOutputDocumentElementTo(documentElement, bos.toString("US-ASCII"));
                }
            }

            // The output is the parsed input document, changed in place, serialized to the
            // caller's stream.
            XMLWriter xmlWriter = new XMLWriter(os);
            xmlWriter.write(xmlDoc);
            xmlWriter.flush();
            xmlWriter.close();

        } catch(com.sun.star.lang.IllegalArgumentException ex){
            // A UNO IllegalArgumentException is rewrapped with a hint about the server version;
            // all other exceptions propagate unchanged.
            throw new VelnonexException("Maybe wrong OpenOffice server version?", ex);
        } finally {
            //close the current document -- if any
            if (document != null) {
                // Closes whatever document the field holds at this point, whether processing
                // succeeded or failed.
                document.close();
            }
        }
    }

    private void addOutputDocumentElementTo(Element documentElement, String documentContent) {
        Element out = documentElement.addElement("OutputDocument");
        out.addText(documentContent);
    }

    private ByteArrayOutputStream createDocumentOutputFormatAsStream(String filterName) throws com.sun.star.uno.Exception, VelnonexException, UnsupportedEncodingException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The document is written through a Base64OutputStream into the buffer, so the buffer
        // holds encoded text rather than raw file bytes.
        document.write(new Base64OutputStream(bos), filterName);
        return bos;
    }

    @SuppressWarnings("unchecked")
    private void processOOCalcElement(Element documentElement) throws com.sun.star.uno.Exception, IOException, OOException, VelnonexException {

        // The InputDocument text is Base64 decoded while it is read into the new Calc document.
        if (documentElement.element("InputDocument") != null) {
            document = new OOCalcDocument(session, new Base64InputStream(documentElement.element("InputDocument").getText()));
        } else {
            //create an empty document
            document = new OOCalcDocument(session);
        }

        // The loop also visits the InputDocument child, which processCalcAction skips.
        for (Object o : documentElement.elements()) {
            Element actionElement = (Element)o;
            processCalcAction(actionElement, (OOCalcDocument) document);
        }

        //finally delete the document elements
        documentElement.clearContent();
    }

    /**
     * Follows the same sequence as the Calc case: open from InputDocument or create empty, apply
     * each child in order, then clear all children.
     */
    @SuppressWarnings("unchecked")
    private void processOOWriterElement(Element documentElement) throws com.sun.star.uno.Exception, IOException, OOException, VelnonexException {

        if (documentElement.element("InputDocument") != null) {
            document = new OOWriterDocument(session, new Base64InputStream(documentElement.element("InputDocument").getText()));
        } else {
            //create an empty document
            document = new OOWriterDocument(session);
        }

        for (Object o : documentElement.elements()) {
            Element actionElement = (Element)o;
            processWriterAction(actionElement, (OOWriterDocument) document);
        }

        //finally delete the document elements
        documentElement.clearContent();
    }

    /**
     * Dispatches one action by element name, in the order the actions appear. InputDocument and
     * OutputDocument are skipped, and any name not listed here raises VelnonexException.
     */
    private void processWriterAction(Element actionElement, OOWriterDocument docWriter) throws OOException, VelnonexException, IOException, com.sun.star.uno.Exception {
        //process the List of action-elements
        //see if we know one of these
        if ("InputDocument".equals(actionElement.getName())
                || "OutputDocument".equals(actionElement.getName())) {
            //is already handled
        } else if ("BookmarkReplace".equals(actionElement.getName())){
            // The name attribute is required: selectSingleNode returns null when it is missing,
            // and getText then throws a NullPointerException.
            String markName =  actionElement.selectSingleNode("@name").getText();
            String replaceText = actionElement.getText();
            // A missing bookmark is reported as a VelnonexException that names it.
            try {
                docWriter.replaceBookmarkText(markName, replaceText);
            } catch (NoSuchElementException ex){
                throw new VelnonexException("Bookmark not found: '"+markName+"'");
            }
        } else if ("BookmarkInsert".equals(actionElement.getName())){
            docWriter.insertBookmark(actionElement.attributeValue("name"));
        } else if ("BookmarkRemove".equals(actionElement.getName())){
            docWriter.removeBookmark(actionElement.attributeValue("name"));
        } else if ("MoveCursor".equals(actionElement.getName())){
            // Boolean.valueOf turns a missing attribute into false, so selection is on only when
            // the value is "true" in any case.
            boolean withSelection = Boolean.valueOf(actionElement.attributeValue("selection")).booleanValue();
            String target = actionElement.attributeValue("target");
            if (target == null) throw new VelnonexException("Cursor target must not ne null.");

            // The target forms are "start", "end", "bookmark:<name>" and "field:<name>".
            if ("start".equals(target)){
                docWriter.moveCursorToStart(withSelection);
            } else if ("end".equals(target)){
                docWriter.moveCursorToEnd(withSelection);
            } else if (target.startsWith("bookmark:")){
                // substring(9) drops the "bookmark:" prefix, e.g. "bookmark:intro" becomes
                // "intro".
                docWriter.moveCursorToBookmark(target.substring(9), withSelection);
            } else if (target.startsWith("field:")){
                // substring(6) drops the "field:" prefix, e.g. "field:total" becomes "total".
                docWriter.moveCursorToField(target.substring(6), withSelection);
            } else {
                throw new VelnonexException("Unknown cursor target: "+target);
            }
        } else if("LineBreak".equals(actionElement.getName())) {
            docWriter.insertLineBreak();
        } else if("ParagraphBreak".equals(actionElement.getName())) {
            docWriter.insertParagraphBreak();
        } else if("PageBreak".equals(actionElement.getName())) {
            docWriter.insertPageBreak();
        } else if ("TOCInsert".equals(actionElement.getName())){
            docWriter.insertTOC();
        } else if ("TOCRefresh".equals(actionElement.getName())){
            docWriter.refreshAllTOCs();
        } else if ("Headline".equals(actionElement.getName())){
            // size is required; a missing or non-numeric value makes parseInt throw
            // NumberFormatException.
            int size = Integer.parseInt(actionElement.attributeValue("size"));
            int fontSize;
            if (actionElement.selectSingleNode("@fontSize") != null) {
                fontSize = Integer.parseInt(actionElement.selectSingleNode("@fontSize").getText());
            }  else {
                // Without a fontSize attribute, the writer's AUTO_FONT_SIZE value is passed.
                fontSize = OOWriterDocument.AUTO_FONT_SIZE;
            }
            String headLineText = actionElement.getText();
            docWriter.insertHeadline(headLineText, size, fontSize);

        } else if ("TextInsert".equals(actionElement.getName())) {
            docWriter.insert(actionElement.getText());
        } else if ("ImageInsert".equals(actionElement.getName())) {
            // -1 marks a dimension that was not given.
            int height = -1;
            int width  = -1;
            if (actionElement.selectSingleNode("@height") != null) {
                height = Integer.parseInt(actionElement.selectSingleNode("@height").getText());
            }
            if (actionElement.selectSingleNode("@width") != null) {
                width = Integer.parseInt(actionElement.selectSingleNode("@width").getText());
            }
            Size size = null;
            // A size is passed when at least one dimension is positive, and the other stays -1,
            // e.g. width="200" alone gives Size(200, -1); with neither dimension given, null is
            // passed.
            if (height > 0 || width > 0) {
                size = new Size(width, height);
            }

            // A url attribute takes precedence; otherwise the element text is decoded with
            // Encoder.decode and passed on as an image stream.
            if (actionElement.attributeValue("url") != null){
                docWriter.insertImage(new URL(actionElement.attributeValue("url")), size);
            } else {
                //encoded image in the element text
                docWriter.insertImage(new ByteArrayToXInputStreamAdapter(Encoder.decode(actionElement.getText())), size);
            }
        } else if ("Print".equals(actionElement.getName())){
            // Print options use the keys Name, Pages and Wait; Name and Pages are set only when
            // the matching attribute is present.
            Map<String, Object> options = new HashMap<String, Object>();
            if (actionElement.selectSingleNode("@printerName") != null) {
                options.put("Name", actionElement.selectSingleNode("@printerName").getText());
            }
            if (actionElement.selectSingleNode("@pages") != null) {
                options.put("Pages", actionElement.selectSingleNode("@pages").getText());
            }
            // Wait is always set to true.
            options.put("Wait", true);
            docWriter.printDoc(options);
        } else if ("RowInsertAfter".equals(actionElement.getName())) {
            // Both table and row must be present, otherwise the action is silently skipped; e.g.
            // table="0" row="2" calls insertRowUnder(0, 2).
            if ((actionElement.selectSingleNode("@table") != null)
                    && (actionElement.selectSingleNode("@row") != null)) {
                int tablePos = Integer.parseInt(actionElement.selectSingleNode("@table").getText());
                int rowPos = Integer.parseInt(actionElement.selectSingleNode("@row").getText());
                docWriter.insertRowUnder(tablePos, rowPos);
            }
        } else if ("RowRemove".equals(actionElement.getName())) {
            // The same rule applies here: without both table and row nothing is removed.
            if ((actionElement.selectSingleNode("@table") != null) && (actionElement.selectSingleNode("@row") != null)) {
                int tablePos = Integer.parseInt(actionElement.selectSingleNode("@table").getText());
                int rowPos = Integer.parseInt(actionElement.selectSingleNode("@row").getText());
                docWriter.removeRow(tablePos, rowPos);
            }
        } else if ("SetTextAtCell".equals(actionElement.getName())) {
            // The table must be numeric, while the cell position is passed on as unparsed text.
            if ((actionElement.selectSingleNode("@table") != null)
                    && (actionElement.selectSingleNode("@cell") != null)) {
                int tablePos = Integer.parseInt(actionElement.selectSingleNode("@table").getText());
                String cellPos = actionElement.selectSingleNode("@cell").getText();
                docWriter.insertTextAtCell(tablePos, cellPos, actionElement.getText());
            }
        } else {
            //unknown action element
            throw new VelnonexException("Unsupported element: " + actionElement.getName());
        }
    }

    /**
     * Accepts only InputDocument and Sheet; any other child of an OOCalc element raises
     * VelnonexException.
     */
    private void processCalcAction(Element actionElement, OOCalcDocument calc) throws OOException, VelnonexException {
        //process the List of action-elements
        //see if we know one of these
        if ("InputDocument".equals(actionElement.getName())) {
          //is already handled
        } else if ("Sheet".equals(actionElement.getName())){
            //TODO activate sheet
        } else {
          //unknown action element
          throw new VelnonexException("Unsupported element: " + actionElement.getName());
        }
    }

}
