package com.BrasaLin.Windows.ApplicationFrames;

/**
 * Describes a widget; getClassName gives the fully qualified class name.
 */
public interface WidgetDescriptor
{
	public String getClassName();
	public String getTitle();
	public String getMenuTitle();
	public boolean isClosable();
}
