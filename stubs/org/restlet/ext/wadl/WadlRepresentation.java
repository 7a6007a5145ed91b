// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// writes an ApplicationInfo as a WADL document (application/vnd.sun.wadl+xml) or as a plain HTML page.
package org.restlet.ext.wadl;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.representation.WriterRepresentation;

public class WadlRepresentation extends WriterRepresentation {
    private static final String NS = "http://wadl.dev.java.net/2009/02";
    private final ApplicationInfo application;

    public WadlRepresentation(ApplicationInfo application) {
        super(MediaType.APPLICATION_WADL);
        this.application = application;
    }

    public ApplicationInfo getApplication() { return application; }

    @Override
    public void write(Writer writer) throws IOException {
        try {
            XMLStreamWriter x = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            x.writeStartDocument();
            x.writeStartElement("application");
            x.writeDefaultNamespace(NS);
            docs(x, application);
            ResourcesInfo resources = application.getResources();
            x.writeStartElement("resources");
            if (resources.getBaseRef() != null) x.writeAttribute("base", resources.getBaseRef().toString());
            docs(x, resources);
            for (ResourceInfo r : resources.getResources()) resource(x, r);
            x.writeEndElement();
            x.writeEndElement();
            x.writeEndDocument();
            x.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private static void docs(XMLStreamWriter x, DocumentedInfo info) throws XMLStreamException {
        for (DocumentationInfo d : info.getDocumentations()) {
            x.writeStartElement("doc");
            if (d.getTitle() != null) x.writeAttribute("title", d.getTitle());
            if (d.getTextContent() != null) x.writeCharacters(d.getTextContent());
            x.writeEndElement();
        }
    }

    private static void resource(XMLStreamWriter x, ResourceInfo r) throws XMLStreamException {
        x.writeStartElement("resource");
        if (r.getIdentifier() != null) x.writeAttribute("id", r.getIdentifier());
        if (r.getPath() != null) x.writeAttribute("path", r.getPath());
        docs(x, r);
        for (MethodInfo m : r.getMethods()) {
            x.writeStartElement("method");
            if (m.getName() != null) x.writeAttribute("name", m.getName().getName());
            docs(x, m);
            for (ResponseInfo resp : m.getResponses()) {
                x.writeStartElement("response");
                docs(x, resp);
                for (RepresentationInfo rep : resp.getRepresentations()) {
                    x.writeStartElement("representation");
                    if (rep.getMediaType() != null) x.writeAttribute("mediaType", rep.getMediaType().getName());
                    docs(x, rep);
                    x.writeEndElement();
                }
                x.writeEndElement();
            }
            x.writeEndElement();
        }
        for (ResourceInfo child : r.getChildResources()) resource(x, child);
        x.writeEndElement();
    }

    /** The same description as an HTML page. */
    public Representation getHtmlRepresentation() {
        // This stub builds the HTML page by hand, escaping text itself, unlike Restlet's
        // WadlRepresentation, which makes its HTML by running the WADL document through an XSLT
        // stylesheet.
        StringBuilder b = new StringBuilder("<html><head><title>");
        String title = title(application.getDocumentations());
        b.append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
        htmlDocs(b, application);
        ResourcesInfo resources = application.getResources();
        if (resources.getBaseRef() != null) b.append("<p>Base: ").append(esc(resources.getBaseRef().toString())).append("</p>");
        b.append("<dl>");
        for (ResourceInfo r : resources.getResources()) htmlResource(b, r, "");
        b.append("</dl></body></html>");
        return new StringRepresentation(b, MediaType.TEXT_HTML);
    }

    private static void htmlResource(StringBuilder b, ResourceInfo r, String parentPath) {
        String path = parentPath + (r.getPath() == null ? "" : r.getPath());
        b.append("<dt><b>").append(esc(path)).append("</b>");
        if (r.getIdentifier() != null) b.append(" (").append(esc(r.getIdentifier())).append(')');
        b.append("</dt><dd>");
        // documentation of a resource may be markup (the callers pass HTML-escaped text wrapped in <pre>)
        for (DocumentationInfo d : r.getDocumentations()) if (d.getTextContent() != null) b.append(d.getTextContent());
        for (MethodInfo m : r.getMethods()) {
            b.append("<p>").append(m.getName() == null ? "" : esc(m.getName().getName()));
            for (ResponseInfo resp : m.getResponses())
                for (RepresentationInfo rep : resp.getRepresentations())
                    if (rep.getMediaType() != null) b.append(" &rarr; ").append(esc(rep.getMediaType().getName()));
            b.append("</p>");
        }
        b.append("</dd>");
        for (ResourceInfo child : r.getChildResources()) htmlResource(b, child, path.endsWith("/") ? path : path + "/");
    }

    private static void htmlDocs(StringBuilder b, DocumentedInfo info) {
        for (DocumentationInfo d : info.getDocumentations())
            if (d.getTextContent() != null && !d.getTextContent().isEmpty()) b.append("<p>").append(esc(d.getTextContent())).append("</p>");
    }

    private static String title(List<DocumentationInfo> docs) {
        for (DocumentationInfo d : docs) if (d.getTitle() != null) return d.getTitle();
        return "WADL";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
