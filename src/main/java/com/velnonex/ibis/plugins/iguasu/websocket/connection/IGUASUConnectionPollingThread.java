/*
 * Periodic task that reopens websocket connections for active IGUASU listener modules that have
 * none. Each run reads every module's stored properties into a connector model. It opens a
 * connection only when that module's URL has no open session in the shared session cache. Checked
 * connection errors are logged by openIGUASUConnectionIgnoreError rather than thrown, so they do
 * not end the loop or the scheduled task.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.connection;

import com.velnonex.ibis.plugins.iguasu.handler.FlowFilePackageHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUListenerHandler;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUProxyHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUWebSocketClientHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.net.URI;
import java.util.Collection;

public class IGUASUConnectionPollingThread implements Runnable {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUConnectionPollingThread.class);
    /**
     * Created once per task instance and reused by every run and every connection it opens.
     */
    private final IGUASUWebSocketClientHandler iguasuWebSocketClientHandler = new IGUASUWebSocketClientHandler(new IGUASUProxyHandler());

    @Override
    public void run() {
        TRACER.debug("run()");
        // A new listener handler is built on each run.
        IGUASUListenerHandler iguasuListenerHandler = new IGUASUListenerHandler(new FlowFilePackageHandler());
        ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
        Collection<GlobalModuleData> iguasuListeners = iguasuListenerHandler.getActiveIGUASUListeners(null);
        for (GlobalModuleData moduleData : iguasuListeners) {
            IBISPropertyHandler moduleProperties = modelDataFacade.getModuleProperties(moduleData.getModuleNameObject());
            IGUASUConnectorModel model = new IGUASUConnectorModel(moduleProperties);
            // The URI is read from a second model built from the same properties as the first.
            URI uri = new IGUASUConnectorModel(moduleProperties).getIguasuURL();
            openWebsocketConnection(model, uri);
        }
    }

    private void openWebsocketConnection(IGUASUConnectorModel model, URI uri) {
        // A module without a URL is skipped silently.
        if(uri == null) return;

        String url = uri.toString();
        // Sessions are looked up by the URL string, the same key openConnection caches them under,
        // so modules sharing a URL share one session.
        if (!WebSocketSessionCache.isSessionOpen(url)) {
            TRACER.debug("Open websocket connection to " + url);
            IGUASUConnectionHandler iguasuConnectionHandler = new IGUASUConnectionHandler(iguasuWebSocketClientHandler);
            iguasuConnectionHandler.openIGUASUConnectionIgnoreError(model);
        }
    }

}
