// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// the handler factories JCo offers.
package com.sap.conn.jco.server;

import java.util.HashMap;
import java.util.Map;

public final class DefaultServerHandlerFactory {
    private DefaultServerHandlerFactory() {
    }

    /** Gives the handler registered for a function's name, else the generic handler. */
    public static class FunctionHandlerFactory implements JCoServerFunctionHandlerFactory {
        private final Map<String, JCoServerFunctionHandler> handlers = new HashMap<>();
        private JCoServerFunctionHandler genericHandler;

        public void registerHandler(String functionName, JCoServerFunctionHandler handler) { handlers.put(functionName, handler); }
        public void registerGenericHandler(JCoServerFunctionHandler handler) { genericHandler = handler; }

        public JCoServerFunctionHandler getCallHandler(JCoServerContext context, String functionName) {
            JCoServerFunctionHandler handler = handlers.get(functionName);
            return handler != null ? handler : genericHandler;
        }
    }
}
