/*
 * Shows a map of one moveout model at a chosen offset by filling a project grid with either the
 * model's local velocity or its time at that offset. The constructor builds an offset field, a
 * Load plot button and a map view; the view stays empty until the button is pressed.
 * actionPerformed parses the offset, evaluates the model at every grid node, and adds the grid
 * with shot and receiver layers to the map before refitting and locking it. The model object is
 * the one passed in, so each load reflects the caller's current picks.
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
import com.BrasaLin.survey.VelocityPicker;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/*******************************************************************/
/**                                                               **/
/**        Map of the linear moveout trend at a given offset,     **/
/**        shown either as velocity or as time.                   **/
/**                                                               **/
/*******************************************************************/
public class LinearMoveoutTrend_DisplayWidget extends LinearLayoutWidget
    implements ActionListener
{
	/**
	 * Chooses which model call fills the grid in actionPerformed.
	 */
	public enum DisplayMode
    {
        Velocity,
        Time
    }
	    
	///**************************************************
	// * Members
	//**************************************************
	                       
    protected VelocityPicker                moveoutModel  = new VelocityPicker();
                                
    protected DisplayMode                   mode          = DisplayMode.Velocity;
                      
    protected Java2D_SimpleComposite        plotView      = new Java2D_SimpleComposite(false);
                                      
    protected JTextField                    offsetField   = new JTextField ( "100" );
    
    protected JButton                       loadButton;

    /**
     * Returns the project's geometry database, or null if getting it throws.
     */
    protected Database getTraceSource()
    {
        try
        {
            return RefractionProject.getInstance().getGeometryDatabase();
        }

        catch ( Exception ex )
        {
            ErrorLogger.log(ex);
        }

        return null;
    }

    ///**************************************************
	// * Constructor
	//**************************************************
    public LinearMoveoutTrend_DisplayWidget  ( VelocityPicker lmot,
                                               DisplayMode mode
                                              )
    {
    	super ( LinearLayoutWidget.Orientation.Vertical, 0, null );
    	
    	try
        {
    		// Keeps the caller's model in place of the one built at declaration, so later edits
    		// made through the caller are seen here.
    		this.moveoutModel = lmot;
    		
    		this.mode = mode;
    		
    		// Offset entry and load button

            LinearLayoutWidget         widget = addLayout ( LinearLayoutWidget.Orientation.Horizontal, 3, null, 0 );

            widget.addComponent ( new JLabel ( "Enter offset" ), 0 );

            offsetField.setMinimumSize ( new Dimension ( 200, 20 ) );

            offsetField.setPreferredSize ( new Dimension ( 200, 20 ) );

            widget.addComponent ( offsetField, 0 );

            loadButton = widget.addButton ( "Load plot", this, 0 );

            widget.addSpacing ( 10 );

            // Map view

            addComponent ( plotView, 10 );

            plotView.getWidget().repaint();
        }

        catch ( Exception ex )
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
	public void actionPerformed ( ActionEvent event ) // load plot
    {
        try
        {
            // The offset is parsed from the text field by NumberParser and cast to float for each
            // model call.
            double                 offset = NumberParser.parseDouble ( offsetField, 1000.0, 1.0, 30000.0 );

            // A new grid is made for each load and filled through the array returned by getValues,
            // indexed [row][col].
            Grid3D                 grid  = RefractionProject.getInstance().newGrid3D();

            float[][]                 values = grid.getValues();


            for ( int row = 0; row < grid.getRowCount(); row++ )
            {
                for ( int col = 0; col < grid.getColumnCount(); col++ )
                {
                    double     x = grid.getX ( row, col );

                    double     y = grid.getY ( row, col );

                    if ( mode == DisplayMode.Velocity )
                    {
                        // evaluate gives the trend's time at the offset; this is its velocity there.
                        values[row][col] = moveoutModel.computeLocalScale ( x, y, (float) offset );
                    }

                    else
                    {
                        values[row][col] = moveoutModel.evaluate ( x, y, (float) offset, true );
                    }
                }
            }

            // The transform is unlocked while elements are added and fitted, then locked, the same
            // order refreshDisplay uses in the traces window.
            plotView.getWidget().getTransform().unlock(); // unlock

            plotView.getWidget().addElement ( grid, -9999 );

            plotView.getWidget().addElement ( SurveyTools.createPointLayer ( "Shot" ), -9999 );

            plotView.getWidget().addElement ( SurveyTools.createPointLayer ( "Receiver" ), -9999 );

            plotView.getWidget().getTransform().setLayerType ( ViewTransform.LayerType.Basemap );

            plotView.getWidget().resetView(); // fit the plot before it is locked

            plotView.getWidget().getTransform().lock(); // lock
        }

        catch ( Exception ex )
        {
            ErrorLogger.log(ex);
        }
	}

}
