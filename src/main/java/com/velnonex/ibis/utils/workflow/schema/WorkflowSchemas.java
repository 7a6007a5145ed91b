package com.velnonex.ibis.utils.workflow.schema;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * a collection of <code>WorkflowSchema</code>'s
 */
public interface WorkflowSchemas extends Serializable, Iterable<WorkflowSchema> {

    /**
     * When true, the locator skips the collection and resolves imports the default way.
     */
    public abstract boolean isEmpty();

    public abstract boolean add( WorkflowSchema e );

    public abstract void addAll( List<WorkflowSchema> c );

    public abstract void remove( WorkflowSchema schema );

    public abstract void clear();

    public abstract Iterator<WorkflowSchema> getSchemasIterator();

    /**
     * The order of this list decides which schema the locator returns when two schemas share a
     * URI.
     */
    public abstract List<WorkflowSchema> getSchemas();
    
    public abstract WorkflowSchema[] getSortedSchemasArray();

    /**
     * creates a copy of the existing <code>WorkflowSchemas</code>
     * 
     * @return a copy of the components
     */
    public abstract WorkflowSchemas copy();

    public abstract Element asDom4JElement();

    public abstract org.w3c.dom.Element asW3cDomElement( Document document );

    public abstract Set<String> getUsedTargetNamespaceURIs();

    public abstract Set<String> getSchemaLocations();

    public abstract WorkflowSchemaLocator getXsdLocator();
    
    /**
     * the given <code>tagName</code> will be used for all reading repositoryObjects
     * 
     * @param tagName - can be null
     */
    public abstract void setTagName( String tagName );

    /**
     * Local copies are not affected, as WorkflowSchemaImpl.unloadReferencedSchema keeps them.
     */
    public abstract void unloadReferencedSchemas();
    
}
