/*
 * Holds the integer codes and SQL text fragments shared by the query builders, plus one helper
 * that turns a Java value into SQL text. The codes form three groups: element kinds (FIELD through
 * FORMAT), statement sections (TABLES through CONDITIONS) and statement kinds (SELECT through
 * PREPAREDSTATEMENT). stringFrom checks null first, then Boolean, then QueryBuilder, and otherwise
 * falls back to toString.
 */
package com.velnonex.ibis.utils.query;

/**
 * Constants and helpers shared by the query builders.
 * 
 */
public class QueryRoot {

  /**
   * Numbering restarts in each group, so FIELD, TABLES and SELECT are all 0, and a code only has
   * meaning alongside the group it was taken from.
   */
  static final int FIELD = 0;
  static final int VALUE = 1;
  static final int OPERATOR = 2;
  static final int BEFORE = 3;
  static final int BEYOND = 4;
  static final int SUBSELECT = 5;
  static final int KEYWORD = 6;
  static final int LIST = 7;
  static final int SUBSELECTVALUE = 8;
  static final int FUNCTION = 9;
  static final int FORMAT = 10;

  static final int TABLES = 0;
  static final int FIELDS = 1;
  static final int VALUES = 2;
  static final int FIELDS_AND_VALUES = 3;
  static final int CONDITIONS = 4;

  public static final int SELECT = 0;
  public static final int INSERT = 1;
  public static final int UPDATE = 2;
  public static final int DELETE = 3;
  public static final int INTEGRATE = 4;
  public static final int PREPAREDSTATEMENT = 5;

  /**
   * Most fragments are padded with spaces, so they can be joined directly: DB_SELECT + "a" +
   * DB_FROM + "t" gives "SELECT a FROM t" with no separators added.
   */
  protected static final String EMPTY = "";
  protected static final String SPACE = " ";
  protected static final String POINT = ".";
  protected static final String TIMESTAMP = "TIMESTAMP";
  protected static final String DB_TABLE = " TABLE ";
  protected static final String DB_INSERT = "INSERT ";
  protected static final String DB_SELECT = "SELECT ";
  public static final String DB_DISTINCT = "DISTINCT ";
  protected static final String DB_UPDATE = "UPDATE ";
  protected static final String DB_DELETE = "DELETE ";
  protected static final String DB_FROM = " FROM ";
  protected static final String DB_WHERE = " WHERE ";
  protected static final String DB_VALUES = " VALUES ";
  protected static final String DB_SET = " SET ";
  protected static final String DB_COMMA = " , ";
  protected static final String DB_INTO = " INTO ";
  protected static final String DB_OPEN_PARENTHESIS = " ( ";
  protected static final String DB_CLOSE_PARENTHESIS = " ) ";
  protected static final String DB_STAR = " * ";
  protected static final String DB_QUESTION_MARK = "?";
  protected static final String DB_ORDER = " ORDER BY ";
  protected static final String DB_GROUP_BY = " GROUP BY ";
  protected static final String DB_HAVING = " HAVING ";
  protected static final String DB_DUAL = " DUAL ";
  protected static final String DB_COUNT_ALL = " COUNT(*) ";
  protected static final String DB_NULL = " NULL ";
  protected static final String DB_LOWER = " LOWER( ";
  protected static final String DB_SYSDATE = " SYSDATE ";
  
  public static final String DB_AS = " AS ";

  public static final String DB_AND = " AND ";
  public static final String DB_OR = " OR ";
  public static final String DB_EQUAL = " = ";
  public static final String DB_UNEQUAL = " != ";
  public static final String DB_GREATER = " > ";
  public static final String DB_SMALLER = " < ";
  public static final String DB_GREATER_EUQAL = " >= ";
  public static final String DB_SMALLER_EUQAL = " <= ";
  public static final String DB_IN = " IN ";
  public static final String DB_LIKE = " LIKE ";
  public static final String DB_NOT_LIKE = " NOT LIKE ";
  public static final String DB_BETWEEN = " BETWEEN ";
  public static final String DB_ASC = " ASC ";
  public static final String DB_DESC = " DESC ";
  public static final String DB_NULL_VALUE = "@null";
  public static final String DB_IS = " IS ";
  public static final String DB_WITH = "WITH";

  /**
   * Returns SQL text for value, never null. For example, Boolean.FALSE gives "0", null gives "
   * NULL ", and Integer 5 gives "5".
   */
  public static final String stringFrom(Object value) {
    String back;
    if (value != null) {
      if (value instanceof Boolean) {
        // Booleans are written as the digits 1 and 0, not as TRUE or FALSE.
        back = ((Boolean) value).booleanValue() ? "1" : "0";
      } else if (value instanceof QueryBuilder) {
        // A nested builder is expanded to its full SELECT text, so it can be embedded inside
        // another statement.
        back = ((QueryBuilder) value).buildSelect();
      } else {
        // Any other value, Strings included, is returned through toString with no quotes or
        // escaping added, so "abc" stays abc.
        back = value.toString();
      }
    } else {
      // null is written as the SQL NULL literal
      back = DB_NULL;
    }
    return back;
  }

}
