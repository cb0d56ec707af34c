/*
 * Combines a color bar with a row of controls: a clear button, a "Global" popup menu, a Lock
 * checkbox and min and max text fields. The bar reports back through
 * HorizontalColorWidgetListener. onPaint copies the scale's current min and max into the fields,
 * and onChange is passed on to the single weakly held CompositeListener. Checking Lock enables the
 * fields and locks the scale. Typed or copied values are applied by unlocking the scale, setting
 * the range and locking it again. The Global menu copies the range to or from fields on the shared
 * RefractionProject instance.
 */
package com.BrasaLin.Windows.Java2D.ColorWidgets;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Java2D.ColorScale;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.graphics.IconFactory;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Java2D_HorizontalColorCompositeWidget extends LinearLayoutWidget implements Java2D_HorizontalColorWidget.HorizontalColorWidgetListener, PopupMenuButton.ItemSelectionListener, ActionListener
{
	public interface CompositeListener
	{
		public abstract void onChange(Object source);
	}
	
	/**
	 * Held weakly so this widget does not keep the listener alive; stays null when the constructor
	 * gets null, and notifyListener checks both that and a cleared reference.
	 */
	protected WeakReference<CompositeListener> listenerRef;    	 
	protected Java2D_HorizontalColorWidget colorWidget;        
	protected JButton clearButton;		
	protected PopupMenuButton globalMenuButton;
	/**
	 * These two labels are both the popup item texts and the strings onItemSelected compares
	 * against (ignoring case), so editing one changes both.
	 */
	protected String copyToGlobalLabel = "Copy current color scale range to global (shared) range";
	protected String copyFromGlobalLabel = "Copy global color scale range to current range";
	/**
	 * The fields start disabled and are enabled only while the Lock box is checked.
	 */
	protected JTextField maxField = new JTextField(" "), minField = new JTextField(" ");
	protected JCheckBox lockBox = new JCheckBox("Lock");
	
	
	
	public Java2D_HorizontalColorCompositeWidget(CompositeListener listener)
	{			
		super(LinearLayoutWidget.Orientation.Vertical, 0, null);
		
		try
		{
			if(listener != null)
				listenerRef = new WeakReference<CompositeListener>(listener);
			
			colorWidget = new Java2D_HorizontalColorWidget(this);
			addComponent(colorWidget, 10);
						
			LinearLayoutWidget hBottom = addLayout(LinearLayoutWidget.Orientation.Horizontal, 0, null, 0);
			
			clearButton = IconFactory.addButton(hBottom, ToolbarIcon.ClearDead, this);
			globalMenuButton = new PopupMenuButton(null, "Global", this);
			globalMenuButton.setToolTipText("Global color scale options");
			globalMenuButton.addItem(copyToGlobalLabel);
			globalMenuButton.addItem(copyFromGlobalLabel);
			
			hBottom.addComponent(clearButton,  0);
			hBottom.addComponent(globalMenuButton, 0);
			hBottom.addComponent(lockBox, 0);			
			hBottom.addComponent(minField,  10);
			hBottom.addComponent(maxField,  10);
			
			// Starts unlocked, with the fields disabled to match the unchecked box.
			lockBox.setSelected(false);
			minField.setEnabled(false);
			maxField.setEnabled(false);
			
			minField.addActionListener(this);
			maxField.addActionListener(this);
			lockBox.addActionListener(this);
									
			LayoutHelper.applyLayout(this, -2, null, true);	
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
		
	@Override
	public void onItemSelected(PopupMenuButton button, String sItem)
	{
		try
		{
			RefractionProject k = RefractionProject.getInstance();
			
			if(button == globalMenuButton && sItem.equalsIgnoreCase(copyToGlobalLabel))
			{				 
				// Min is bounded to ±1e20 with the scale's current min passed as the fallback; max
				// then gets a lower bound of min + .01, so the stored shared range keeps a nonzero
				// width.
				k.colorRangeMin = NumberParser.parseDouble(minField, getColorScale().getMin(), -1e20, 1e20);
				k.colorRangeMax = NumberParser.parseDouble(maxField, getColorScale().getMax(), k.colorRangeMin + .01, 1e20);
				// copyFromGlobal refuses to apply the shared range until this flag has been set
				// here.
				k.rangeValid = true;
				return;
			}
			
			if(button == globalMenuButton && sItem.equalsIgnoreCase(copyFromGlobalLabel))
			{
				if(!k.rangeValid)
				{
					JOptionPane.showMessageDialog(null, "Shared color range not valid", "Scale error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				double min = k.colorRangeMin;
				double max = k.colorRangeMax;
				
				// Each value is formatted together with the span max - min; for example, min 0 and
				// max 50 are both formatted with span 50.
				minField.setText(NumberFormatter.format(min, max - min));
				maxField.setText(NumberFormatter.format(max, max - min));
				
				// setSelected does not fire an ActionEvent, so the enabled state that
				// actionPerformed would set for a locked box is set by hand here.
				lockBox.setSelected(true);				
				minField.setEnabled(true);
				maxField.setEnabled(true);
				
				// The same unlock, setRange, relock sequence is used by both field handlers in
				// actionPerformed.
				getColorScale().setLocked(false);
				getColorScale().setRange(min, max);
				getColorScale().setLocked(true);
				
				colorWidget.repaint();
				notifyListener();
			
				return;
			}			
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	

	@Override
	public void onPaint(Object source)
	{
		try
		{
			// Called after each bar paint outside a drag, so the fields always show the scale's
			// range and any text typed but not yet entered is overwritten on the next repaint.
			double min = getColorScale().getMin();
			double max = getColorScale().getMax();
			
			minField.setText(NumberFormatter.format(min, max - min));
			maxField.setText(NumberFormatter.format(max, max - min));
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}


	@Override
	public void onChange(Object source)
	{
		try
		{
			notifyListener();			
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	public void repaintWidget()
	{
		colorWidget.repaint();
	}
	
	
	public void setLabel(String s)
	{
		try
		{
			colorWidget.setLabel(s);
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	protected void notifyListener()
	{
		try
		{
			if(listenerRef != null)
			{
				CompositeListener listener = listenerRef.get();
				if(listener != null)
					listener.onChange(this);
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	
	/**
	 * The scale is owned by the color bar and is fetched from it on each call rather than cached
	 * here.
	 */
	public ColorScale getColorScale()
	{		
		return colorWidget.getScale();		
	}
	

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			if(ae.getSource() == lockBox)
			{
				boolean lock = lockBox.isSelected();
				
				minField.setEnabled(lock);
				maxField.setEnabled(lock);	
				
				colorWidget.getScale().setLocked(lock);
				
				// Locking only changes state because the range is unchanged; unlocking repaints
				// and notifies.
				if(!lock)
				{
					colorWidget.repaint();
					notifyListener();
				}
				return;				
			}
			
			// Enter in the min field parses min first, then bounds max below by min + .01; for
			// example, min 5 forces max to at least 5.01.
			if(ae.getSource() == minField)
			{
				double min = NumberParser.parseDouble(minField, getColorScale().getMin(), -1e20, 1e20);
				double max = NumberParser.parseDouble(maxField, getColorScale().getMax(), min + .01, 1e20);
				
				getColorScale().setLocked(false);
				getColorScale().setRange(min, max);
				getColorScale().setLocked(true);
			
				colorWidget.repaint();
				notifyListener();
				return;
			}
			
			// The min field is already handled above, so this branch runs only for the max field:
			// max is parsed first and min is bounded above by max - .01.
			if(ae.getSource() == minField || ae.getSource() == maxField)
			{
				double max = NumberParser.parseDouble(maxField, getColorScale().getMax(), -1e20, 1e20);
				double min = NumberParser.parseDouble(minField, getColorScale().getMin(), -1e20, max - .01);
				
				getColorScale().setLocked(false);
				getColorScale().setRange(min, max);
				getColorScale().setLocked(true);
				
				colorWidget.repaint();
				notifyListener();
				return;
			}
			
			// Only the clear button remains; any other source is ignored.
			if(ae.getSource() != clearButton)
				return;
				
			getColorScale().clearDeadSegments();		
			colorWidget.repaint();				
			notifyListener();									
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}


}
