/*
 * A wrapping label used as a comment's plain-text component: it uses the cached default font and
 * has a 5-pixel empty border on every side.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import javax.swing.border.EmptyBorder;

public class CommentsElementLabel extends IBISWrappingLabel
{
	public CommentsElementLabel()
	{
		setFont(FontsCache.getDefaultFont());
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}
}
