// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a response of the intermediary, with its feedback (entries of language, code, text).
package de.osci.osci12.messagetypes;

public abstract class OSCIResponseTo {
    public abstract String[][] getFeedback();
}
