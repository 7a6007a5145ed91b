/*
 * Clipboard tool for process maps that turns an empty selection into no selection; the cut and
 * copy checks go to the base tool unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;

public class ProcessMapClipboardTool extends ClipboardTool {

   @Override
   protected boolean prepareSelection() {
      if(super.prepareSelection()) {
         // An empty list is replaced by null and reported as false, so callers do not go on with
         // nothing to copy.
         if(selectedDrawElements.isEmpty()) {
            selectedDrawElements = null;
            return false;
         } else {
            return true;
         }
      }

      return false;
   }

   @Override
   protected boolean skipCutting(DrawElement drawElement) {
      return super.skipCutting(drawElement);
   }

   @Override
   protected boolean canBeCopied(DrawElement drawElement) {
      return super.canBeCopied(drawElement);
   }
}
