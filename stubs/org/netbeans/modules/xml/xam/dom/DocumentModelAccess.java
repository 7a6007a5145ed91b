// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// the access of a document model to its DOM document: reading it from the source and writing it back.
package org.netbeans.modules.xml.xam.dom;

import java.io.IOException;
import org.netbeans.modules.xml.xam.Model;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DocumentModelAccess {

    /** Told of each element a change touched. */
    public interface NodeUpdater {
        void updateReference(Element element);
    }

    public abstract Model.State sync() throws IOException;
    public abstract void flush();
    public abstract Document getDocumentRoot();
}
