/*
 * Builds a non-resizing-specific Swing dialog whose tabs share one SEG-Y file object and one
 * prestack dictionary between a file-selection/dictionary editor and a seismic data view, plus a
 * nested "System" tab of diagnostic panels. The constructor assembles the menu bar, tabs and
 * window geometry in one pass and shows the dialog itself, so callers only construct it. Menu
 * items report to this object's actionPerformed, which dispatches by comparing the event source.
 * Screen captures are taken with a Robot and placed on the system clipboard as an image, with the
 * dialog registered as clipboard owner.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Shared.EnvironmentVariablesWidget;
import com.BrasaLin.Windows.Shared.ExceptionMonitorPanel;
import com.BrasaLin.Windows.Shared.JavaSystemPropertiesWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

/**
 * Acts as its own clipboard owner and menu listener; lostOwnership is empty because nothing needs
 * to happen when another program replaces the captured image.
 */
public class SegyViewerDialog extends javax.swing.JDialog implements java.awt.datatransfer.ClipboardOwner, java.awt.event.ActionListener{
	public void lostOwnership(java.awt.datatransfer.Clipboard clip, java.awt.datatransfer.Transferable contents){}
	protected javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
	protected javax.swing.JMenu windowMenu = new javax.swing.JMenu("Window");
	protected com.BrasaLin.Windows.Menus.TestMenu testMenu;
	protected com.BrasaLin.Windows.Synthetic.SyntheticMenu syntheticMenu;
	protected JTabbedPane tabs = new JTabbedPane();
	/**
	 * The same SegyFile and dictionary instances are passed to both main tabs, so a file opened or
	 * a dictionary edited in one tab is what the other tab reads.
	 */
	protected com.PecosCore.io.segy.SegyFile segyFile = new com.PecosCore.io.segy.SegyFile();
	protected com.PecosCore.io.segy.PreStackDictionary dataDictionary = new com.PecosCore.io.segy.PreStackDictionary();
	protected Segy_MainWidget mainWidget;
	protected Segy_DataDisplayWidget dataDisplayWidget;
	
	/**
	 * Wraps a captured image so it can be put on the clipboard; it offers exactly one flavor,
	 * imageFlavor, and any other requested flavor, or a null image, raises
	 * UnsupportedFlavorException.
	 */
	private class ImageTransferable implements java.awt.datatransfer.Transferable{
		java.awt.Image image;
		public ImageTransferable(java.awt.Image imageIn){image = imageIn;}
		public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException{
			if(flavor.equals(java.awt.datatransfer.DataFlavor.imageFlavor) && image != null) return image;
			else throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
		}

		public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors(){
			java.awt.datatransfer.DataFlavor[] flavors = new java.awt.datatransfer.DataFlavor[1];
			flavors[0] = java.awt.datatransfer.DataFlavor.imageFlavor;
			return flavors;
		}

		public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor){
			java.awt.datatransfer.DataFlavor[] flavors = getTransferDataFlavors();
			for(int c = 0; c < flavors.length; c++){if(flavor.equals(flavors[c])) return true;}
			return false;
		}
	}

	protected JMenuItem captureFullScreenItem;
	protected JMenuItem captureWindowItem;
	protected JMenuItem closeItem;
	protected javax.swing.JMenu captureMenu = new javax.swing.JMenu("ScreenCapture");

	public SegyViewerDialog(boolean modal){
		try{
			// A modal dialog blocks input to every other window of the application until it is
			// closed; otherwise the rest of the application stays usable.
			if(modal) setModalityType(ModalityType.APPLICATION_MODAL);
			else setModalityType(ModalityType.MODELESS);

			setJMenuBar(menuBar);

			menuBar.add(windowMenu);
			closeItem = new JMenuItem("Close this window");
			windowMenu.add(closeItem);
			closeItem.addActionListener(this);
			// SyntheticMenu and TestMenu are given the menu bar in their constructors, and the
			// capture menu added afterwards lands after them in the bar.
			syntheticMenu = new com.BrasaLin.Windows.Synthetic.SyntheticMenu(menuBar);
			if(com.PecosCore.util.AppContext.isDeveloperMode()) testMenu = new com.BrasaLin.Windows.Menus.TestMenu(menuBar);

			menuBar.add(captureMenu);
			captureFullScreenItem = new JMenuItem("Entire screen");
			captureMenu.add(captureFullScreenItem);
			captureFullScreenItem.addActionListener(this);
			captureWindowItem = new JMenuItem("Active window");
			captureMenu.add(captureWindowItem);
			captureWindowItem.addActionListener(this);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(tabs, BorderLayout.CENTER);

			mainWidget = new Segy_MainWidget(segyFile, dataDictionary);
			dataDisplayWidget = new Segy_DataDisplayWidget(segyFile, dataDictionary);

			tabs.addTab("File selection / dictionary editor", mainWidget);
			tabs.addTab("View seismic data", dataDisplayWidget);

			addDiagnosticTabs();

			setSize(1100, 950);
			setLocationRelativeTo(null);
			// For a modal dialog this call does not return until the dialog is hidden, so the
			// focus request and title below run only after that.
			setVisible(true);

			requestFocus();
			setTitle("SEG-Y Viewer and Dictionary Editor");
		}catch(Exception E){ErrorLogger.log(E);}
	}

	/**
	 * Captures either the dialog's own on-screen rectangle or the full screen, and copies the
	 * result to the system clipboard.
	 */
	protected void captureScreen(boolean entireScreen){
		try{
			// getLocationOnScreen needs the dialog to be showing; the resulting exception is
			// caught and logged below.
			Point tempLocation = this.getLocationOnScreen();
			Dimension tempSize = this.getSize();
			java.awt.Rectangle tempRect = new java.awt.Rectangle(tempLocation, tempSize);
			java.awt.Toolkit tempToolkit = java.awt.Toolkit.getDefaultToolkit();
			// The full-screen rectangle starts at the origin with the default toolkit's screen
			// size, so with several monitors it covers only the area that toolkit reports.
			if(entireScreen) tempRect = new java.awt.Rectangle(tempToolkit.getScreenSize());

			java.awt.image.BufferedImage tempImage = (new java.awt.Robot()).createScreenCapture(tempRect);
			ImageTransferable transferable = new ImageTransferable(tempImage);
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, this);
		}catch(Exception E){ErrorLogger.log(E);}
		return;
	}

	/**
	 * Each check compares against a stored menu item, so an event from any other source falls
	 * through without effect.
	 */
	public void actionPerformed(java.awt.event.ActionEvent ae){
		try{
			if(ae.getSource() == captureWindowItem) captureScreen(false);
			if(ae.getSource() == captureFullScreenItem) captureScreen(true);
			if(ae.getSource() == closeItem) this.dispose();
		}catch(Exception E){ErrorLogger.log(E);}		
	}

	/**
	 * Groups the diagnostic panels in their own tabbed pane, added as the single "System" tab of
	 * the main tabs.
	 */
	protected void addDiagnosticTabs() {
		try {
			JTabbedPane tempTabs = new JTabbedPane();
			tempTabs.addTab("Application exceptions", new ExceptionMonitorPanel());
			tempTabs.addTab("Java system properties", new JavaSystemPropertiesWidget());
			tempTabs.addTab("Environment variables", new EnvironmentVariablesWidget());
			tempTabs.addTab("qc", new Java2D_SimpleComposite(false));
			tabs.add("System", tempTabs);
		} catch (Exception E) {
			E.printStackTrace();
		}
	}
}
