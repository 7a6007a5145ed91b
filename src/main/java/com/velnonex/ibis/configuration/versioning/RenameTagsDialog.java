/*
 * Builds a modal-style dialog that lists every tag from a TagList next to an empty, editable
 * new-name cell, and hands back the renames the user typed. The constructor stores tagList before
 * calling buildDialog, and createInputPane reads it to fill a fresh SelectRenameTagTable.
 * getRenamedTagsMap and getFirstFocusComponent both read selectTagTable, so they only work once
 * createInputPane has run.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A dialog that presents a list of tags and a "new name"
 * column in which one may define a new name for at least
 * one of these tags.
 * @see SelectRenameTagTable
 * @see RenameTagTableEntry
 */
public class RenameTagsDialog extends AbstractDialog {
  private static final int
    DIALOG_WIDTH = 450,
    DIALOG_HEIGHT = 320;

  /**
   * Stays null until createInputPane creates the table, so getRenamedTagsMap throws a
   * NullPointerException if called before then.
   */
  private SelectRenameTagTable selectTagTable = null;
  private final TagList tagList;

  public RenameTagsDialog(
    Component parent,
    TagList tagList
  ) {
    super(parent);
    this.tagList = tagList;

    buildDialog();
    setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
  }


  public HashMap<String, String> getRenamedTagsMap() {
    return selectTagTable.getRenamedTagsMap();
  }


  @Override
  protected String getDialogTitle() {
    return getLangString("Tagging.RenameTag.dialog.title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("Tagging.RenameTag.dialog.description");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return selectTagTable;
  }

  @Override
  protected boolean validateDialog() {
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    selectTagTable = new SelectRenameTagTable();

    for (String tagName : tagList.getTagNames()) {
      // Every tag starts with an empty new name. isActiveTagNameSet is checked first so
      // getActiveTagName is only compared when an active tag exists, and at most the rows equal to
      // it are marked active.
      selectTagTable.addEntry(tagName, "", tagList.isActiveTagNameSet() && tagList.getActiveTagName().equals(tagName));
    }

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(new TableDecorator(selectTagTable), BorderLayout.CENTER);

    return panel;
  }

  @Override
  public String getComponentName() {
    return getLangString("Tagging.RenameTag.dialog.title");
  }

}
