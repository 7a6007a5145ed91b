package com.velnonex.ibis.plugins.workflowvariablebundler;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Workflow Variable Bundler to store and recover workflow variables
 */
public class WorkflowVariableBundler implements I_IBISPluginInterface
{
    /**
     * Workflow variables are read from propertyMessages[1] and written to
     * propertyOutputMessages[1]. The module configuration comes from propertyMessages[0].
     * propertyOutputMessages[0] is never written.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowVariableBundler.class);
    private final ResourceManager bundle;

    public WorkflowVariableBundler()
    {
        bundle = ResourceManager.getInstance(WorkflowVariableBundler.class, "bundle");
    }

    /**
     * execute bundler
     *
     * @param inputMessages {input message}
     * @param propertyMessages {module property message, input variable property message}
     * @param outputMessages {output message}
     * @param propertyOutputMessages {unused, output variable property message}
     * @throws VelnonexException
     */
    @Override
    public void execute(final InputStream[] inputMessages,
                        final InputStream[] propertyMessages,
                        final OutputStream[] outputMessages,
                        final OutputStream[] propertyOutputMessages) throws VelnonexException
    {
        // All streams are checked before any is read, so a missing stream fails without writing
        // partial output.
        checkModuleStreams(inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
        // The message passes through unchanged; only the variables differ between the two modes.
        // It is copied before the variables are parsed.
        copyInputMessageToOutputMessage(inputMessages[0], outputMessages[0]);
        WorkflowVariableBundlerModel model =
                new WorkflowVariableBundlerModel(new IBISPropertyHandler(propertyMessages[0]));
        OutputStream outputWorkflowVariablesStream = propertyOutputMessages[1];
        // Any action value other than ACTION_RESTORE_VARIABLES, including the unset default, takes
        // the save path.
        if (model.isRestoreVariables()) {
            restoreVariablesFromBundle(outputWorkflowVariablesStream, new IBISPropertyHandler(propertyMessages[1]), model);
        } else {
            saveVariablesToBundle(outputWorkflowVariablesStream, new IBISPropertyHandler(propertyMessages[1]), model);
        }
    }

    /**
     * Save workflow variables as a variable bundle.
     * The bundle is added to the output variables.
     *
     * @param outputVariableStream output variable stream
     * @param workflowVariables input workflow variables
     * @throws VelnonexException
     */
    private void saveVariablesToBundle(final OutputStream outputVariableStream,
                                       final IBISPropertyHandler workflowVariables,
                                       final WorkflowVariableBundlerModel model) throws VelnonexException
    {
        String bundleVariableName = model.getBundleVariableName();
        TRACER.debugf("saveVariablesToBundle(): bundle variable name=%s", bundleVariableName);
        IBISPropertyHandler bundleVariable;
        // The bundle holds every input variable, including _hidden ones and the global process ID.
        // withGlobalPID is not consulted on this branch.
        if (model.withAllSystemVariables()) {
            bundleVariable = new IBISPropertyHandler(workflowVariables);
        } else {
            // Otherwise _hidden and system variables are dropped. The global process ID is kept
            // only when withGlobalPID is true.
            bundleVariable = filterSystemProperties(workflowVariables, !model.withGlobalPID());
        }
        try {
            // put bundle into workflow variables
            workflowVariables.setProperty(bundleVariableName, bundleVariable.saveToString());
            workflowVariables.writeAsXml(outputVariableStream);
        } catch (IOException e) {
            throw new VelnonexException(bundle.getString("Error.SaveVariablesToBundle"), e);
        }
    }

    /**
     * Restore bundle, given in workflow variables, as output variables.
     * The bundle is removed from output variables.
     *
     * @param outputVariableStream output variables
     * @param inputWorkflowVariables input variables containing a variable bundle
     * @throws VelnonexException
     */
    private void restoreVariablesFromBundle(final OutputStream outputVariableStream,
                                            final IBISPropertyHandler inputWorkflowVariables,
                                            final WorkflowVariableBundlerModel model) throws VelnonexException
    {
        String bundleVariableName = model.getBundleVariableName();
        TRACER.debug("restoreVariablesFromBundle(): bundle variable name=" + bundleVariableName);
        IBISPropertyHandler bundleVariable = getBundleVariablesAsPropertyHandler(inputWorkflowVariables, bundleVariableName);
        // Restoring always drops _hidden and system variables from the bundle, whatever
        // withAllSystemVariables was when saving. Only the global process ID can pass through, and
        // only when withGlobalPID is true.
        IBISPropertyHandler cleanedBundleVariable = filterSystemProperties(bundleVariable, !model.withGlobalPID());
        // remove bundle from output variables
        IBISPropertyHandler outputWorkflowVariables = inputWorkflowVariables.copy();
        // Only the bundle entry is removed, so the input's own system variables stay. Because
        // removal comes before adding, a bundled variable with the bundle's own name survives.
        outputWorkflowVariables.removeProperty(bundleVariableName);
        // replace the removed bundle with the bundled variables
        outputWorkflowVariables.setProperties(cleanedBundleVariable);
        try {
            outputWorkflowVariables.writeAsXml(outputVariableStream);
        } catch (IOException e) {
            TRACER.warn("Cannot save restored variables in workflow variables stream!");
            throw new VelnonexException(bundle.getString("Error.RestoreVariablesFromBundle"), e);
        }
    }

    private IBISPropertyHandler getBundleVariablesAsPropertyHandler(final IBISPropertyHandler workflowVariables,
                                                                    final String bundleVariableName) throws VelnonexException
    {
        // An absent bundle variable fails the whole restore; no variables are written.
        if (!workflowVariables.containsProperty(bundleVariableName)) {
            String errorMessage = bundle.getMessage("Error.BundleVariable.NotFound", bundleVariableName);
            throw new VelnonexException(errorMessage);
        }
        // The bundle value is parsed as UTF-8 text in the form saveToString() produced when
        // saving.
        byte[] value = workflowVariables.getProperty(bundleVariableName).getBytes(StandardCharsets.UTF_8);
        return new IBISPropertyHandler(new ByteArrayInputStream(value));
    }

    /**
     * Filter all variables to be ignored when bundling or restoring
     *
     * @param propertyHandler propertyHandler to be filtered
     * @param filterGlobalPID true: filter global PID as well, otherwise keep it as "normal" variable
     * @return filtered properties
     */
    private IBISPropertyHandler filterSystemProperties(final IBISPropertyHandler propertyHandler, final boolean filterGlobalPID)
    {
        List<String> systemVariablesToFilter = getSystemVariables(filterGlobalPID);
        IBISProperty[] properties = propertyHandler
                .getPropertyList()
                .stream()
                .filter(property -> !property.getName().startsWith("_hidden") && !systemVariablesToFilter.contains(property.getName()))
                .toArray(IBISProperty[]::new);
        return new IBISPropertyHandler(new MapProperty(properties));
    }

    /**
     * @param filterGlobalPID true: GlobalPID will be filtered also
     * @return list of system variables
     */
    private List<String> getSystemVariables(final boolean filterGlobalPID)
    {
        return WorkflowVariableDefinitionsFactory.SYSTEM_VARIABLE_NAMES
                .stream()
                .filter(name -> {
                    // ISGlobalProcessId joins the filter list only when filterGlobalPID is true;
                    // every other system name is always filtered. Example: filterGlobalPID false
                    // keeps ISGlobalProcessId as an ordinary variable.
                    if (name.equals("ISGlobalProcessId")) {
                        return filterGlobalPID;
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * Read all data from the input stream and write it to the output stream
     *
     * @param inputMessage the input stream
     * @param outputMessage the output stream
     * @throws VelnonexException in case of I/O errors
     */
    private void copyInputMessageToOutputMessage(InputStream inputMessage, OutputStream outputMessage) throws VelnonexException
    {
        try {
            IBISPluginStreamUtils.readStream(inputMessage, outputMessage, true);
        } catch (IOException e) {
            throw new VelnonexException(bundle.getString("Error.CopyInputMessageToOutput"), e);
        }
    }

    /**
     * Check the existence of all module streams
     *
     * @param inputMessages {input message}
     * @param propertyMessages {module property message, input variable property message}
     * @param outputMessages {output message}
     * @param propertyOutputMessages {unused, output variable property message}
     * @throws VelnonexException in case of null
     */
    private void checkModuleStreams(final InputStream[] inputMessages,
                                    final InputStream[] propertyMessages,
                                    final OutputStream[] outputMessages,
                                    final OutputStream[] propertyOutputMessages) throws VelnonexException
    {
        // Each array needs its first slot set, and both property arrays also need slot 1. Extra
        // output streams are accepted, but exactly one input message is required.
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }
        if (inputMessages.length != 1) {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }
        if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null || propertyMessages[1] == null) {
            throw new VelnonexException("MissingPropertyMessage");
        }
        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new VelnonexException("MissingOutputMessage");
        }
        if (propertyOutputMessages == null
            || propertyOutputMessages.length == 0
            || propertyOutputMessages[0] == null
            || propertyOutputMessages[1] == null) {
            throw new VelnonexException("MissingOutputPropertyMessage");
        }
    }
}
