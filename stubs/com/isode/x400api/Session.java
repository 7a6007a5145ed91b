// Stand-in for Isode's X.400 API (com.isode.x400api), which no package registry serves; the X.400 message store is a
// host that is not rebuilt. A session with a message store (never opened here).
package com.isode.x400api;

public class Session {
    private boolean summarizeOnBind = true;

    public void SetSummarizeOnBind(boolean summarize) { summarizeOnBind = summarize; }

    public boolean GetSummarizeOnBind() { return summarizeOnBind; }
}
