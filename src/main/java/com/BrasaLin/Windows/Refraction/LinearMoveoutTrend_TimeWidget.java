/*
 * Builds a map of the velocity picker's moveout trend at one user-entered offset and draws it over
 * shot and receiver point layers. The constructor puts an offset field and a Load plot button
 * above the plot. Clicking the button runs actionPerformed, which fills a project grid node by
 * node and replaces every element in the plot. Failures in both the layout and the plotting are
 * logged rather than thrown.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.database.Database;
import com.BrasaLin.grid2.Grid3D;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Plots the linear moveout trend, evaluated at an entered offset, over the survey grid
 * together with the shot and receiver locations.
 */
public class LinearMoveoutTrend_TimeWidget extends LinearLayoutWidget implements ActionListener {
	/**
	 * Returns the project's geometry database, or null after logging if the project lookup throws.
	 */
	protected Database getDataView() {
		try {
			return RefractionProject.getInstance().getGeometryDatabase();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return null;
	}
        
    protected Java2D_SimpleComposite plot = new Java2D_SimpleComposite(false);
    /**
     * Holds the offset typed by the user; it starts at 100 and is read only when the button is
     * pressed.
     */
    protected JTextField offsetField = new JTextField("100");
    protected JButton loadButton;


    public LinearMoveoutTrend_TimeWidget() {
    	super(Orientation.Vertical,0,null);

        try {
            LinearLayoutWidget row1 = addLayout(Orientation.Horizontal, 3,null,0);
            row1.addComponent(new JLabel("Enter offset"), 0);
            offsetField.setMinimumSize(new Dimension(200, 20));
            offsetField.setPreferredSize(new Dimension(200, 20));
            row1.addComponent(offsetField,0);
            loadButton = row1.addButton("Load plot", this,0);
            row1.addSpacing(10);

            addComponent(plot,10);
            plot.getWidget().resetView();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
		  double selectedOffset = NumberParser.parseDouble(offsetField, 1000.0, 1.0, 30000.0);
          RefractionProject project = RefractionProject.getInstance();
          // The grid is requested from the project on every click, and each node is written below.
          Grid3D grid = project.newGrid3D();
          float[][] values = grid.getGrid();
          for (int row=0; row < grid.getRowCount(); row++) {
              for (int col= 0; col < grid.getColumnCount(); col++) {
                  double x = grid.getXCoordinate(row, col);
                  double y = grid.getYCoordinate(row, col);
                  float offset = (float) selectedOffset;
                  // Every node is evaluated at the same offset, so the map shows how the trend
                  // varies across x and y only.
                  float value = project.getVelocityPicker().evaluate(x, y, offset, true);
                  values[row][col] = value;
              }
          }

          // Clearing first makes a repeated click replace the previous grid and point layers
          // instead of stacking new ones on top.
          plot.getWidget().clearElements();
          plot.getWidget().addElement(grid, -9999);
          plot.getWidget().addElement(SurveyTools.createPointLayer("Shot"),-9999);
          plot.getWidget().addElement(SurveyTools.createPointLayer("Receiver"),-9999);
          plot.getWidget().getTransform().setLayerType(ViewTransform.LayerType.Basemap);
          plot.getWidget().refresh();
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }




}
