/*
 * A single validation finding: a severity type, short and long texts, the diagram name, and the
 * draw elements it refers to. Ordering uses the type only, ranking Information < BadPractice <
 * Warning < Error, so an ascending sort puts errors last. Two results of the same type compare as
 * 0 whatever their texts.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ValidationResult implements Comparable<ValidationResult>{
        /**
         * Declaration order differs from the severity ranking used in compareTo, so ordinal()
         * can't stand in for severity.
         */
        public enum Type{
                Information,
                Warning,
                Error,
                BadPractice
        }
        private Type type;
        private String shortDescription;
        private String longDescription;
        private String diagramName;
        /**
         * Every constructor replaces this initial value.
         */
        private List<DrawElement> drawElements = new Vector<DrawElement>(0);


        /**
         * Copies the given list, so later changes to the caller's list don't reach this result.
         */
        public ValidationResult(Type _type, String _shortDescription, String _longDescription, String _diagramName, ArrayList<DrawElement> _drawElements) {
                this.type = _type;
                this.shortDescription = _shortDescription;
                this.longDescription = _longDescription;
                this.diagramName = _diagramName;
                this.drawElements = new ArrayList<DrawElement>(_drawElements);
        }

        /**
         * Arrays.asList gives a fixed-size list, so adding or removing elements later throws
         * UnsupportedOperationException. A null element becomes a one-entry list holding null.
         */
        public ValidationResult(Type _type, String _shortDescription, String _longDescription, String _diagramName, DrawElement _drawElement){
                this.type = _type;
                this.shortDescription = _shortDescription;
                this.longDescription = _longDescription;
                this.diagramName = _diagramName;
                this.drawElements = Arrays.asList(_drawElement);
        }

        /**
         * Starts with an empty, growable element list.
         */
        public ValidationResult(Type _type, String _shortDescription, String _longDescription, String _diagramName) {
                this.type = _type;
                this.shortDescription = _shortDescription;
                this.longDescription = _longDescription;
                this.diagramName = _diagramName;
                this.drawElements = new ArrayList<DrawElement>();
        }


        /**
         * @return the type
         */
        public Type getType() {
                return type;
        }

        /**
         * @param type the type to set
         */
        public void setType(Type type) {
                this.type = type;
        }

        /**
         * @return the shortDescription
         */
        public String getShortDescription() {
                return shortDescription;
        }

        /**
         * @param shortDescription the shortDescription to set
         */
        public void setShortDescription(String shortDescription) {
                this.shortDescription = shortDescription;
        }

        /**
         * @return the longDescription
         */
        public String getLongDescription() {
                return longDescription;
        }

        /**
         * @param longDescription the longDescription to set
         */
        public void setLongDescription(String longDescription) {
                this.longDescription = longDescription;
        }

        /**
         * @return the diagramName
         */
        public String getDiagramName() {
                return diagramName;
        }

        /**
         * @param diagramName the diagramName to set
         */
        public void setDiagramName(String diagramName) {
                this.diagramName = diagramName;
        }

        /**
         * @return the drawElements
         */
        public List<DrawElement> getDrawElements() {
                // Returns the internal list itself, so changes made by callers alter this result.
                return drawElements;
        }

        /**
         * @param drawElements the drawElements to set
         */
        public void setDrawElements(List<DrawElement> drawElements) {
                // Stores the given list as is, without copying it.
                this.drawElements = drawElements;
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(ValidationResult compareResult) {
                // A null argument ranks below any result. Example: this=Warning and
                // other=BadPractice reaches the Warning branch and returns 1; this=Information and
                // other=Warning falls through to -1.
                if (compareResult == null)
                        return 1;

                //identical types, default compare
                if (this.getType() == compareResult.getType())
                        return 0;

                //right object has lower priority
                if (this.getType() == Type.Error)
                        return 1;

                // Warning ranks above BadPractice and Information, and below only Error.
                if (this.getType() == Type.Warning){
                        if (compareResult.getType() == Type.Error)
                                return -1;
                        return 1;
                }

                // BadPractice ranks above Information only.
                if (this.getType() == Type.BadPractice){
                        if ((compareResult.getType() == Type.Error) ||
                             compareResult.getType() == Type.Warning)
                                return -1;
                        return 1;
                }

                //left object has lower priority
                return -1;
        }


}
