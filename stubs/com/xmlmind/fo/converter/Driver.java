// Stand-in for XMLmind's FO converter (com.xmlmind.fo.converter.Driver), which no package registry serves: converts
// XSL-FO to the asked output format by handing on to the served Apache FOP, which writes RTF; formats FOP does not
// write (WML, DOCX, ODT) fail with an IOException that names the stand-in.
package com.xmlmind.fo.converter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.xml.sax.InputSource;

public class Driver {
    private final Properties properties = new Properties();
    private InputSource input;
    private OutputStream output;

    public void setProperty(String name, String value) { properties.setProperty(name, value); }
    public void setInput(InputSource input) { this.input = input; }
    public void setOutput(OutputStream output) { this.output = output; }

    public void convert() throws Exception {
        if (input == null || output == null) throw new IllegalStateException("Input and output must be set before converting");
        String format = properties.getProperty("outputFormat", "rtf");
        if (!"rtf".equalsIgnoreCase(format)) {
            throw new IOException("Output format " + format + " is not available: the XMLmind FO converter is a stand-in here that writes RTF only (through Apache FOP)");
        }
        String base = properties.getProperty("baseURL");
        URI baseUri = base == null ? new File(".").toURI()
                : base.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*") ? URI.create(base.endsWith("/") ? base : base + "/")
                : new File(base).toURI();
        FopFactory factory = FopFactory.newInstance(baseUri);
        // Output comes from FOP's RTF renderer, so the RTF can differ in layout from what the
        // XMLmind converter writes with its own engine.
        Fop fop = factory.newFop(MimeConstants.MIME_RTF, output);
        Transformer identity = TransformerFactory.newInstance().newTransformer();
        identity.transform(new SAXSource(input), new SAXResult(fop.getDefaultHandler()));
    }
}
