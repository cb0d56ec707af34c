/*
 * Shows a modal form for the 3D grid's inline angle, X/Y origin and inline and crossline bin
 * sizes, and writes the edited values into the given Grid when Apply is pressed. The constructor
 * fills the text fields, lays them out as five label/field rows above an Apply/Cancel bar, and
 * calls setVisible(true) last. Because the dialog is application-modal, that call blocks until the
 * window closes, so the constructor returns only after the user is done. The angle and origin
 * shown come from the constructor arguments, while the bin sizes are read from the model.
 * actionPerformed is the only place the model is changed.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * A dialog window for defining the 3D grid
 */
public class GridDefinitionDialog3 extends JDialog implements ChangeListener2, ActionListener
{
    protected JButton applyButton = new JButton("Apply changes");
    protected JButton cancelButton = new JButton("Cancel");
    protected JTextField inlineAngleField = new JTextField("");
    protected JTextField xOriginField = new JTextField("");
    protected JTextField yOriginField = new JTextField("");
    protected JTextField inlineBinSizeField = new JTextField("");
    protected JTextField crosslineBinSizeField = new JTextField("");
    /**
     * Grid that Apply writes into; it is the reference the caller passed in, so the caller sees
     * the new values after the dialog closes.
     */
    protected Grid model;

    public GridDefinitionDialog3(Grid newModel, double inlineAngle, double xOrigin, double yOrigin)
    {
        try
        {
            // Set the backing model
            model = newModel;

            // Configure the main window
            getContentPane().setLayout(new BorderLayout());

            // Add the main panel
            GridLayoutWidget bodyPanel = new GridLayoutWidget(3, null);

            // Initialize text fields
            inlineAngleField.setText(NumberFormatter.format(inlineAngle, 2));
            // Fixed decimals per field: two for the angle and bin sizes, one for the origins.
            // Apply parses these strings back, not the original doubles.
            xOriginField.setText(NumberFormatter.format(xOrigin, 1));
            yOriginField.setText(NumberFormatter.format(yOrigin, 1));

            // Bin sizes are taken from the model itself, unlike the angle and origin, which come
            // from the arguments.
            inlineBinSizeField.setText(NumberFormatter.format(model.getInlineBinSize(), 2));
            crosslineBinSizeField.setText(NumberFormatter.format(model.getCrosslineBinSize(), 2));

            // Each label/field pair uses the current row and then advances it, giving rows 0 to 4,
            // with labels in column 0 and fields in column 1.
            int row = 0;
            bodyPanel.addLabel("Inline angle", row, 0);
            bodyPanel.addCell(inlineAngleField, row, 1, 1.0, 10.0);
            row++;

            bodyPanel.addLabel("X Origin", row, 0);
            bodyPanel.addCell(xOriginField, row, 1, 1.0, 10.0);
            row++;

            bodyPanel.addLabel("Y Origin", row, 0);
            bodyPanel.addCell(yOriginField, row, 1, 1.0, 10.0);
            row++;

            bodyPanel.addLabel("Inline bin size", row, 0);
            bodyPanel.addCell(inlineBinSizeField, row, 1, 1.0, 10.0);
            row++;

            bodyPanel.addLabel("Crossline bin size", row, 0);
            bodyPanel.addCell(crosslineBinSizeField, row, 1, 1.0, 10.0);
            row++;

            LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonPanel.addComponent(applyButton, 0);
            buttonPanel.addComponent(cancelButton, 0);

            // Both buttons share actionPerformed, which tells them apart by event source.
            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonPanel.setPadding(10);

            // Assemble main panel and display
            getContentPane().add(bodyPanel, BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            // Application modality makes the setVisible(true) below block until dispose() runs, so
            // the constructor does not return while the dialog is open.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            pack();

            setTitle("Define the 3D grid");
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            // Failures while building the window are logged and not rethrown, so the caller still
            // gets an instance.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onChange(Object sender, Object data)
    {
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            // If the the Apply button is clicked
            if (ae.getSource() == applyButton)
            {
                // Get the current grid params
                double curAngleDeg = this.model.getAngle() * 180 / Math.PI;

                // Parse and set Inline angle
                double angleDeg = NumberParser.parseDouble(inlineAngleField, curAngleDeg, -360, 360);
                // Back to radians for the model: an entry of 45 becomes 45 * PI / 180 = 0.7854.
                this.model.setAngle(angleDeg * Math.PI / 180);

                // Parse and set bin sizes
                double binSizeI = NumberParser.parseDouble(inlineBinSizeField, this.model.getInlineBinSize(), 10, 2000);
                double binSizeC = NumberParser.parseDouble(crosslineBinSizeField, this.model.getCrosslineBinSize(), 10, 2000);
                this.model.setCellSize(binSizeI, binSizeC);

                // Parse and set origins
                double X0 = NumberParser.parseDouble(xOriginField, this.model.getOriginX(), -Double.MAX_VALUE, Double.MAX_VALUE);
                double Y0 = NumberParser.parseDouble(yOriginField, this.model.getOriginY(), -Double.MAX_VALUE, Double.MAX_VALUE);
                // Setters run in the order angle, cell size, origin, and each is called even when
                // its field was not edited.
                this.model.setOrigin(X0, Y0);

                // Close the window
                dispose();
            }

            // If the the cancel button is clicked
            if (ae.getSource() != cancelButton) return;

            // Close the window
            dispose();
        }
        catch (Exception ex)
        {
            // If parsing or a setter throws before dispose(), the error is logged and the dialog
            // stays open; setters that already ran keep their new values.
            ErrorLogger.log(ex);
        }
    }
}
