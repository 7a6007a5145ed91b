/*
 * Builds a case-insensitive, sorted index of the classes found on a class path and answers prefix
 * searches against it. One of the setClassPath overloads must run first: it stores the optional
 * interface filter and calls init, which asks ReflectionServerUtil for the class names and keys
 * each one by its lowercased simple name followed by its package. doSearch turns a pattern into a
 * key range of that sorted map and refills the shared result vector, which callers read through
 * getResultList.
 */
package com.velnonex.ibis.plugins.reflection.search;

import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.search.interfaces.ISearch;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class ClassSearcher implements ISearch
{
    /**
     * Handed out by reference from getResultList and refilled in place by setResultList, so a
     * caller holding it sees each new search's results.
     */
    private final Vector<Object> fResultList = new Vector<Object>();

    /**
     * Keys are "name.package" in lower case, for example "map.java.util", so sorting and prefix
     * matching go by simple class name first; values are the display text, such as "Map -
     * java.util".
     */
    private final TreeMap<String, String> fClassTreeMap = new TreeMap<String, String>();

    private String[] fClassPath = null;

    private String[] fMatchingInterfaces = null;

    @Override
    public void abortSearch()
    {
    }

    @Override
    public void doSearch(String pattern)
    {
        if (fClassTreeMap.size() == 0)
        {
            setResultList(null);
            return;
        }

        if (!StringUtil.isNotSet(pattern))
        {
            // Every key starting with the pattern lies in [patternFrom, patternTo), where
            // patternTo is the pattern with its last character raised by one: for "ma" it is "mb".
            String patternFrom = pattern.toLowerCase();
            int patternLength = patternFrom.length();

            char lastChar = patternFrom.charAt(patternLength - 1);
            lastChar++; // Next character value, marks the upper bound of the prefix range

            String patternTo = patternFrom.substring(0, patternLength - 1) + lastChar;
            // lowerKey gives the greatest key strictly below each bound. With keys list.java.util,
            // map.java.util and object.java.lang and pattern "Ma", fromElement is list.java.util
            // and toElement is map.java.util.
            String fromElement = fClassTreeMap.lowerKey(patternFrom);
            String toElement = fClassTreeMap.lowerKey(patternTo);

            SortedMap<String, String> tmp;

            // Both null means no key lies below patternTo, so nothing can match; since patternTo
            // sorts after patternFrom, toElement cannot be null while fromElement is set.
            if (fromElement == null && toElement == null)
            {
                tmp = new TreeMap<String, String>();
            }
            else
                if (fromElement == null)
                {
                    // No key lies below the pattern, so the range starts at the first key.
                    tmp = fClassTreeMap.headMap(toElement, true);
                }
                else
                {
                    // Excludes fromElement and includes toElement, which leaves exactly the keys
                    // in the prefix range; when both are the same key nothing matched and the view
                    // is empty.
                    tmp = fClassTreeMap.subMap(fromElement, false, toElement, true);
                }

            setResultList(tmp.values());
            return;
        }
        else
        {
            // An unset pattern lists every indexed class.
            setResultList(fClassTreeMap.values());
            return;
        }
    }

    public String[] getClassPath()
    {
        return fClassPath;
    }

    @Override
    public Vector<Object> getResultList()
    {
        return fResultList;
    }

    private void init(String[] classPath)
    {
        fClassPath = classPath;

        fClassTreeMap.clear();

        if (classPath != null && classPath.length != 0)
        {
            String[] list = ReflectionServerUtil.getClassFileList(classPath, fMatchingInterfaces);

            for (String element : list)
            {
                if (StringUtil.isSet(element))
                {
                    String className = element;
                    String packageName = "";

                    // Splits at the last dot, so "java.util.Map" gives class "Map" and package
                    // "java.util"; a name without a dot keeps an empty package and a key ending in
                    // ".".
                    int idx = element.lastIndexOf(".");

                    if (idx != -1)
                    {
                        packageName = element.substring(0, idx);
                        className = element.substring(idx + 1);
                    }

                    String key = className + "." + packageName;
                    String value = className + " - " + packageName;

                    // A key that repeats after lowercasing replaces the earlier entry.
                    fClassTreeMap.put(key.toLowerCase(), value);
                }
            }

            fResultList.addAll(fClassTreeMap.values());
        }
    }

    public void setClassPath()
    {
        setClassPath("");
    }

    public void setClassPath(String interfaceName)
    {
        setClassPath(ReflectionServerUtil.getClassPath(), interfaceName);
    }

    public void setClassPath(String[] classPath)
    {
        setClassPath(classPath, "");
    }

    public void setClassPath(String[] classPath, String matchingInterface)
    {
        String[] interfaceList = null;

        if (StringUtil.isSet(matchingInterface))
        {
            interfaceList = new String[] { matchingInterface };
        }

        setClassPath(classPath, interfaceList);
    }

    public void setClassPath(String[] classPath, String[] matchingInterfaces)
    {
        // An empty or null class path leaves the interface filter and the current index unchanged.
        if (classPath == null || classPath.length == 0)
        {
            return;
        }

        fMatchingInterfaces = matchingInterfaces;

        init(classPath);
    }

    private void setResultList(Collection<String> values)
    {
        // Emptied first, so null or empty input leaves no results.
        fResultList.removeAllElements();

        if (values == null || values.size() == 0)
        {
            return;
        }

        fResultList.addAll(values);
    }
}
