// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// a model of a document, changed in transactions and synchronised with its source.
package org.netbeans.modules.xml.xam;

import java.io.IOException;

public interface Model {
    enum State { VALID, NOT_WELL_FORMED, NOT_SYNCED }

    ModelSource getModelSource();
    void sync() throws IOException;
    boolean startTransaction();
    void endTransaction();
    boolean isIntransaction();
}
