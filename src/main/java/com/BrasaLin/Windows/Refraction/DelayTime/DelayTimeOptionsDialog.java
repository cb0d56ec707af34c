/*
 * A modal Swing dialog that collects delay time refraction analysis options on two tabs, one for
 * velocity and geometry constraints and one for delay time settings. The constructor builds every
 * control from the shared RefractionProject singleton. showDialog copies the project's uphole
 * method and minimum branch pick fold into the controls and then shows the dialog. Pressing Okay
 * writes those two values back to the project and sets confirmed. Every other setting stays in the
 * controls, and callers read it through the getters, which parse the text fields with
 * NumberParser.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.refraction.UpholeCorrector;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Listens to its own Okay and Cancel buttons and to the two error corner radios. The
 * ChangeListener2 callback has an empty body.
 */
public class DelayTimeOptionsDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener
{
	protected RefractionProject project;
	protected DelayTimeAnalysis sessionData;
	protected RefractorBranch branchList;
	
	protected JTextField smoothingRadiusField = new JTextField("1000");
	protected JTextField maxVariationField = new JTextField("30");
	/**
	 * Sets how many rows the refractor limits grid has and how long the three lists below become.
	 * Refractor numbers 1 to 6 map to list indices 0 to 5.
	 */
	protected int refractorCount = 6;
	/**
	 * This list and the next two stay empty until the constructor loop fills them in the same
	 * order, so index i in each of them belongs to refractor i+1.
	 */
	protected ArrayList<JCheckBox> refractorEnabledBoxes = new ArrayList<JCheckBox>();
	protected ArrayList<JTextField> refractorMinFields = new ArrayList<JTextField>();
	protected ArrayList<JTextField> refractorMaxFields = new ArrayList<JTextField>();
	protected JCheckBox anisotropyCheck = new JCheckBox("Compute delay time anisotropy term");
	protected JTextField maxAnisotropyField = new JTextField("12");
	protected JTextField gridSizeField = new JTextField("1000");
	
	/** Velocity range compression scalar */
	protected JTextField compressionField = new JTextField("1.5");
	protected JCheckBox compressionCheck = new JCheckBox("Apply velocity range compression");
	protected JCheckBox geometryCheck = new JCheckBox("Perform geometry error analysis");
	protected JCheckBox noDcBiasCheck = new JCheckBox("Ensure no DC bias between shot and receiver delay times");
	protected JTextField minFoldField = new JTextField("3");
	protected JCheckBox binningCheck = new JCheckBox("Bin the shot and receiver delay times");
	protected JTextField binSizeField = new JTextField("30");
	/**
	 * Created in the constructor, so it is null until construction reaches that step.
	 */
	protected RadioPanel upholePanel;
	protected RadioPanel interpolationPanel;
	protected JRadioButton userErrorRadio = new JRadioButton("User-defined error weight corner");
	protected JRadioButton programErrorRadio = new JRadioButton("Program selects error weight corner");
	/**
	 * Makes the user and program error corner radios mutually exclusive.
	 */
	protected ButtonGroup errorButtonGroup = new ButtonGroup();
	protected JTextField errorCornerField = new JTextField("200");
	
	protected JCheckBox updateShotCheck = new JCheckBox("Update shot delay times");
	protected JCheckBox updateReceiverCheck = new JCheckBox("Update receiver delay times");
	protected JCheckBox refractorVelocityCheck = new JCheckBox("Refractor velocities");
	
	
	public boolean isVelocityCompressionEnabled ()
	{
		return compressionCheck.isSelected();
	}
	
	public double getCompressionScalar ()
	{
		return NumberParser.parseDouble(compressionField, 2, 1, 100);
	}
	
	public boolean isRefractorLimited (int refractorIndex)
	{
		// Converts the 1-based refractor number to a list index and clamps it into range. For
		// example, 0 and 1 both map to index 0, 4 maps to 3, and 9 maps to 5. Out-of-range numbers
		// therefore read the nearest refractor instead of throwing.
		refractorIndex = Math.max(0, refractorIndex - 1 );
		refractorIndex = Math.min(refractorCount-1, refractorIndex);
		return refractorEnabledBoxes.get(refractorIndex).isSelected();
	}
	
	public double getRefractorMinVelocity (int refractorIndex)
	{
		// The same 1-based to clamped index conversion as isRefractorLimited.
		refractorIndex = Math.max(0, refractorIndex - 1 );
		refractorIndex = Math.min(refractorCount-1, refractorIndex);
		return NumberParser.parseDouble(refractorMinFields.get(refractorIndex), 1000, 10, 30000);
	}
	
	public double getRefractorMaxVelocity (int refractorIndex)
	{
		refractorIndex = Math.max(0, refractorIndex - 1 );
		refractorIndex = Math.min(refractorCount-1, refractorIndex);
		return NumberParser.parseDouble(refractorMaxFields.get(refractorIndex), 1000, 10, 30000);
	}
	
	
	
	/**
	 * Keys are refractor numbers 1 to refractorCount, not list indices.
	 */
	public Hashtable<Integer, Boolean> getRefractorEnabledMap ()
	{
		Hashtable<Integer, Boolean> map = new Hashtable<Integer, Boolean>();
		for (int i=0; i<refractorCount; i++)
			map.put(i+1, refractorEnabledBoxes.get(i).isSelected());
		return map;
	}
	
	public Hashtable<Integer, Double> getRefractorMinVelocities ()
	{
		Hashtable<Integer, Double> map = new Hashtable<Integer, Double>();
		for (int i=0; i<refractorCount; i++)
			map.put(i+1, getRefractorMinVelocity(i+1));
		return map;
	}
	
	public Hashtable<Integer, Double> getRefractorMaxVelocities ()
	{
		Hashtable<Integer, Double> map = new Hashtable<Integer, Double>();
		for (int i=0; i<refractorCount; i++)
			map.put(i+1, getRefractorMaxVelocity(i+1));
		return map;
	}
	
	/**
	 * @return true if geometry error analysis is selected
	 */
	public boolean isGeometryErrorAnalysis()
	{
		return geometryCheck.isSelected();
	}
	
	public boolean isUpdateShotDelays()
	{
		return updateShotCheck.isSelected();
	}
	
	public boolean isRefractorVelocitiesEnabled()
	{
		return refractorVelocityCheck.isSelected();
	}
	
	public boolean isUpdateReceiverDelays()
	{
		return updateReceiverCheck.isSelected();
	}
	
	public boolean isUserDefinedErrorCorner()
	{
		return userErrorRadio.isSelected();
	}
	
	public double getErrorCorner ()
	{
		return NumberParser.parseDouble(this.errorCornerField, 20, 1, 1000);
	}

	public boolean isBinningEnabled ()
	{
		return binningCheck.isSelected();
	}

	public double getBinningSize ()
	{
		return NumberParser.parseDouble(binSizeField, 30, 5, 1000);
	}

	public boolean isNoDcBias ()
	{
		return this.noDcBiasCheck.isSelected();
	}

	public double getSmoothingRadius () { return NumberParser.parseDouble(this.smoothingRadiusField, 1000, 1, 20000);	}
	public double getMaxVelocityVariation () { return NumberParser.parseDouble(this.maxVariationField,30,1, 100); }
	public double getAnalysisGridSize () { return NumberParser.parseDouble(this.gridSizeField,1000,100,8000); }
	public double getMaxAnisotropy () { return NumberParser.parseDouble(this.maxAnisotropyField,0,0,500); }
	public boolean isAnisotropyEnabled () { return this.anisotropyCheck.isSelected(); }
	public UpholeCorrector.UpholeMode getUpholeMethod()
	{
		// Index 1 gives JustUseUpholeTime and index 0 gives None. Any other index, such as 2,
		// falls through to SoftwareDeterminesBest.
		if ( upholePanel.getSelectedIndex() == 1 )
			return UpholeCorrector.UpholeMode.JustUseUpholeTime;
		else if ( upholePanel.getSelectedIndex() == 0 )
			return UpholeCorrector.UpholeMode.None;
		return UpholeCorrector.UpholeMode.SoftwareDeterminesBest;
	}

	public boolean isInverseSquareInterpolation ()
	{
		try
		{
			// Index 1 is the second entry of interpolationPanel, "Use inverse square approach". If
			// the call throws, the exception is logged and the method returns false.
			return this.interpolationPanel.getSelectedIndex() == 1;
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		return false;
	}
	
	protected JButton okButton = new JButton("Okay"), cancelButton = new JButton("Cancel");
	/**
	 * showDialog resets this to false, and only the Okay button sets it to true. Cancel or closing
	 * the window leaves it false.
	 */
	public boolean confirmed = false;
	
	public DelayTimeOptionsDialog( boolean showVelocityOptions, boolean showDelayOptions, boolean isReviewWidget )
	{
		super();
		try
		{
			// Create Tabs
			JTabbedPane tabs = new JTabbedPane();
		
			// Get the project and its delay time model
			project = RefractionProject.getInstance();
			// If this returns null, the next line throws. The catch below then logs the exception
			// and leaves the dialog only partly built.
			sessionData = project.getDelayTimeModel();
			branchList = sessionData.getBranches();

			// 1. Create the velocity/geometry update options page 
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget generalTab = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			
			// Velocity constraints
			GridLayoutWidget grid = generalTab.addGrid( 0, "Velocity constraints", 0 );
			// Row counter, so each addRow lands on the next row of the grid.
			int j = 0;
			grid.addRow( j++, new JLabel( "Refractor velocity smoothing radius" ), smoothingRadiusField );
			grid.addRow( j++, new JLabel( "Maximum velocity variation (percent)" ), maxVariationField );
			grid.addRow( j++, new JLabel(""),compressionCheck);
			grid.addRow( j++, new JLabel("Compression scalar ( >= 1)"), compressionField);

			// Column 0 holds the enable check box, column 1 the minimum and column 2 the maximum.
			// Row 0 carries the column headers, so the refractor rows start at r=1.
			int c1=0, c2=1,c3=2;
			grid=generalTab.addGrid( 0, "Refractor velocity limits", 0 );
			grid.addLabel("Minimum velocity", 0, c2);
			grid.addLabel("Maximum velocity", 0, c3);

			int r=1;
			// Each refractor gets a check box that starts unselected and fields that start at 1000
			// and 25000. The constructor is the only place these lists grow.
			for (int i=0; i < refractorCount; i++)
			{
				String label = "Apply limits to refractor "+(i+1);
				JCheckBox box = new JCheckBox(label);
				JTextField minField = new JTextField("1000");
				JTextField maxField = new JTextField("25000");
				refractorEnabledBoxes.add(box);
				refractorMinFields.add(minField);
				refractorMaxFields.add(maxField);
				grid.addCell( box, r, c1);
				grid.addCell( minField, r, c2 );
				grid.addCell( maxField, r, c3 );
				r++;
			}
			
			// Geometry error analysis check box
			grid = generalTab.addGrid( 0, "Geometry error analysis", 0);
			
			int k=0;
			grid.addCell(geometryCheck, k++, 0);
			// Defaults to selected, so geometry error analysis is on unless the user clears it.
			geometryCheck.setSelected(true);
			generalTab.addSpacing(10);
			
			tabs.addTab("Velocity and geometry update options", generalTab);
		
			// 2. Create the delay time options page
			LinearLayoutWidget delayTab = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 0, null);
			
			LinearLayoutWidget group = delayTab.addVerticalPanel(0, "Update permissions", 0);
			group.addComponent( updateShotCheck, 0 );
			group.addComponent( updateReceiverCheck, 0 );
			group.addComponent( refractorVelocityCheck, 0 );
			// All three update permissions start enabled.
			updateShotCheck.setSelected( true );
			updateReceiverCheck.setSelected( true );
			refractorVelocityCheck.setSelected( true );

			grid = delayTab.addGrid( 0, "Delay time anisotropy options", 0 );
			grid.addRow(0, new JLabel(""), this.anisotropyCheck );
			grid.addRow(1, new JLabel("Maximum allowed anisotropy (ms)"), this.maxAnisotropyField );
			grid.addRow(2, new JLabel("Analysis grid size (ft/m)"), this.gridSizeField );

			delayTab.addComponent(noDcBiasCheck, 0);
			// The no DC bias option starts enabled.
			noDcBiasCheck.setSelected(true);
			
			// The radio labels follow enum order, so radio index k stands for
			// UpholeMode.values()[k]. This needs at least three enum values.
			this.upholePanel = new RadioPanel( LinearLayoutWidget.Orientation.Vertical, "Uphole correction method",
				UpholeCorrector.UpholeMode.values()[0].Description,
				UpholeCorrector.UpholeMode.values()[1].Description,
				UpholeCorrector.UpholeMode.values()[2].Description);
			delayTab.addComponent(upholePanel,0);

			// Entry order fixes the indices: 0 is the sparse grid and 1 is inverse square, which
			// isInverseSquareInterpolation relies on.
			this.interpolationPanel = new RadioPanel( LinearLayoutWidget.Orientation.Vertical, "Interpolation method for low fold shots and receivers",
					"Use a sparse grid based approach", "Use inverse square approach - may be very slow");
			delayTab.addComponent(interpolationPanel,0);
			
			// Minimum branch fold
			JLabel minFoldLabel = new JLabel("<html>Shots and receivers with less than the minimum vald fold will <br> have their delay times interpolated from their neighbors </html>");
			group=delayTab.addVerticalPanel(0,"Minimum valid fold", 0);
			group.addComponent(minFoldLabel, 0);
			group.addLabeled( new JLabel("Minimum valid branch pick fold"), 0, minFoldField, 8 );
			
			// Delay time binning
			JLabel binningLabel = new JLabel("<html>Force nearby shots and receivers to have the same delay times by binning</html>");
			group=delayTab.addVerticalPanel(0,"Bin nearby delay times", 0);
			group.addComponent(binningCheck, 0);
			group.addComponent(binningLabel, 0);
			group.addLabeled( new JLabel("Binning size"), 0, this.binSizeField, 8 );
			
			// Error weighting options
			group=delayTab.addVerticalPanel(0,"Error weighting corner",0);
			group.addComponent(programErrorRadio,0);
			group.addComponent(userErrorRadio,0);
			group.addLabeled( new JLabel("Error corner (milliseconds)"), 0, this.errorCornerField, 5 );

			// The group is filled after the radios are placed. The program-selected corner is the
			// default, so the corner field starts disabled.
			this.errorButtonGroup.add(userErrorRadio);
			this.errorButtonGroup.add(programErrorRadio);
			programErrorRadio.setSelected(true);
			programErrorRadio.addActionListener(this);
			userErrorRadio.addActionListener(this);
			// actionPerformed re-applies this rule on every radio click, so the field is editable
			// only while the user-defined corner is chosen.
			this.errorCornerField.setEnabled(userErrorRadio.isSelected());
			

			delayTab.addSpacing( 10 );			
			tabs.addTab("Delay time options", delayTab);
			
			
			// Make buttons for tab manager
			LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
			buttons.addComponent( this.okButton, 0 );
			buttons.addComponent( this.cancelButton, 0 );
			buttons.addSpacing( 10 );
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			
			// Put tabs together
			getContentPane().add(tabs,BorderLayout.CENTER);
			getContentPane().add(buttons,BorderLayout.SOUTH);
			// Application-modal, so setVisible(true) in showDialog blocks until the dialog is
			// disposed or hidden.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL );
			// Closing the window only hides it, and confirmed stays false.
			setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
			pack();
			setTitle("Delay time analysis options");
			
			// Center
			setLocationRelativeTo(null);
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
		}	
	}
	
	/**
	 * confirmed must be reset before setVisible, because setVisible blocks until the user
	 * finishes.
	 */
	public void showDialog()
	{
		try
		{
			// Set result flag
			confirmed = false;
			
			// Set project fields on the dialog
			int method = UpholeCorrector.modeToInt(project.getUpholeMethod());
			upholePanel.setSelectedIndex(method);
			// The fold field is refreshed from the project on every show, so edits from a
			// cancelled session are discarded.
			minFoldField.setText( Integer.toString( project.getMinimumValidBranchPickFold() ) );
			
			setVisible(true);
			requestFocus();
		}
		catch ( Exception e )
		{
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onChange(Object source, Object reason) {
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			// Runs for every action event, including the radio clicks, which keeps the corner
			// field's enabled state matched to the selected radio.
			this.errorCornerField.setEnabled(userErrorRadio.isSelected());

			if (ev.getSource() == okButton)
			{
				// Save uphole correction method and minimum valid fold
				UpholeCorrector.UpholeMode method = UpholeCorrector.modeFromInt(upholePanel.getSelectedIndex());
				project.setUpholeMethod(method);
				// Parses the fold field as an integer, passing 4, 1 and 11 to NumberParser along
				// with the field.
				int minimumValidFold = NumberParser.parseInt(minFoldField, 4, 1, 11);
				project.setMinimumValidBranchPickFold(minimumValidFold);

				// Close dialog
				confirmed = true;
				// Disposing ends the modal wait in showDialog. Control then reaches the cancel
				// check, which returns because the source is okButton.
				dispose();
			}
			
			// Cancel the dialog?
			if ( ev.getSource() != cancelButton )
				return;
			
			// Close dialog
			dispose();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}	
}
