// Stand-in for the PecosCore library's LayoutHelper (holds components at their preferred size and sets label fonts), written from its callers in this program.
package com.PecosCore.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.GroupLayout;

public class LayoutHelper
{
	/**
	 * With GroupLayout.PREFERRED_SIZE, keeps the component from growing past its preferred size (or the
	 * size given), in height only or in both directions; GroupLayout.DEFAULT_SIZE leaves it free to grow.
	 */
	public static void applyLayout(Component component, int sizeMode, Dimension size, boolean heightOnly)
	{
		if (sizeMode != GroupLayout.PREFERRED_SIZE) return;
		Dimension preferred = size != null ? size : component.getPreferredSize();
		component.setMaximumSize(new Dimension(heightOnly ? Integer.MAX_VALUE : preferred.width, preferred.height));
	}

	/** Makes the component's font that many points larger (or smaller when negative). */
	public static void adjustFont(Component component, int points)
	{
		Font font = component.getFont();
		if (font != null) component.setFont(font.deriveFont((float) Math.max(1, font.getSize() + points)));
	}

	/** Gives the component's font a style: Font.PLAIN, BOLD, ITALIC or BOLD | ITALIC. */
	public static void setFontStyle(Component component, int style)
	{
		Font font = component.getFont();
		if (font != null) component.setFont(font.deriveFont(style & (Font.BOLD | Font.ITALIC)));
	}
}
