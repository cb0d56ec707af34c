/*
 * Lets the user map columns of the project's import table to a time, depth and optional velocity
 * for each layer, up to 20 layers. Each layer is a LayerRow whose three combos are filled from one
 * list of column names. The rows sit in layerGrid under a header row, and Finish and Cancel are
 * moved below the last row each time a layer is added or removed. There is at most one X button,
 * on the last row when there is more than one row. showDialog opens the dialog modally, so callers
 * read confirmed, velocityFromFile and layers after it returns.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A dialog for mapping ASCII table columns to uphole layer time, depth and velocity.
 */
public class UpholeColumnMappingDialog extends JDialog implements ActionBroadcaster.ChangeListener2, ActionListener{

    protected GridLayoutWidget layerGrid;    
    protected ComboStringListWrapper tableCombo;

    /**
     * Starts unticked. Its state decides whether the velocity combos are enabled and whether
     * Finish requires a velocity column.
     */
    protected JCheckBox importVelocityCheck = new JCheckBox("Import velocity from file");

    protected JButton addLayerButton = new JButton("Add layer");    
    /**
     * A new button replaces this one each time a row is added or removed, and actionPerformed
     * compares against whichever instance the field currently holds.
     */
    protected JButton removeLastButton = new JButton("X");    
    
    protected JLabel spacerLabel = new JLabel(" ");
    /**
     * Finish and Cancel are recreated, with this dialog as listener, in the constructor and on
     * every row change. The fields point at the instances placed in the grid.
     */
    protected JButton finishButton = new JButton("Finish");
    protected JButton cancelButton = new JButton("Cancel");
    
    /**
     * Holds the widgets of one layer: a number label and combos for the time, depth and velocity
     * columns. In each combo, index 0 is the blank entry meaning not mapped.
     */
    public class LayerRow{

        public JLabel layerNumberLabel = new JLabel();
        public ComboStringListWrapper timeCombo = new ComboStringListWrapper();
        public ComboStringListWrapper depthCombo = new ComboStringListWrapper();
        public ComboStringListWrapper velocityCombo = new ComboStringListWrapper();
        
        public boolean enabled = false;
        
    }

    /**
     * Set true only by Finish, after every row passes validation. Cancel, or closing the window,
     * leaves it false.
     */
    public boolean confirmed = false;
    /**
     * Copy of the velocity check box taken at Finish. It stays false unless the dialog was
     * confirmed with that box ticked.
     */
    public boolean velocityFromFile = false;
    
    /**
     * Fills the first cell of the options row so the check box sits in the second.
     */
    protected JLabel placeholderLabel = new JLabel(" ");
    
    /**
     * Layers in grid order. Row 0 holds the headers, so element i occupies grid row i + 1 and is
     * labelled i + 1.
     */
    public ArrayList<LayerRow> layers = new ArrayList<LayerRow>();

    /**
     * Builds the layout once, with a single layer row. RefractionProject must already have an
     * import table, because its name and column names fill the combos.
     */
    public UpholeColumnMappingDialog(){

        try {

            this.setTitle("Uphole column mapping");

            this.getContentPane().setLayout( new BorderLayout());
            
            LinearLayoutWidget lw = LinearLayoutWidget.create( 3, null);
            
            this.getContentPane().add( lw, BorderLayout.CENTER);
            
            lw.addVerticalPanel( 3, "Import options", 0);

            lw.addGrid( 3, 0).addRow( 0, new JLabel("Select the ASCII table to import: "), tableCombo);

            // layer and velocity import rows
            GridLayoutWidget ordr = lw.addGrid( 3, 0);            
            
            this.importVelocityCheck.setSelected(false);
            this.importVelocityCheck.addActionListener(this);

            this.addLayerButton.addActionListener(this);

            ordr.addRow( 0, this.placeholderLabel, this.importVelocityCheck, new JLabel(" "), new JLabel(" "), this.addLayerButton);

            // column list for combos to share.
            ArrayList<String> tc = new ArrayList<String>();

            // Columns named after the table plus "ID", or named Easting, Northing or Elevation,
            // are left out of the list, compared ignoring case. For a table named Shots, a column
            // SHOTSID is dropped.
            String idColName = RefractionProject.getInstance().getImportTable().getName() + "ID";

            // build list of column names from ASCII table, except id / easting / northing / elevation that'll already be mapped otherwise.
            ArrayList<String> tcs = RefractionProject.getInstance().getImportTable().getColumnNames();
            for( String cl : tcs){

                if( cl.equalsIgnoreCase(idColName) == false && cl.equalsIgnoreCase("Easting") == false && cl.equalsIgnoreCase("Northing") == false && cl.equalsIgnoreCase("Elevation") == false){
                    tc.add( cl);
                }

            }

            // The list is sorted before the blank is inserted, which keeps the blank at index 0;
            // the Finish check treats index 0 as an unmapped selection.
            Collections.sort( tc);

            tc.add( 0, " ");
            
            // layer grid.
            this.layerGrid = lw.addGrid( 0, 10);
            
            JLabel nl = new JLabel("Layer           ");
            JLabel tl = new JLabel("Time");
            JLabel depthl = new JLabel("Depth");
            JLabel vel = new JLabel("Velocity");
            
            // Row 0 holds the headers. Layer rows start at row 1, so a layer's number equals its
            // grid row.
            this.layerGrid.addCell( nl, 0, 0, 1.0, 10);            
            this.layerGrid.addCell( tl, 0, 1, 1.0, 6);
            this.layerGrid.addCell( depthl, 0, 2, 1.0,  6);
            this.layerGrid.addCell( vel, 0, 3, 1.0, 6);
            
            // add the first row.
            LayerRow lr = new LayerRow();
            
            lr.layerNumberLabel.setText("1");
            lr.timeCombo.setItems( tc);
            lr.depthCombo.setItems( tc);
            lr.velocityCombo.setItems( tc);

            this.layerGrid.addCell( lr.layerNumberLabel, 1, 0, 0.0, 10);            
            this.layerGrid.addCell( lr.timeCombo, 1, 1, 0.0, 6);
            this.layerGrid.addCell( lr.depthCombo, 1, 2, 0.0,  6);
            this.layerGrid.addCell( lr.velocityCombo, 1, 3, 0.0, 6);

            this.layers.add( lr);

            lr.timeCombo.getBroadcaster().addListener( this);
            lr.depthCombo.getBroadcaster().addListener( this);
            lr.velocityCombo.getBroadcaster().addListener( this);

            // Velocity combos follow the check box. The box starts unticked, so the first row's
            // velocity combo begins disabled.
            lr.velocityCombo.setEnabled( this.importVelocityCheck.isSelected());

            // end row with Finish and cancel buttons.
            this.spacerLabel = new JLabel(" ");
            
            this.finishButton = new JButton("Finish");
            this.cancelButton = new JButton("Cancel");

            this.finishButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            // Initial bottom of the grid: a blank label at row 2, with Finish and Cancel at row 3,
            // directly under the single layer row.
            this.layerGrid.addCell( new JLabel(" "), 2, 1, 0.0, 6);
            this.layerGrid.addCell( this.finishButton, 3, 1, 0.0, 6);
            this.layerGrid.addCell( this.cancelButton, 3, 3, 0.0, 6);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public void showDialog(){

        try {

            // Modality is set before setVisible. setVisible then blocks until Finish or Cancel
            // disposes the dialog or the user closes it.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            this.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE);
            // Packing first gives the dialog its size, so setLocationRelativeTo(null) can centre
            // it on the screen.
            this.pack();

            this.setLocationRelativeTo(null);
            this.setVisible(true);
            this.requestFocus();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    protected void buildColumnList(){

        try {

            ArrayList<String> tc = new ArrayList<String>();
            tc.add( " ");

            String idColName = RefractionProject.getInstance().getImportTable().getName() + "ID";

            // build list of column names from ASCII table, except id / easting / northing / elevation that'll already be mapped otherwise.
            ArrayList<String> tcs = RefractionProject.getInstance().getImportTable().getColumnNames();
            for( String cl : tcs){

                if( cl.equalsIgnoreCase(idColName) == false && cl.equalsIgnoreCase("Easting") == false && cl.equalsIgnoreCase("Northing") == false && cl.equalsIgnoreCase("Elevation") == false){
                    tc.add( cl);
                }

            }
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        
    }

    /**
     * Appends layer layerNumber at grid row layerNumber, so callers pass layers.size() + 1. The
     * column list is rebuilt from the import table exactly as in the constructor: filtered,
     * sorted, then the blank entry inserted first.
     */
    public void addLayer( int layerNumber){

        try {

            ArrayList<String> tc = new ArrayList<String>();          

            String idColName = RefractionProject.getInstance().getImportTable().getName() + "ID";

            // build list of column names from ASCII table, except id / easting / northing / elevation that'll already be mapped otherwise.
            ArrayList<String> tcs = RefractionProject.getInstance().getImportTable().getColumnNames();
            for( String cl : tcs){

                if( cl.equalsIgnoreCase(idColName) == false && cl.equalsIgnoreCase("Easting") == false && cl.equalsIgnoreCase("Northing") == false && cl.equalsIgnoreCase("Elevation") == false){
                    tc.add( cl);
                }

            }

            Collections.sort( tc);

            tc.add( 0, " ");            

            LayerRow lr = new LayerRow();

            lr.layerNumberLabel.setText( Integer.toString(layerNumber));
            lr.timeCombo.setItems( tc);
            lr.depthCombo.setItems( tc);
            lr.velocityCombo.setItems( tc);                       
            
            // add row and button.
            this.layerGrid.remove( this.finishButton);
            // The spacer, Finish, Cancel and current X button are taken out before the new row
            // goes in, because the new row takes the grid row the spacer occupied.
            this.layerGrid.remove( this.cancelButton);
            this.layerGrid.remove( this.spacerLabel);

            this.layerGrid.remove( this.removeLastButton);

            // A fresh X button goes on the new row at column 4, leaving earlier rows without one.
            this.removeLastButton = new JButton("X");
            this.removeLastButton.addActionListener(this);            
            
            this.layerGrid.addCell( lr.layerNumberLabel, layerNumber, 0, 0.0, 10);            
            this.layerGrid.addCell( lr.timeCombo, layerNumber, 1, 0.0, 6);
            this.layerGrid.addCell( lr.depthCombo, layerNumber, 2, 0.0,  6);
            this.layerGrid.addCell( lr.velocityCombo, layerNumber, 3, 0.0, 6);

            this.layerGrid.addCell( this.removeLastButton, layerNumber, 4, 0.0, 6);

            this.layers.add( lr);

            lr.timeCombo.getBroadcaster().addListener( this);
            lr.depthCombo.getBroadcaster().addListener( this);
            lr.velocityCombo.getBroadcaster().addListener( this);

            // A new row's velocity combo matches the check box at the moment the row is added.
            lr.velocityCombo.setEnabled( this.importVelocityCheck.isSelected());

            // end row with Finish and cancel buttons.
            this.spacerLabel = new JLabel(" ");

            this.finishButton = new JButton("Finish");
            this.cancelButton = new JButton("Cancel");

            this.finishButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            // The spacer and buttons move down. For layer 3 the spacer lands on row 4, and Finish
            // and Cancel on row 5.
            this.layerGrid.addCell( this.spacerLabel, layerNumber + 1, 1, 0.0, 6);
            this.layerGrid.addCell( this.finishButton, layerNumber + 2, 1, 0.0, 6);
            this.layerGrid.addCell( this.cancelButton, layerNumber + 2, 3, 0.0, 6);
            
            // Repacking resizes the dialog to fit the extra row.
            this.pack();
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Removes the last LayerRow and its widgets, then rebuilds the spacer and buttons one row
     * higher. Only the X button calls it, and that button is only present while there are at least
     * two layers, so the first layer is never removed.
     */
    protected void removeLastLayer(){

        try {

            // remove last row.
            this.layerGrid.remove( this.finishButton);
            this.layerGrid.remove( this.cancelButton);
            this.layerGrid.remove( this.spacerLabel);

            this.layerGrid.remove( this.removeLastButton);

            this.removeLastButton = new JButton("X");
            this.removeLastButton.addActionListener(this);    
            
            // lc is the count before removal, so the removed row is at grid row lc.
            int lc = this.layers.size();
            
            LayerRow lr = this.layers.get( lc - 1);

            this.layerGrid.remove( lr.layerNumberLabel);
            this.layerGrid.remove( lr.timeCombo);
            this.layerGrid.remove( lr.depthCombo);
            this.layerGrid.remove( lr.velocityCombo);

            this.layers.remove( lc - 1);        
            
            // add new button if required.
            if( this.layers.size() > 1){
                
                // With 3 layers, lc is 3: row 3 is cleared, the X button moves to row 2, the
                // spacer takes row 3, and Finish and Cancel take row 4. Once only one layer is
                // left, no X button is placed.
                this.layerGrid.addCell( this.removeLastButton, lc - 1, 4, 0.0, 6);
                
            }
            
            this.spacerLabel = new JLabel(" ");

            this.finishButton = new JButton("Finish");
            this.cancelButton = new JButton("Cancel");

            this.finishButton.addActionListener(this);
            this.cancelButton.addActionListener(this);

            this.layerGrid.addCell( this.spacerLabel, lc, 1, 0.0, 6);
            this.layerGrid.addCell( this.finishButton, lc + 1, 1, 0.0, 6);
            this.layerGrid.addCell( this.cancelButton, lc + 1, 3, 0.0, 6);

            this.pack();
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Combo changes need no immediate response. The selections are read from the combos when
     * Finish is pressed.
     */
    @Override
    public void onChange(Object source, Object args) {
        
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        try {
            
            // handle velocity control.
            if( e.getSource() == this.importVelocityCheck){
                
                // Applies to every existing row. Rows added later copy the check box state in
                // addLayer.
                for( LayerRow lr : this.layers){
                    lr.velocityCombo.setEnabled( this.importVelocityCheck.isSelected());
                }
                
                // done.
                return;
                
            }
            
            // handle add layer button
            if( e.getSource() == this.addLayerButton){

                // Caps the dialog at 20 layers. Further clicks are ignored without a message.
                if( this.layers.size() >= 20){
                    // no more rows allowed.
                    return;
                }

                // The new layer number is one past the current count, which is also its grid row.
                this.addLayer( this.layers.size() + 1);

                // done
                return;

            }
            
            // handle remove last button.
            if( e.getSource() == this.removeLastButton){
                
                this.removeLastLayer();
                return;
                
            }

            // handle Finish and Cancel buttons
            if( e.getSource() == this.finishButton){

                // check if all layers have time and depth selected.
                for( LayerRow lr : this.layers){
                    
                    // Index 0 is the blank entry inserted ahead of the sorted columns, so it means
                    // no column was chosen.
                    if( lr.timeCombo.getSelectedIndex() == 0){
                        
                        // no time has been selected, show warning.
                        this.showUnmappedWarning();
                        
                        // done.
                        return;
                    }
                    
                    if( lr.depthCombo.getSelectedIndex() == 0){
                        
                        // no depth has been selected, show warning.
                        this.showUnmappedWarning();
                        
                        // done.
                        return;
                    }
                    
                    // A velocity column is only required when the import check box is ticked;
                    // otherwise the velocity selection is ignored.
                    if( this.importVelocityCheck.isSelected() == true){
                        
                        // check for velocity selection when velocity import is requested.
                        if( lr.velocityCombo.getSelectedIndex() == 0){
                            
                            // no velocity has been selected while velocity import is requested, show warning.
                            this.showUnmappedWarning();

                            // done.
                            return;
                        }
                        
                    }
                    
                }

                // Results are stored before dispose, so the caller sees them when showDialog
                // returns.
                this.velocityFromFile = this.importVelocityCheck.isSelected();              

                this.confirmed = true;
                this.dispose();
                
            }else if( e.getSource() == this.cancelButton){

                // Cancel leaves confirmed false, marking the layer selections as not accepted.
                this.confirmed = false;
                this.dispose();
                
            }
            
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Shows a modal error box with no parent component. The mapping dialog stays open so the user
     * can correct the selections.
     */
    protected void showUnmappedWarning(){

        // show warning that some mappings are missing.
        JOptionPane.showMessageDialog(null, "One or more columns are not mapped. \n" +
                "Please select valid columns or \n" +
                "delete any unused rows.",
                "Not mapped", JOptionPane.ERROR_MESSAGE);

    }

}
