/*
 * Lets the user edit the inline angle, origin and bin size of a 2D grid and writes the values into
 * both a GridDefinition2D model and a Grid geometry. The constructor fills the fields from its
 * angle and origin arguments and from the model's size. It then shows an application-modal dialog,
 * so it returns only after the dialog closes. On Apply, actionPerformed parses the fields into the
 * model first, then calls applyGeometry, which parses them again for the geometry. Both objects
 * store the angle in radians while the field shows degrees.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.grid2.GridDefinition2D;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class GridDefinitionDialog2 extends JDialog
        implements ActionBroadcaster.ChangeListener2, ActionListener {
    protected JButton applyButton = new JButton("Apply changes");
    protected JButton cancelButton = new JButton("Cancel");
    protected JTextField inlineAngleField = new JTextField("");
    protected JTextField xOriginField = new JTextField("");
    protected JTextField yOriginField = new JTextField("");
    protected JTextField binSizeField = new JTextField("");

    /**
     * Grid updated by applyGeometry; the model below is updated in actionPerformed.
     */
    protected Grid geometry;
    protected GridDefinition2D model;

    /**
     * The apply path reads the angle field as degrees, so _inlineAngle is expected in degrees; it
     * is shown with two decimals and the origin with one.
     */
    public GridDefinitionDialog2(Grid geom, GridDefinition2D gridModel, double _inlineAngle,
                                 double _xOrigin, double _yOrigin) {
        try {
            geometry = geom;
            model = gridModel;

            getContentPane().setLayout(new BorderLayout());

            // main
            GridLayoutWidget layoutWidget =
                    new GridLayoutWidget(3, null);

            // get grid properties
            int row;
            inlineAngleField.setText(NumberFormatter.format(_inlineAngle, 2));
            xOriginField.setText(NumberFormatter.format(_xOrigin, 1));
            yOriginField.setText(NumberFormatter.format(_yOrigin, 1));
            // The bin size comes from the model, not from an argument.
            binSizeField.setText(NumberFormatter.format(model.getSize(), 2));

            row = 0;
            layoutWidget.addLabel("Inline angle", row, 0);
            layoutWidget.addCell(inlineAngleField, row, 1, 1.0, 10.0);
            row++;
            layoutWidget.addLabel("X Origin", row, 0);
            layoutWidget.addCell(xOriginField, row, 1, 1.0, 10.0);
            row++;
            layoutWidget.addLabel("Y Origin", row, 0);
            layoutWidget.addCell(yOriginField, row, 1, 1.0, 10.0);
            row++;
            layoutWidget.addLabel("Bin size", row, 0);
            layoutWidget.addCell(binSizeField, row, 1, 1.0, 10.0);
            row++;

            // buttons
            LinearLayoutWidget buttonWidget =
                    new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonWidget.addComponent(applyButton, 0);
            buttonWidget.addComponent(cancelButton, 0);
            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonWidget.addSpacing(10);

            // final layout
            getContentPane().add(layoutWidget, BorderLayout.CENTER);
            getContentPane().add(buttonWidget, BorderLayout.SOUTH);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setTitle("Define the 2D grid");
            setLocationRelativeTo(null);

            // Modal: blocks here until Apply or Cancel disposes the dialog.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onChange(Object e, Object obj) {

    }

    /**
     * Copies the field values into geometry. Angle and origin fall back to the geometry's own
     * current values and the bin size to the model's size, which actionPerformed has already
     * updated when it calls this.
     */
    protected void applyGeometry() {
        try {
            // Converts the stored radians to degrees for the fallback; e.g. 0.5236 rad becomes
            // 30.0.
            double oldAngle = geometry.getAngle() * 180.0 / Math.PI;
            double newAngle = NumberParser.parseDouble(inlineAngleField,
                    oldAngle, -360.0, 360.0);
            geometry.setAngle(newAngle * Math.PI / 180.0);
            double newBinSize = NumberParser.parseDouble(binSizeField,
                    model.getSize(), 10.0, 2000.0);
            // Square bins: the same size is used for both axes. This call passes the model's size
            // as fallback and the same range 10 to 2000 as the model call.
            geometry.setCellSize(newBinSize, newBinSize);
            double newX = NumberParser.parseDouble(xOriginField,
                    geometry.getOriginX(), -Double.MAX_VALUE, Double.MAX_VALUE);
            double newY = NumberParser.parseDouble(yOriginField,
                    geometry.getOriginY(), -Double.MAX_VALUE, Double.MAX_VALUE);
            // Both coordinates are set together after parsing; the range -Double.MAX_VALUE to
            // Double.MAX_VALUE leaves the origin unbounded.
            geometry.setOrigin(newX, newY);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == applyButton) {
                // The model is updated first. Unreadable fields fall back to current values; the
                // Grid's bin size falls back to the model's size.
                double oldAngle = model.getAngle() * 180.0 / Math.PI;
                double newAngle = NumberParser.parseDouble(inlineAngleField,
                        oldAngle, -360.0, 360.0);
                // Back to radians: 30 degrees becomes 30 * PI / 180 = 0.5236.
                model.setAngle(newAngle * Math.PI / 180.0);
                double newBinSize = NumberParser.parseDouble(binSizeField,
                        model.getSize(), 10.0, 2000.0);
                // Setting the model size before applyGeometry makes the geometry's fallback equal
                // this new size, so both objects end with the same bin size even when the field
                // cannot be read.
                model.setSize(newBinSize);
                double newX = NumberParser.parseDouble(xOriginField,
                        model.getOriginX(), -Double.MAX_VALUE, Double.MAX_VALUE);
                double newY = NumberParser.parseDouble(yOriginField,
                        model.getOriginY(), -Double.MAX_VALUE, Double.MAX_VALUE);
                model.setOrigin(newX, newY);

                // Each field is parsed a second time there, with the geometry's values as the
                // angle and origin fallbacks.
                applyGeometry();

                dispose();
                return;
            }

            // Cancel closes without touching the model or the geometry.
            if (event.getSource() == cancelButton) {
                dispose();
                return;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
