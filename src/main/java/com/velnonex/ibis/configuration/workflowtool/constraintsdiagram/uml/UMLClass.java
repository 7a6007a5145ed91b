package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for UML model to be put into a {@link DrawElementValue}.
 * Manages the stereotypes, attributes and operations for one single UMLClass
 * that are stored as property in a {@link DrawElementValue}.
 */
public class UMLClass implements I_UMLElement
{
    /** available modifiers for an umlClass */
    public static final String MODIFIER_ABSTRACT = "abstract";
    /**
     * Each modifier is stored as an entry named after it with an empty value. Only the entry's
     * presence sets the flag, so these names must stay equal on the write and read sides.
     */
    public static final String MODIFIER_STATIC = "static";
    public static final String MODIFIER_FINAL = "final";
    
    // The UMLAttributeIDService instance should be persistent during the
    // whole lifetime of a UMLClass and is therefore a member of it.
    private final UMLClassAttributesIDService attributesIDService = new UMLClassAttributesIDService();

    // UMLClass definition
    private TranslatableText name;
    private TranslatableText comment;
    private String visibility;
    private boolean modifierAbstract;
    private boolean modifierStatic;
    private boolean modifierFinal;
    private String constraints;
    // Collections for aggregation definitions
    protected List<UMLStereotype> stereotypes;
    protected List<UMLAttribute> attributes;
    protected List<UMLOperation> operations;

    /**
     * creates a default-instance
     */
    protected UMLClass()
    {
        super();
    }

    /**
     * creates a new instance of UMLClass from a name
     * @param name name of the new class
     */
    public UMLClass( String name )
    {
        this();
        setName(name);
    }

    /**
     * creates a new instance of UMLClass from a DrawElementValue
     * @param drawElementValue 
     */
    public UMLClass( DrawElementValue drawElementValue )
    {
        this();
        setValuesFrom(drawElementValue);
    }

    /**
     * creates a new instance of UMLClass from a I_WorkflowModule
     * @param workflowModule
     */
    public UMLClass( I_WorkflowModule workflowModule )
    {
        this();
        setValuesFrom(workflowModule);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValuesFrom( DrawElementValue drawElementValue )
    {
        this.getTranslatableName().setValues(drawElementValue.getName());
        this.getTranslatableComment().setValues(drawElementValue.getComment());

        setValuesFrom(drawElementValue.getProperties());
    }

    /**
     * {@inheritDoc}
     */
    public void setValuesFrom( I_WorkflowModule workflowModule )
    {
        this.getTranslatableName().setValues(workflowModule.getTranslatableName());
        this.getTranslatableComment().setValues(workflowModule.getTranslatableComment());

        setValuesFrom(workflowModule.getProperties().toMapProperty());
    }

    /**
     * Does nothing when there is no "class" entry. The three lists then keep their previous
     * contents, or stay null until a getter creates them.
     */
    private void setValuesFrom( MapProperty allKindOfProperties )
    {
        if ( allKindOfProperties.containsProperty( "class" ) )
        {
            MapProperty classProperties = (MapProperty) allKindOfProperties.get( "class" );

            // The raw value is stored here, not the "public" default that getVisibility() falls
            // back to.
            this.visibility = UMLUtil.getStringPropertyValue(classProperties.get( "visibility" ));
            
            // The modifiers
            ListProperty classModifiers = (ListProperty) classProperties.get( "modifiers" );
            this.modifierAbstract = UMLUtil.existsProperty(classModifiers, MODIFIER_ABSTRACT);
            this.modifierStatic = UMLUtil.existsProperty(classModifiers, MODIFIER_STATIC);
            this.modifierFinal = UMLUtil.existsProperty(classModifiers, MODIFIER_FINAL);
            
            this.constraints = UMLUtil.getStringPropertyValue(classProperties.get( "constraints" ));

            // stereotypes
            stereotypes = new ArrayList<UMLStereotype>();
            if ( classProperties.containsProperty( "stereotypes" ) )
            {
                ListProperty stereotypesListProperty = (ListProperty) classProperties.get( "stereotypes" );
                IBISProperty[] stereotypesProperties = stereotypesListProperty.getPropertyArray();
                for ( IBISProperty stereotypesProperty : stereotypesProperties )
                {
                    ListProperty stereotypeListProperty = (ListProperty) stereotypesProperty;

                    stereotypes.add( new UMLStereotype( stereotypeListProperty ) );
                }
            }

            // attributes
            attributes = new ArrayList<UMLAttribute>();
            if ( classProperties.containsProperty( "attributes" ) )
            {
                ListProperty attributesListProperty = (ListProperty) classProperties.get( "attributes" );
                IBISProperty[] attributesProperties = attributesListProperty.getPropertyArray();
                for ( IBISProperty attributesProperty : attributesProperties )
                {
                    ListProperty operationListProperty = (ListProperty) attributesProperty;
                    UMLAttribute umlAttribute = new UMLAttribute( operationListProperty );

                    // Must run before the attribute is added. It may rewrite the attribute's ID
                    // when that ID is empty, non-numeric or already taken.
                    attributesIDService.registerObject(umlAttribute);

                    attributes.add( umlAttribute );
                }
            }

            // operations
            operations = new ArrayList<UMLOperation>();
            if ( classProperties.containsProperty( "operations" ) )
            {
                ListProperty operationsListProperty = (ListProperty) classProperties.get( "operations" );
                IBISProperty[] operationsProperties = operationsListProperty.getPropertyArray();
                for ( IBISProperty operationsProperty : operationsProperties )
                {
                    ListProperty operationListProperty = (ListProperty) operationsProperty;
                    operations.add( new UMLOperation( operationListProperty ) );
                }
            }

        }
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public void setValuesTo( DrawElementValue drawElementValue )
    {
        drawElementValue.getName().setValues(this.getTranslatableName());
        drawElementValue.getComment().setValues(this.getTranslatableComment());

        // Replaces the whole "class" entry. It is built in the shape that
        // setValuesFrom(MapProperty) reads back.
        drawElementValue.getProperties().setProperty(createClassProperties());
    }

    /**
     *  sets the values from this instance to the workflow module
     */
    public void setValuesTo( I_WorkflowModule workflowData )
    {
        
        workflowData.getTranslatableName().setValues(this.getTranslatableName());
        workflowData.getTranslatableComment().setValues(this.getTranslatableComment());

        workflowData.getProperties().setProperty(createClassProperties());
    }
    
    /**
     * Writes the stored visibility as is, so an unset value is saved unset rather than as
     * "public".
     */
    private MapProperty createClassProperties()
    {
        // this MapProperty has the same structure that setValuesFrom reads
        MapProperty classProperties = new MapProperty( "class" );

        // The getters below create empty lists where needed, so empty "stereotypes", "attributes"
        // and "operations" entries are always written.
        classProperties.setProperty( new StringProperty( "visibility", this.visibility ) );

        ListProperty modifiersProperty = new ListProperty( "modifiers" );
        if ( this.modifierAbstract )
        {
            modifiersProperty.addProperty( new StringProperty( MODIFIER_ABSTRACT, "" ) );
        }
        if ( this.modifierStatic )
        {
            modifiersProperty.addProperty( new StringProperty( MODIFIER_STATIC, "" ) );
        }
        if ( this.modifierFinal )
        {
            modifiersProperty.addProperty( new StringProperty( MODIFIER_FINAL, "" ) );
        }
        classProperties.setProperty(modifiersProperty);
            
        classProperties.setProperty( new StringProperty( "constraints", this.constraints ) );

        ListProperty stereotypeProperties = new ListProperty( "stereotypes" );
        for ( UMLStereotype stereotype : this.getStereotypes() )
        {
            stereotypeProperties.addProperty( stereotype.asProperties() );
        }
        classProperties.setProperty( stereotypeProperties );

        ListProperty attributeProperties = new ListProperty( "attributes" );
        for ( UMLAttribute attribute : this.getAttributes() )
        {
            attributeProperties.addProperty( attribute.asProperties() );
        }
        classProperties.setProperty( attributeProperties );

        ListProperty operationProperties = new ListProperty( "operations" );
        for ( UMLOperation operation : this.getOperations() )
        {
            operationProperties.addProperty( operation.asProperties() );
        }
        classProperties.setProperty( operationProperties );

        return classProperties;
    }

    /**
     *  {@inheritDoc}
     */
    public TranslatableText getTranslatableName()
    {
        // Created on first access, so getName() and setName() never see a null text.
        if (name == null)
            name = new TranslatableText("");
        return name;
    }

    /**
     *  {@inheritDoc}
     */
    public void setTranslatableName(TranslatableText translatableName)
    {
        this.name = translatableName;
    }

    /**
     * gives the default name of the class
     * @return default-name of the UMLClass
     * @see TranslatableText#getDefaultLanguageText()
     */
    public String getName()
    {
        return getTranslatableName().getDefaultLanguageText();
    }

    /**
     * {@inheritDoc}
     */
    public void setName( String name )
    {
        // A null name is stored as an empty text.
        getTranslatableName().setDefaultLanguageText(name == null ? "" : name);
    }

    /**
     *  {@inheritDoc}
     */
    public TranslatableText getTranslatableComment()
    {
        if (comment == null)
            comment = new TranslatableText("");
        return comment;
    }

    /**
     *  {@inheritDoc}
     */
    public void setTranslatableComment(TranslatableText comment)
    {
        this.comment = comment;
    }

    /**
     * gives the comment of the class
     * @return default-comment of the UMLClass; <code>null</code> if it is an empty HTML paragraph
     * @see TranslatableText#getDefaultLanguageText()
     */
    public String getComment()
    {
        String result = getTranslatableComment().getDefaultLanguageText();
        // Only this exact string counts as empty. Any other spacing or markup is returned
        // unchanged.
        return isEmptyHTML(result) ? null : result;
    }

    /**
     * checks if the given comment-String contains only some HTML-Pattern,
     * that need no further discussion because they 'are' in fact an empty comment.
     *
     * @param value string to be checked
     *
     * @return <code>true</code> if 'comment' is an empty HTML paragraph,
     * <code>false</code> otherwise.
     */
    private static boolean isEmptyHTML( String value )
    {
        // only an exact match of an empty paragraph counts as empty
        return "<p style=\"margin-top: 0\"> </p>".equals(value);
    }

    /**
     * {@inheritDoc}
     */
    public void setComment( String comment )
    {
        getTranslatableComment().setDefaultLanguageText(comment);
    }
    
    public String getVisibility()
    {
        // An unset visibility is reported as "public". The field itself stays unset.
        return StringUtil.isNotSet(this.visibility)?"public":this.visibility;
    }
    
    public void setVisibility(String visibility)
    {
        this.visibility = visibility;
    }
    
    public boolean isModifierAbstract()
    {
        return modifierAbstract;
    }
    
    public void setModifierAbstract(boolean modifierAbstract)
    {
        this.modifierAbstract = modifierAbstract;
    }
    
    public boolean isModifierStatic()
    {
        return modifierStatic;
    }
    
    public void setModifierStatic(boolean modifierStatic)
    {
        this.modifierStatic = modifierStatic;
    }
    
    public boolean isModifierFinal()
    {
        return modifierFinal;
    }
    
    public void setModifierFinal(boolean modifierFinal)
    {
        this.modifierFinal = modifierFinal;
    }
    
    public String getConstraints()
    {
        return constraints;
    }
    
    public void setConstraints(String constraints)
    {
        this.constraints = constraints;
    }

    /**
     * @return the stereotypes
     */
    public List<UMLStereotype> getStereotypes()
    {
        if ( stereotypes == null )
        {
            this.stereotypes = new ArrayList<UMLStereotype>();
        }
        // Returns the live list. Changes made through it are saved by the next setValuesTo.
        return stereotypes;
    }

    /**
     * @param stereotypes the stereotypes to set
     */
    public void setStereotypes( List<UMLStereotype> stereotypes )
    {
        // Keeps the caller's list itself, so later changes to it show up here.
        this.stereotypes = stereotypes;
    }

    public boolean containsStereotypes()
    {
        // Checks the field directly and does not create the list the way getStereotypes() does.
        return stereotypes != null && !stereotypes.isEmpty();
    }


    /**
     * @return the attributes
     */
    public List<UMLAttribute> getAttributes()
    {
        if ( attributes == null )
        {
            this.attributes = new ArrayList<UMLAttribute>();
        }
        return attributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes( List<UMLAttribute> attributes )
    {
        this.attributes = attributes;
    }

    public boolean containsAttributes()
    {
        return attributes != null && !attributes.isEmpty();
    }


    /**
     * @return the operations
     */
    public List<UMLOperation> getOperations()
    {
        if ( operations == null )
        {
            this.operations = new ArrayList<UMLOperation>();
        }
        return operations;
    }

    /**
     * @param operations the operations to set
     */
    public void setOperations( List<UMLOperation> operations )
    {
        this.operations = operations;
    }
    
    public boolean containsOperations()
    {
        return operations != null && !operations.isEmpty();
    }

    public UMLClassAttributesIDService getAttributesIDService()
    {
        return attributesIDService;
    }
    
    @Override
    public String toString()
    {
        // Uses the identity hash, so two instances with the same name print differently.
        return "[UMLClass@"+hashCode()+" '"+getName()+"']";
    }
    
    
    
    /**
     * Service for generating unique, persistent IDs to the UMLAttributes,
     * persistence means, the IDs are regarded when an umlClass is stored and is reloaded then.
     */
    public static class UMLClassAttributesIDService
    implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        private final Set<String> usedAttributeIds = new HashSet<String>();
        private int idCounter;
        private boolean atLeastOneNewIdGiven = false;
        
        /**
         * The counter only grows and starts at 0, so the first ID it generates is "1". It ignores
         * IDs kept from input, which is why registerObject loops.
         */
        private String getNextId()
        {
            idCounter += 1;
            return String.valueOf(idCounter);
        }
        
        /**
         * Ensures a valid ID to the given attribute. An existing numeric ID that is not
         * used yet is kept, otherwise a new unused ID is assigned to the attribute.
         * @param obj
         * @return String
         */
        public String registerObject(UMLAttribute obj)
        {
            String objectId = obj.getId();
            
            // A set ID is kept only if it has no character outside 0-9 and is not already used.
            // For example, loading "3", "x", "3" keeps the first "3", gives "x" the ID "1", and
            // gives the second "3" the ID "2".
            if (StringUtil.isNotSet( objectId )||
                    IBISRegExp.match( "/[^0-9]/", objectId )||
                    usedAttributeIds.contains( objectId ))
            {
                objectId = getNextId();
                // Skips numbers already kept from input. If "1" and "2" were loaded, the next new
                // ID is "3".
                while (usedAttributeIds.contains( objectId ))
                    objectId = getNextId();
                obj.setId( objectId );
                // Once set, this flag is never reset. It records that at least one attribute ID
                // was changed since this service was created.
                atLeastOneNewIdGiven = true;
            }
            
            usedAttributeIds.add( objectId );

            return objectId;
        }

        public void unregisterObject(UMLAttribute obj)
        {
            // Frees the ID so an attribute loaded later may keep it. The counter does not go back,
            // so this number is not generated again.
            usedAttributeIds.remove( obj.getId() );
        }

        public boolean isAtLeastOneNewIdGiven()
        {
            return atLeastOneNewIdGiven;
        }
    }
}
