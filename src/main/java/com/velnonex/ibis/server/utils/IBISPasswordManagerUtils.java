package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IBISPasswordManagerUtils {
    
    //Initializing Tracer
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPasswordManagerUtils.class );
    
    /**
     * Utility Class to Write/Read Password Manager Lists (Aliases)
     */
    IBISPasswordManagerUtils(){
        
    }
    
    /**
     * Writes a List of {@link  PasswordManagerData} to Output Stream
     *
     * @param passwordManagerList  List of {@link  PasswordManagerData}
     * @param outputStream {@link  OutputStream}
     */
    public static void writePasswordManagerLists(Collection<PasswordManagerData> passwordManagerList, OutputStream outputStream) throws VelnonexException {
        
        //Creating Root Element
        Element rootElement = DocumentHelper.createElement("IBISPasswordManager");

        // Each entry becomes a direct child of the root in the collection's iteration order; an
        // empty collection still writes an empty IBISPasswordManager root.
        for (PasswordManagerData pmData : passwordManagerList) {
            rootElement.add( pmData.asXMLElement() );
        }
        
        Document ibisPasswordManagerDoc = DocumentHelper.createDocument(rootElement);
        
        //Write Document to Output Stream
        try {
            // Any failure while serializing is logged and rethrown as VelnonexException, so callers
            // only handle that one checked type.
            XmlUtil.documentToOutputStream(ibisPasswordManagerDoc, outputStream, XmlUtil.createPrettyPrintFormat(ibisPasswordManagerDoc));
        } catch (Exception e){
            Tracer.error("writePasswordManagerLists() Exception Occurred : "+ e);
            throw new VelnonexException("Writing Password Manager Lists Failed !!", e);
        }
        
    }
    
    /**
     * Reads all IBISAlias elements of the document as {@link PasswordManagerData}
     *
     * @param pmDocument the password manager document
     * @return the aliases found in the document
     */
    public static Collection<PasswordManagerData> readPasswordManagerLists(Document pmDocument) {
        
        //Passwordmanager List of Aliases
        List<PasswordManagerData> passwordManagerList = new ArrayList<PasswordManagerData>();

        //Getting Iterator
        Iterator<Element> it = pmDocument.getRootElement().elementIterator( "IBISAlias" );
        
        //Iterating through Iterator
        while(it.hasNext()){
            Element aliasElement = it.next();
            // Only direct children of the root named IBISAlias are read, and other elements are
            // ignored. Each one is serialized back to text and parsed again; a root without
            // aliases gives an empty list.
            passwordManagerList.add(PasswordManagerData.createFromXMLString(aliasElement.asXML()));
        }
        
        return passwordManagerList;
        
    }
}
