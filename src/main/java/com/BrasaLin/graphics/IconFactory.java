/*
 * Loads images from the classpath folder /com/BrasaLin/Windows/Bitmaps and builds Swing icons,
 * images and buttons from ToolbarIcon constants or raw file names. A lazily created shared
 * instance loads a fixed set of flag, toggle and lock icons once, and static shortcuts return them
 * through getInstance. Every button is built by the four-argument createButton; the addButton
 * overloads then place it in a LinearLayoutWidget by passing 0 to addComponent, or append it to a
 * JToolBar.
 */
package com.BrasaLin.graphics;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class IconFactory
{
    // Flags.
    protected ImageIcon flagRedIcon;
    protected ImageIcon flagGreenIcon;
    protected ImageIcon flagBlueIcon;
    protected ImageIcon flagYellowIcon;

    // Toggle and lock icons.
    protected ImageIcon toggleOnIcon;
    protected ImageIcon toggleOffIcon;
	protected ImageIcon unlockIcon;
	protected ImageIcon lockIcon;
    
    /**
     * Each static shortcut creates the shared instance on first use, and that is when every icon
     * field gets loaded.
     */
    public static ImageIcon lockIcon() {return getInstance().getLockIcon();}
    public static ImageIcon unlockIcon() {return getInstance().getUnlockIcon();}
    public ImageIcon getLockIcon() {return this.lockIcon;}
    public ImageIcon getUnlockIcon() {return this.unlockIcon;}

    public static ImageIcon toggleOnIcon() {return getInstance().getToggleOnIcon();}
    public static ImageIcon toggleOffIcon() {return getInstance().getToggleOffIcon();}
    public ImageIcon getToggleOnIcon() {return this.toggleOnIcon;}
    public ImageIcon getToggleOffIcon() {return this.toggleOffIcon;}

    public static ImageIcon flagYellowIcon() {return getInstance().getFlagYellowIcon();}
    public static ImageIcon flagBlueIcon() {return getInstance().getFlagBlueIcon();}
    public static ImageIcon flagGreenIcon() {return getInstance().getFlagGreenIcon();}
    public static ImageIcon flagRedIcon() {return getInstance().getFlagRedIcon();}
    public ImageIcon getFlagYellowIcon() {return this.flagYellowIcon;}
    public ImageIcon getFlagGreenIcon() {return this.flagGreenIcon;}
    public ImageIcon getFlagBlueIcon() {return this.flagBlueIcon;}
    public ImageIcon getFlagRedIcon() {return this.flagRedIcon;}

    /**
     * Loading happens once, here; later calls to the getters return the same ImageIcon objects.
     */
    protected IconFactory()
	{
		try 
		{
			this.toggleOnIcon = loadIcon("42.png");
			this.toggleOffIcon = loadIcon("42.png");
			
			this.unlockIcon = loadIcon("28.png");
			this.lockIcon = loadIcon("27.png");
			
            this.flagRedIcon = loadIcon("FlagRed.png");
            this.flagGreenIcon = loadIcon("FlagGreen.png");
            this.flagBlueIcon = loadIcon("FlagBlue.png");
            this.flagYellowIcon = loadIcon("FlagYellow.png");
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}

    public static IconFactory getInstance()
    {
		try 
		{
			if (instance==null)
			{
				instance = new IconFactory();
			}
		
			return instance;
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		return null;
	}

	protected static IconFactory instance = null;
	
	public static URL getBitmapUrl(String bitmap)
	{
		try 
		{
			// The leading slash makes getResource resolve from the classpath root rather than from
			// this class's package; it returns null when no such resource exists.
			String urlString = "/com/BrasaLin/Windows/Bitmaps/" + bitmap;
			return IconFactory.class.getResource(urlString);
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	/**
	 * The toolTip argument becomes the tool tip, not the label. The label always comes from the
	 * constant's DefaultText.
	 */
	public static JButton addButton(LinearLayoutWidget parent, ToolbarIcon icon, String toolTip, ActionListener l)
	{
		try 
		{
			JButton button = createButton(icon,toolTip,l);
			parent.addComponent(button,0);
			return button;
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	/**
	 * With no tool tip argument, both the label text and the tool tip come from the constant.
	 */
	public static JButton addButton(LinearLayoutWidget parent, ToolbarIcon icon, ActionListener l)
	{
		try 
		{
			JButton button = createButton(icon,l);
			parent.addComponent(button,0);
			return button;
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	public static JButton addButton(JToolBar toolbar, ToolbarIcon icon, String toolTip, ActionListener l)
	{
		try 
		{
			JButton button = createButton(icon,toolTip,l);
			toolbar.add(button);
			return button;
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	public static JButton addButton(JToolBar toolbar, ToolbarIcon icon, ActionListener l)
	{
		try
		{
			JButton button = createButton(icon,l);
			toolbar.add(button);
			return button;
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	/**
	 * Resolves the constant's Bitmap file name through getBitmapUrl; any failure is logged and
	 * null is returned.
	 */
	public static ImageIcon createIcon(ToolbarIcon icon)
	{
		try 
		{
			URL imageUrl = getBitmapUrl(icon.Bitmap);
			return new ImageIcon(imageUrl);
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	/**
	 * Same lookup as createIcon, but hands back the underlying AWT Image for callers that need an
	 * Image rather than an Icon.
	 */
	public static Image createImage(ToolbarIcon icon)
	{
		try 
		{
			URL imageUrl = getBitmapUrl(icon.Bitmap);
			ImageIcon imageIcon = new ImageIcon(imageUrl);
			return imageIcon.getImage();
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	public static ImageIcon loadIcon(String bitmap)
	{
		try 
		{
			URL url = getBitmapUrl(bitmap);
			return new ImageIcon(url);
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		return null;
	}
    
	/**
	 * Uses the constant's own ToolTip; the three-argument overload takes the tool tip from the
	 * caller instead. A null constant throws here, is logged, and null is returned.
	 */
	public static JButton createButton(ToolbarIcon icon, ActionListener l)
	{
		try
		{
			return createButton(icon.Bitmap,icon.DefaultText,icon.ToolTip,l);
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	public static JButton createButton(ToolbarIcon icon, String toolTip, ActionListener l)
	{
		try
		{
			return createButton(icon.Bitmap,icon.DefaultText,toolTip,l);
		} 
		catch (Exception e1) 
		{
			ErrorLogger.logException(e1);
		}
		
		return null;
	}

	/**
	 * Shows the image when the resource exists and otherwise uses the text as the visible label,
	 * so a missing file still yields a usable button. A null text becomes empty, and a null
	 * listener or tool tip is simply not set.
	 */
	public static JButton createButton(String bitmap, String text, String toolTip, ActionListener l)
	{
		try 
		{
			if (text==null) text="";
			
			URL imageUrl = getBitmapUrl(bitmap);
	
			JButton button = new JButton();
	
			if (imageUrl != null) 
			{
				// Here the text becomes only the icon's description, not a visible label.
				button.setIcon(new ImageIcon(imageUrl,text));
			} 
			else 
			{
				button.setText(text);
			}
	
			if (l!=null)
			{
				button.addActionListener(l);
			}
			
			if (toolTip!=null)
			{
				button.setToolTipText(toolTip);
			}
			
			return button;
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		
		return null;
	}

}
