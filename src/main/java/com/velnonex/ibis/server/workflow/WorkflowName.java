/*
 * Holds a validated workflow name: the constructor rejects empty names and names containing "/" or
 * "\", and JAXB binds it through its fields.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowName extends AbstractObjectName
{

    /**
     * The no-argument constructor is for JAXB, which needs one to build the object before setting
     * its fields.
     */
    private WorkflowName()
    {
    }

    public WorkflowName( String workflowName )
    {
        // Java requires the super call first, so the name is passed to the base class before it is
        // checked.
        super( workflowName );
        throwIfEmpty( workflowName );
        throwIfStringContainsFileSeparator( workflowName );
    }

    private void throwIfEmpty( String objectName )
    {
        // The method returns early when the name is set. Otherwise it logs a stack trace and
        // throws IllegalArgumentException.
        if ( !StringUtil.isNotSet( objectName ) )
        {
            return;
        }
        Tracer.error( "Empty objectName:\n" + IBISTracer.getStackTrace() );
        throw new IllegalArgumentException( "Workflow name is empty!" );
    }

    private void throwIfStringContainsFileSeparator( String workflowName )
    {
        // Both slash styles are rejected. Example: "a/b" and "a\b" both throw.
        if ( !workflowName.contains( "\\" ) && !workflowName.contains( "/" ) )
        {
            return;
        }
        Tracer.error(
                "Workflow name contains file separator:\n" + IBISTracer.getStackTrace() );
        throw new IllegalArgumentException( "Name contains file separator: " + workflowName );
    }

    /**
     * Creates a WorkflowName after checking the name with {@linkplain NameChecker#check(String)}.
     *
     * @param workflowName the workflow name
     */
    public static WorkflowName createWithValidation( String workflowName )
    {
        // NameChecker.check runs before the constructor's own empty and separator checks.
        NameChecker.check( workflowName );
        return new WorkflowName( workflowName );
    }
}
