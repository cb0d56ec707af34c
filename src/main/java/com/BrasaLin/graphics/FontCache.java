/*
 * Supplies fixed SansSerif and monospaced fonts and a lazily created shared cache of fonts derived
 * from the main frame's font by a point-size offset. Callers use the static getFont, which gets
 * the shared instance and asks it for the scaled font; each offset's font is built once and then
 * reused from the map.
 */
package com.BrasaLin.graphics;

import com.PecosCore.data.FontKey;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;

import java.awt.Font;
import java.util.HashMap;

public class FontCache
{
	// SansSerif, Serif, Monospaced, Dialog, and DialogInput.
	public final static Font smallFont = new Font("SansSerif",Font.PLAIN,10);
	public final static Font tinyFont = new Font("SansSerif",Font.PLAIN,10);
	public final static Font normalFont = new Font("SansSerif",Font.PLAIN,12);
	public final static Font mediumFont = new Font("SansSerif",Font.PLAIN,14);
	public final static Font largeFont = new Font("SansSerif",Font.PLAIN,16);
	public final static Font hugeFont = new Font("SansSerif",Font.PLAIN,20);
	
	public final static Font monospacedFont = new Font("Monospaced",Font.PLAIN,10);
	
	protected HashMap<FontKey,Font> fontCache = new HashMap<FontKey, Font>();
	protected FontKey lookupKey = new FontKey(0);
	protected Font baseFont;
	
	/**
	 * Offset 0 is seeded with the frame's own font; if the frame or its font cannot be read, the
	 * exception is logged and baseFont stays unset.
	 */
	protected FontCache()
	{
		try 
		{
			baseFont = AppContext.getInstance().getMainFrame().getFont();
			this.fontCache.put(new FontKey(0),baseFont);
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
	}
	
	public static FontCache getInstance()
	{
		try 
		{
			if (instance==null)
			{
				instance = new FontCache();
			}
		
			return instance;
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		return null;
	}
	
	public static Font getFont(int sizeOffset)
	{
		try 
		{
			return FontCache.getInstance().getScaledFont(sizeOffset);
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	protected Font getScaledFont(int sizeOffset)
	{
		try 
		{
			// One lookupKey is reused for every query instead of allocating a key each time; a
			// fresh FontKey is what gets stored in the map.
			this.lookupKey.sizeOffset = sizeOffset;
			if (this.fontCache.containsKey(this.lookupKey))
			{
				return this.fontCache.get(this.lookupKey);
			}
			
			// The offset adds to the base size, so a 12-point base with offset 2 gives a 14-point
			// font with the same name and style.
			Font scaledFont = new Font(this.baseFont.getName(),baseFont.getStyle(),baseFont.getSize()+sizeOffset);
			this.fontCache.put(new FontKey(sizeOffset),scaledFont);
			return scaledFont;
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return baseFont;
	}

	protected static FontCache instance = null;

}
