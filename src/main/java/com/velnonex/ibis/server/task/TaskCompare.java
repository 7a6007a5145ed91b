package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.task.filter.AdditionalFieldVerifier;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

/**
 * Dynamic creation of comparator for tasks according to valid sorting fields from UI.
 *
 */
public class TaskCompare {

  /**
   * Create a comparator for one of the known task fields.
   * 
   * @param sortField name of the task field to sort by
   * @param isAscending sort direction
   * @param locale language used for localized names and descriptions
   * @param isDIN5007Sort German alphabet sorting method (true/false)
   * @return the comparator, or null if the field is not supported
   */
  public TaskComparator getComparator(String sortField, boolean isAscending, String locale, boolean isDIN5007Sort) {
    // Stays null for an unknown sortField; only a matched comparator gets its direction and
    // language set below.
    TaskComparator tc = null;
    if ("names.name".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          // this.lang is set by setLang at the end of getComparator, so the comparator must not be
          // used before getComparator returns. Names are keyed by the language string's hashCode,
          // e.g. "en".hashCode().
          Integer lang = this.lang.hashCode();
          String itemA = o1.getI18nName(lang);
          String itemB = o2.getI18nName(lang);
          // fall back to German for this task only
          if("".equals(itemA)){
            itemA = o1.getI18nName("de".hashCode());
          }
          if("".equals(itemB)){
            itemB = o2.getI18nName("de".hashCode());
          }
          return getOrdered(compareStringValue(itemA, itemB, isDIN5007Sort));
        }
      };
    }else if ("descriptions.description".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          Integer lang = this.lang.hashCode();
          String itemA = o1.getI18nDescription(lang);
          String itemB = o2.getI18nDescription(lang);
          // fall back to German for this task only
          if("".equals(itemA)){
            itemA = o1.getI18nDescription("de".hashCode());
          }
          if("".equals(itemB)){
            itemB = o2.getI18nDescription("de".hashCode());
          }
          return getOrdered(compareStringValue(itemA, itemB, isDIN5007Sort));
        }
      };
    }else if ("id".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          return getOrdered(o1.getId().compareToIgnoreCase(o2.getId()));
        }
      };
    }else if ("creation".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          // Boxing and compareTo avoid the overflow that subtracting two longs could cause.
          return getOrdered(Long.valueOf(o1.getCreation()).compareTo(o2.getCreation()));
        }
      };
    }else if ("expiration".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          return getOrdered(Long.valueOf(o1.getExpiration()).compareTo(o2.getExpiration()));
        }
      };
    }else if ("executeUser".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          return getOrdered(o1.getExecuteUser().compareTo(o2.getExecuteUser()));
        }
      };
    }else if ("popup".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          int order = Boolean.compare(o1.isPopup(), o2.isPopup());
          // Applies the direction inline instead of through getOrdered: true sorts after false
          // when ascending.
          if (!ascending){
            order = order * -1;
          }
          return order;
        }
      };
    }else if ("units.name".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          // Only the first unit in iteration order is compared. A task without units makes next()
          // throw NoSuchElementException.
          return getOrdered(o1.getUnits().iterator().next().getName().compareTo(o2.getUnits().iterator().next().getName()));
        }
      };
    }else if ("units.type".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          return getOrdered(o1.getUnits().iterator().next().getType().compareTo(o2.getUnits().iterator().next().getType()));
        }
      };
    }else if ("ownerID".equals(sortField)){
      tc = new TaskComparator() {

        @Override
        public int compare(Task o1, Task o2) {
          return getOrdered(o1.getOwnerId().compareTo(o2.getOwnerId()));
        }
      };
    }else if ("process".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          return getOrdered(Long.valueOf(o1.getProcess()).compareTo(o2.getProcess()));
        }
      };
    }else if ("locked".equals(sortField)){
      tc = new TaskComparator() {
        @Override
        public int compare(Task o1, Task o2) {
          String lockedA = o1.getLocked();
          String lockedB = o2.getLocked();
          // A null lock compares lower (-1) than any set lock before getOrdered applies the
          // direction. Two nulls are equal.
          if(lockedA == null) {
            if(lockedB == null) {
              return 0;
            } else {
              return getOrdered(-1);
            } 
          }
          if(lockedB == null) {
            return getOrdered(1);
          }
          return getOrdered(o1.getLocked().compareToIgnoreCase(o2.getLocked()));
        }
      };
    }
    if(tc == null){
      return null;
    }
    // Direction and language must be set before the comparator is handed out, because compare
    // reads both.
    tc.setAscending(isAscending);
    tc.setLang(locale);
    return tc;
  }

  /**
   * Get the compare value for two strings, either by German collation or case-insensitively.
   * 
   * @param string1
   * @param string2
   * @param isDIN5007Sort
   * @return
   */
  private int compareStringValue(String string1, String string2, boolean isDIN5007Sort) {
    int compareValue = 0;
    // Check if German alphabet sort is requested
    if(isDIN5007Sort) {
      RuleBasedCollator currentCollator = (RuleBasedCollator)Collator.getInstance(Locale.GERMAN);
      compareValue = currentCollator.compare(string1, string2);
    } else {
      compareValue = string1.compareToIgnoreCase(string2);
    }      
    return compareValue;
  }

  /**
   * Create comparator for additional fields if its found in additional sorting object.
   * 
   * @param sorting additional sorting which contains sort field and ascending/descending option.
   * @param language 
   * @param isDIN5007Sort German alphabet sorting method (true/false). 
   * @return TaskComparator
   */
  public TaskComparator getDynamicComparator(AdditionalFieldSorting sorting, String language, boolean isDIN5007Sort) {
    String name = getSortingName(sorting);
    TaskComparator tc;
    // Only STRING fields use text comparison. All other data types rely on their values' own
    // Comparable ordering.
    if(sorting.getDataType().equals(AdditionalFieldVerifier.DataType.STRING)){
      tc = createStringTaskComparator(name, language, isDIN5007Sort);
    }else{
      tc = createGenericTaskComparator(name, language);
    }
    tc.setAscending(sorting.isAscending());
    tc.setLang(language);
    return tc;
  }
  
  /**
   * Get field name for sorting, internal names ended with 'Field', remove it if found.
   * 
   * @param sorting
   * @return
   */
  public static String getSortingName(AdditionalFieldSorting sorting) {
    String name = sorting.getFieldName();
    // The check is "> 0", so a name starting with "Field" is kept whole. The cut is at the last
    // occurrence: "dueDateField" gives "dueDate", "aFieldbField" gives "aFieldb".
    if(name.indexOf("Field") > 0){
      name = name.substring(0, sorting.getFieldName().lastIndexOf("Field"));
    }
    return name;
  }
  
  /**
   * Create comparator for string additional field.
   * 
   * @param name sorting field name
   * @param language
   * @param isDIN5007Sort
   * @return
   */
  private TaskComparator createStringTaskComparator(String name, String language, boolean isDIN5007Sort){
    return new TaskComparator() {
      @Override
      public int compare(Task o1, Task o2) {
        Integer key = AdditionalStringField.generateHashCode(name,language);
        AdditionalStringField fieldA = o1.getStringField(key);
        AdditionalStringField fieldB = o2.getStringField(key);
        // A task without the field, or with a null value, compares as greater (1) than one that
        // has a value, before the direction is applied.
        if((fieldA == null || fieldA.getValue() == null) && (fieldB == null || fieldB.getValue() == null)) {
          return 0;
        }
        if(fieldA == null || fieldA.getValue() == null) {
          return getOrdered(1);
        }
        String valueA = fieldA.getValue();
        if(fieldB == null || fieldB.getValue() == null) {
          return getOrdered(-1);
        }
        String valueB = fieldB.getValue();
        
        return getOrdered(compareStringValue(valueA, valueB, isDIN5007Sort));
      }
    };
  }

  /**
   * Create comparator for types like integer, date, boolean etc. 
   * 
   * @param name sorting field name
   * @param language
   * @return
   */
  private TaskComparator createGenericTaskComparator(String name, String language){
    TaskComparator tc;
    tc = new TaskComparator() {
      @SuppressWarnings({ "unchecked" })
      @Override
      public int compare(Task o1, Task o2) {
        Integer key = AdditionalStringField.generateHashCode(name,language);
        
        // The cast is unchecked: both values must be comparable with each other, or compareTo
        // throws ClassCastException.
        Comparable<Object> valueA = (Comparable<Object>) o1.getComparableAdditionalFieldValue(key);
        Comparable<Object> valueB = (Comparable<Object>) o2.getComparableAdditionalFieldValue(key);
        
        if(valueA == null && valueB == null){
          return 0;
        }
        // A missing value compares as greater than a present one, before the direction is applied.
        if(valueA == null){
          return getOrdered(1);
        }
        if(valueB == null){
          return getOrdered(-1);
        }
        
        int ret = valueA.compareTo(valueB);
        return getOrdered(ret);
      }
    };
    return tc;
  }
  
}
