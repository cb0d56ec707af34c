/*
 * Collects the settings for a delay time analysis in a modal dialog. showDialog preselects the
 * uphole correction radio from the project's stored mode and blocks until the dialog closes. OK
 * stores the chosen uphole mode back into the project and sets okPressed, while Cancel only
 * disposes. The other choices are not saved by the dialog: callers read them through the getters,
 * which parse the text fields with a fallback value and bounds, or read the radio and checkbox
 * state.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.refraction.DelayTimeAnalysis;
import com.BrasaLin.refraction.RefractorBranch;
import com.BrasaLin.refraction.UpholeCorrector;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Options for delay time analysis.
 */
public class DelayTimeOptionsDialog2  extends JDialog implements
        ActionBroadcaster.ChangeListener2,
        ActionListener {

    /**
     * Fetched once in the constructor; showDialog reads its uphole method and the OK handler
     * writes it.
     */
    protected RefractionProject project;
    protected DelayTimeAnalysis refractionSettings;
    protected RefractorBranch branchList;

    protected JTextField smoothingRadiusField = new JTextField("1000");
    protected JTextField maxVariationField = new JTextField("30");
    protected JCheckBox anisotropyCheckBox = new JCheckBox("Compute delay time anisotropy term");
    protected JTextField compressionScalarField = new JTextField( "1.1"  );
    protected JCheckBox compressionCheckBox = new JCheckBox("Apply velocity range compression (RECOMMENDED)");
    protected RadioPanel upholeMethodPanel;
    protected RadioPanel interpolationPanel;

    public boolean isVelocityCompressionEnabled() {
        return compressionCheckBox.isSelected();
    }

    /**
     * The fallback passed to the parser is 2.0, which differs from the 1.1 initially shown in the
     * field; the bounds passed are 1 and 100.
     */
    public double getCompressionScalar() {
        double compressionScalar = 2.0;
        compressionScalar = NumberParser.parseDouble( compressionScalarField, compressionScalar, 1.0, 100.0 );
        return compressionScalar;
    }

    /**
     * Fallback 1000 with the bounds 1 and 20000 passed to NumberParser.
     */
    public double getSmoothingRadius() {
        return NumberParser.parseDouble( smoothingRadiusField, 1000.0, 1.0, 20000.0 );
    }

    /**
     * Fallback 30 percent with the bounds 1 and 100 passed to NumberParser.
     */
    public double getMaxVelocityVariation() {
        return NumberParser.parseDouble( maxVariationField, 30.0, 1.0, 100.0 );
    }

    /**
     * Maps by fixed radio position: index 1 gives JustUseUpholeTime, index 2 gives None, and any
     * other index, including 0, gives SoftwareDeterminesBest.
     */
    public UpholeCorrector.UpholeMode getUpholeCorrectionMethod() {
        if (upholeMethodPanel.getSelectedIndex() == 1) {
            return UpholeCorrector.UpholeMode.JustUseUpholeTime;
        }
        else if (upholeMethodPanel.getSelectedIndex() == 2) {
            return UpholeCorrector.UpholeMode.None;
        }
        return UpholeCorrector.UpholeMode.SoftwareDeterminesBest;
    }

    /**
     * True only when the first radio, the sparse grid approach, is selected; the inverse-square
     * radio or a lookup failure yields false.
     */
    public boolean usesSparseGridInterpolation() {
        try {
            int typeIndex = interpolationPanel.getSelectedIndex();
            return (typeIndex == 0);
        }
        catch (Exception e) {
            ErrorLogger.log(e);

        }
        return false;
    }

    protected JButton okButton = new JButton( "Okay" );
    protected JButton cancelButton = new JButton( "Cancel" );
    /**
     * Reset to false by showDialog and set to true only by OK, so a caller checks it after
     * showDialog returns to tell OK from Cancel or the window close box.
     */
    public boolean okPressed = false;

    public DelayTimeOptionsDialog2() {

        try {
            project = RefractionProject.getInstance();
            refractionSettings = project.getDelayTimeModel();
            branchList = refractionSettings.getBranches();
            getContentPane().setLayout( new BorderLayout() );
            LinearLayoutWidget topPanel = new LinearLayoutWidget( LinearLayoutWidget.Orientation.Vertical, 0, null );
            JLabel warningLabel = new JLabel( "NOTE: Gridded analysis is much slower than standard analysis" );
            JLabel breakLabel = new JLabel( "   " );
            topPanel.addComponent( warningLabel, 0 );
            warningLabel.setForeground( Color.red );
            topPanel.addComponent( breakLabel, 0 );

            int rowIndex = 0;
            GridLayoutWidget velocityPanel = topPanel.addGrid( 0, "Velocity constraints", 0 );
            velocityPanel.addRow( rowIndex++, new JLabel( "Refractor velocity smoothing radius" ), smoothingRadiusField );
            velocityPanel.addRow( rowIndex++, new JLabel( "Maximum velocity variation (percent)" ), maxVariationField );
            velocityPanel.addRow( rowIndex++, new JLabel( "" ), compressionCheckBox );
            velocityPanel.addRow( rowIndex++, new JLabel( "Compression scalar ( >= 1)" ), compressionScalarField );
            // Velocity range compression starts enabled.
            compressionCheckBox.setSelected( true );

            // The three uphole radios are labelled with the Descriptions of the first three
            // UpholeMode constants, in declaration order.
            upholeMethodPanel = new RadioPanel(
                    LinearLayoutWidget.Orientation.Vertical,
                    "Uphole correction method",
                    UpholeCorrector.UpholeMode.values()[0].Description,
                    UpholeCorrector.UpholeMode.values()[1].Description,
                    UpholeCorrector.UpholeMode.values()[2].Description );
            topPanel.addComponent( upholeMethodPanel, 0 );

            interpolationPanel = new RadioPanel(
                    LinearLayoutWidget.Orientation.Vertical,
                    "Interpolation method for low fold shots and receivers",
                    "Use a sparse grid based approach",
                    "Use inverse square approach - may be very slow" );
            topPanel.addComponent( interpolationPanel, 0 );


            LinearLayoutWidget buttonWidget = new LinearLayoutWidget( LinearLayoutWidget.Orientation.Horizontal, 3, null );
            buttonWidget.addComponent( okButton, 0 );
            buttonWidget.addComponent( cancelButton, 0 );
            buttonWidget.addSpacing( 10 );
            okButton.addActionListener( this );
            cancelButton.addActionListener( this );
            getContentPane().add( topPanel, BorderLayout.CENTER );
            getContentPane().add( buttonWidget, BorderLayout.SOUTH );

            setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
            setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
            pack();
            this.setTitle( "Delay time analysis options" );
            setLocationRelativeTo( null );  // place window in middle of current monitor screen
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    /**
     * The uphole radio is set from the project's current mode through modeToInt before showing;
     * setVisible blocks here because the dialog is application-modal.
     */
    public void showDialog() {

        try {
            okPressed = false;
            int methodInt = UpholeCorrector.modeToInt( project.getUpholeMethod() );
            upholeMethodPanel.setSelectedIndex( methodInt );
            setVisible( true );
            requestFocus();
        }
        catch (Exception e) {
            ErrorLogger.log( e );
        }
    }

    @Override
    public void onChange( Object sender, Object argument ) {
    }

    public void actionPerformed( ActionEvent e ) {

        try {
            // OK converts the selected radio index with modeFromInt and stores that mode in the
            // project before disposing; nothing else is saved here.
            if (e.getSource() == okButton) {
                int typeInt = upholeMethodPanel.getSelectedIndex();
                UpholeCorrector.UpholeMode method = UpholeCorrector.modeFromInt( typeInt );
                project.setUpholeMethod( method );
                okPressed = true;
                this.dispose();
            }
            // Cancel disposes and leaves okPressed false and the project's uphole mode unchanged.
            if (e.getSource() == cancelButton) {
                this.dispose();
            }
        }
        catch (Exception exp) {
            ErrorLogger.log( exp );
        }
    }
}
