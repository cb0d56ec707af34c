/*
 * Lets the user define a rectangular grid from three corners, derives the fourth corner, and
 * writes the result into a Grid. Corner 1 is the origin. Corner 2 shares corner 1's inline and
 * sets the crossline axis. Corner 3 shares corner 1's crossline and sets the inline axis. Each
 * edit to an editable corner field runs updateGrid, which parses the fields, derives bin sizes,
 * the rotation angle and corner 4, checks that the axes are perpendicular and correctly handed,
 * and enables Apply only when every check passes. Apply copies the derived values into the Grid
 * and saves the field texts to threecorner.xml in the project folder, and the constructor reloads
 * them there next time.
 */
package com.BrasaLin.Windows.Refraction;

import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.grid.Grid;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.Shared.ModelCreationDialog;
import com.BrasaLin.survey.RefractionProject;

public class ThreeCornerGridDialog extends JDialog implements ChangeListener2, ActionListener, DocumentListener {
protected JButton applyButton = new JButton( "Apply changes");
protected JButton cancelButton = new JButton("Cancel");
protected JButton computeCorner2Button = new JButton( "Compute corner #2 (X,Y)");
protected JButton exportCsvButton = new JButton( "Export to CSV");
protected JButton importCsvButton = new JButton( "Import CSV");
/**
 * Set true by Apply and false by Cancel; the dialog is modal, so callers can read it once the
 * constructor returns.
 */
public boolean accepted = false;
protected int unusedCount = 0;

/**
 * Indices 0 to 2 hold the user's three corners; index 3 only displays the derived fourth corner.
 */
protected JTextField inlineFields[] = new JTextField[4];
protected JTextField crosslineFields[] = new JTextField[4];
protected JTextField xFields[] = new JTextField[4];
protected JTextField yFields[] = new JTextField[4];
/**
 * Parsed corner values; updateGrid fills indices 0 to 2 on each pass.
 */
public double cornerXs[] = new double[4];
public double cornerYs[] = new double[4];
public int cornerInlines[] = new int[4];
public int cornerCrosslines[] = new int[4];
/**
 * Derived by updateGrid from corner spacing divided by line count; computeCorner2 can overwrite
 * crosslineBinSize with the value the user types.
 */
public double inlineBinSize = 1,crosslineBinSize = 1;
/**
 * Radians, the direction from corner 1 to corner 3 as given by atan2; updateGrid overwrites the
 * initial value.
 */
public double rotationAngle = 1;
protected JLabel  statusLabel = new JLabel(" ");
protected JLabel  inlineInfoLabel = new JLabel(" ");
protected JLabel  crosslineInfoLabel = new JLabel(" ");

protected Grid grid;
String settingsPath ;
protected ParamFile settings = new ParamFile();
/**
 * Selects the handedness test in updateGrid: strict counter-clockwise, or either turn direction.
 */
protected boolean counterClockwise = true;

public ThreeCornerGridDialog(Grid grid, boolean counterClockwise)
{
	
	
	try {
		this.counterClockwise = counterClockwise;
		// Settings load before the fields exist, so the saved values can be put into them below.
		settingsPath = RefractionProject.getInstance().getProjectPath() + File.separator + "threecorner.xml";
		settings.load(settingsPath);
		
		this.grid = grid;
		LinearLayoutWidget mainWidget = LinearLayoutWidget.create(4,null);
		GridLayoutWidget gridWidget = new GridLayoutWidget(3,"Corners");

		mainWidget.addComponent(gridWidget,0);
		int row = 0;
		gridWidget.addRow(row++, new JLabel ( " "), new JLabel ( "Inline"), new JLabel ( "Crossline"), new JLabel ( "X"),  new JLabel ( "Y"),0,1,1,1,1);
		JLabel rowLabel = null;
		for (int i=0; i<4; i++) {
			
			inlineFields[i]  = new JTextField ( "1");
			crosslineFields[i]  = new JTextField ( "1");
			xFields[i] = new JTextField ( "0");
			yFields[i] = new JTextField ( "0");
			
			if (i==0) rowLabel = new JLabel ( "Corner 1");
			if (i==1) rowLabel = new JLabel ( "Corner 2, constant inline");
			if (i==2) rowLabel = new JLabel ( "Corner 3, constant crossline");
			if (i==3) rowLabel = new JLabel ( "Corner 4, computed from above");
			gridWidget.addRow( row++, rowLabel, inlineFields[i], crosslineFields[i], xFields[i], yFields[i],0,1,1,1,1);
			// Listeners go only on fields the user edits. Corner 2's inline and corner 3's
			// crossline are excluded because updateGrid writes them itself, and a listener there
			// would re-enter updateGrid from inside itself.
			if (i<3) {
				if (i!=1) inlineFields[i].getDocument().addDocumentListener(this);
				if (i!=2) crosslineFields[i].getDocument().addDocumentListener(this);
				xFields[i].getDocument().addDocumentListener(this);
				yFields[i].getDocument().addDocumentListener(this);				
			}
		}
		
		// The listeners are already attached, so each of these setText calls runs updateGrid
		// during construction.
		yFields[0].setText(settings.getString("Y1","0"));
		yFields[1].setText(settings.getString("Y2","0"));
		yFields[2].setText(settings.getString("Y3","0"));
		xFields[0].setText(settings.getString("X1","0"));
		xFields[1].setText(settings.getString("X2","0"));
		xFields[2].setText(settings.getString("X3","0"));
		inlineFields[0].setText(settings.getString("I1","1"));
		inlineFields[1].setText(settings.getString("I2","1"));
		inlineFields[2].setText(settings.getString("I3","1"));
		crosslineFields[0].setText(settings.getString("C1","1"));
		crosslineFields[1].setText(settings.getString("C2","1"));
		crosslineFields[2].setText(settings.getString("C3","1"));

	
		// These two values are copied from corner 1 by updateGrid, so editing is turned off.
		inlineFields[1].setEnabled(false);
		crosslineFields[2].setEnabled(false);
		
		mainWidget.addComponent(statusLabel,0);
		mainWidget.addComponent(inlineInfoLabel,0);
		mainWidget.addComponent(crosslineInfoLabel,0);
	
		// Add buttons
	
		LinearLayoutWidget buttonWidget = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
		buttonWidget.addComponent(applyButton,0);
		buttonWidget.addComponent(cancelButton,0);
		applyButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// Apply stays disabled until updateGrid finds a valid grid.
		applyButton.setEnabled( false);
		buttonWidget.addSpacing( 10);
		buttonWidget.addComponent(computeCorner2Button,0);
		computeCorner2Button.addActionListener(this);
		buttonWidget.addComponent(exportCsvButton,0);
		exportCsvButton.addActionListener(this);
		buttonWidget.addComponent(importCsvButton,0);
		importCsvButton.addActionListener(this);

		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainWidget,BorderLayout.CENTER);
		getContentPane().add(buttonWidget,BorderLayout.SOUTH);
		
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setSize(getSize().width +300,getSize().height );
		setTitle("Define the grid using three corners");
		setLocationRelativeTo(null);
		// Blocks here because the dialog is modal; it resumes only after dispose.
		setVisible(true);
		requestFocus();
		
	} catch (Exception e) {
		ErrorLogger.logException(e);
	}

}

public void onChange(Object source, Object eventType) {
	
}


/**
 * While true, updateGrid returns at once, so a batch of field writes does not trigger a
 * recalculation after each write.
 */
protected boolean suppressUpdates = false;

/**
 * Places corner 2 on the axis 90 degrees counter-clockwise from the inline direction, at a
 * distance of crossline count times the bin size the user enters. Example: corner 1 at (0,0),
 * angle 0, crosslines 1 to 11 and bin 25 give xAngle π/2, dist 250 and corner 2 at (0,250). It
 * relies on the corner arrays and angle from the last updateGrid pass, which has already enabled
 * this button.
 */
protected void computeCorner2()
{
	try {
		
		ModelCreationDialog dlg = new ModelCreationDialog(null, "Crossline bin size", "Crossline bin size");
		dlg.setFieldText(0,Double.toString( inlineBinSize));
		dlg.showWithButtonText("OK");
		if (!dlg.confirmed) return;
		crosslineBinSize = dlg.getFieldDouble(0,inlineBinSize, 0.1*inlineBinSize, 10.0*inlineBinSize);
	
		
		double xAngle =  rotationAngle  +Math.PI/2;
		
		
		
		double crosslineCount = cornerCrosslines[1]-cornerCrosslines[0];
		double dist = crosslineCount*crosslineBinSize;
		
		double x = cornerXs[0] + dist*Math.cos(xAngle);
		double y = cornerYs[0]+  dist*Math.sin(xAngle);
		

		
		// Suppression stops the X write from triggering a recalculation before Y is written; the
		// explicit updateGrid afterwards runs once with both values.
		suppressUpdates = true;
		xFields[1].setText (NumberFormatter.format(x,20.0));
		yFields[1].setText (NumberFormatter.format(y,20.0));	
		suppressUpdates = false;
		updateGrid();
	} catch (Exception e) {
		ErrorLogger.logException(e);
		suppressUpdates = false;
	}
	
	suppressUpdates = false;
}

/**
 * Recomputes and validates the grid from the field texts. Every early return leaves Apply disabled
 * and the status shown in red, because all the reset steps below come first.
 */
protected void updateGrid()
{
	try {
		if (suppressUpdates) return;
		inlineFields[3].setEnabled(false);
		crosslineFields[3].setEnabled(false);
		xFields[3].setEnabled(false);
		yFields[3].setEnabled(false);
		
		inlineFields[3].setText("");
		crosslineFields[3].setText("");
		xFields[3].setText("");
		yFields[3].setText("");
		applyButton.setEnabled(false);
		computeCorner2Button.setEnabled(false);
		statusLabel.setForeground(Color.red);
		crosslineInfoLabel.setText(" ");
		inlineInfoLabel.setText(" ");
		boolean valid = true;
		// Only checks that the fields are non-empty; the numeric parse follows.
		for (int i=0; i<3; i++) {
			valid = valid && (inlineFields[i].getText().length() >0);
			valid = valid &&  (crosslineFields[i].getText().length()>0);
			valid = valid && (xFields[i].getText().length()>0);
			valid = valid && (yFields[i].getText().length()>0);
		}
		
		if (!valid) {
			statusLabel.setText("Please enter valid numbers");
			return;
		}
		
		
		for (int i=0; i<3; i++) {
			cornerInlines[i] = NumberParser.parseInt(inlineFields[i], 1,-999999999,999999999);
			cornerCrosslines[i] = NumberParser.parseInt(crosslineFields[i], 1,-999999999,999999999);
			cornerXs[i] = NumberParser.parseDouble(xFields[i], 1.0,-1e20,1e20);
			cornerYs[i] = NumberParser.parseDouble(yFields[i], 1.0,-1e20,1e20);
			// The copy is done during the i==0 pass, so the i==1 and i==2 passes parse the
			// constrained values in the same call.
			if (i==0) {
				inlineFields[1].setText ( inlineFields[0].getText());
				crosslineFields[2].setText( crosslineFields[0].getText());
			}
		}
		
		// Corner 4 takes corner 3's inline and corner 2's crossline.
		inlineFields[3].setText(inlineFields[2].getText());
		crosslineFields[3].setText(crosslineFields[1].getText());
		
		int inlineCount = (cornerInlines[2]-cornerInlines[0]);
		// The inline difference must be at least 2, so inlines 1 and 2 are rejected.
		if (inlineCount <=1) {
			statusLabel.setText("Must have corner 3 inline  greater than corner 1 inline");
			return;
		}
		
		// Compute inline
		double dx1 = cornerXs[2]-cornerXs[0];
		double dy1 = cornerYs[2]-cornerYs[0];
		// The tiny 1e-40 term keeps len1 above zero when corners coincide, so the later divisions
		// by len1 don't divide by zero. Example: corner 1 at (0,0), corner 3 at (300,400) and
		// inlines 1 to 21 give len1 500, count 20 and a bin size of 25.
		double len1 = Math.sqrt(1e-40+dx1*dx1+dy1*dy1);
		inlineBinSize = len1/inlineCount;
		inlineInfoLabel.setText("Inline bin size = "+ Double.toString( inlineBinSize));
		if (inlineBinSize<0.1) {
			statusLabel.setText("Inline bin size too small");
			return;
		}
		rotationAngle = Math.atan2(dy1,dx1); // X direction
		
		
		// Compute crosslines
		
		int crosslineCount = (cornerCrosslines[1]-cornerCrosslines[0]);
		if (crosslineCount <=1) {
			statusLabel.setText("Must have corner 2 crossline  greater than corner 1 crossline");
			return;
		}
		// Enabled once the crossline count is valid, even if corner 2's coordinates fail the
		// checks below, so the user can compute them.
		computeCorner2Button.setEnabled (true);
		
		double dx2 = cornerXs[1]-cornerXs[0];
		double dy2 = cornerYs[1]-cornerYs[0];
		double len2 = Math.sqrt(1e-40+dx2*dx2+dy2*dy2);
		crosslineBinSize = len2/crosslineCount;
		crosslineInfoLabel.setText("Crossline bin size = "+ Double.toString( crosslineBinSize));
		if (crosslineBinSize<0.1) {
			statusLabel.setText("CrosslineSize bin size too small");
			return;
		}
		
		// Compute fourth corner
		
		xFields[3].setText(Double.toString( cornerXs[0]+dx1 + dx2));
		yFields[3].setText(Double.toString( cornerYs[0]+dy1 + dy2));
		
		// Check perpendicular
		
		double dotProduct =   (dx1 /len1)*( dx2 /len2 ) + ( (dy1 /len1)*( dy2 /len2 ));
		if ( Math.abs(dotProduct)>1e-4) {
			statusLabel.setText("Inline, crossline directions not perpendicular");
			return;
		}
		
		// The cross product of the unit axes is the sine of the turn from the inline axis to the
		// crossline axis. Example: (0.6,0.8) and (-0.8,0.6) give 1, which means counter-clockwise.
		// In counter-clockwise mode it must reach 0.999; otherwise only its magnitude must reach
		// 0.9999.
		double crossProduct =   (dx1 /len1)*( dy2 /len2 ) -  ( (dy1 /len1)*( dx2 /len2 ));
		
		if (counterClockwise) {
			if (crossProduct<0.999) {
				statusLabel.setText("Corner #2 needs to be counter-clockwise from corner #3");
				return;
			}	
			
		}

		else if (Math.abs(crossProduct)<0.9999) {
			statusLabel.setText("Axes not perpendicular");
			return;
		}
		
		
		applyButton.setEnabled(false);
		statusLabel.setForeground(Color.blue);
		statusLabel.setText("Grid definition OK");
		applyButton.setEnabled(true);
		
	} catch (Exception e2) {
		ErrorLogger.logException(e2);
	}
	
}



/**
 * Every insert, remove or attribute change on a listened field triggers a full recalculation.
 */
@Override
public void insertUpdate( DocumentEvent e)
{
	try {
		updateGrid();
		
		
	} catch (Exception ev) {
		ErrorLogger.logException(ev);
	}	
	
}

@Override
public void removeUpdate(DocumentEvent e)
{
	try {
		updateGrid();
		
		
	} catch (Exception ev) {
		ErrorLogger.logException(ev);
	}	
	
}

@Override
public void changedUpdate( DocumentEvent e)
{
	try {
		updateGrid();
		
		
	} catch (Exception ev) {
		ErrorLogger.logException(ev);
	}	
	
}

public void onCancel(DefineGridWidget widget)
{
	try {
		dispose();
	} catch (Exception e) {
		ErrorLogger.logException(e);
	}
	
}

public void onDone(DefineGridWidget widget)
{
	try {
		System.out.println("handleDone");
		dispose();
	} catch (Exception e) {
		ErrorLogger.logException(e);
	}
	
}



/**
 * Keeps the first four lines that have exactly four tokens and ignores the rest. The row with both
 * the smallest inline and the smallest crossline becomes corner 1, a row with that crossline
 * becomes corner 3, and a row with that inline becomes corner 2. Example: rows (1,1), (21,1),
 * (1,11), (21,11) give corner 1 = (1,1), corner 3 = (21,1) and corner 2 = (1,11); (21,11) matches
 * neither and is dropped.
 */
public void importCsv()
{
    try {
    	JOptionPane.showMessageDialog(null, "Requires at least three lines, format (inline,crossline,X,Y)", "Import CSV file", JOptionPane.INFORMATION_MESSAGE);
        String fileName = FileDialogs.chooseFile(); 
        if (!FileUtils.exists(fileName)) return;
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        int count = 0;
        int max = 4;
        int[] inlines = new int[max];
        int[] crosslines = new int[max];
        double[] xs = new double[max];
        double[] ys = new double[max];
        String line = reader.readLine();
        while (line!=null) {
            ArrayList<String> tokens = NumberFormatter.tokenize(line, false);
            if ((tokens.size()==4) && (count<max)) {
            	inlines[count] = Integer.parseInt(tokens.get(0).trim());
            	crosslines[count] = Integer.parseInt(tokens.get(1).trim());
            	xs[count] = Double.parseDouble(tokens.get(2));
            	ys[count] = Double.parseDouble(tokens.get(3));
                count++;
            }
            line = reader.readLine();
        }    
        reader.close();
        
        if (count<3) {
        	JOptionPane.showMessageDialog(null, "Requires at least three valid corners", "Cannot import CSV file", JOptionPane.ERROR_MESSAGE);
        	return;
        }
        
        // Find the corner with smallest inline and crossline, put it into row 0
        
        int index0 = 0;
        int smallestInline = inlines[0];
        int smallestCrossline = crosslines[0];
        for (int i=0; i<count;i++) {
        	// With <=, a later row that ties both minima replaces the earlier one.
        	if ((inlines[i]<=smallestInline) && (crosslines[i]<=smallestCrossline)) {
        		smallestCrossline = crosslines[i];
        		smallestInline = inlines[i];
        		index0 = i;       		
        	}
        }
        
        // Suppression holds until all rows are placed, then a single updateGrid validates the
        // result.
        suppressUpdates = true;
        // Rearrange stuff
        inlineFields[0].setText(String.valueOf(inlines[index0]));
		crosslineFields[0].setText(String.valueOf(crosslines[index0]));
		xFields[0].setText(String.valueOf(xs[index0]));
		yFields[0].setText(String.valueOf(ys[index0]));
		
		for (int i=0; i<count;i++) {
	    	if (i!=index0) {
	    		if (smallestCrossline==crosslines[i]) {
	    			inlineFields[2].setText(String.valueOf(inlines[i]));
		    		crosslineFields[2].setText(String.valueOf(crosslines[i]));
		    		xFields[2].setText(String.valueOf(xs[i]));
		    		yFields[2].setText(String.valueOf(ys[i]));
	    		}
	    		
	    		if (smallestInline==inlines[i]) {
	    			inlineFields[1].setText(String.valueOf(inlines[i]));
		    		crosslineFields[1].setText(String.valueOf(crosslines[i]));
		    		xFields[1].setText(String.valueOf(xs[i]));
		    		yFields[1].setText(String.valueOf(ys[i]));
	    		}
	    	}
		}
		
		suppressUpdates = false;
        updateGrid();    
        
		
    }
    
    catch (Exception e) {
        ErrorLogger.logException(e);
        suppressUpdates = false;
    }
   
}


/**
 * Writes the raw field texts, including the derived corner 4, as "inline, crossline, X, Y" lines.
 * Swapping indices 1 and 2 gives the order 1, 3, 2, 4, which importCsv maps back to the same
 * slots.
 */
public void exportCsv()
{
    try {
        String fileName = FileDialogs.chooseSaveFile("csv");
        if (fileName==null) return;
        
        // Write the corners in the order 1, 3, 2, 4
        
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        
        
        for (int i=0; i<4; i++) {
        	int index = i;
        	if (i==1) index=2;
        	if (i==2) index=1;
        	
            writer.write(inlineFields[index].getText());
            writer.write(", ");
            writer.write(crosslineFields[index].getText());
            writer.write(", ");
            writer.write(xFields[index].getText());
            writer.write(", ");
            writer.write(yFields[index].getText());
        	writer.newLine();
        }
        writer.flush();
        writer.close();
    }
    catch (Exception e) {
        ErrorLogger.logException(e);
    }

}

/**
 * Apply uses the values from the last updateGrid pass; Apply is enabled only after a pass that
 * passed every check.
 */
@Override
public void actionPerformed(ActionEvent ev)
{
	try {
	if (ev.getSource() == applyButton)
	{
		// The grid origin is corner 1, and the angle is the inline direction from corner 1 to
		// corner 3.
		grid.setFirstInline(cornerInlines[0]);
		grid.setFirstCrossline(cornerCrosslines[0]);
		grid.setAngle(rotationAngle);
		grid.setOrigin(cornerXs[0],cornerYs[0]);
		grid.setCellSize(inlineBinSize, crosslineBinSize);
		accepted = true;
		// The settings store the field texts rather than the parsed numbers, so the next session
		// shows exactly what was typed.
		settings.setString("C1",crosslineFields[0].getText());
		settings.setString("C2",crosslineFields[1].getText());
		settings.setString("C3",crosslineFields[2].getText());
		settings.setString("I1",inlineFields[0].getText());
		settings.setString("I2",inlineFields[1].getText());
		settings.setString("I3",inlineFields[2].getText());
		settings.setString("X1",xFields[0].getText());
		settings.setString("X2",xFields[1].getText());
		settings.setString("X3",xFields[2].getText());
		settings.setString("Y1",yFields[0].getText());
		settings.setString("Y2",yFields[1].getText());
		settings.setString("Y3",yFields[2].getText());
		settings.save( settingsPath);
		dispose();
	}
	
	if (ev.getSource() == exportCsvButton) {
		exportCsv();
		
	}
	
	if (ev.getSource() == importCsvButton) {
		importCsv();
		
	}
	
	if (ev.getSource() == computeCorner2Button)
	{
		computeCorner2();
	}
	
	if (ev.getSource() == cancelButton) 
	{
		accepted = false;
		dispose();
	}
	}
	catch (Exception e)
	{
		ErrorLogger.logException(e);
	}
}



}
