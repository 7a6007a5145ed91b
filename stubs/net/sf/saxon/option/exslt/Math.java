// Stand-in for Saxon-PE's EXSLT math module (net.sf.saxon.option.exslt.Math), which no package registry serves for
// Saxon 10: the functions of http://exslt.org/math over numbers and node values.
package net.sf.saxon.option.exslt;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public final class Math {
    private Math() {
    }

    private static double number(Item item) {
        try {
            // Double.parseDouble takes forms that XPath's number() makes NaN, such as "2d" or
            // "Infinity", so this stub counts them as numbers in max, min, highest and lowest.
            return Double.parseDouble(item.getStringValue().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public static double max(SequenceIterator nodes) throws XPathException {
        double max = Double.NaN;
        boolean first = true;
        for (Item item; (item = nodes.next()) != null; first = false) {
            double d = number(item);
            if (Double.isNaN(d)) return Double.NaN;
            max = first ? d : java.lang.Math.max(max, d);
        }
        return max;
    }

    public static double min(SequenceIterator nodes) throws XPathException {
        double min = Double.NaN;
        boolean first = true;
        for (Item item; (item = nodes.next()) != null; first = false) {
            double d = number(item);
            if (Double.isNaN(d)) return Double.NaN;
            min = first ? d : java.lang.Math.min(min, d);
        }
        return min;
    }

    /** The items whose value is the highest. */
    public static List<Item> highest(SequenceIterator nodes) throws XPathException {
        return extreme(nodes, true);
    }

    /** The items whose value is the lowest. */
    public static List<Item> lowest(SequenceIterator nodes) throws XPathException {
        return extreme(nodes, false);
    }

    private static List<Item> extreme(SequenceIterator nodes, boolean highest) throws XPathException {
        List<Item> result = new ArrayList<>();
        double best = Double.NaN;
        for (Item item; (item = nodes.next()) != null; ) {
            double d = number(item);
            if (Double.isNaN(d)) return new ArrayList<>();
            if (result.isEmpty() || (highest ? d > best : d < best)) { result.clear(); result.add(item); best = d; }
            else if (d == best) result.add(item);
        }
        return result;
    }

    public static double abs(double x) { return java.lang.Math.abs(x); }
    public static double sqrt(double x) { return java.lang.Math.sqrt(x); }
    public static double power(double x, double y) { return java.lang.Math.pow(x, y); }
    public static double log(double x) { return java.lang.Math.log(x); }
    public static double exp(double x) { return java.lang.Math.exp(x); }
    public static double sin(double x) { return java.lang.Math.sin(x); }
    public static double cos(double x) { return java.lang.Math.cos(x); }
    public static double tan(double x) { return java.lang.Math.tan(x); }
    public static double asin(double x) { return java.lang.Math.asin(x); }
    public static double acos(double x) { return java.lang.Math.acos(x); }
    public static double atan(double x) { return java.lang.Math.atan(x); }
    public static double atan2(double y, double x) { return java.lang.Math.atan2(y, x); }
    public static double random() { return java.lang.Math.random(); }

    /** A named constant (PI, E, SQRRT2, LN2, LN10, LOG2E, SQRT1_2) to the given number of digits. */
    public static double constant(String name, double precision) {
        double value;
        switch (name) {
            case "PI": value = java.lang.Math.PI; break;
            case "E": value = java.lang.Math.E; break;
            case "SQRRT2": value = java.lang.Math.sqrt(2); break;
            case "LN2": value = java.lang.Math.log(2); break;
            case "LN10": value = java.lang.Math.log(10); break;
            case "LOG2E": value = 1 / java.lang.Math.log(2); break;
            case "SQRT1_2": value = java.lang.Math.sqrt(0.5); break;
            default: return Double.NaN;
        }
        return new java.math.BigDecimal(value).round(new java.math.MathContext(java.lang.Math.max(1, (int) precision))).doubleValue();
    }
}
