/*
 * Stores a named role, unit or user linked to one task through the taskId join column, with a
 * random UUID as its key. Equality and hashing use only type and name, while the static helpers
 * copy units into sorted sets, either by name or by type and name.
 */
package com.velnonex.ibis.server.task;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
public class Unit implements Serializable {

  public static enum Type {
    Role, Unit, User;
  };

  @Id
  @Column(length = 36)
  private String unitId = UUID.randomUUID().toString();

  @Column(length = 50)
  private String name;

  private Type type;

  /**
   * Marked transient, so the counter is not stored in the database.
   */
  @Transient
  private long counter;

  @ManyToOne
  @JoinColumn(name = "taskId")
  private Task task;

  public void setTask(Task task) {
    this.task = task;
  }

  public Task getTask() {
    return task;
  }

  public Unit() {

  }

  public Unit(String name, Type type) {
    this();
    this.name = name;
    this.type = type;
  }

  public String getId() {
    return unitId;
  }

  public void setId(String id) {
    this.unitId = id;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getCounter() {
    return counter;
  }

  public void setCounter(long counter) {
    this.counter = counter;
  }

  @Override
  public int hashCode() {
    // Built from the same "type:name" text as equals, e.g. Role "admin" gives "Role:admin"; the id
    // and task are ignored.
    return (type + ":" + name).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return (obj == this) || (obj instanceof Unit && (type + ":" + name).equals(((Unit) obj).type + ":" + ((Unit) obj).name));
  }

  /**
   * The name is compared case-insensitively but the type exactly, so units equal here can still
   * differ under equals and hashCode.
   */
  public boolean equalsIgnoreCase(Unit unit) {
    return (this.name.equalsIgnoreCase(unit.getName()) && this.type.equals(unit.getType()));
  }

  public static Set<Unit> getSortedByName(Collection<Unit> units) {
    // The comparator uses only the name, so Role "x" and User "x" count as duplicates and only the
    // first one added stays.
    TreeSet<Unit> sortedUnits = new TreeSet<>(getNameSortingComparator());
    sortedUnits.addAll(units);
    return sortedUnits;
  }

  static Set<Unit> getSortedByNameAndType(Collection<Unit> units) {
    TreeSet<Unit> sortedUnits = new TreeSet<>(getNameAndTypeSortingComparator());
    sortedUnits.addAll(units);
    return sortedUnits;
  }

  static Comparator<Unit> getNameSortingComparator() {
    return new Comparator<Unit>() {
      @Override
      public int compare(Unit o1, Unit o2) {
        return o1.getName().compareTo(o2.getName());
      }
    };
  }

  static Comparator<Unit> getNameAndTypeSortingComparator() {
    return new Comparator<Unit>() {
      @Override
      public int compare(Unit o1, Unit o2) {
        // Orders by the "Type:name" text, so Role units come before Unit units, which come before
        // User units, and each group is sorted by name.
        return (o1.getType().toString() + ":" + o1.getName()).compareTo(o2.getType().toString() + ":" + o2.getName());
      }
    };
  }

}
