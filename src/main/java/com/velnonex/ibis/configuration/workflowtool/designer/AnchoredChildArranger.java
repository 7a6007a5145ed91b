package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 *          This interface provides methods to arrange children of a composite draw element in order
 *          to avoid overlapping of draw elements and keep space for links.
 */
public interface AnchoredChildArranger {

  /**
   * Inserts the specified {@code anchoredDrawElement} in the specified {@code parentDrawElement}.
   * The parent draw element is resized if necessary.
   *
   *
   * @param proposedParentDrawElement the proposed parent for the specified
   *    {@code anchoredDrawElement}
   * @param anchoredDrawElement the draw element to be inserted into the specified
   *        {@code parentDrawElement}
   */
  void arrange(DrawElement proposedParentDrawElement, AnchoredDrawElement anchoredDrawElement);

  /**
   * Arranges all children of the specified {@code parentDrawElement} if currently overlapping
   * children exist. The parent draw element might be resized if necessary.
   *
   *  @param parentDrawElement the parent draw element to place non-overlapping children in.
   * @param anchoredChildren {@link AnchoredChildren} element holding the anchored draw element
   *        candidates to be arranged in the specified {@code proposedParentDrawElement}
   */
  void arrange(DrawElement parentDrawElement, AnchoredChildren anchoredChildren);
}
