/*
 * Implements the maintenance CLI command, which reads or switches a maintenance flag. execute
 * hands off to getMaintenanceModeResponse, which picks one of three branches by option: -node
 * targets one node's local mode, -executeQueuedEntries sets whether queued processes run during
 * maintenance, and otherwise the cluster-wide mode is used. In each branch a first positional
 * argument means update and its absence means read. Updates write properties through
 * ServerConfiguration.setProperty, while reads go through the session's ClusterClient or
 * ServerConfiguration. Values outside the accepted words give an ILLEGAL_ARGUMENT result, and any
 * exception becomes an error result in execute.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.utils.CLITable;
import com.velnonex.ibis.cli.utils.CLITableColumn;
import com.velnonex.ibis.cli.utils.CLITableModel;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.cluster.data.NodeList;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * The Command for maintenance mode. If nodename is set, the localMaintenanceMode will be changed
 * If nodename is not set, the ServerMaintenanceMode will be changed.
 */
public class MaintenanceCommand implements Command {
    /**
     * Short option that makes the read branches return only the bare on/off word; for the cluster
     * read it also drops the per-node table.
     */
    public static final String OPTION_DISPLAY_SHORT_STATE = "s";
    private static final String FLAG_ON = "on";
    private static final String FLAG_OFF = "off";

    /**
     * Width passed to the MAINTENANCE MODE column of the cluster table; the NODE-NAME column is
     * created without an explicit width.
     */
    private static final int STATUS_COLUMN_LENGTH = 20;

    @Override
    public CommandResult execute(Session session, CommandLine line)
    {
        CommandResult res;
        try {
            String[] args = line.getArgs();
            res = getMaintenanceModeResponse(session, line, args);
            // Setter results are built as CommandResult("OK") with no text; an OK result whose
            // toString is empty is replaced by one reading "Updated Successfully", so an update
            // still prints a confirmation. A null result is returned unchanged.
            if (res != null && res.getType().equals("OK") && res.toString().isEmpty()) {
                res = new CommandResult("OK", "Updated Successfully");
            }
        }
        catch (Exception ex) {
            // Any exception from the branches, including server errors and IOException, is turned
            // into an error result instead of being thrown to the caller.
            res = new CommandResult(ex);
        }
        return res;
    }

    private CommandResult getMaintenanceModeResponse(Session session, CommandLine line, String[] args)
            throws VelnonexException, IOException {
        CommandResult res;
        // Order matters: -node is checked first, so when both -node and -eq are given only the
        // node branch runs and the eq value is ignored.
        if (line.hasOption("node")) {
            res = readOrUpdateLocalMaintenanceMode(session, line, args);
        }
        else if (line.hasOption("executeQueuedEntries")) {
            res = readOrUpdateExecuteQueuedProcessOption(line, args);
        }
        else {
            res = readOrUpdateClusterMaintenanceMode(session, line, args);
        }
        return res;
    }

    private CommandResult readOrUpdateExecuteQueuedProcessOption(CommandLine line,
                    String[] args) throws VelnonexException {
        CommandResult res = null;
        // Both steps can run in one call: "maintenance on -eq true" first sets the cluster mode
        // and then the queued option, and only the second result is returned. An invalid mode
        // argument therefore has its ILLEGAL_ARGUMENT result overwritten by the eq result.
        if (args != null && args.length > 0) {
            String newClusterMaintenanceMode = args[0];
            res = updateClusterMaintenanceMode(newClusterMaintenanceMode);
        }
        if (line.hasOption("eq")) {
            String flag = line.getOptionValue("eq");
            res = updateClusterExecuteQueuedProcessOption(flag);
        }
        return res;
    }

    private CommandResult updateClusterExecuteQueuedProcessOption(String flag)
                    throws VelnonexException {
        CommandResult res;
        // Accepts only the exact lowercase strings "true" and "false"; "TRUE", "yes" or "1" give
        // ILLEGAL_ARGUMENT instead of silently becoming false, as Boolean.parseBoolean alone would
        // make them.
        if (Boolean.TRUE.toString().equals(flag) || Boolean.FALSE.toString().equals(flag)) {
            res = setClusterExecuteQueuedProcessOption(Boolean.parseBoolean(flag));
        } else {
            res = new CommandResult("ILLEGAL_ARGUMENT");
        }
        return res;
    }

    private CommandResult readOrUpdateClusterMaintenanceMode(Session session, CommandLine line, String[] args)
            throws VelnonexException, IOException {
        CommandResult res;
        if (args != null && args.length > 0) {
            String newClusterMaintenanceMode = args[0];
            res = updateClusterMaintenanceMode(newClusterMaintenanceMode);
        }
        else {
            res = readClusterMaintenanceMode(session, line);
        }
        return res;
    }

    /**
     * In this case we got a node name specified. If there is an argument (FLAG_ON/FLAG_OFF)
     * we will set the maintenance mode state for the given node else we return the state of the maintenance mode
     *
     * @param session The Session
     * @param line CommandLine
     * @param args arguments (maintenance mode state)
     * @return CommandResult
     * @throws VelnonexException in case of an error
     */
    private CommandResult readOrUpdateLocalMaintenanceMode(Session session, CommandLine line, String[] args)
            throws VelnonexException {
        // Built before the read/update choice, so both paths address the node named by the -node
        // option value.
        NodeName nodeName = NodeName.nodeName(line.getOptionValue("node"));
        CommandResult res;
        if (null != args && args.length > 0) {
            String newLocalMaintenanceMode = args[0];
            res = updateLocalMaintenanceMode(newLocalMaintenanceMode, nodeName);
        } else {
            res = readLocalMaintenanceMode(session,line,nodeName);
        }
        return res;
    }


    private CommandResult readLocalMaintenanceMode(Session session, CommandLine line,
                                                   NodeName nodeName) throws VelnonexException {
        String localMaintenanceModeOnOrOff = getLocalMaintenanceModeOnOrOff(session, nodeName);
        // With -s the result is just "on" or "off"; otherwise it is a sentence such as "Local
        // maintenance mode is currently on."
        String localMaintenanceModeResultString = line.hasOption(OPTION_DISPLAY_SHORT_STATE)
                        ? localMaintenanceModeOnOrOff
                        : "Local maintenance mode is currently " + localMaintenanceModeOnOrOff + ".";
        return new CommandResult("OK", localMaintenanceModeResultString);
    }

    private CommandResult readClusterMaintenanceMode(Session session, CommandLine line)
            throws VelnonexException, IOException {
        ClusterClient cc = session.getClusterClient();
        NodeList nodeList = cc.getNodes();
        // The cluster flag is taken from ServerConfiguration, while the per-node states come from
        // the ClusterClient node list fetched just above.
        String clusterMaintenanceMode = ServerConfiguration.isMaintenanceMode() ? FLAG_ON : FLAG_OFF;
        String clusterMaintenanceModeResultString = line.hasOption(OPTION_DISPLAY_SHORT_STATE)
                        ? clusterMaintenanceMode
                        : "Cluster maintenance mode is currently " + clusterMaintenanceMode + ".";
        CommandResult res;
        // The table is built only when the cluster reports at least one node and -s is absent;
        // otherwise only the state string is returned.
        if (nodeList != null && !nodeList.isEmpty() && !line.hasOption(OPTION_DISPLAY_SHORT_STATE)) {
            CLITableModel model = new CLITableModel();
            model.addColumn(new CLITableColumn("NODE-NAME"));
            model.addColumn(new CLITableColumn("MAINTENANCE MODE", STATUS_COLUMN_LENGTH));
            model.addRow("----------------------------", "-----------------");
            for (Node node : nodeList) {
                // Only MAINTENANCE and ACTIVE nodes get a row, shown as ON and OFF; nodes in any
                // other status are left out of the table.
                if(node.getStatus() == Node.Status.MAINTENANCE)
                    model.addRow(node.getNodeName(),"ON");
                else if(node.getStatus() == Node.Status.ACTIVE)
                    model.addRow(node.getNodeName(),"OFF");
            }
            // After the node rows come an empty row and the cluster state sentence framed by two
            // dashed rows, all inside the same table model.
            model.addRow();
            model.addRow("------------------------------------------");
            model.addRow(clusterMaintenanceModeResultString);
            model.addRow("------------------------------------------");


            // CLITable renders the model into the StringWriter, and the rendered text becomes the
            // message of the OK result.
            StringWriter writer = new StringWriter();
            CLITable t = new CLITable(model);
            t.print(writer);
            res = new CommandResult("OK", writer.toString());
        }
        else {
            res = new CommandResult("OK", clusterMaintenanceModeResultString);
        }
        return res;
    }


    private CommandResult updateClusterMaintenanceMode(String newClusterMaintenanceMode)
                    throws VelnonexException {
        CommandResult res;
        // Only the exact strings "on" and "off" are accepted; the comparison is case-sensitive, so
        // "ON" gives ILLEGAL_ARGUMENT.
        if(FLAG_ON.equals(newClusterMaintenanceMode)) {
            res = setClusterMaintenanceMode(true);
        }
        else if(FLAG_OFF.equals(newClusterMaintenanceMode)) {
            res = setClusterMaintenanceMode(false);
        }
        else {
            res = new CommandResult("ILLEGAL_ARGUMENT");
        }
        return res;
    }

    private CommandResult updateLocalMaintenanceMode(String newLocalMaintenanceMode, NodeName nodeName)
            throws VelnonexException {
        CommandResult res;
        // Same on/off rule as the cluster update, applied to the named node.
        if(FLAG_ON.equals(newLocalMaintenanceMode)) {
            res = setLocalMaintenanceMode(nodeName, true);
        }
        else if(FLAG_OFF.equals(newLocalMaintenanceMode)) {
            res = setLocalMaintenanceMode(nodeName, false);
        }
        else {
            res = new CommandResult("ILLEGAL_ARGUMENT");
        }
        return res;
    }


    private String getLocalMaintenanceModeOnOrOff(Session session, NodeName nodeName)
                    throws VelnonexException {
        ClusterClient cc = session.getClusterClient();
        // Reads the node's LOCAL_MAINTENANCE_MODE configuration property through the cluster
        // client and maps its boolean to the on/off words used in the output.
        IBISProperty ibisProperty = cc.getNodeConfigurationProperty(nodeName,NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName());
        return ibisProperty.booleanValue() ? FLAG_ON : FLAG_OFF;
    }

    /**
     *
     * @param nodeName The nodeName
     * @param flag The flag which maintenance mode we have to set (on/off)
     * @return CommandResult
     * @throws VelnonexException if there was an error on the server side
     */
    private CommandResult setLocalMaintenanceMode(NodeName nodeName,boolean flag) throws VelnonexException {
        // The update is written as a map property named after NodeMaintenanceModeMap holding one
        // BooleanProperty keyed by the node name, so "-node node1 on" stores the entry node1=true;
        // it goes through ServerConfiguration rather than the cluster client used for reading.
        MapProperty nodeMaintenanceModeMapProperty = new MapProperty(ServerConfiguration.NodeMaintenanceModeMap.getName());
        BooleanProperty localMMProperty = new BooleanProperty(nodeName.getName(),flag);
        nodeMaintenanceModeMapProperty.setProperty(localMMProperty);
        ServerConfiguration.setProperty(nodeMaintenanceModeMapProperty);

        return new CommandResult("OK");
    }

    private CommandResult setClusterMaintenanceMode(boolean enabled) throws VelnonexException {
        // Calls copy() on the ServerMaintenanceMode property, sets the new value on the returned
        // property and passes that to ServerConfiguration.setProperty.
        IBISProperty prop = ServerConfiguration.ServerMaintenanceMode.copy();
        prop.setValue(enabled);
        ServerConfiguration.setProperty(prop);
        return new CommandResult("OK");
    }

    private CommandResult setClusterExecuteQueuedProcessOption(boolean enabled)
                    throws VelnonexException {
        // Same pattern as setClusterMaintenanceMode, applied to the ExecuteQueuedProcesses
        // property.
        IBISProperty prop = ServerConfiguration.ExecuteQueuedProcesses.copy();
        prop.setValue(enabled);
        ServerConfiguration.setProperty(prop);
        return new CommandResult("OK");
    }

    @Override
    public String getName()
    {
        return "maintenance";
    }

    @Override
    public Options getOptions()
    {
        Options opts = new Options();
        // -s takes no value, while -eq/-executeQueuedEntries and -n/-node each take one; the
        // branch tests use the long names and the eq read uses the short one, which commons-cli
        // resolves to the same option.
        opts.addOption(OPTION_DISPLAY_SHORT_STATE, false, "Display short state [on|off]");
        opts.addOption("eq", "executeQueuedEntries", true, IBISUtilsHandler.getLangString("ExecuteQueuedProcesses"));
        opts.addOption("n", "node", true, "Maintenance Mode for local node");
        return opts;
    }

    @Override
    public String getDescription() {
        return "Enables/Disables maintenance mode on server.";
    }

    @Override
    public String getUsage()
    {
        StringBuilder usage = new StringBuilder();
        usage.append("[-node <NODE NAME>] [on|off] without arguments, the current cluster state will be displayed.");
        usage.append("\n");
        usage.append("\t");
        usage.append("[-executeQueuedEntries] [true|false] will Enables/Disables- In maintenance mode also execute QUEUED processes");
        return usage.toString();
    }

}
