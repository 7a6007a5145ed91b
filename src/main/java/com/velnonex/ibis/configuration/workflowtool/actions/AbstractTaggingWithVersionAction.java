/*
 * Tagging action whose menu entry is the localized move-tag title followed by an ellipsis, and
 * whose dialog shows that same title without it.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;

public abstract class AbstractTaggingWithVersionAction extends AbstractTaggingAction
{

   public AbstractTaggingWithVersionAction()
   {
      super(BasePanel.getLangString("Tagging.MoveTag.Title") + "...");
   }

   @Override
   protected String getDialogTitle()
   {
      return getLangString("Tagging.MoveTag.Title");
   }
}
