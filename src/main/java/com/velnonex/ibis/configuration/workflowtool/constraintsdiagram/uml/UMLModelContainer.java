package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UMLModelContainer
{

    private String namespacePrefix;
    private String namespaceURI;
    private final TranslatableText name;
    /**
     * Holds only the classes of this workflow. Classes from other containers are reached through
     * externalElementResolver.
     */
    private final Map<String, UMLClass> classes = new HashMap<String, UMLClass>(); // classID -> UMLClass
    /**
     * Keyed by the class the association starts from. A navigable association in both directions
     * appears under both of its ends.
     */
    private final Map<String, List<DirectedUMLAssociation>> classAssociations = new HashMap<String, List<DirectedUMLAssociation>>(); // sourceClassID -> List<DirectedUMLAssociation>
    /**
     * Each child has at most one parent, and a later generalization for the same child replaces
     * the earlier one.
     */
    private final Map<String, String> classParents = new HashMap<String, String>(); // childClassID -> parentClassID
    private ExternalElementResolver externalElementResolver;

    public UMLModelContainer( TranslatableText name )
    {
        this.name = name;
    }

    public void setExternalElementResolver( ExternalElementResolver externalElementResolver )
    {
        this.externalElementResolver = externalElementResolver;
    }

    public TranslatableText getName()
    {
        return name;
    }

    public String getNamespacePrefix()
    {
        return namespacePrefix;
    }

    public void setNamespacePrefix( String prefix )
    {
        this.namespacePrefix = prefix;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    public void setNamespaceURI( String uri )
    {
        this.namespaceURI = uri;
    }

    /**
     * Returns all IDs of classes.
     */
    public Set<String> getClasses()
    {
        // This is the map's live key view, so removing an ID through it also removes that class.
        return classes.keySet();
    }

    /**
     * Adds a class.
     * 
     * @param classID The ID of the class.
     * @param umlClass The class.
     */
    public void addClass( String classID, UMLClass umlClass )
    {
        // A second class with the same ID replaces the first one.
        classes.put( classID, umlClass );
    }

    /**
     * Returns a class which is defined inside this model container by using its ID.
     * 
     * @param classID The ID of the class.
     * @return The class or null, if the class comes from another container.
     */
    public UMLClass getClass( String classID )
    {
        return classes.get( classID );
    }

    /**
     * Returns the ID of a class by using its name (qname). Works only for internal ones.
     * 
     * @param classQName The qualified name of the class (includes the optional
     *            prefix, like in prefix:localname).
     * @return The ID of the class or null if the container contains no class with the given qname.
     */
    public String getClassIDByName( String classQName )
    {
        // The prefix is dropped, so "a:Person" and "b:Person" both look for a class named
        // "Person". If several classes share that name, which ID is returned depends on HashMap
        // order.
        String classLocalName = XmlUtil.getLocalName( classQName );
        for ( Map.Entry<String, UMLClass> entry : classes.entrySet() )
        {
            if ( entry.getValue().getName().equals( classLocalName ) )
            {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Adds an association from a class (which can be located in another document) to another class
     * (which can be located in the same document).
     * 
     * @param sourceClassID The ID of the source class.
     * @param targetClassID The ID of the target class.
     * @param association The association relation which connects both classes.
     * @param associationID the association's id that is used to separate the associations of a same
     *            source class
     */
    public void addAssociation( String sourceClassID, String targetClassID, UMLAssociation association,
            String associationID )
    {
        addAssociation( sourceClassID, targetClassID, association, associationID, false );
    }

    /**
     * Adds an association from a class (which can be located in another document) to another class
     * (which can be located in the same document).
     * 
     * @param sourceClassID The ID of the source class.
     * @param targetClassID The ID of the target class.
     * @param association The association relation which connects both classes.
     * @param associationID the association's id that is used to separate the associations of a same
     *            source class
     * @param isReverseOfBidirectionalAssoc if is true, the association was replicated for the
     *            reversal (only while reading a workflow)
     */
    public void addAssociation( String sourceClassID, String targetClassID, UMLAssociation association,
            String associationID, boolean isReverseOfBidirectionalAssoc )
    {
        List<DirectedUMLAssociation> associations = classAssociations.get( sourceClassID );
        if ( associations == null )
        {
            associations = new ArrayList<DirectedUMLAssociation>();
            classAssociations.put( sourceClassID, associations );
        }
        // Neither ID is checked against the registered classes, so associations may be added
        // before their classes.
        associations.add( new DirectedUMLAssociation( associationID, association, sourceClassID, targetClassID,
                isReverseOfBidirectionalAssoc ) );
    }

    /**
     * Returns all associations which belongs to a class (which can be located in a different LSR).
     * The associations start at the given class. If the class has no associations, an empty list
     * will be returned.
     * 
     * @param sourceClassID The ID of the class.
     * @return The associations.
     */
    public List<DirectedUMLAssociation> getAssociationsFromClass( String sourceClassID )
    {
        List<DirectedUMLAssociation> associations = classAssociations.get( sourceClassID );
        if ( associations == null )
        {
            // This empty list is immutable, so callers must not add to the result.
            return Collections.emptyList();
        }
        else
        {
            return associations;
        }
    }

    /**
     * Adds a generalization from a class (which can be located in another document) to another
     * class (which can be located in the same document).
     * 
     * @param childClassID The ID of the class which extends the super class "parentClassID".
     * @param parentClassID The ID of the super class.
     */
    public void addGeneralization( String childClassID, String parentClassID )
    {
        classParents.put( childClassID, parentClassID );
    }

    /**
     * Returns the parent class for a given class. The class is directly extended by the parent. A
     * class can be located in a different LSR.
     * 
     * @param childClassID The ID of the class.
     * @return The parent class or null, if the given class has no parent.
     */
    public UMLClass getParentClass( String childClassID )
    {
        String parentClassID = classParents.get( childClassID );
        if ( parentClassID == null )
        {
            return null;
        }
        // Also returns null when the parent ID is known but that class is not held by this
        // container.
        return getClass( parentClassID );
    }

    /**
     * Returns the ID of the parent for a given class. The class is directly extended by the parent.
     * 
     * @param childClassID The ID of the class.
     * @return The parent class ID or null, if the given class (which must be locataed in the same
     *         LSR) has no parent.
     */
    public String getParentClassID( String childClassID )
    {
        return classParents.get( childClassID );
    }

    /**
     * @param classID
     * @return true if the given class is defined in a different UMLModelContainer.
     */
    public boolean isExternalClass( String classID )
    {
        UMLClass umlClass = getClass( classID );
        if ( umlClass == null )
        {
            // An ID that is not held here counts as not external.
            return false;
        }
        return isExternalClass( umlClass );
    }

    public boolean isExternalClass( UMLClass umlClass )
    {
        return XsdUMLUtil.umlClassRepresentsExternalBit( umlClass );
    }

    /**
     * Returns a model container if the given class is defined by another model container.
     * 
     * @param classID The ID of the target class for which the container should be returned.
     * @return The container, or null if the class is inside this model container.
     */
    public UMLModelContainer getModelContainerForExternalClass( String classID )
    {
        if ( externalElementResolver == null )
        {
            return null;
        }

        UMLClass umlClass = getClass( classID );
        if ( umlClass == null || !isExternalClass( umlClass ) )
        {
            return null;
        }

        final String umlClassName = umlClass.getName();
        // The lookup uses the full class name, including any prefix.
        return externalElementResolver.getUMLModelContainerWithClass( umlClassName );
    }

    public UMLModelContainer getModelContainerForExternalClass( UMLClass umlClass )
    {
        if ( externalElementResolver == null || !isExternalClass( umlClass ) )
        {
            return null;
        }

        final String umlClassName = umlClass.getName();
        return externalElementResolver.getUMLModelContainerWithClass( umlClassName );
    }

    /**
     * Returns a list containing the IDs of all child classes of the given parent class. The child
     * and parent classes must be located inside this model container.
     * 
     * @param parentClassID The ID of the parent class.
     */
    public List<String> getSameModelChildClassIDs( String parentClassID )
    {
        if ( classParents.isEmpty() )
        {
            return Collections.emptyList();
        }

        List<String> childClasses = new ArrayList<String>();
        for ( Map.Entry<String, String> entry : classParents.entrySet() )
        {
            if ( entry.getValue().equals( parentClassID ) )
            {
                // Only children held in this container are listed. The parent ID itself is not
                // checked.
                if ( getClass( entry.getKey() ) != null )
                {
                    childClasses.add( entry.getKey() );
                }
            }
        }

        return childClasses;
    }

    /**
     * Keeps the name, the namespace and the resolver. Only the model content is removed.
     */
    public void clear()
    {
        this.classes.clear();
        this.classAssociations.clear();
        this.classParents.clear();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( "[UMLModelContainer@" ).append( this.hashCode() );
        builder.append( ": model:" );
        if ( this.name != null )
            builder.append( this.name.toString() );
        else
            builder.append( "null" );
        builder.append( "]" );
        return builder.toString();
    }

    public static UMLModelContainer createFromWorkflow( I_Workflow workflow )
    {
        UMLModelContainer modelWrapper = new UMLModelContainer( workflow.getTranslatableName() );

        // read all connections
        for ( I_WorkflowTransition transition : workflow.getTransitions() )
        {
            // Associations, aggregations and compositions all come in as "aggregation" transitions
            // and are then told apart by UMLAssociation.
            if ( "aggregation".equals( transition.getType() ) )
            {
                UMLAssociation umlAssociation = new UMLAssociation( transition );

                if ( umlAssociation.isTypeAggregation() || umlAssociation.isTypeComposition() )
                {
                    // compositions and aggregations are added in their drawn direction only
                    modelWrapper.addAssociation( transition.getSource().getId(), transition.getTarget().getId(),
                            umlAssociation, transition.getId() );
                }
                else
                {
                    // plain associations are added once per navigable end
                    if ( umlAssociation.getEndSettings().isNavigableModifier() )
                    {
                        modelWrapper.addAssociation( transition.getSource().getId(), transition.getTarget().getId(),
                                umlAssociation, transition.getId() );
                    }
                    if ( umlAssociation.getStartSettings().isNavigableModifier() )
                    {
                        // This line is reached only when the start end is navigable, so the flag
                        // is true exactly when both ends are. If only the start end is navigable,
                        // the reverse entry is the only one and is not flagged.
                        boolean isReverseOfBidirectionalAssoc = umlAssociation.getStartSettings().isNavigableModifier() == umlAssociation.getEndSettings().isNavigableModifier();

                        modelWrapper.addAssociation( transition.getTarget().getId(), transition.getSource().getId(),
                                umlAssociation, transition.getId(), isReverseOfBidirectionalAssoc );
                    }
                }
            }
            else if ( "generalization".equals( transition.getType() ) )
            {
                // The source of a generalization is the child and its target is the parent.
                modelWrapper.addGeneralization( transition.getSource().getId(), transition.getTarget().getId() );
            }
        }

        // read all classes
        for ( I_WorkflowModule module : workflow.getModules(
                ModuleSelectorFactory.onlyOfType( "cdClass" ) ) )
        {
            modelWrapper.addClass( module.getId(), new UMLClass( module ) );
        }

        return modelWrapper;
    }

    /**
     * Get the class name in a normalized NCName form. For external classes a given prefix is
     * kept, e.g. "prefix:Person".
     * 
     * @return The className in a normalized form.
     */
    private static String getNormalizedName( UMLClass umlClass )
    {
        if ( UMLUtil.containsStereoType( umlClass, "external" ) )
        {
            String prefix = XmlUtil.getPrefix( umlClass.getName() );
            String localpart = XmlUtil.getLocalName( umlClass.getName() );
            if ( StringUtil.isSet( prefix ) )
            {
                return prefix + ":" + XmlUtil.convertToNCName( localpart );
            }
            else
            {
                return XmlUtil.convertToNCName( localpart );
            }
        }
        else
        {
            return XmlUtil.convertToNCName( umlClass.getName() );
        }
    }

    /**
     * Both directions of one association share the same UMLAssociation and associationID. Only the
     * source and target IDs are swapped.
     */
    public static class DirectedUMLAssociation
    {
        
        private final String associationID;
        
        private final UMLAssociation umlAssociation;

        private final String sourceClassID;
        private final String targetClassID;

        private final boolean isReverseOfBidirectionalAssoc;

        public DirectedUMLAssociation( String associationID, UMLAssociation umlAssociation, String sourceClassID,
                String targetClassID, boolean isReverseOfBidirectionalAssoc )
        {
            this.associationID = associationID;
            this.umlAssociation = umlAssociation;
            this.sourceClassID = sourceClassID;
            this.targetClassID = targetClassID;
            this.isReverseOfBidirectionalAssoc = isReverseOfBidirectionalAssoc;
        }

        public String getAssociationID()
        {
            return associationID;
        }

        public UMLAssociation getUmlAssociation()
        {
            return this.umlAssociation;
        }

        public String getSourceClassID()
        {
            return this.sourceClassID;
        }

        public String getTargetClassID()
        {
            return this.targetClassID;
        }

        public boolean isReverseOfBidirectionalAssoc()
        {
            return isReverseOfBidirectionalAssoc;
        }
    }

    public static interface ExternalElementResolver
    {
        UMLModelContainer getUMLModelContainerWithClass( String className );
    }
}
