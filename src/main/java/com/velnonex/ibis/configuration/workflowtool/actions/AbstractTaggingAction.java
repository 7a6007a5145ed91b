/*
 * Tagging action that opens a TaggingDialog on perform, adjusts it through overridable hooks for
 * title, description and tag-name editing, and returns at once if the user cancels. On
 * confirmation it stores the dialog's tag-name description and then applies each chosen tag
 * through the abstract per-tag doTagResource. Subclasses supply the tag list and the per-tag
 * operation, and may replace the dialog or how it is evaluated.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.TaggingDialog;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class AbstractTaggingAction extends AbstractToolsetAction
{
   private String tagNameDescription;

   public AbstractTaggingAction()
   {
      this(BasePanel.getLangString("Tagging.CreateTag.MenuEntry"));
   }

   public AbstractTaggingAction(String name)
   {
      super(name);

      // Starts empty and changes only after a confirmed dialog; getTagNameDescription returns the
      // last confirmed value.
      tagNameDescription = "";
   }

   @Override
   public void perform(ActionEvent event) throws VelnonexException
   {
      TaggingDialog dialog = createDialog();

      customizeDialog(dialog);

      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      // On cancel nothing is tagged and the description from any earlier run stays as it was.
      if (dialog.isCanceled())
      {
         return;
      }

      doTagResource(dialog);
   }

   protected void doTagResource(TaggingDialog dialog) throws VelnonexException
   {
      // The description is stored before any tag is applied, so per-tag implementations can read
      // it through getTagNameDescription.
      setTagDescription(dialog);
      doTagResource(dialog.getTagNames());
   }

   protected void setTagDescription(TaggingDialog dialog)
   {
      tagNameDescription = dialog.getTagNameDescription();
   }

   public String getTagNameDescription()
   {
      return tagNameDescription;
   }

   protected TaggingDialog createDialog()
   {
      // The dialog is created with the suite window and the subclass's tag list, and a new one is
      // made on every perform.
      return new TaggingDialog(BasePanel.myIBISConfigurationSuite, getTagList());
   }

   /**
    * An empty title or description keeps the dialog's own default. Tag name editing is enabled
    * only when canEditTagName allows it.
    */
   private void customizeDialog(TaggingDialog dialog)
   {
      if (StringUtil.isSet(getDialogTitle()))
      {
         dialog.setTitle(getDialogTitle());
      }
      if (StringUtil.isSet(getDialogDescription()))
      {
         dialog.setDialogDescription(getDialogDescription());
      }

      if (canEditTagName())
      {
         dialog.enableTagNameEdit();
      }
   }

   protected String getDialogDescription()
   {
      return "";
   }

   protected String getDialogTitle()
   {
      return "";
   }

   public boolean canEditTagName()
   {
      // Tag name editing is off unless a subclass overrides this to return true.
      return false;
   }

   protected abstract TagList getTagList();

   public abstract void doTagResource(String tagName) throws VelnonexException;

   public void doTagResource(List<String> tagNames) throws VelnonexException
   {
      // Tags are applied in list order. An exception from one tag stops the rest, while the tags
      // already applied stay in place.
      for (String tagName : tagNames)
      {
         doTagResource(tagName);
      }
   }
}
