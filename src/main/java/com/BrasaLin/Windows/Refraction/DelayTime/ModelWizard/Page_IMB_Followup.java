/*
 * Shows a follow-up choice after a model modification and turns the user's pick back into
 * model.mode when the page is left. The flags on the shared ModificationInfo decide which wording
 * the two visible radio buttons carry. enterPage must run before leavePage so that the labels and
 * the default selection match the flags being read. The same button can mean opposite actions: for
 * refractor 1 or above, or for a delay-time modification, it is the second button that requests
 * elevation changes.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.refraction.ModificationInfo.ModifyMode;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class Page_IMB_Followup extends LinearLayoutWidget implements WizardPage {
	protected ModificationInfo						model;
	protected JLabel								attributeLabel		= new JLabel("");
	protected JLabel								modificationLabel	= new JLabel("");
	/**
	 * All three buttons share one ButtonGroup, so at most one is selected; enterPage hides the
	 * third in every case.
	 */
	protected JRadioButton							recommendRadio		= new JRadioButton("");
	protected JRadioButton							doNothingRadio		= new JRadioButton("");		
	protected JRadioButton							extraRadio			= new JRadioButton("");
	
	public Page_IMB_Followup(ModificationInfo model) {
		super(Orientation.Vertical, 3, null);
		try {
			this.model = model;
			attributeLabel.setForeground(Color.red);
			modificationLabel.setForeground(Color.red);
			
			GridLayoutWidget grid = addGrid(3, 0);
			grid.addRow(0, new JLabel("Attribute:  "),attributeLabel);
			grid.addRow(1, new JLabel("Modification:  "),modificationLabel);
			
			addSpacing(12);

			ButtonGroup group = new ButtonGroup();
			LinearLayoutWidget panel = addLayout(Orientation.Vertical, 3, null, 10);

			panel.addComponent(recommendRadio, 0);
			group.add(recommendRadio);
			panel.addComponent(doNothingRadio, 0);
			group.add(doNothingRadio);
			panel.addComponent(extraRadio, 0);
			group.add(extraRadio);
			
			
			panel.addSpacing(10);
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}
	public void reset() {}
	public ActionBroadcaster getNotifier() {
		return null;
	}

	@Override
	public boolean canAdvance() {
		return true;
	}
	@Override
	public void leavePage() {
		try {
			// Starts from Nothing, and the checks below run in order, so when several flags hold
			// the last matching one decides. Example: modifyVelocity with refractor 0 and the
			// first button picked gives ModifyElevations, while the same pick with refractor 2
			// leaves Nothing.
			model.mode = ModifyMode.Nothing;
			if(model.modifyElevation)
				if(recommendRadio.isSelected())
					model.mode = ModifyMode.ModifyWeathering;
			if(model.modifyVelocity && model.refractor<=0)
				if(recommendRadio.isSelected())
					model.mode = ModifyMode.ModifyElevations;
			// Here the buttons are reversed: the first is the do-nothing recommendation, so only
			// the second button yields ModifyElevations.
			if(model.modifyVelocity && model.refractor>=1)
				if(doNothingRadio.isSelected())
					model.mode = ModifyMode.ModifyElevations;
			if(model.modifyDelayTime)
				if(doNothingRadio.isSelected())
					model.mode = ModifyMode.ModifyElevations;
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}
	@Override
	public void enterPage() {
		try {
			attributeLabel.setText(model.methodLabel);
			modificationLabel.setText(model.describe());
			recommendRadio.setVisible(false);
			doNothingRadio.setVisible(false);		
			extraRadio.setVisible(false);
			
			// The first button is selected on every entry, so the recommendation is the default
			// each time, whatever was chosen before.
			recommendRadio.setSelected(true);
			
			// Each block overwrites the texts set by the previous one, so when more than one flag
			// holds, the last matching block sets what is shown, in the same order that leavePage
			// checks them.
			if(model.modifyElevation) {
				recommendRadio.setText("<HTML>Recommendation - let the software modify the weathering velocity "+
					" using the delay time equations</HTML>");
				doNothingRadio.setText("<HTML>Do nothing</HTML>");
				recommendRadio.setVisible(true);
				doNothingRadio.setVisible(true);		
			}

			if(model.modifyVelocity && model.refractor<=0) {
				recommendRadio.setText("<HTML>Recommendation - let the software modify the refractor elevations"+
					" using the delay time equations</HTML>");
				doNothingRadio.setText("<HTML>Do nothing</HTML>");
				recommendRadio.setVisible(true);
				doNothingRadio.setVisible(true);		
			}
			
			if(model.modifyVelocity && model.refractor>=1) {
				recommendRadio.setText("<HTML>Recommendation - The software should do nothing. It might be a good"
					+" idea to re-do delay time analysis now.</HTML>");
				doNothingRadio.setText("<HTML>The software should modify the refractor elevations using the delay time"
					+" equations</HTML>");
				recommendRadio.setVisible(true);
				doNothingRadio.setVisible(true);		
			}
			
			if(model.modifyDelayTime) {
				recommendRadio.setText("<HTML>Recommendation - The software should do nothing. It might be a good"
					+" idea to re-do refractor velocity analysis now.</HTML>");
				doNothingRadio.setText("<HTML>The software should modify the refractor elevations using the delay time"
					+" equations</HTML>");
				recommendRadio.setVisible(true);
				doNothingRadio.setVisible(true);		
			}
		}
		catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}

}
