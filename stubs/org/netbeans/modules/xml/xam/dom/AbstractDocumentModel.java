// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// a model over a DOM document reached through a DocumentModelAccess (from the source's DocumentModelAccessProvider);
// sync reads the source, the end of a transaction writes it back (flush).
package org.netbeans.modules.xml.xam.dom;

import java.io.IOException;
import org.netbeans.modules.xml.xam.Model;
import org.netbeans.modules.xml.xam.ModelSource;
import org.netbeans.modules.xml.xam.spi.DocumentModelAccessProvider;
import org.w3c.dom.Element;

public abstract class AbstractDocumentModel<T> implements Model {
    private final ModelSource source;
    private DocumentModelAccess access;
    private int transactions;
    private State state = State.NOT_SYNCED;

    protected AbstractDocumentModel(ModelSource source) {
        this.source = source;
    }

    public ModelSource getModelSource() { return source; }

    public DocumentModelAccess getAccess() {
        if (access == null) {
            DocumentModelAccessProvider provider = source.getLookup().lookup(DocumentModelAccessProvider.class);
            if (provider == null) throw new IllegalStateException("The model source has no DocumentModelAccessProvider");
            access = provider.createModelAccess(this);
        }
        return access;
    }

    /** Makes the root component for the document's root element. */
    public abstract T createRootComponent(Element root);

    public State getState() { return state; }

    public void sync() throws IOException {
        state = getAccess().sync();
    }

    /**
     * This stub only counts nested transactions; NetBeans makes a transaction from another thread
     * wait until the open one ends.
     */
    public synchronized boolean startTransaction() {
        if (!source.isEditable()) throw new IllegalStateException("The model source is read-only");
        transactions++;
        return true;
    }

    public synchronized void endTransaction() {
        if (transactions == 0) throw new IllegalStateException("No transaction is open");
        // Ending the last transaction only flushes here; NetBeans also fires the model's change
        // events then.
        if (--transactions == 0) getAccess().flush();
    }

    public synchronized boolean isIntransaction() { return transactions > 0; }
}
