/*
 * Collects lists of display values per benchmark and tracks the widest value seen at each position
 * across every result of every benchmark. Formatting happens only in getFormattedResults, so
 * results added later can widen columns used by results added earlier, which keeps all formatted
 * lines aligned.
 */
package com.velnonex.ibis.benchmark.report.output;

import com.velnonex.ibis.benchmark.report.ReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sammelt die Ergebnisse in einer Map. Der Key ist der Fall des Benchmarks.
 * Der Value ist dann ein Liste mit den Ergebnissen,
 * welche dann die Positionsmaximallaenge kennen und die Ausgabe entsprechend
 * anordnen.
 *
 */
public class ResultLayouter
{
  private List<String> benchmarkCases = new ArrayList<String>();
  private Map<String, ArrayList<ArrayList<DisplayValue>>> results = new HashMap<String, ArrayList<ArrayList<DisplayValue>>>();
  /**
   * The maximum value length for each position. A list grows by one entry the first time a result
   * reaches that position.
   */
  private ArrayList<Integer> positionMaxLength = new ArrayList<Integer>();

  public void addResult(String benchmark, ArrayList<DisplayValue> result)
  {
    if(!benchmarkCases.contains(benchmark))
    {
      benchmarkCases.add(benchmark);
    }
    updateMaxLength(result);
    if(results.containsKey(benchmark))
    {
      ArrayList<ArrayList<DisplayValue>> resultList = results.get(benchmark);
      resultList.add(result);
    }
    else
    {
      ArrayList<ArrayList<DisplayValue>> resultList = new ArrayList<ArrayList<DisplayValue>>();
      resultList.add(result);
      results.put(benchmark, resultList);
    }
  }

  /**
   * For example, results ["ab","c"] and then ["abcd"] give [2,1] and then [4,1]. A position is
   * only raised, never lowered.
   */
  private void updateMaxLength(ArrayList<DisplayValue> result)
  {
    for(int i = 0; i < result.size(); i++)
    {
      String value = result.get(i).getValue();
      if(positionMaxLength.size() >= i + 1)
      {
        Integer positionMax = positionMaxLength.get(i);
        if(positionMax < value.length())
        {
          positionMaxLength.set(i, value.length());
        }
      }
      else
      {
        positionMaxLength.add(value.length());
      }
    }
  }

  /**
   * Results come back in a HashMap, so the order of the benchmark keys is not defined. The result
   * lists keep the order in which they were added.
   */
  public Map<String, ArrayList<String>> getFormattedResults()
  {
    Map<String, ArrayList<String>> formattedResults = new HashMap<String, ArrayList<String>>();
    for(Object element : results.keySet())
    {
      String benchmark = (String) element;
      ArrayList<ArrayList<DisplayValue>> testCasesResults = results.get(benchmark);
      ArrayList<String> formatted = new ArrayList<String>(testCasesResults.size());
      for(ArrayList<DisplayValue> values : testCasesResults)
      {
        formatted.add(formatDisplayString(values));
      }
      formattedResults.put(benchmark, formatted);
    }
    return formattedResults;
  }

  private String formatDisplayString(ArrayList<DisplayValue> values)
  {
    String formattedStr = ""; //$NON-NLS-1$
    for(int i = 0; i < values.size(); i++)
    {
      DisplayValue dv = values.get(i);
      // Stays 0 only when a position has no recorded width. Every result passed through addResult
      // records a width for each of its positions.
      int maxPos = 0;
      if(positionMaxLength.size() >= i + 1)
      {
        Integer positionMax = positionMaxLength.get(i);
        maxPos = positionMax;
      }
      formattedStr += ReportUtil.layoutValue(dv, maxPos);
    }
    return formattedStr;
  }

}
