/*
 * Status line bar with one extra field showing how many elements are selected.
 * appendInfoToStatusLineBar, overriding the base bar's hook, creates and adds that field;
 * showSelectedElementsInfo then fills it and shows the whole bar only while more than one element
 * is selected.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.StatusLineBar;

import org.apache.commons.lang3.StringUtils;

public class DecoratorStatusBar extends StatusLineBar
{
  private SelectedInfo selectedInfo;
  
  private static class SelectedInfo extends Info
  {
    @Override
    protected void setValue(final String infoText)
    {
      // Blank text clears both label and value so the field shows nothing.
      if (StringUtils.isNotBlank(infoText))
      {
        label.setText(BasePanel.getLangString("Repository.table.objects.header.selectedEntries") + ": ");
        value.setText(infoText);
      }
      else
      {
        label.setText("");
        value.setText("");
      }
    }
  }
  
  @Override
  protected void appendInfoToStatusLineBar()
  {
    selectedInfo = new SelectedInfo();
    selectedInfo.setBorder(panelBorder);
    add(selectedInfo);
  }
  
  public void showSelectedElementsInfo(int selectedElementCount)
  {
    // Counts of 0 or 1 clear the field and hide the bar; a count of 3 shows the translated
    // "selected entries" label followed by ": 3".
    if (selectedElementCount > 1)
    {
      selectedInfo.setValue(String.valueOf(selectedElementCount));
    }
    else
    {
      selectedInfo.setValue("");
    }
    this.setVisible(selectedElementCount > 1);
  }
}
