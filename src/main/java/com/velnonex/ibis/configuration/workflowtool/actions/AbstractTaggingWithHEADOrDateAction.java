/*
 * Tagging action whose dialog lets the user tag either the HEAD version or the version at a chosen
 * date. After the description is stored, doTagResource sends the dialog's tag names to the HEAD or
 * date path, each of which loops over the tags in order and calls an abstract per-tag method. A
 * dialog of any other type falls back to the base per-tag doTagResource.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.TaggingDialog;
import com.velnonex.ibis.configuration.versioning.TaggingWithHEADOrDateDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Date;
import java.util.List;

public abstract class AbstractTaggingWithHEADOrDateAction extends AbstractTaggingAction
{
   public static final String USER_OR_GROUP_NAME = "UserOrGroupName";

   public AbstractTaggingWithHEADOrDateAction()
   {
      super();
   }

   public AbstractTaggingWithHEADOrDateAction(String name)
   {
      super(name);
   }

   @Override
   protected TaggingDialog createDialog()
   {
      return new TaggingWithHEADOrDateDialog(BasePanel.myIBISConfigurationSuite, getTagList());
   }

   @Override
   protected void doTagResource(TaggingDialog dialog) throws VelnonexException
   {
      setTagDescription(dialog);

      List<String> tagNames = dialog.getTagNames();
      // The instanceof test keeps an overridden createDialog that returns a plain TaggingDialog
      // working, through the inherited per-tag path.
      if (dialog instanceof TaggingWithHEADOrDateDialog)
      {
         TaggingWithHEADOrDateDialog taggingDialog = (TaggingWithHEADOrDateDialog) dialog;
         // HEAD takes precedence. If neither HEAD nor date is selected, no tag is applied,
         // although the description has already been stored.
         if (taggingDialog.isTagByHeadVersion())
         {
            doTagResourceHEAD(tagNames);
         }
         else
         if (taggingDialog.isTagByDate())
         {
            Date taggingDate = taggingDialog.getTaggingDate();
            doTagResourceDate(tagNames, taggingDate);
         }
      }
      else
      {
         doTagResource(tagNames);
      }
   }

   public abstract void doTagResourceDate(String tagName, Date taggingDate) throws VelnonexException;

   public void doTagResourceDate(List<String> tagNames, Date taggingDate) throws VelnonexException
   {
      // Applies the same date to every tag in list order; an exception stops the remaining tags.
      for (String tagName : tagNames)
      {
         doTagResourceDate(tagName, taggingDate);
      }
   }

   public abstract void doTagResourceHEAD(String tagName) throws VelnonexException;

   public void doTagResourceHEAD(List<String> tagNames) throws VelnonexException
   {
      // Tags are applied in list order, and an exception stops the remaining tags.
      for (String tagName : tagNames)
      {
         doTagResourceHEAD(tagName);
      }
   }

}
