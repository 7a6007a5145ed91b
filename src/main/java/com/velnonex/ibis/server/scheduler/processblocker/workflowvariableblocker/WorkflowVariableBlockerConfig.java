/*
 * Holds the workflow-variable filter as a list of named value filters and converts it to and from
 * dom4j elements. Each value filter is written as a Property element with a name attribute and one
 * Values child per value, with the value stored in that child's type attribute. Unmarshalling
 * reads the same layout back. A Property element that throws while being converted is logged at
 * debug level and dropped, so the rebuilt list can be shorter than the XML.
 */
package com.velnonex.ibis.server.scheduler.processblocker.workflowvariableblocker;

import com.velnonex.ibis.api.runtimedata.RuntimeDataFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataValueFilter;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * the config for blockers of the workflow variable type. The filter is the
 * DataListFilter where we store each filter
 *
 */
public class WorkflowVariableBlockerConfig extends ProcessBlockerConfig {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowVariableBlockerConfig.class);
    final RuntimeDataListFilter filter;

    /**
     * Only a RuntimeDataListFilter is accepted; any other type throws IllegalArgumentException,
     * and a null argument throws NullPointerException when its class is read.
     */
    public WorkflowVariableBlockerConfig(RuntimeDataFilter filter) {
        if (!(filter instanceof RuntimeDataListFilter)) {
            throw new IllegalArgumentException("Filter type not supported: " + filter.getClass().getName());
        }
        this.filter = (RuntimeDataListFilter) filter;
    }

    public WorkflowVariableBlockerConfig(Element rootElement) {
        super(rootElement);

        filter = unmarshallFilter(rootElement);
    }

    private RuntimeDataListFilter unmarshallFilter(Element rootElement) {
        List<RuntimeDataValueFilter> listRuntimeDataValueFilter = new LinkedList<RuntimeDataValueFilter>();
        // Only direct Property children of the root are read, in document order.
        List<Element> elements = rootElement.elements("Property");

        for (Element e : elements) {
            // The helper appends to the list it is given and returns that same list, so this
            // reassignment keeps one growing list.
            listRuntimeDataValueFilter = getUnmarshalledFilter(listRuntimeDataValueFilter, e);
        }

        return new RuntimeDataListFilter(listRuntimeDataValueFilter);

    }

    private List<RuntimeDataValueFilter> getUnmarshalledFilter(List<RuntimeDataValueFilter> listRuntimeDataValueFilter,
            Element e) {
        String name;
        List<String> listValues = new LinkedList<String>();
        try {
            // attributeValue returns null for a missing attribute, and that null is passed on as
            // the filter name.
            name = e.attributeValue("name");
            List<Element> valElements = e.elements("Values");
            for (Element valel : valElements) {
                // Each value comes from the type attribute of a Values child; for example, a
                // Values element with type x adds x to the list.
                listValues.add(valel.attributeValue("type"));
            }

            RuntimeDataValueFilter runtimeDataValueFilter = new RuntimeDataValueFilter(name, listValues);
            listRuntimeDataValueFilter.add(runtimeDataValueFilter);
        } catch (Exception ex) {
            Tracer.debug("Error at property deserialization (ignored):", ex);
        }

        return listRuntimeDataValueFilter;
    }

    @Override
    public void marshalConfigFields(Element rootElement) {
        // Writes one Property element per value filter, in list order, so unmarshalling the result
        // rebuilds the same names and values.
        for (RuntimeDataValueFilter runtimeDataValueFilter : filter.getListRuntimeDataValueFilter()) {
            getMarshalledFilter(rootElement, runtimeDataValueFilter);
        }
    }

    private void getMarshalledFilter(Element rootElement, RuntimeDataValueFilter runtimeDataValueFilter) {
        Element el = DocumentHelper.createElement("Property");
        el.addAttribute("name", runtimeDataValueFilter.getName());
        for (String listValues : runtimeDataValueFilter.getValues()) {
            Element e2 = DocumentHelper.createElement("Values").addAttribute("type", listValues);
            el.add(e2);
        }
        rootElement.add(el);
    }

    public RuntimeDataListFilter getFilter() {
        return filter;
    }
}
