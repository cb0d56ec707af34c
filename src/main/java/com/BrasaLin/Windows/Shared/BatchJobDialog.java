/*
 * Builds a modal dialog around a sequence editor in processing mode, with Cancel and Launch job
 * buttons, and shows it from its own constructor. Launch builds an Action_RunSequence from the
 * editor's current sequence, hands it to the RefractionProject instance and then disposes the
 * dialog; Cancel only disposes it. A two-second timer runs just while the dialog is open, with the
 * dialog as its listener.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

public class BatchJobDialog extends JDialog implements ActionListener
  {

  protected Sequence_MainWidget sequenceWidget;
  protected JButton launchButton = new JButton("Launch job");
  protected JButton cancelButton = new JButton("Cancel");
  /**
   * Each tick reaches actionPerformed with the timer as its source, which matches neither button,
   * so no branch runs.
   */
  protected Timer timer = new Timer(2000, this);

  public BatchJobDialog()
    {
    super();

    try
      {
      getContentPane().setLayout(new BorderLayout());

      sequenceWidget = new Sequence_MainWidget("Batch", EnsembleSource.RunMode.Processing);
      getContentPane().add(sequenceWidget, BorderLayout.CENTER);

      LinearLayoutWidget actionPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
      // The button fields are reassigned to the buttons addButton returns, and actionPerformed
      // tells clicks apart by comparing the event source with these references.
      cancelButton = actionPanel.addButton("Cancel", this, 0);
      launchButton = actionPanel.addButton("Launch job", this, 0);
      actionPanel.addSpacing(10);

      getContentPane().add(actionPanel, BorderLayout.SOUTH);

      setModalityType(ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      pack();
      // Grows the packed size by 150 pixels in width and 500 in height.
      setSize(getSize().width + 150, getSize().height + 500);
      setLocationRelativeTo(null);

      timer.start();

      // On a modal dialog setVisible blocks until the dialog closes, so the timer is stopped and
      // focus requested only after the user has launched or cancelled.
      setVisible(true);
      timer.stop();
      requestFocus();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }

    }

  /**
   * Returns a run action over the editor's sequence without submitting it; unlike submitJob it
   * leaves the sequence's mode as it is and sets RequiresRefractionStaticsProject to false.
   */
  public Action_RunSequence buildSequence() throws Exception
    {
    Action_RunSequence action = new Action_RunSequence();
    action.parameters.setString("Description", "Batch job");
    action.parameters.setBoolean("RequiresDelayTimeData", false);
    action.parameters.setBoolean("RequiresRefractionStaticsProject", false);
    action.sequence = sequenceWidget.getSequence();
    return action;
    }

  public void submitJob()
    {
    try
      {
      Action_RunSequence sequenceAction = new Action_RunSequence();
      // Forces processing mode on the sequence before it is attached to the action.
      sequenceWidget.getSequence().mode = EnsembleSource.RunMode.Processing;
      sequenceAction.sequence = sequenceWidget.getSequence();
      sequenceAction.parameters.setString("Description", "Batch job");
      sequenceAction.parameters.setBoolean("RequiresDelayTimeData", false);
      sequenceAction.parameters.setBoolean("RequiresRefractionStaticsProject", true);
      // The dialog closes only after runAction returns. If it throws, the dialog stays open.
      RefractionProject.getInstance().runAction(sequenceAction);
      dispose();
      }
    catch (Exception e)
      {
      ErrorLogger.log(e);
      }
    }

  @Override
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      if (e.getSource() == launchButton)
        submitJob();
      if (e.getSource() == cancelButton)
        dispose();
      }
    catch (Exception ex)
      {
      ErrorLogger.log(ex);
      }
    }

  }
