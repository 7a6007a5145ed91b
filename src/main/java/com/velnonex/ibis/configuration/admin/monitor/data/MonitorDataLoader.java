/*
 * Talks to the monitor service for one object type. The first call that needs the communicator
 * creates it and sends a column request, and that response supplies the request id, size and
 * column list. loadData then sends those columns back with the stored id and size, takes the id
 * from the reply, and fetches the result rows with it. The communicator and the metadata are
 * cached in fields, so the setup request runs once per loader.
 */
package com.velnonex.ibis.configuration.admin.monitor.data;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.monitor.MonitorCommunicator;
import com.velnonex.ibis.configuration.admin.monitor.requests.MonitorGetColumnRequest;
import com.velnonex.ibis.configuration.admin.monitor.requests.MonitorGetDataRequest;
import com.velnonex.ibis.configuration.admin.monitor.requests.MonitorSetColumnsRequest;
import com.velnonex.ibis.configuration.admin.monitor.responses.MonitorGetColumnResponse;
import com.velnonex.ibis.configuration.admin.monitor.responses.MonitorGetDataResponse;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;

public class MonitorDataLoader {
    private MonitorCommunicator communicator;
    private final String objectType;
    private List<MonitorDataColumn> tableColumns;
    private String requestId;
    private int size;

    public MonitorDataLoader(String monitorObjectType) {
        this.objectType = monitorObjectType;
    }

    /**
     * On the first call the communicator is built for the current user and initCommunicator runs.
     * The field is assigned before that, because initCommunicator polls through the field directly
     * rather than through this method.
     */
    private MonitorCommunicator getCommunicator() throws VelnonexException {
        if (communicator == null) {
            communicator = new MonitorCommunicator(objectType, IBISClient.getInstance(), CurrentUser.getName());

            // init communicator
            initCommunicator();
        }

        return communicator;
    }

    /**
     * Fills requestId, size and tableColumns from the server's column response; every later
     * request depends on these fields.
     */
    private void initCommunicator() throws VelnonexException {
        // get meta data (like request id)
        MonitorGetColumnRequest request = new MonitorGetColumnRequest();
        Document result = communicator.poll(request.getRequest(), false);

        MonitorGetColumnResponse response = new MonitorGetColumnResponse(result);
        requestId = response.getId();
        size = response.getSize();

        tableColumns = response.getMonitorDataColumns();
    }

    /**
     * The first call triggers the setup round trip through getCommunicator. Later calls return the
     * cached list without contacting the server.
     */
    public List<MonitorDataColumn> getMonitorColumns() throws VelnonexException {
        if (tableColumns == null) {
            getCommunicator();
        }

        return tableColumns;
    }

    /**
     * Each call makes two polls. The first registers the columns, and its reply gives the id for
     * this fetch; the second fetches the rows for that id. The local requestId shadows the field
     * of the same name.
     */
    public List<MonitorValueResult> loadData() throws VelnonexException {
        String requestId = setMonitoringColumns();

        return getMonitoringData(requestId);
    }

    private List<MonitorValueResult> getMonitoringData(String requestId) throws VelnonexException {
        MonitorGetDataRequest dataRequest = new MonitorGetDataRequest(requestId);
        Document result = getCommunicator().poll(dataRequest.getRequest(), false);

        MonitorGetDataResponse response = new MonitorGetDataResponse(result);
        return response.getResults();
    }

    /**
     * getCommunicator() runs before requestId, tableColumns and size are read, so they hold the
     * server metadata.
     */
    private String setMonitoringColumns() throws VelnonexException {
        MonitorCommunicator monitorCommunicator = getCommunicator();
        MonitorSetColumnsRequest columnsRequest = new MonitorSetColumnsRequest(requestId, tableColumns);
        columnsRequest.setSize(size);

        Document result = monitorCommunicator.poll(columnsRequest.getRequest(), false);

        // The reply is parsed as a column response only to read its id; its columns and size are
        // not stored.
        MonitorGetColumnResponse response = new MonitorGetColumnResponse(result);
        return response.getId();
    }

}
