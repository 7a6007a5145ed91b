// Stand-in for Saxon-PE's EXSLT sets module (net.sf.saxon.option.exslt.Sets), which no package registry serves for
// Saxon 10: the functions of http://exslt.org/sets over node sequences (nodes compared by identity, values by string).
package net.sf.saxon.option.exslt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public final class Sets {
    private Sets() {
    }

    private static List<Item> list(SequenceIterator it) throws XPathException {
        List<Item> items = new ArrayList<>();
        for (Item item; (item = it.next()) != null; ) items.add(item);
        return items;
    }

    private static boolean contains(List<Item> items, Item item) {
        for (Item i : items) if (i.equals(item)) return true;
        return false;
    }

    /** The items of the first sequence that are not in the second. */
    public static List<Item> difference(SequenceIterator a, SequenceIterator b) throws XPathException {
        List<Item> second = list(b), result = new ArrayList<>();
        for (Item item : list(a)) if (!contains(second, item)) result.add(item);
        return result;
    }

    /** The items of the first sequence that are also in the second. */
    public static List<Item> intersection(SequenceIterator a, SequenceIterator b) throws XPathException {
        List<Item> second = list(b), result = new ArrayList<>();
        for (Item item : list(a)) if (contains(second, item)) result.add(item);
        return result;
    }

    /** The first item of each distinct string value. */
    public static List<Item> distinct(SequenceIterator a) throws XPathException {
        Set<String> seen = new HashSet<>();
        List<Item> result = new ArrayList<>();
        for (Item item : list(a)) if (seen.add(item.getStringValue())) result.add(item);
        return result;
    }

    /** The items before the first item of the second sequence (all if that is empty, none if it is not in the first). */
    public static List<Item> leading(SequenceIterator a, SequenceIterator b) throws XPathException {
        List<Item> first = list(a), second = list(b);
        if (second.isEmpty()) return first;
        int i = first.indexOf(second.get(0));
        return i < 0 ? new ArrayList<>() : new ArrayList<>(first.subList(0, i));
    }

    /** The items after the first item of the second sequence (all if that is empty, none if it is not in the first). */
    public static List<Item> trailing(SequenceIterator a, SequenceIterator b) throws XPathException {
        List<Item> first = list(a), second = list(b);
        if (second.isEmpty()) return first;
        int i = first.indexOf(second.get(0));
        return i < 0 ? new ArrayList<>() : new ArrayList<>(first.subList(i + 1, first.size()));
    }
}
