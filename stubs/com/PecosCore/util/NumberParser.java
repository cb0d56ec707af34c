// Stand-in for the PecosCore library's NumberParser (reads numbers typed in text fields, with a default and bounds), written from its callers in this program.
package com.PecosCore.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.text.JTextComponent;

public class NumberParser
{
	/** The field's number, the default when the text is no number, held within min and max. */
	public static double parseDouble(JTextComponent field, double defaultValue, double min, double max)
	{
		return parseDouble(field.getText(), defaultValue, min, max);
	}

	/** The text's number, the default when it is no number, held within min and max. */
	public static double parseDouble(String text, double defaultValue, double min, double max)
	{
		double value;
		try { value = Double.parseDouble(text.trim()); }
		catch (Exception e) { value = defaultValue; }
		if (Double.isNaN(value)) value = defaultValue;
		return Math.max(min, Math.min(max, value));
	}

	/** The field's whole number, the default when the text is none, held within min and max. */
	public static int parseInt(JTextComponent field, int defaultValue, int min, int max)
	{
		int value;
		try { value = Integer.parseInt(field.getText().trim()); }
		catch (Exception e) { value = defaultValue; }
		return Math.max(min, Math.min(max, value));
	}

	/** Enables or disables every component of the panel, and of the panels inside it when recursive. */
	public static void setEnabledAll(Container panel, boolean enabled, boolean recursive)
	{
		for (Component component : panel.getComponents())
		{
			component.setEnabled(enabled);
			if (recursive && component instanceof Container) setEnabledAll((Container) component, enabled, true);
		}
	}
}
