/*
 * Adds a TomoVNS menu to the menu bar with three items. When one is chosen, the matching widget is
 * opened through the application's window host.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.PecosCore.Windows.Shared.WindowHost;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.Tomography.TomoInteractiveModelWidget_DT;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomoVNSMenu implements ActionListener{

	protected JMenu menu = new JMenu("TomoVNS");
	protected JMenuItem vnsItem;
	protected JMenuItem interactiveItem;
	protected JMenuItem stacksItem;
	
	/**
	 * Items are added in the order shown, with a separator before the interactive model builder.
	 */
	public TomoVNSMenu(JMenuBar bar){
		try{
			bar.add(menu);
			vnsItem = createMenuItem(menu, "Variable node spacing (VNS) tomography");
			stacksItem = createMenuItem(menu, "Shot and receiver stacks using TomoVNS solution");
			menu.addSeparator();
			interactiveItem = createMenuItem(menu, "Interactive model building");

		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
	
	/**
	 * Each item reports back to this object's actionPerformed. Null is returned if creation
	 * throws.
	 */
	protected JMenuItem createMenuItem(JMenu menu, String title){
		try{
			JMenuItem item = new JMenuItem(title);
			menu.add(item);
			item.addActionListener(this);
			return item;		
		}
		catch (Exception ex){ ErrorLogger.log(ex); return null; }
	}	
	
	/**
	 * Matches the source by identity and opens the widget by class name with its title strings.
	 * Only the three items built here are matched.
	 */
	public void actionPerformed(ActionEvent e) {
		try{
			WindowHost host = AppContext.getInstance().getWindowHost();
			
			if (e.getSource()==vnsItem){
				host.openWidget(TomoVNSWidget.class.getName(), "TomoVNS", "TomoVNS", true);
				return;
			}
			
			if (e.getSource()==interactiveItem){
				host.openWidget(TomoInteractiveModelWidget_DT.class.getName(), "Tomo IMB", "Tomo IMB", true);
				return;
			}
			if (e.getSource()==stacksItem){
				host.openWidget(SolutionStacksWidget_TomoVNS.class.getName(), "VNS Shot/rec stacks", "VNS residuals picker", true);
				return;
			}

		}
		catch (Exception ex){ ErrorLogger.log(ex); }
	}
	
}
