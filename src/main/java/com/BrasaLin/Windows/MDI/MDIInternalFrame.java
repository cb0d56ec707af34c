package com.BrasaLin.Windows.MDI;

import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * Internal frame that shows a single component.
 */

public class MDIInternalFrame extends JInternalFrame
	{
	/**
	 * Kept so getContent can return the wrapped component.
	 */
	protected JComponent content;
	
	/**
	 * Creates a new `MDIInternalFrame` showing `content`. All frames
	 * are resizable, closable, maximizable and iconifiable.
	 *
	 * @param content content for the JInternalFrame
	 * @param label content for the title bar
	 */
	public MDIInternalFrame(JComponent content, String label)
		{
		// Title, then resizable, closable, maximizable and iconifiable all true.
		super(label, true, true, true, true);
		
		try
			{
			this.content = content;
			// Initial size only: addFrame resizes every resizable frame, and all these frames are
			// resizable.
			setSize(800, 700);
			
			getContentPane().setLayout(new BorderLayout());
			
			// the content fills the whole frame
			getContentPane().add(this.content, BorderLayout.CENTER);
			}
		catch (Exception ex)
			{
			ErrorLogger.log(ex);
			}
		}
	
	public JComponent getContent()
		{
		return content;
		}
	}
