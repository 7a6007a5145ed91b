// Stand-in for NetBeans' XAM model (org.netbeans.modules.xml.xam), which no package registry serves:
// where a model comes from: a lookup holding the source objects, and whether it may be edited.
package org.netbeans.modules.xml.xam;

import org.openide.util.Lookup;

public class ModelSource {
    private final Lookup lookup;
    private final boolean editable;

    public ModelSource(Lookup lookup, boolean editable) {
        this.lookup = lookup;
        this.editable = editable;
    }

    public Lookup getLookup() { return lookup; }
    public boolean isEditable() { return editable; }
}
