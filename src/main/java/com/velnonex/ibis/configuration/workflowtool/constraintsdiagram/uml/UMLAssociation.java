/*
 * Represents one association edge of a constraints diagram and converts it to and from the
 * property maps of DrawElementValue and I_WorkflowTransition objects. Name and comment are copied
 * as translatable texts. The other settings are stored as one nested MapProperty. That map is
 * keyed by the association type and holds "start" and "end" maps, which the nested SideSettings
 * class reads and writes with matching keys. Reading checks the three type keys in a fixed order,
 * and writing removes all three before adding the current one, so each property set carries at
 * most one association entry.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.io.Serializable;

/**
 * Represents an association between two entities in a constraints diagram.
 */
public class UMLAssociation implements I_UMLElement {

    /**
     * These three strings serve both as the values of the type field and as the keys of the nested
     * map in the properties, so renaming one changes the stored format.
     */
    public static final String TYPE_ASSOCIATION = "association";
    public static final String TYPE_AGGREGATION = "aggregation";
    public static final String TYPE_COMPOSITION = "composition";

    public static final String ARRANGEMENT_UNORDERED = "unordered";
    public static final String ARRANGEMENT_ORDERED = "ordered";
    public static final String ARRANGEMENT_UNSPECIFIED = "unspecified";
    /**
     * Holds the allowed arrangement values in the order unordered, ordered, unspecified.
     */
    public static final String[] ARRANGEMENTS = {ARRANGEMENT_UNORDERED, ARRANGEMENT_ORDERED, ARRANGEMENT_UNSPECIFIED};

    /**
     * This stays null until it is loaded or set, except in the no-argument constructor; getType
     * reports null as aggregation.
     */
    private String type;

    private TranslatableText name;
    private TranslatableText comment;

    /**
     * Each side is created lazily by its getter, so code inside the class goes through
     * getStartSettings and getEndSettings rather than the fields.
     */
    private SideSettings startSettings;
    private SideSettings endSettings;


    /**
     * Only this constructor sets the type explicitly; the loading constructors leave it null if
     * the source has no association entry.
     */
    public UMLAssociation() {
        type = TYPE_AGGREGATION;
    }


    public UMLAssociation(DrawElementValue objectFrom) {
        setValuesFrom(objectFrom);
    }


    public UMLAssociation(I_WorkflowTransition objectFrom) {
        setValuesFrom(objectFrom);
    }


    /**
     * The name and comment are copied into this object's own TranslatableText instances through
     * setValues, and are not shared with the source.
     */
    @Override
    public void setValuesFrom(DrawElementValue objectFrom) {
        getTranslatableName().setValues(objectFrom.getName());
        getTranslatableComment().setValues(objectFrom.getComment());
        setValuesFrom(objectFrom.getProperties());
    }


    /**
     * The transition's properties are first turned into a MapProperty so that both sources share
     * one loading path.
     */
    public void setValuesFrom(I_WorkflowTransition objectFrom) {
        getTranslatableName().setValues(objectFrom.getTranslatableName());
        getTranslatableComment().setValues(objectFrom.getTranslatableComment());
        setValuesFrom(objectFrom.getProperties().toMapProperty());
    }


    /**
     * Sets the values of this object from the given map property
     * containing all properties found.
     * @param propertiesFrom map property the values of which should be set.
     */
    private void setValuesFrom(MapProperty propertiesFrom) {
        // With null properties, nothing is changed and the current values are kept.
        if (propertiesFrom != null) {
            MapProperty associationProperties = null;

            // Lookup order is association, aggregation, composition, and the first key found wins;
            // for example, a map with both "association" and "composition" loads as association.
            if (associationProperties == null) {
                associationProperties = (MapProperty) propertiesFrom.get(TYPE_ASSOCIATION);
            }

            if (associationProperties == null) {
                associationProperties = (MapProperty) propertiesFrom.get(TYPE_AGGREGATION);
            }

            if (associationProperties == null) {
                associationProperties = (MapProperty) propertiesFrom.get(TYPE_COMPOSITION);
            }

            if (associationProperties != null) {
                // The type is taken from the nested map's own name, which matches the key it was
                // found under.
                type = associationProperties.getName();

                // A missing "start" or "end" entry leaves that side's current settings as they
                // are. SideSettings.setValuesFrom needs a non-null map.
                if (associationProperties.containsProperty("start")) {
                    getStartSettings().setValuesFrom((MapProperty) associationProperties.get("start"));
                }

                if (associationProperties.containsProperty("end")) {
                    getEndSettings().setValuesFrom((MapProperty) associationProperties.get("end"));
                }
            }
        }
    }


    /**
     * Sets the values of this object to the DrawElementValue object.
     * Any existing association properties are replaced by the current ones.
     * @param objectTo DrawElementValue object which values should be set.
     */
    @Override
    public void setValuesTo(DrawElementValue objectTo) {
        // The name and comment are copied into the target's existing TranslatableText objects, not
        // assigned to them.
        objectTo.getName().setValues(getTranslatableName());
        objectTo.getComment().setValues(getTranslatableComment());

        // remove old values
        objectTo.getProperties().removeProperty(TYPE_ASSOCIATION);
        // All three keys are removed, not just the current type. Otherwise, changing the type from
        // association to composition would leave both entries, and reloading would pick
        // association again because it is checked first.
        objectTo.getProperties().removeProperty(TYPE_AGGREGATION);
        objectTo.getProperties().removeProperty(TYPE_COMPOSITION);

        // set new values
        objectTo.getProperties().setProperty(createAssociationProperties());
    }


    /**
     * This mirrors the DrawElementValue variant for workflow transitions, with the same removal of
     * all three type keys.
     */
    public void setValuesTo(I_WorkflowTransition objectTo) {
        objectTo.getTranslatableName().setValues(getTranslatableName());
        objectTo.getTranslatableComment().setValues(getTranslatableComment());

        // remove old values
        objectTo.getProperties().removeProperty(TYPE_ASSOCIATION);
        objectTo.getProperties().removeProperty(TYPE_AGGREGATION);
        objectTo.getProperties().removeProperty(TYPE_COMPOSITION);

        // set new values
        objectTo.getProperties().setProperty(createAssociationProperties());
    }


    /**
     * Builds a map named after getType(), so a null type is written as "aggregation", with one
     * child map for each side, named "start" and "end".
     */
    private MapProperty createAssociationProperties() {
        MapProperty associationProperties = new MapProperty(getType());
        associationProperties.setProperty(getStartSettings().getAsProperties("start"));
        associationProperties.setProperty(getEndSettings().getAsProperties("end"));

        return associationProperties;
    }


    /**
     * All three checks go through getType, so an unset type counts as aggregation here too.
     */
    public boolean isTypeAssociation() {
        return TYPE_ASSOCIATION.equals(getType());
    }


    public boolean isTypeAggregation() {
        return TYPE_AGGREGATION.equals(getType());
    }


    public boolean isTypeComposition() {
        return TYPE_COMPOSITION.equals(getType());
    }


    public String getType() {
        return type == null ? TYPE_AGGREGATION : type;
    }


    public void setType(String type) {
        this.type = type;
    }


    /**
     * Lazily creates an empty text, so this never returns null unless null was passed to
     * setTranslatableName first.
     */
    public TranslatableText getTranslatableName() {
        if (name == null) {
            name = new TranslatableText("");
        }
        return name;
    }


    public void setTranslatableName(TranslatableText translatableName) {
        this.name = translatableName;
    }


    public String getName() {
        return getTranslatableName().getDefaultLanguageText();
    }


    /**
     * A null name is stored as an empty string, while setComment passes its argument on unchanged.
     */
    public void setName(String name) {
        getTranslatableName().setDefaultLanguageText(name == null ? "" : name);
    }


    public TranslatableText getTranslatableComment() {
        if (comment == null) {
            comment = new TranslatableText("");
        }
        return comment;
    }


    public void setTranslatableComment(TranslatableText translatableComment) {
        this.comment = translatableComment;
    }


    /**
     * A comment consisting only of the editor's empty paragraph markup is reported as null.
     */
    public String getComment() {
        String result = getTranslatableComment().getDefaultLanguageText();
        return isEmptyHTML(result) ? null : result;
    }


    /**
     * This needs an exact string match, so any extra whitespace or other attributes make the value
     * count as content.
     */
    protected static boolean isEmptyHTML(String value) {
        return "<p style=\"margin-top: 0\"> </p>".equals(value);
    }


    public void setComment(String comment) {
        getTranslatableComment().setDefaultLanguageText(comment);
    }


    /**
     * Both sides start with SideSettings defaults until loaded from a "start" or "end" map.
     */
    public SideSettings getStartSettings() {
        if (startSettings == null) {
            startSettings = new SideSettings();
        }
        return startSettings;
    }


    public SideSettings getEndSettings() {
        if (endSettings == null) {
            endSettings = new SideSettings();
        }
        return endSettings;
    }


    /**
     * Class for storing the settings of one side (start/end) of an entity association.
     */
    public static class SideSettings implements Serializable {

        /**
         * SideSettings is serialized along with the association, and this fixes its stream
         * identity.
         */
        private static final long serialVersionUID = 1L;

        private TranslatableText name;
        private TranslatableText comment;
        private String initialValue;
        private String multiplicity;
        private String visibility;
        private String arrangement;
        /**
         * Both flags are overwritten by the constructor and by setValuesFrom, so these initial
         * values are never what callers see.
         */
        private boolean staticModifier = false;
        private boolean navigableModifier = false;


        /**
         * The defaults are multiplicity "1", visibility "public", arrangement unspecified, not
         * static, and navigable.
         */
        public SideSettings() {
            setName("");
            setComment("");
            this.initialValue = "";
            this.multiplicity = "1";
            this.visibility = "public";
            this.arrangement = ARRANGEMENT_UNSPECIFIED;
            this.staticModifier = false;
            this.navigableModifier = true;
        }


        public TranslatableText getTranslatableName() {
            if (name == null) {
                name = new TranslatableText("");
            }
            return name;
        }


        public void setTranslatableName(TranslatableText translatableName) {
            this.name = translatableName;
        }


        public String getName() {
            return getTranslatableName().getDefaultLanguageText();
        }


        public void setName(String name) {
            getTranslatableName().setDefaultLanguageText(name == null ? "" : name);
        }


        public TranslatableText getTranslatableComment() {
            if (comment == null) {
                comment = new TranslatableText("");
            }
            return comment;
        }


        public void setTranslatableComment(TranslatableText translatableComment) {
            this.comment = translatableComment;
        }


        public String getComment() {
            String result = getTranslatableComment().getDefaultLanguageText();
            return isEmptyHTML(result) ? null : result;
        }


        public void setComment(String comment) {
            getTranslatableComment().setDefaultLanguageText(comment);
        }


        public String getInitialValue() {
            return initialValue;
        }


        public void setInitialValue(String initialValue) {
            this.initialValue = initialValue;
        }


        public String getMultiplicity() {
            return multiplicity;
        }


        public void setMultiplicity(String multiplicity) {
            this.multiplicity = multiplicity;
        }


        public String getVisibility() {
            return visibility;
        }


        public void setVisibility(String visibility) {
            this.visibility = visibility;
        }


        public String getArrangement() {
            return arrangement;
        }


        public void setArrangement(String arrangement) {
            this.arrangement = arrangement;
        }


        public boolean isStaticModifier() {
            return staticModifier;
        }


        public void setStaticModifier(boolean staticModifier) {
            this.staticModifier = staticModifier;
        }


        public boolean isNavigableModifier() {
            return navigableModifier;
        }


        public void setNavigableModifier(boolean navigableModifier) {
            this.navigableModifier = navigableModifier;
        }


        /**
         * Every field is overwritten from the map, so a side loaded from properties does not keep
         * the constructor defaults; for example, navigable is true only if the modifier list
         * contains a "navigable" entry.
         */
        public void setValuesFrom(MapProperty propertiesFrom) {
            setName(UMLUtil.getStringPropertyValue(propertiesFrom.get("name")));
            // Extra-language texts must be stored as MapProperty under "names" and "comments",
            // because the casts fail on any other property type.
            getTranslatableName().setAdditionalLanguageTexts((MapProperty) propertiesFrom.get("names"));
            setComment(UMLUtil.getStringPropertyValue(propertiesFrom.get("comment")));
            getTranslatableComment().setAdditionalLanguageTexts((MapProperty) propertiesFrom.get("comments"));
            this.initialValue = UMLUtil.getStringPropertyValue(propertiesFrom.get("initialvalue"));
            this.multiplicity = UMLUtil.getStringPropertyValue(propertiesFrom.get("multiplicity"));
            this.visibility = UMLUtil.getStringPropertyValue(propertiesFrom.get("visibility"));
            this.arrangement = UMLUtil.getStringPropertyValue(propertiesFrom.get("arrangement"));

            // The modifier list works as a set of flags: only the presence of a "static" or
            // "navigable" entry matters, not its value.
            ListProperty modifierProperty = (ListProperty) propertiesFrom.get("modifier");
            this.staticModifier = UMLUtil.existsProperty(modifierProperty, "static");
            this.navigableModifier = UMLUtil.existsProperty(modifierProperty, "navigable");
        }


        /**
         * Writes the same keys that setValuesFrom reads, so a side survives a write and read round
         * trip.
         */
        public MapProperty getAsProperties(String propertyName) {
            MapProperty mapProperty = new MapProperty(propertyName);

            mapProperty.setProperty(new StringProperty("name", getName()));
            // The "names" and "comments" maps are added only when extra-language texts are
            // returned as non-null, and they are renamed to the keys that setValuesFrom looks up.
            MapProperty namesProperty = getTranslatableName().getAdditionalLanguagesAsMapProperty();
            if (namesProperty != null) {
                namesProperty.setName("names");
                mapProperty.setProperty(namesProperty);
            }
            // The comment goes through getComment, so empty paragraph markup is written as a null
            // value.
            mapProperty.setProperty(new StringProperty("comment", getComment()));
            MapProperty commentsProperty = getTranslatableComment().getAdditionalLanguagesAsMapProperty();
            if (commentsProperty != null) {
                commentsProperty.setName("comments");
                mapProperty.setProperty(commentsProperty);
            }
            mapProperty.setProperty(new StringProperty("initialvalue", initialValue));
            mapProperty.setProperty(new StringProperty("multiplicity", multiplicity));
            mapProperty.setProperty(new StringProperty("visibility", visibility));
            mapProperty.setProperty(new StringProperty("arrangement", arrangement));

            // Flags are written as entries with empty values, and a side with neither flag set
            // gets an empty "modifier" list.
            ListProperty modifierProperty = new ListProperty("modifier");
            if (staticModifier) {
                modifierProperty.addProperty(new StringProperty("static", ""));
            }
            if (navigableModifier) {
                modifierProperty.addProperty(new StringProperty("navigable", ""));
            }
            mapProperty.setProperty(modifierProperty);

            return mapProperty;
        }


        /**
         * The translatable name and comment are concatenated through their own toString.
         */
        @Override
        public String toString() {
            return "SideSettings{" +
                    "name='" + name + '\'' +
                    ", comment='" + comment + '\'' +
                    ", initialValue='" + initialValue + '\'' +
                    ", multiplicity='" + multiplicity + '\'' +
                    ", visibility='" + visibility + '\'' +
                    ", arrangement='" + arrangement + '\'' +
                    ", staticModifier=" + staticModifier +
                    ", navigableModifier=" + navigableModifier +
                    '}';
        }
    }


    /**
     * This prints the raw type field, which may be null, unlike getType.
     */
    @Override
    public String toString() {
        return "UMLAssociation{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", comment='" + comment + '\'' +
                ", startSettings=" + startSettings +
                ", endSettings=" + endSettings +
                '}';
    }
}
