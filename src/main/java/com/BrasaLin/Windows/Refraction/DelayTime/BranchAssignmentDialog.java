/*
 * Builds a dialog around a branch assignment widget bound to the project's delay-time branches and
 * shows it from the constructor. Because it disposes on close, the window-closed handler runs and
 * saves the widget options, then the model's branches. With modal set, the constructor does not
 * return until the dialog closes.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.RefractorBranch;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Window that hosts the branch assignment widget on the delay-time model's branches. It opens as
 * soon as it is built; closing it stores the widget options and the branches where the analysis
 * reads them.
 */
public class BranchAssignmentDialog extends JDialog
{
	protected BranchAssignmentWidget widget;

	public BranchAssignmentDialog(BranchAssignmentWidget.DisplayMode displayMode, boolean modal)
	{
		try
		{
			final RefractorBranch model = RefractionProject.getInstance().getDelayTimeModel().getBranches();
			widget = new BranchAssignmentWidget(model, displayMode);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(widget, BorderLayout.CENTER);

			addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					try
					{
						widget.saveOptions();
						RefractionProject.getInstance().getDelayTimeModel().saveBranches();
					} catch (Exception ex)
					{ErrorLogger.log(ex);}
				}
			});

			// Modality must be set before setVisible, which is the last step.
			setModalityType(modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
			// Disposing on close is what fires windowClosed; hiding alone would not, and nothing
			// would be saved.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setTitle(displayMode == BranchAssignmentWidget.DisplayMode.Picks ? "Branch assignment (picks)" : "Branch assignment (traces)");
			setSize(1200, 800);
			setLocationRelativeTo(null);
			setVisible(true);
		} catch (Exception e)
		{ErrorLogger.log(e);}
	}
}
