/*
 * Builds a wizard page of SEG-Y import options: trace compression with output time, sample
 * interval, offset, sensor and header-field limits, decimation, sparse CMP gathers and noisy-trace
 * killing. The constructor stacks three panels, and each panel factory sets its widgets' starting
 * enabled states and registers this page as ActionListener on its check boxes. A click on any
 * registered check box goes through actionPerformed to onChange to updateEnabledStates, which
 * recomputes which fields are enabled from the check boxes and the wizard's dimension. Nothing
 * reaches the shared SegyWizardState until leavePage, which reads every widget and parses the text
 * fields into it.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * onChange is the ChangeListener2 callback, and actionPerformed reuses it; the wizard drives the
 * page through enterPage and leavePage.
 */
public class Page_SegyWiz_Compression extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2,WizardPage,ActionListener
{

	/**
	 * Shared wizard state: updateEnabledStates reads its dimension, and leavePage writes all of
	 * the user's selections into it.
	 */
	protected SegyWizardState wizard;

	protected JCheckBox compressCheck = new JCheckBox("Create compressed seismic file");
	
	/**
	 * These texts are only what the user first sees; nothing is parsed until leavePage.
	 */
	protected JTextField maxOutputTimeField = new JTextField("2000");
	protected JTextField sampleIntervalField = new JTextField("4");
	
	protected JCheckBox limitOffsetCheck = new JCheckBox("Limit trace offset range");
	protected JTextField minOffsetField = new JTextField("0");
	protected JTextField maxOffsetField = new JTextField("50000");

	protected JCheckBox limitReceiverCheck = new JCheckBox("Limit (Receiver,Sensor) range, if defined");
	protected JTextField minSensorField = new JTextField("6");
	protected JTextField maxSensorField = new JTextField("6");
	
	protected JCheckBox decimateCheck = new JCheckBox("Decimate input traces");
	/**
	 * Pre-selected in createCompressionPanel, but enabled only while decimateCheck is selected.
	 */
	protected JCheckBox decimateFoldCheck = new JCheckBox("Decimate using receiver fold counts");
	protected JTextField decimationField = new JTextField("5");

	protected JCheckBox createCmpCheck = new JCheckBox("Create CMP gathers");
	protected JTextField cmpSpacingField = new JTextField("5280");
	protected JTextField cmpDiameterField = new JTextField("400");
	
	protected JCheckBox killNoisyCheck = new JCheckBox("Kill noisy traces");
	protected JTextField noiseWindowField = new JTextField("100");
	protected JTextField cutoffField = new JTextField("10");

	/**
	 * The order of the addComponent calls fixes the on-screen order. createCompressionPanel must
	 * run before any call to updateEnabledStates, because it builds the limit-row arrays that
	 * method loops over.
	 */
	public Page_SegyWiz_Compression(SegyWizardState wizard)
	{
		super(LinearLayoutWidget.Orientation.Vertical,3,null);
		
		try {
			
			this.wizard = wizard;
			
			this.addComponent(this.createCompressionPanel(),0);
		
			this.addComponent(this.createSparseCmpPanel(),0);

			this.addComponent(this.createKillNoisyPanel(),0);
			
			this.addSpacing(10);
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}		
	}
	@Override
	public void onChange(Object eventSource,Object whatChanged)
	{
		try {
			// Update GUI based on selections
			this.updateEnabledStates();
			
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	/**
	 * Rules kept here: compression gates output time, sample interval and the header limit rows,
	 * and together with its own check box it gates the offset and sensor fields. The decimation
	 * fields depend only on decimateCheck. CMP creation needs both a 3D survey and compression,
	 * and noisy-trace killing needs compression; when that condition fails the box is also
	 * unselected, so a stale selection cannot reach leavePage.
	 */
	protected void updateEnabledStates()
	{
		try {
			
			// wizard.dimension must be non-null here. If it is null, the exception is logged and none of
			// the states below change.
			boolean is3D = wizard.dimension.equalsIgnoreCase("3D");
			boolean compress = this.compressCheck.isSelected();
			
			// User defined trace limits
			for(int c=0;c < limitCount;c++)
			{
				this.applyLimitChecks[c].setEnabled(this.compressCheck.isSelected());
				this.headerTypeCombos[c].setEnabled(this.compressCheck.isSelected());
				this.byteOffsetFields[c].setEnabled(this.compressCheck.isSelected());
				this.minimumFields[c].setEnabled(this.compressCheck.isSelected());
				this.maximumFields[c].setEnabled(this.compressCheck.isSelected());
		
			}

			this.maxOutputTimeField.setEnabled(this.compressCheck.isSelected());
			this.sampleIntervalField.setEnabled(this.compressCheck.isSelected());
					
			// Decimation
			this.decimationField.setEnabled(this.decimateCheck.isSelected());
			this.decimateFoldCheck.setEnabled(this.decimateCheck.isSelected());
			
			this.minSensorField.setEnabled(this.limitReceiverCheck.isSelected() && this.compressCheck.isSelected());
			this.maxSensorField.setEnabled(this.limitReceiverCheck.isSelected() && this.compressCheck.isSelected());
			
			this.minOffsetField.setEnabled(this.limitOffsetCheck.isSelected() && this.compressCheck.isSelected());
			this.maxOffsetField.setEnabled(this.limitOffsetCheck.isSelected() && this.compressCheck.isSelected());
			
			// Some CMP options
			if (is3D && compress) {
				this.createCmpCheck.setEnabled(true);
			}else {
				// Clearing the selection before disabling makes the spacing and diameter lines
				// below turn off as well; for example, switching compression off on a 3D survey
				// unselects this box and disables both CMP fields.
				this.createCmpCheck.setSelected(false);
				this.createCmpCheck.setEnabled(false);
			}
			// These read the selection settled just above, so they must stay after the CMP check
			// box block.
			this.cmpSpacingField.setEnabled(is3D && this.createCmpCheck.isSelected());
			this.cmpDiameterField.setEnabled(is3D && this.createCmpCheck.isSelected());
			
			this.killNoisyCheck.setEnabled(compress);
			// Example: unchecking compression while kill noisy is on clears it here, so the next
			// two lines disable the window and cutoff fields.
			if (!compress) this.killNoisyCheck.setSelected(false);
			this.cutoffField.setEnabled(this.killNoisyCheck.isSelected());
			this.noiseWindowField.setEnabled(this.killNoisyCheck.isSelected());
			
			ArrayList<float []> limits = new ArrayList<float []>();
			for(int c=0;c < limits.size();c++)
			{
				float [] limit = limits.get(c);
			}

		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}		
	}
	/**
	 * Both onChange arguments are passed as null and onChange ignores them, so a click on any
	 * registered check box triggers a full recompute whatever its source.
	 */
	@Override
	public void actionPerformed(ActionEvent action)
	{
		try {
			
			// Most likely a check box
			this.onChange(null, null);

		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}		
	}
	/**
	 * The check box and both fields start disabled, and updateEnabledStates enables the box only
	 * while compression is selected. If building fails, the exception is logged and null is
	 * returned.
	 */
	protected JComponent createKillNoisyPanel()
	{
		try {
			String helpStr = "Compression must be used. Traces may be un-killed after the project is opened";
			JLabel label = new JLabel(helpStr);
			label.setForeground(Color.red);
			LinearLayoutWidget left = LinearLayoutWidget.create(3,"Kill noisy traces");
			
			left.addComponent(label,0);
			left.addComponent(this.killNoisyCheck,0);
			left.addLabeled(new JLabel("Noise computation window length (ms)"),0,this.noiseWindowField,10);
			left.addLabeled(new JLabel("Cutoff threshhold (between 1 and 99)"),0,this.cutoffField,10);
		
			this.noiseWindowField.setEnabled(false);
			this.cutoffField.setEnabled(false);
			this.killNoisyCheck.addActionListener(this);
			this.killNoisyCheck.setEnabled(false);

			return left;
	
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	/**
	 * Follows the kill-noisy panel's pattern: everything starts disabled, and only
	 * updateEnabledStates turns the check box on, and only for a 3D survey with compression.
	 */
	protected JComponent createSparseCmpPanel()
	{
		try {
			String helpStr = "Only works for 3D surveys. Compression must be used";
			JLabel label = new JLabel(helpStr);
			label.setForeground(Color.red);
			LinearLayoutWidget left = LinearLayoutWidget.create(3,"Sparse CMP gather options");
			
			String gatherStr = "<html>Note - sparse CMP gathers can speed up a number of processes, including moveout trend definition and branch assignment using traces</html>";
			
			left.addComponent(label,0);
			left.addComponent(new JLabel(gatherStr),0);
			left.addComponent(this.createCmpCheck,0);
			left.addLabeled(new JLabel("CMP midpoint spacing (ft/m)"),0,this.cmpSpacingField,10);
			left.addLabeled(new JLabel("CMP diameter (ft/m)"),0,this.cmpDiameterField,10);
		
			this.cmpSpacingField.setEnabled(false);
			this.cmpDiameterField.setEnabled(false);
			this.createCmpCheck.addActionListener(this);
			this.createCmpCheck.setEnabled(false);

			return left;
	
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	/**
	 * Number of header limit rows. It sizes the five parallel arrays below, which stay null until
	 * createCompressionPanel fills them; index c of every array belongs to the same row.
	 */
	protected int limitCount = 3;
	protected JCheckBox[] applyLimitChecks;
	protected JComboBox[] headerTypeCombos;
	protected JTextField[] byteOffsetFields;
	protected JTextField[] minimumFields;
	protected JTextField[] maximumFields;
	protected GridLayoutWidget limitsPanel;
	
	/**
	 * Builds the main options grid, then a second grid of header limit rows, each row holding an
	 * Apply check box, a byte offset, a header type and a minimum and maximum.
	 */
	protected JComponent createCompressionPanel()
	{
		try {
			
			LinearLayoutWidget left = LinearLayoutWidget.create(3,"Compressed option");
			
			String helpStr = "Note - compression ratio is approximately a factor of 3";
			
			left.addComponent(new JLabel(helpStr),0);
			
			left.addComponent(this.compressCheck,0);
			
			GridLayoutWidget grid = left.addGrid(0,0);
			int row = 0;
			grid.addRow(row++,new JLabel("Maximum output time"),this.maxOutputTimeField);
			grid.addRow(row++,new JLabel("Sample interval"),this.sampleIntervalField);
			
			grid.addRow(row++,new JLabel(" "),this.limitOffsetCheck);
			grid.addRow(row++,new JLabel("Minimum offset"),this.minOffsetField);
			grid.addRow(row++,new JLabel("Maximum offset"),this.maxOffsetField);

			grid.addRow(row++,new JLabel(" "),this.limitReceiverCheck);
			grid.addRow(row++,new JLabel("Minimum sensor"),this.minSensorField);
			grid.addRow(row++,new JLabel("Maximum sensor"),this.maxSensorField);
			
			grid.addRow(row++,new JLabel(" "),this.decimateCheck);
			grid.addRow(row++,new JLabel("Decimation ( >= 2)"),this.decimationField);
			grid.addRow(row++,new JLabel(" "),this.decimateFoldCheck);
			
			// Fold-based decimation starts selected, but it stays disabled until decimateCheck is
			// ticked.
			this.decimateFoldCheck.setSelected(true);
			
			this.decimationField.setEnabled(this.decimateCheck.isSelected());
			this.decimateFoldCheck.setEnabled(this.decimateCheck.isSelected());
			
			// Compression starts unchecked, so its dependent fields start disabled; the sensor
			// fields are left for the first updateEnabledStates call to set.
			this.maxOutputTimeField.setEnabled(false);
			this.sampleIntervalField.setEnabled(false);
			this.minOffsetField.setEnabled(false);
			this.maxOffsetField.setEnabled(false);
			
			// Only these four boxes, plus the CMP and kill-noisy boxes, notify this page. The
			// per-row Apply boxes and decimateFoldCheck have no listener, since no other widget's
			// state depends on them.
			this.decimateCheck.addActionListener(this);
			this.compressCheck.addActionListener(this);
			this.limitOffsetCheck.addActionListener(this);
			this.limitReceiverCheck.addActionListener(this);
			
			this.applyLimitChecks = new JCheckBox[this.limitCount];
			this.headerTypeCombos = new JComboBox[this.limitCount];
			this.byteOffsetFields = new JTextField[this.limitCount];
			this.minimumFields = new JTextField[this.limitCount];
			this.maximumFields = new JTextField[this.limitCount];
			
			this.limitsPanel = left.addGrid(0,"Options to limit imported traces ",0);
			row = 0;
			
			this.limitsPanel.addRow(row++,new JLabel(""),new JLabel("Byte offset"),new JLabel("Header type"),
					new JLabel("Minimum"),new JLabel("Maximum"),0,1,2,2,2);
					
			for(int c=0;c < this.limitCount;c++)
			{
				this.applyLimitChecks[c] = new JCheckBox("Apply limit");
				
				// leavePage stores the item index as headerType, so 0 means 4-byte int and 1 means
				// 2-byte int; reordering these items changes the stored values.
				this.headerTypeCombos[c] = new JComboBox();
				this.headerTypeCombos[c].addItem("4-byte int");
				this.headerTypeCombos[c].addItem("2-byte int");
				
				this.byteOffsetFields[c] = new JTextField("1");
				this.minimumFields[c] = new JTextField("1");
				this.maximumFields[c] = new JTextField("1");
				
				this.limitsPanel.addRow(row++,this.applyLimitChecks[c],this.byteOffsetFields[c],
										 this.headerTypeCombos[c],this.minimumFields[c],
										 this.maximumFields[c],0,1,2,2,2);
				
			}

			// Mirrors the first loop of updateEnabledStates, so the rows start disabled while
			// compression is unchecked.
			for(int c=0;c < this.limitCount;c++)
			{
				this.applyLimitChecks[c].setEnabled(this.compressCheck.isSelected());
				this.headerTypeCombos[c].setEnabled(this.compressCheck.isSelected());
				this.byteOffsetFields[c].setEnabled(this.compressCheck.isSelected());
				this.minimumFields[c].setEnabled(this.compressCheck.isSelected());
				this.maximumFields[c].setEnabled(this.compressCheck.isSelected());
			}
			return left;
	
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		return null;
	}
	@Override
	public void reset()
	{
		
	}
	/**
	 * Returns no broadcaster, so this page publishes no events of its own.
	 */
	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
		
	}
	/**
	 * Never blocks advancing; this page has no required input.
	 */
	@Override
	public boolean canAdvance()
	{
		return true;
	}
	/**
	 * Every widget is copied into the wizard state whether or not it is enabled, so values from
	 * disabled fields are still stored next to their false flags.
	 */
	@Override
	public void leavePage()
	{
		try {
			
			// Get the user selections
			try {
				// Clearing first keeps a revisited page from adding the limits twice; with
				// compression off, the list stays empty. Failures in this block are printed, and
				// the remaining settings are still saved.
				wizard.traceLimits.clear();
								
				if (this.compressCheck.isSelected()) {
					for(int c=0;c < this.limitCount;c++)
					{
						if (this.applyLimitChecks[c].isSelected()) {
							
							SegyWizardState.TraceLimit limit = new SegyWizardState.TraceLimit();
							limit.headerType = this.headerTypeCombos[c].getSelectedIndex();
							limit.byteOffset = NumberParser.parseInt(this.byteOffsetFields[c],1,1,237);
							limit.minValue = NumberParser.parseInt(this.minimumFields[c],1,-999999999,999999999);
							limit.maxValue = NumberParser.parseInt(this.maximumFields[c],1,-999999999,999999999);
							
							wizard.traceLimits.add(limit);
							
						}
					}
				}
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			wizard.decimate = this.decimateCheck.isSelected();
			wizard.decimateFold = this.decimateFoldCheck.isSelected();
			
			wizard.decimationFactor = NumberParser.parseInt(this.decimationField,2,2,50);
			
			wizard.createCompressed = this.compressCheck.isSelected();

			wizard.maxTime = (float)NumberParser.parseDouble(this.maxOutputTimeField,2000.0,200.0,10000.0);
			wizard.outputSampleInterval = (float)NumberParser.parseDouble(this.sampleIntervalField,4.0,2.0,8.0);
			
			wizard.limitReceivers = this.limitReceiverCheck.isSelected();
			wizard.minSensor = NumberParser.parseInt(this.minSensorField,0,0,50000);
			wizard.maxSensor = NumberParser.parseInt(this.maxSensorField,0,0,510000);

			wizard.killOffsets = this.limitOffsetCheck.isSelected();
			wizard.minOffset = (float)NumberParser.parseDouble(this.minOffsetField,0.0,0.0,50000.0);;
			wizard.maxOffset = (float)NumberParser.parseDouble(this.maxOffsetField,20000.0,0.0,510000.0);
			
			wizard.createSparse =  this.createCmpCheck.isSelected();
			// Stored as a radius: the diameter is halved, so a parsed diameter of 400 gives a
			// sparseRadius of 200.
			wizard.sparseRadius = (float)0.5*(float)NumberParser.parseDouble(this.cmpDiameterField,200.0,40.0,1000.0);;
			wizard.sparseSpacing = (float)NumberParser.parseDouble(this.cmpSpacingField,5000.0,800.0,10000.0);

			wizard.killNoisy = this.killNoisyCheck.isSelected();
			wizard.noiseWindow = (float)NumberParser.parseDouble(this.noiseWindowField,100.0,40.0,1000.0);
			wizard.noiseCutoff = (float)NumberParser.parseDouble(this.cutoffField,10.0,1.0,99.0);
			
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
		
	/**
	 * Refreshes the enabled states on each entry, so the 3D check uses wizard.dimension as it
	 * stands when the page is shown.
	 */
	@Override
	public void enterPage()
	{
		try {
			this.updateEnabledStates();
			
		}catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}
}
