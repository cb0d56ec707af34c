package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Windows.Markers.MarkerShape;
import com.PecosCore.util.ColumnNames;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.RegionType;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.Java2D.Geometry.PointLayer;
import com.BrasaLin.curve.UpholeModel;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.survey.GridInterpolator;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * List model of the layers in an interactive delay-time model, ordered from the top (index 0)
 * down. It also holds the shot and receiver tables read from the model's geometry file. Layer
 * edits are propagated to listeners and to neighbouring layers here.
 */
public class RefractionModel implements ValueAcceptor, ListModel
{
    SelectionState selection;	// used to sync. map display
    ArrayList<Layer> layers;		// layers within the model
	Database geometryFile;			// sqlite database file [geometry.db]
	DataTable shotTable;			// shot attributes
	DataTable receiverTable;		// receiver attributes
    ArrayList<ListDataListener> listDataListeners;
    ArrayList<ValueAcceptor> modelListeners;
    /**
     * Column indices in the model tables. They stay -1 for a model built without a geometry file.
     */
    int shotElevationColumn = -1;
    int receiverElevationColumn = -1;
    
    /**
     * Indices into the project tables. They are looked up on first use and only used when a model
     * column is missing.
     */
    int fallbackShotElevationIndex = -1;
    int fallbackReceiverElevationIndex = -1;
    
    int shotEastingColumn = -1;
    int shotNorthingColumn = -1;
    int receiverEastingColumn = -1;
    int receiverNorthingColumn = -1;
    
    int fallbackShotEastingIndex = -1;
    int fallbackReceiverEastingIndex = -1;
    int fallbackShotNorthingIndex = -1;
    int fallbackReceiverNorthingIndex = -1;
    
    String modelName;			// folder name (must exist in the Interactive Models data folder)
    String firstNote = "";
    String secondNote = "";
    String thirdNote = "";
    
	// **************************************** constructors ****************************************************************
    
    // create a new model
    public RefractionModel()
    {
        // With no geometry file, shot and receiver counts and surface values come from the project
        // tables.
        selection = new SelectionState();
        layers = new ArrayList<Layer>();
        listDataListeners = new ArrayList<ListDataListener>();
        modelListeners = new ArrayList<ValueAcceptor>();
        geometryFile = null;
        shotTable = null;
        receiverTable = null;
        modelName = "";		// no model yet
    }
    
    /**
     * Opens an existing saved model. It throws if no folder of that exact name exists under the
     * InteractiveModels folder. The geometry file is kept open until close().
     */
    public RefractionModel(String modelName) throws Exception
    {
        selection = new SelectionState();
        layers = new ArrayList<Layer>();
        listDataListeners = new ArrayList<ListDataListener>();
        modelListeners = new ArrayList<ValueAcceptor>();
        
        try
        {
    		// Names are compared case-sensitively against the folder list. If listModels fails,
    		// the list is empty and every name is rejected.
    		if ( modelExists(modelName)!=true )
    		{
    			throw new Exception("Model does not exist: "+modelName);
    		}
    		
        	this.modelName = modelName;
        	
        	// Each model keeps its tables in geometry.db inside its own folder.
        	String geometry_file = FileUtils.combine(RefractionProject.getInstance().getFolder("InteractiveModels"), modelName)+"/geometry.db";        	
        	this.geometryFile = DatabaseHelper.open(RefractionProject.getInstance().getDatabaseSettings(), false, geometry_file);
        	
        	// check for uphole model
			boolean uphole = false;
			 // The uphole model is taken from the project, so only layer 0 can become an uphole
			 // layer, and only when the project has one.
			 UpholeModel uhm = RefractionProject.getInstance().getUpholeModel();
			 if ( uhm!=null ) uphole = true;
        	
			// Column indices below are looked up once. getColumnIndex results below zero make the
			// coordinate getters fall back to the project tables.
			this.shotTable = this.geometryFile.queryTable("Shot", "select * from Shot", ColumnNames.DEFAULT);
			this.receiverTable = this.geometryFile.queryTable("Receiver", "select * from Receiver", ColumnNames.DEFAULT);
			
			// determine easting,northing,elevation columns
			shotElevationColumn = shotTable.getColumnIndex("Elevation");
			receiverElevationColumn = receiverTable.getColumnIndex("Elevation");

            shotEastingColumn = shotTable.getColumnIndex("Easting");
            shotNorthingColumn = shotTable.getColumnIndex("Northing");
            
            receiverEastingColumn = receiverTable.getColumnIndex("Easting");
            receiverNorthingColumn = receiverTable.getColumnIndex("Northing"); 
	       	
	       	ArrayList<String> shotColumnNames = shotTable.getColumnNames();
	       	ArrayList<String> receiverColumnNames = receiverTable.getColumnNames();
	       	
        	// build the list of layers		
			int k;
			// Layer indices 0..99 are probed. An index missing the required columns is skipped,
			// and the next index is still examined.
			int n_layers = 100;
			for ( k=0 ; k < n_layers ; ++k )	// max number of layers in the model
			{
		       	String elevation_name = columnName(k, LayerAttribute.Elevation);
		       	String velocity_name = columnName(k, LayerAttribute.Velocity);
		       	String delay_name = columnName(k, LayerAttribute.DelayTime);
		       	
	    		Boolean shotElevationExists = containsIgnoreCase(shotColumnNames, elevation_name);
	    		Boolean receiverElevationExists = containsIgnoreCase(receiverColumnNames, elevation_name);
	    		
	    		Boolean shotVelocityExists = containsIgnoreCase(shotColumnNames, velocity_name);
	    		Boolean receiverVelocityExists = containsIgnoreCase(receiverColumnNames, velocity_name);
	    		
	    		Boolean shotDelayTimeExists = containsIgnoreCase(shotColumnNames, delay_name);
	    		Boolean receiverDelayTimeExists = containsIgnoreCase(receiverColumnNames, delay_name);

				// Classification by columns present for index k. All six columns make a refracting
				// layer. Elevation and velocity without delay make a Free layer, or an uphole
				// layer at index 0 when the project has an uphole model. Velocity alone makes a
				// Base layer. Any other combination adds nothing.
				if ( shotElevationExists && receiverElevationExists && shotVelocityExists && receiverVelocityExists && shotDelayTimeExists && receiverDelayTimeExists )
				{
					// refracting layer
					layers.add(new Layer(LayerType.Refracting, this, k));
				}
				else if ( shotElevationExists && receiverElevationExists && shotVelocityExists && receiverVelocityExists )
				{
					// free or uphole survey layer
					if ( k==0 && uphole )
					{
						// The uphole model is shared with the project instance, not copied here.
						Layer layer = new Layer(LayerType.UpholeSurvey, this, k);
						layer.setUpholeModel(uhm);
						layers.add(layer);
					}
					else
					{
						layers.add(new Layer(LayerType.Free, this, k));
					}
				}
				else if ( shotVelocityExists && receiverVelocityExists )
				{
					// such layer can only exist as a base layer
					layers.add(new Layer(LayerType.Base, this, k));
				}
			}
        }
        catch (Exception ex)
        {
        	throw ex;
        }
    }
    
	// ************************************************* public methods **********************************************
	
    public String getFirstNote()
    {
		return this.firstNote;
    }
    
    public String getSecondNote()
    {
        return this.secondNote;
    }

    public String getThirdNote()
    {
        return this.thirdNote;
    }
    
    public void setFirstNote(String note)
    {
        this.firstNote = note;
    }
    
    public void setSecondNote(String note)
    {
        this.secondNote = note;
    }
    
    public void setThirdNote(String note)
    {
        this.thirdNote = note;
    }
    
    /**
     * Stores each layer's thickness per cell as the top minus the bottom elevation, using the
     * surface as the top of layer 0. Base layers are skipped. An exception stops the pass, and
     * cells already written keep their new values.
     */
    public void recalculateThicknesses()
    {
        // use surface elevation and layer elevations to compute the layer thickness at receivers/shots
        try
        {
            int n_shots = this.getShotCount();
            int n_receivers = this.getReceiverCount();
            
            Layer layer;
            
            double thickness, elevation, top;
            
            double min_thickness = Double.MAX_VALUE;
            double max_thickness = Double.MIN_VALUE;
            
            int k, i;
            int n_layers = getLayerCount();
            for ( k=0 ; k < n_layers ; ++k )
            {
                layer = getLayer(k);
                
                if ( layer.getLayerType()==LayerType.Base )	// bottom model layer
                {
                    // do nothing
                }
                else
                {
                    // compute and apply the value at shot locations
                    for ( i=0 ; i < n_shots ; ++i )
                    {
                        // elevation of bottom of layer
                        elevation = layer.getElevation(i, Boolean.TRUE);
                        
                        // get top of interval
                        if ( k==0 )
                        {
                            // For example, a surface at 120.0 over a layer bottom at 112.5 stores
                            // a thickness of 7.5.
                            top = this.getSurfaceElevation(i, Boolean.TRUE);
                        }
                        else
                        {
                            top = this.getLayer(k-1).getElevation(i, Boolean.TRUE);
                        }
                        
                        // compute layer thickness
                        thickness = top - elevation;

                        // update min and max
                        if ( thickness < min_thickness ) min_thickness = thickness;
                        if ( thickness > max_thickness ) max_thickness = thickness;
                        
                        // apply to the shot table
                        layer.setThickness(i, Boolean.TRUE, thickness);
                    }
                    
                    // compute and apply the value at receiver locations
                    for ( i=0 ; i < n_receivers ; ++i )
                    {
                        // elevation of bottom of layer
                        elevation = layer.getElevation(i, Boolean.FALSE);
                        
                        // get top of interval
                        if ( k==0 )
                        {
                            top = this.getSurfaceElevation(i, Boolean.FALSE);
                        }
                        else
                        {
                            top = this.getLayer(k-1).getElevation(i, Boolean.FALSE);
                        }
                        
                        // compute layer thickness
                        thickness = top - elevation;

                        // update min and max
                        if ( thickness < min_thickness ) min_thickness = thickness;
                        if ( thickness > max_thickness ) max_thickness = thickness;
                        
                        // apply to the receiver table
                        layer.setThickness(i, Boolean.FALSE, thickness);
                    }
                }
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log(ex);
        }
    }
    
	public SelectionState getSelection()
	{
		return this.selection;
	}
	
	/**
	 * The selection object is updated in place, so every holder of getSelection() sees the change
	 * before listeners are told "SelectedItem".
	 */
	public void setSelection(int slot, Boolean isShot)
	{
        try
        {
        	// set the selection state
    		this.selection.selectedIndex = slot;
    		this.selection.isShot = isShot;

    		int k, n_listeners = this.modelListeners.size();
    		
    		for ( k=0 ; k < n_listeners ; ++k )
    		{
                this.modelListeners.get(k).acceptValue(this, "SelectedItem");
    		}
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
	}	
	
	/**
	 * If close() throws, the exception is logged and the handle is left set.
	 */
	public void close()
	{
		try
		{
			// close connection to file
	    	if ( this.geometryFile != null )
	    	{
	    		this.geometryFile.close();
	    	}
	    	
	    	this.geometryFile = null;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
    @Override
    public String toString()
    {
        // A model without a name shows as "empty model".
        if ( this.modelName.length() < 1 )
        {
            return "empty model";
        }
        return this.modelName;
    }
    
    public String getModelName()
    {
        return this.modelName;
    }
    
    public int getLayerCount()
    {
        return layers.size();
    }

    public Layer getLayer(int index)
    {
        return layers.get(index);
    }
    
    public int getShotElevationColumn()
    {
    	return this.shotElevationColumn;
    }
    
    public int getReceiverElevationColumn()
    {
    	return this.receiverElevationColumn;
    }
    
    // range of the surface elevations at shots and receivers
    public Extent getSurfaceElevationRange() throws Exception
    {
    	Extent extent = new Extent();
    	
    	// Only the shot elevation column is checked. Without it, an empty extent is returned.
    	if ( this.shotElevationColumn < 0 )
    	{
    		// there is no data yet
    		return extent;
    	}

    	int n_shots, n_receivers;
    	int k;
    	
    	n_shots = this.getShotCount();
    	n_receivers = this.getReceiverCount();
    	
    	for ( k=0 ; k < n_shots ; ++k )
    	{
    		extent.include(this.getSurfaceElevation(k,Boolean.TRUE));
    	}
    	
    	for ( k=0 ; k < n_receivers ; ++k )
    	{
    		extent.include(this.getSurfaceElevation(k,Boolean.FALSE));
    	}
    	
    	return extent;
    }
    
    /**
     * Case-insensitive exact match; an empty list gives false.
     */
    Boolean containsIgnoreCase(ArrayList<String> names, String name)
    {
    	int k, n = names.size();
    	
    	String name_upper = name.toUpperCase();
    	String test_upper;
    	
    	for ( k=0 ; k < n ; ++k )
    	{
    		test_upper = names.get(k).toUpperCase();
    		if ( test_upper.equals(name_upper) )
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public static Boolean modelExists(String model_name)
    {
        ArrayList<String> model_names = listModels();
        
        int k;
        for ( k=0 ; k < model_names.size() ; ++k )
        {
            // Exact, case-sensitive comparison.
            if ( model_names.get(k).equals(model_name)==true )
            {
                return true;
            }
        }
        
        return false;
    }
	
	/**
	 * Column naming shared by load and save. For example, layer 2 velocity is "IMB_Velocity_2". An
	 * unrecognised attribute yields an empty name.
	 */
	public String columnName(int layer, LayerAttribute attribute)
	{
		// column name of a layer attribute in the shot and receiver tables
		String column_name = "";
		
		if ( attribute == LayerAttribute.Elevation )
		{
			column_name = "IMB_Elevation_"+Integer.toString(layer);
		}
		else if ( attribute == LayerAttribute.Velocity )
		{
			column_name = "IMB_Velocity_"+Integer.toString(layer);
		}
		else if ( attribute == LayerAttribute.DelayTime )
		{
			column_name = "IMB_DelayTime_"+Integer.toString(layer);
		}
		else if ( attribute == LayerAttribute.Thickness )
		{
			column_name = "IMB_Thickness_"+Integer.toString(layer);
		}

		return column_name;
	}

	
	// supports layer elevation, velocity and delay time column formats
	public void saveAs(String new_model_name, boolean overwrite)
	{
		// Writes the project's shot and receiver tables plus every layer attribute into the target
		// model's geometry file. Errors are logged and not rethrown.
		try
		{			
	        // An existing model is only replaced when overwrite is set.
	        if ( modelExists(new_model_name) && !overwrite )
	        {
	        	throw new Exception("Model already exists: "+new_model_name);
	        }

            String folder_name = FileUtils.combine(RefractionProject.getInstance().getFolder("InteractiveModels"), new_model_name);
            
            String geometry_file = folder_name+ "/"+"geometry.db";
            
            // get a connection to the model being saved to
            Database db = DatabaseHelper.open(RefractionProject.getInstance().getDatabaseSettings(), false, geometry_file);
            
            // copy the geometry to the new file (only what is needed)
            	   // shot and receiver tables
            	   // uphole survey tables
            	   // time layer table
            
    		DataTable shot_table, receiver_table;
    		
            int k;
            int n_layers;
    		
            // copy project's SHOT and RECEIVER tables to the model file
			shot_table = RefractionProject.getInstance().getShotTable();
			receiver_table = RefractionProject.getInstance().getReceiverTable();
			
			// clear it to start (empty database is also handled here)
            for ( String table_name : db.getTableNames() )
            {
            	// Every table in the target file is dropped first, so an overwritten model keeps
            	// nothing from its previous contents.
            	db.dropTable(table_name);
            }
			
			// add shot attributes (will write a new SHOT table)
			db.createTable(shot_table);
			// Rows come from the project tables, not from this model's tables.
			db.appendTable(shot_table, 0);
			
			// add receiver attributes (will write a new RECEIVER table)
			db.createTable(receiver_table);
			db.appendTable(receiver_table, 0);
        	
			// save layers
    		n_layers = this.layers.size();

			if ( n_layers > 0 )
			{
                // The uphole model is saved only when layer 0 is an uphole layer, under the table
                // name "Uphole".
                if ( this.layers.get(0).getLayerType() == LayerType.UpholeSurvey )
                {
                    UpholeModel uhm = layers.get(0).getUpholeModel();
                    if ( uhm==null ) throw new Exception("Null uphole model");
                    uhm.persistTo(db, "Uphole");
                }
            }
			
	        // All columns are created before the tables are re-read, so the column indices found
	        // below exist.
	        for ( k=0 ; k < n_layers ; ++k )
	        {
	            // get model layer for this model layer
                Layer layer = this.layers.get(k);

                // iterate the attributes present in this layer
                LayerAttribute[] attributes = layer.getInputParameters();
    	        
                for ( int m=0 ; m < attributes.length ; ++m )
                {
	            	// get model layer for this attribute
                	LayerAttribute attribute = attributes[m];
                	
                	layer.getParameter(attribute);
                	
	            	// Columns are named by list position, so a loaded model's layer indices become
	            	// 0..n-1 in order.
	            	String new_attribute_column = this.columnName(k, attribute);

                    // Add a column to the Shot table if it is not already present
                    if ( !db.hasColumn("Shot", new_attribute_column) )
                    {
                    	db.addColumn("Shot", new_attribute_column, DataType.Double);
                    }
                    
                    // Add a column to the Receiver table if it is not already present
                    if ( !db.hasColumn("Receiver", new_attribute_column) )
                    {
                    	db.addColumn("Receiver", new_attribute_column, DataType.Double);
                    }
                }
	        }
	        	        
	        // read-in all needed tables
	        DataTable new_shot_table = db.queryTable("Shot", "select * from Shot", ColumnNames.DEFAULT);
	        DataTable new_receiver_table = db.queryTable("Receiver", "select * from Receiver", ColumnNames.DEFAULT);
	       	        
	        // add layer values
	        
	        ModelLayer tlayer;
	        double[] shot_times, receiver_times;
	        int j;
	        
	        // iterate the layers of the refraction model
	        for ( k=0 ; k < n_layers ; ++k )
	        {
	            // get model layer for this model layer
                Layer layer = this.layers.get(k);

                // iterate the attributes present in this layer
                LayerAttribute[] attributes = layer.getInputParameters();
    	        
                for ( int m=0 ; m < attributes.length ; ++m )
                {
	            	// get model layer for this attribute
                	LayerAttribute attribute = attributes[m];
                	tlayer = layer.getParameter(attribute);
                	
                	String new_attribute_column = this.columnName(k, attribute);
	            	
	            	// shot values [0-indexed]
	                shot_times = tlayer.getShotValues();
	                
	                // receiver values [0-indexed]
	                receiver_times = tlayer.getReceiverValues();
	                
	                // column index in shot table
	                int kk = new_shot_table.getColumnIndex(new_attribute_column);
	                
	                // column index in receiver table
	                int ll = new_receiver_table.getColumnIndex(new_attribute_column);
	                
	                // prevent an index exception below
					int o_shot_rows = new_shot_table.getRowCount();
					int o_receiver_rows = new_receiver_table.getRowCount();
					
					// Each attribute must provide exactly one value per row, otherwise saving
					// stops with an exception.
					if ( o_shot_rows != shot_times.length )
					{
						throw new Exception("invalid Source Table Row count");
					}

					if ( o_receiver_rows != receiver_times.length )
					{
						throw new Exception("invalid Receiver Table Row count");
					}
	                
	                // loop on the shots and stuff the value into the shot table
					for ( j=0 ; j < shot_times.length ; ++j )
	                {
	                    new_shot_table.setDouble(j, kk, shot_times[j]);
	                }
					
					// loop on receivers and stuff the value into the receiver table
					for ( j=0 ; j < receiver_times.length ; ++j )
	                {
	                    new_receiver_table.setDouble(j, ll, receiver_times[j]);
	                }
	                	                
	                // commit the table changes to the database
	                db.saveColumn(new_shot_table, new_attribute_column);
	                db.saveColumn(new_receiver_table, new_attribute_column);
                }
	        }
	        
	        // clean up [write all edits to the file and close it]
	        db.close();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
	
    /**
     * Names are the folder names directly under InteractiveModels.
     */
    public static ArrayList<String> listModels()
    // get list of all saved models (by looking in the InteractiveModels folder)
    // will not fail, returns an empty list in the event of an error
    {
        ArrayList<String> model_names = new ArrayList<String>();
        
        try
        {
            String interactive_folder = RefractionProject.getInstance().getFolder("InteractiveModels");
            
            model_names = FileUtils.listDirectories(interactive_folder, false);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        
        return model_names;
    }
    
    /**
     * Returns an empty, unnamed model with no geometry file.
     */
    public static RefractionModel createModel()
    {
    	RefractionModel model = null;
    	
        try
        {
        	model = new RefractionModel();
        }
        catch (Exception ex)
        {  
            throw ex;	// pass-through to caller
        }
        
        return model;
    }
    
    /**
     * Falls back to the project's shot table when this model has no tables loaded.
     */
    public int getShotCount()
    {
    	if ( this.shotTable == null )
    	{
    		return RefractionProject.getInstance().getShotTable().getRowCount();
    	}
    	return this.shotTable.getRowCount();
    }
    
    public int getReceiverCount()
    {
    	if ( this.receiverTable == null )
    	{
    		return RefractionProject.getInstance().getReceiverTable().getRowCount();
    	}
    	return this.receiverTable.getRowCount();
    }
    
    public DataTable getShotTable()
    {
    	return this.shotTable;
    }
    
    public DataTable getReceiverTable()
    {
    	return this.receiverTable;
    }
    
    /**
     * An exception from one listener is logged, and listeners after it are not called.
     */
    public void fireModelChanged(String message)
    {
    	try
    	{
        	int k;
        	for ( k=0 ; k < this.modelListeners.size() ; ++k )
        	{
        		this.modelListeners.get(k).acceptValue(this, message);
        	}
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    // adds a model change listener
    public void addModelListener(ValueAcceptor listener)
    {
        this.modelListeners.add(listener);
    }
    
    public void removeModelListener(ValueAcceptor listener)
    {
        this.modelListeners.remove(listener);
    }
    
    // ************************************ layer methods *****************************************
    
    public int indexOfLayer(Layer ref_layer)
    {
    	// Matches by identity, not equals.
    	int k;
    	for ( k=0 ; k < this.layers.size() ; ++k )
    	{
    		Layer layer = this.layers.get(k);
    		if ( ref_layer == layer )
    		{
    			return k;
    		}
    	}
    	
		// error
    	return -1;
    }
    
    public void addLayer(Layer layer)
    {
    	try
    	{
	    	// add the layer to the layer list
	        this.layers.add(layer);
	            
	        int n_layers = this.layers.size();
	        int layer_index = n_layers - 1;
	            
	        // The new layer is always the last index. List listeners are notified before model
	        // listeners.
	        ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, layer_index, layer_index);
	        
	        // notify associated listeners
	        int k;
	        for ( k=0 ; k < this.listDataListeners.size() ; ++k )
	        {
	            this.listDataListeners.get(k).contentsChanged(event);
	        }
	        
	        // notify model listeners
	        this.fireModelChanged("Layers");
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    // returns the number of layers in the model (implements ListModel)
    @Override
    public int getSize()
    {
        return this.layers.size();
    }
    
    public Layer getLayerAt(int layer_index)
    {
        return this.layers.get(layer_index);
    }
    
    // adds a listener (implements ListModel)
    @Override
    public void addListDataListener(ListDataListener listener)
    {
        // A listener is registered at most once.
        if ( this.listDataListeners.contains(listener) == false )
        {
            this.listDataListeners.add(listener);
        }
    }
    
    // removes a listener (implements ListModel)
    @Override
    public void removeListDataListener(ListDataListener listener)
    {
        if ( this.listDataListeners.contains(listener) == true )
        {
            this.listDataListeners.remove(listener);
        }
    }
    
    // required by ValueAcceptor interface (called by Layers)
    @Override
    public void acceptValue(Object source, String message)
    {
    	// Called by layers when their type or data changes, and by the model window with a model
    	// column to copy into the project. A type change re-establishes the layer stack invariant
    	// before any listener is notified.
    	try
    	{
        	// After this sequence, no layer follows the first Base layer. The list also ends in a
        	// Base layer whenever the last layer was Free, Refracting or uphole.
        	if ( source instanceof Layer && message.equals("LayerType") )
        	{
        		// the layer type has changed
        		// -- cannot go below a refracting layer
        		// -- cannot have multiple base layers
        		
        		Layer layer = (Layer)source;

    			// be sure the bottom layer is a base layer
    			this.ensureBottomLayer();

    			// remove all layers below base layer
    			this.removeLayersBelowBase();
    			
                // A Base appended here is always last. The second removal only drops layers that
                // follow a Base which already existed in the middle of the stack.
                this.appendBaseLayer();

                this.removeLayersBelowBase();

        		// notify the layer selector to update the layer parameter grid
        		this.fireModelChanged("LayerData");
        	}

        	if ( source instanceof Layer && message.equals("LayerData") )
        	{
        		// notify the layer selector to update the layer param grid
        		this.fireModelChanged("LayerData");
        	}

        	// statics and export name a model column and the project column it is copied to
        	if ( source instanceof String )
        	{
        		this.copyColumnValues((String)source, message);
        	}
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    /**
     * Only a lone editable layer gets a Base layer added beneath it. Longer lists are handled by
     * appendBaseLayer.
     */
    void ensureBottomLayer()
    {
    	try
    	{
	    	if ( this.layers.size() == 1 && (this.layers.get(0).getLayerType() == LayerType.Free || this.layers.get(0).getLayerType() == LayerType.Refracting || this.layers.get(0).getLayerType() == LayerType.UpholeSurvey) )
	    	{
	    		// we have only one layer, but it is not a valid base layer
	    		this.layers.add(1,new Layer(LayerType.Base, this));
	    		
	    		this.fireModelChanged("Layers");
	    	}
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    void appendBaseLayer()
    {
    	try
    	{
	    	// An empty model receives its Base layer through addLayer, so list listeners are
	    	// notified as well.
	    	if ( this.layers.isEmpty() == true )
	    	{
	    		// if there are no layers, add a base layer (bottom)
	    		this.addLayer(new Layer(LayerType.Base, this));
	    	}
	    	else
	    	{
	    		Boolean update_layers = false;
	        	int n_layers = this.layers.size();
	    		LayerType last_layer_type = this.layers.get(n_layers-1).getLayerType();
	    		
	    		// ensure the last layer is not editable
	    		if ( last_layer_type == LayerType.Free || last_layer_type == LayerType.Refracting || last_layer_type == LayerType.UpholeSurvey )
	    		{
	    			// A Base layer is added only when the last layer is an editable type. A last
	    			// layer that is already Base is left alone.
	    			this.layers.add(n_layers, new Layer(LayerType.Base, this));
	    			update_layers = true;
	    		}
	    		
	    		if ( update_layers == true )
	    		{
	        		this.fireModelChanged("Layers");
	    		}
	    	}
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }

    /**
     * Removes the layer, then restores the stack so that it still ends in a Base layer with
     * nothing below it. An absent layer changes nothing except the notification.
     */
    public void removeLayer(Layer selected_layer)
    {
    	try
    	{
    		this.layers.remove(selected_layer);
    		
	    	// remove any layers below base layer
    		removeLayersBelowBase();
    		this.appendBaseLayer();
    		removeLayersBelowBase();
	    		
    		this.fireModelChanged("LayerData");
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    // removes all layers below the base layer
    void removeLayersBelowBase()
    {
    	// Keeps layers up to and including the first Base layer, and removes the rest.
    	try
    	{
	    	int k;
	    	int n = this.layers.size();
	    	ArrayList<Layer> remove_list = new ArrayList<Layer>();
	    	
	    	Boolean belowBase = false;
	    	
	    	for ( k=0 ; k < n ; ++k )
	    	{
	    		if ( belowBase == true )
	    		{
	    			remove_list.add(this.layers.get(k));
	    		}
	    		
	    		if ( this.layers.get(k).getLayerType() == LayerType.Base )
	    		{
	    			belowBase = true;
	    		}
	    	}
	    	
	    	for ( k=0 ; k < remove_list.size() ; ++k )
	    	{
	    		// Removal uses ArrayList.remove(Object), which drops the first element equal to
	    		// each collected layer.
	    		this.layers.remove(remove_list.get(k));
	    	}
	    	
	    	// update the listener
	    	if ( remove_list.size() > 0 )
	    	{
	        	this.fireModelChanged("Layers");
	    	}
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    // the geometry file handle
    public Database getGeometry()
    {
    	return this.geometryFile;
    }
    
    /**
     * Moves one cell (shot or receiver n) of a layer so it stays at least min_thickness below the
     * layer above. For refracting layers it also honours the cell's delay time. Exceptions are
     * rethrown to the caller.
     */
    public void constrainLayerValue(Layer layer, int n, Boolean isShot, double min_thickness) throws Exception
    {
    	// constrain a single value in a single layer (enforces thickness or velocity limitation)
    	
    	try
    	{
    		// The layer's own index is used as its position in this model's list, so getIndex must
    		// agree with the list order.
    		int k = layer.getModelIndex();
    		LayerType layer_type = layer.getLayerType();
    		
    		// Once constrained, a Free or uphole cell is flagged locked. The upward recursion
    		// therefore stops at cells already handled in this pass, until recalculateLayers
    		// clears the flags.
    		if ( layer.isLocked(n, isShot) == true )
    		{
    			// value is flagged locked (do nothing)
    		}
    		else if ( layer_type == LayerType.Base )
    		{
    			// this operation has no effect (does not affect base layer)
    		}
    		else if ( layer_type == LayerType.Free || layer_type == LayerType.UpholeSurvey)
    		{
    			// this layer has no delay value
    		
    			double top_of_layer, thickness;
    			
        		if ( k > 0 )
        		{
        			// this layer is constrained by the layer above it
        			
        			Layer layer_above = this.getLayer(k-1);
        			
        			// Layers above are constrained first, because this layer's top is the bottom
        			// of the layer above.
        			if ( layer_above.isLocked(n, isShot) == false )
        			{
        				// recurse to constrain the layer above
        				this.constrainLayerValue(layer_above, n, isShot, min_thickness);
        			}
        			
        			// get the bottom of the layer above
        			top_of_layer = layer_above.getElevation(n, isShot);
        		}
        		else
        		{
        			// Layer 0 is bounded by the surface elevation, not by another layer.
        			top_of_layer = this.getSurfaceElevation(n, isShot);
        		}

        		// get the layer thickness
        		thickness = top_of_layer - layer.getStoredElevation(n, isShot);	// layer thickness
        				
				if ( isShot == false && n == 0  )
				{
					int kk = 0;
					kk++;
				}
				
        		// will the constraint clamp the min layer thickness?
				if ( thickness < min_thickness )
				{
					// yes
					layer.setElevation(n, isShot, top_of_layer - min_thickness);
				}
				
				// flag this layer as locked
				layer.setLocked(n, isShot, true);
    		}
    		else if ( layer_type == LayerType.Refracting )
    		{
    			// this is a delay-time layer (time layer) - [velocity recalculation]
    			// -- independent variable: delay-time
    			
        		int above_layer_index = k - 1;
        		// A refracting layer needs a layer below it to supply the refractor velocity.
        		// getLayer throws IndexOutOfBoundsException if this is the last layer.
        		int below_layer_index = k + 1;
        		
        		Layer above_layer = null;
        		Layer below_layer = this.getLayer(below_layer_index);
        		
        		// The layer above is constrained before any time is summed, so the times are
        		// computed from the adjusted elevations.
        		if ( above_layer_index >= 0 )
        		{
        			above_layer = this.getLayer(above_layer_index);
        			
            		// constrain the layer above this one if needed
        			// -- recursive call-back
        			this.constrainLayerValue(above_layer, n, isShot, min_thickness);
        		}

        		// velocity of this layer (before edit)
				double layer_velocity = layer.getVelocity(n, isShot);
				
				// velocity of the underlying layer
				double lower_layer_velocity = below_layer.getVelocity(n, isShot);

				// two-way zero-offset time	[ input ]
        		double two_way_time = layer.getDelayTime(n, isShot);
        		
        		// get the two-way time of the layers above
        		double layer_above_time = 0.0;
        		int j;
        		// Only layers 0..k-1 contribute. Each of them uses the velocity of the layer
        		// directly below k as the refractor velocity.
        		for ( j=0 ; j < k ; ++j )
        		{
    				// top of this layer
    				double top, elevation;
    				
    				Layer jlayer = this.getLayer(j);
    				
    				double jlayer_velocity = jlayer.getVelocity(n, isShot);
    				
    				elevation = jlayer.getElevation(n, isShot);
    				
    				if ( j==0 )
    				{
    					top = this.getSurfaceElevation(n, isShot);
    				}
    				else
    				{
    					top = this.getLayer(j-1).getElevation(n, isShot);
    				}
    				
    				double time_above;
    				
    				// An uphole survey layer is only allowed as layer 0. There its time comes from
    				// the uphole model at this cell, evaluated with the velocity of the layer
    				// below. A negative result is rejected.
    				if ( jlayer.getLayerType() == LayerType.UpholeSurvey )
    				{
    					if ( j == 0 )
    					{
    						// delay time of the uphole survey layer
    						time_above = jlayer.getPartialDelayTime(n, isShot.booleanValue(), lower_layer_velocity);
    						
    						if ( time_above < 0.0 )
    						{
    							// this is not supported
    							throw new Exception("velocity inversions were found in the interpolated uphole survey");
    						}
    					}
    					else // j > 0
    					{
    						throw new Exception("Uphole survey layer must be the first layer");
    					}
    				}
    				else
    				{
    					// Negative thicknesses count as zero time, so a crossed layer boundary
    					// cannot lower the accumulated time.
    					double thickness = top - elevation;
    					if ( thickness < 0.0 ) thickness = 0.0;
    					// Time contribution in ms of an overlying layer:
    					// (1000*h/v)*cos(asin(v/vb)). For example, h = 5, v = 600 and vb = 1800
    					// give 8.333*0.9428 = 7.86. Math.asin returns NaN when v exceeds vb, and
    					// the NaN spreads into the summed time.
    					time_above = (1000.0 * thickness / jlayer_velocity) * Math.cos(Math.asin(jlayer_velocity/lower_layer_velocity));
    				}

    				layer_above_time += time_above;
        		}
        		
        		// Time left for this layer after subtracting every layer above it. Zero or less
        		// means the layers above already use up the delay time.
        		double time_this_layer = two_way_time - layer_above_time;
        		
        		// Without remaining time the layer collapses to min_thickness below its top, and
        		// the velocity is left unchanged.
        		if ( time_this_layer <= 0.0 )
        		{
                    // compute new top_of_layer constrained by min/max time
        			
    				double top_of_layer;
    				if ( k==0 )
    				{
    					top_of_layer = this.getSurfaceElevation(n, isShot);
    				}
    				else
    				{
    					top_of_layer = this.getLayer(k - 1).getElevation(n, isShot);
    				}
    				
    				// Only the elevation changes here. This branch leaves velocity as it was.
    				layer.setElevation(n, isShot, top_of_layer - min_thickness);
        		}
        		else
        		{
        			double top_of_layer;
    				if ( k==0 )
    				{
    					top_of_layer = this.getSurfaceElevation(n, isShot);
    				}
    				else
    				{
    					top_of_layer = this.getLayer(k - 1).getElevation(n, isShot);
    				}
    				
    				// Thickness below comes from h = 0.001*t*v*vb / sqrt(vb*vb - v*v), with t in
    				// ms. For example, t = 10, v = 600, vb = 1800 gives sqrt(2880000) = 1697.06
    				// and 0.01*1080000/1697.06 = 6.36.
    				double thickness;
    				
    				// The formula needs this layer slower than the one below, otherwise the square
    				// root is of zero or a negative number. The velocity is pulled to 0.99 of the
    				// lower velocity and stored.
    				if ( lower_layer_velocity <= layer_velocity )
    				{
    					layer_velocity = lower_layer_velocity * 0.99;
    					layer.setVelocity(n, isShot, layer_velocity);
    				}
    				
    				// compute layer thickness to satisfy two-way delay time
    				thickness = (0.001 * time_this_layer) / (Math.sqrt( (lower_layer_velocity*lower_layer_velocity) - (layer_velocity*layer_velocity) ) / (layer_velocity*lower_layer_velocity));
					
                    // When the delay time allows less than min_thickness, thickness is fixed at
                    // min_thickness and the velocity is solved instead.
                    if ( thickness < min_thickness )
                    {
                    	// set thickness equal to min_thickness
                    	thickness = min_thickness;
                    	
                    	// compute needed layer velocity to satisfy two-way time and thickness constraints
                    	double const1 = (lower_layer_velocity * 0.001 * time_this_layer)/min_thickness;
                    	double vs2 = lower_layer_velocity / Math.sqrt (const1*const1 + 1.0);
                    	
                    	layer.setVelocity(n, isShot, vs2);
                    	
                    	// Re-evaluates the thickness with the new velocity. A difference from
                    	// min_thickness above 0.5 is treated as a failure and thrown.
                    	if ( (0.001 * time_this_layer) / (Math.sqrt( (lower_layer_velocity*lower_layer_velocity) - (vs2*vs2) ) / (vs2*lower_layer_velocity)) - min_thickness > 0.5 )
                    	{
                    		// round-off problems
							throw new Exception("Invalid Velocity using Minimum Thickness");
                    	}
                    }
                    
                    // apply the thickness or velocity limit (if needed)
                    layer.setElevation(n, isShot, top_of_layer - thickness);
        		}
    		}
    	}
    	catch (Exception ex)
    	{
    		throw ex;
    	}
    }
    
    /**
     * Applies the thickness limit to one cell of a layer. Refracting layers are solved from the
     * bottom up through limitLayerThickness and from the top down through constrainLayerValue.
     * Non-refracting layers are only flagged limited. The recursion ends at the first
     * non-refracting layer below.
     */
    public void limitLayerThickness(Layer layer, int n, Boolean isShot, double min_thickness) throws Exception
    {
    	// constrain a single value in a single layer
    	
    	try
    	{
    		int k = layer.getModelIndex();
    		LayerType layer_type = layer.getLayerType();
    		
    		// Cells already flagged limited are skipped. This also ends the downward recursion
    		// once the layer below has been visited.
    		if ( layer.isLimited(n, isShot) == true )
    		{
    			// value is flagged limited (do nothing)
    		}
    		else if ( layer_type == LayerType.Base )
    		{
    			// flag the base layer as "limited"
    			layer.setLimited(n, isShot, true);
    		}
    		else if ( layer_type == LayerType.Free || layer_type == LayerType.UpholeSurvey)
    		{
    			// flag this layer as limited
    			layer.setLimited(n, isShot, true);
    		}
    		else if ( layer_type == LayerType.Refracting )
    		{
    			// this is a delay-time layer (time layer) - [velocity recalculation]
    			// -- independent variable: delay-time
    			
        		int above_layer_index = k - 1;
        		int below_layer_index = k + 1;
        		
        		Layer above_layer = null;
        		// The layer below must exist, and it is limited before its velocity is read as the
        		// refractor velocity.
        		Layer below_layer = this.getLayer(below_layer_index);
        		
        		if ( above_layer_index >= 0 )
        		{
        			above_layer = this.getLayer(above_layer_index);
        			
            		// constrain the layer above
        			this.constrainLayerValue(above_layer, n, isShot, min_thickness);
        		}

        		// limit the layer below
    			this.limitLayerThickness(below_layer, n, isShot, min_thickness);

				// velocity of the underlying layer
				double lower_layer_velocity = below_layer.getVelocity(n, isShot);

				// two-way zero-offset time	[ input ]
        		double two_way_time = layer.getDelayTime(n, isShot);
        		
        		// get the two-way time of the layers above
        		double layer_above_time = 0.0;
        		int j;
        		for ( j=0 ; j < k ; ++j )
        		{
    				// top of this layer
    				double top, elevation;
    				
    				Layer jlayer = this.getLayer(j);
    				
    				double jlayer_velocity = jlayer.getVelocity(n, isShot);
    				
    				elevation = jlayer.getElevation(n, isShot);
    				
    				if ( j==0 )
    				{
    					top = this.getSurfaceElevation(n, isShot);
    				}
    				else
    				{
    					top = this.getLayer(j-1).getElevation(n, isShot);
    				}
    				
    				double thickness = top - elevation;
    				
    				// Any layer above thinner than min_thickness at this cell aborts the whole
    				// operation with an exception, without clamping.
    				if ( thickness < min_thickness )
    				{
    					throw new Exception("invalid thickness");
    				}
    				
    				double time_above;
    				
    				if ( jlayer.getLayerType() == LayerType.UpholeSurvey )
    				{
    					if ( j == 0 )
    					{
    						// The uphole delay is added to the time above. A negative value is
    						// rejected as a velocity inversion.
    						double v = jlayer.getPartialDelayTime(n, isShot.booleanValue(), lower_layer_velocity);
    						
    						if ( v < 0.0 )
    						{
    							throw new Exception("velocity inversions were found in the interpolated uphole survey");
    						}
    						
    						layer_above_time += v;
    					}
    					else // j > 0
    					{
    						throw new Exception("Uphole survey layer must be the first layer");
    					}
    				}
    				else
    				{
    					time_above = (1000.0 * thickness / jlayer_velocity) * Math.cos(Math.asin(jlayer_velocity/lower_layer_velocity));		// this layer
    					layer_above_time += time_above;
    				}
        		}
        		
        		// time of this layer (two-way)
        		double time_this_layer = two_way_time - layer_above_time;
        		
        		// With no time left, the layer gets min_thickness and a velocity of 0.999 of the
        		// layer below, keeping it slower than its refractor.
        		if ( time_this_layer <= 0.0 )
        		{
                    // compute new top_of_layer constrained by min/max time
        			
    				double top_of_layer;
    				
    				if ( k==0 )
    				{
    					top_of_layer = this.getSurfaceElevation(n, isShot);
    				}
    				else
    				{
    					top_of_layer = this.getLayer(k - 1).getElevation(n, isShot);
    				}
    				
    				// apply the minimum thickness
    				layer.setElevation(n, isShot, top_of_layer - min_thickness);

    				// constrain velocity to be less than the velocity below it
    				layer.setVelocity(n, isShot, lower_layer_velocity * 0.999);
        		}
        		else
        		{
        			double top_of_layer;
        			
        			// bottom elevation [ input ]
    				double elevation = layer.getElevation(n, isShot);
        			
    				// get top of this layer
    				if ( k==0 )
    				{
    					top_of_layer = this.getSurfaceElevation(n, isShot);
    				}
    				else
    				{
    					top_of_layer = this.getLayer(k - 1).getElevation(n, isShot);
    				}
    				
    				double thickness = top_of_layer - elevation;
    				
                    // The elevation is clamped before solving, because solveVelocityForThickness
                    // reads the bottom elevation back from the layer.
                    if ( thickness < min_thickness )
                    {
                        // adopt min possible thickness
                    	layer.setElevation(n, isShot, top_of_layer - min_thickness);
                    }
                    
                    this.solveVelocityForThickness(k, n, isShot, min_thickness, time_this_layer);
        		}
    		}
    	}
    	catch (Exception ex)
    	{
    		throw ex;
    	}
    }
    
    /**
     * Finds the velocity of layer k that reproduces its current bottom elevation for the given
     * delay time, and stores it. Layer k+1 must exist because its velocity bounds the search.
     * Exceptions are logged and rethrown.
     */
    public void solveVelocityForThickness(int k, int n, Boolean isShot, double min_thickness, double two_way_delay_time) throws Exception
    {
        // solve for the best layer velocity given delay_time and the elevation limits from above
        // results set the velocity for the layer
        
    	try
    	{
	        // get the total layer count
	        int n_layers = this.getLayerCount();	// note that base layer cannot be solved (is unknown)
	        
	        if ( k < 0 )
	        {
	            throw new Exception("Invalid Layer");
	        }
	        
	        if ( k > n_layers - 2 )
	        {
	            throw new Exception("Invalid Layer");
	        }
	        
	        // upper elevation of this layer (top of this layer)
	        double top_of_layer;
	        
	        Layer layer = this.getLayer(k);
	        
	        // get the velocity of the layer below
	        Layer lower_layer = this.getLayer(k+1);
	        double velocity_of_lower_layer = lower_layer.getVelocity(n, isShot);
	        
	        // get the elevation of the layer above (or the surface elevation for the top layer)
	        if ( k==0 )
			{
				top_of_layer = this.getSurfaceElevation(n, isShot);
			}
			else
			{
				top_of_layer = this.getLayer(k - 1).getElevation(n, isShot);
			}

			// get current (bottom) elevation of this layer
			double lower_elevation = layer.getElevation(n, isShot);
					            
            // solve first for velocity - note iteration required due to non-linear (trig) equation
            // use adaptive grid search (narrowing the range)
            int n_iterations = 5;
            // Adaptive grid search. Each pass tries 21 velocities (m = 0..20 inclusive) and then
            // narrows the range to two steps either side of the best one. With a lower velocity of
            // 2000 the first step is (1980-10)/20 = 98.5. Later steps are 19.7, 3.94, 0.788 and
            // 0.1576, so five passes resolve the velocity to about 0.16.
            int n_parts = 20;
            
            // layer velocity
            double vs = -1.0;

            // initialize range and step-size
            double vt0 = 10.0;
            // The upper bound stays at 0.99 of the lower layer velocity so that the square root in
            // the thickness formula keeps a positive argument.
            double vt1 = 0.99 * velocity_of_lower_layer;
            double step = (vt1 - vt0)/n_parts;
            
            double best_layer_velocity = 1.0; // not valid

            int iteration;
            for ( iteration=0 ; iteration < n_iterations ; ++iteration )
            {
                // track the best elevation match and the associated layer velocity
                double best_misfit = 1.0e100;	// not valid
                // best_match holds the velocity that gave best_misfit. With the strict less-than
                // below, ties keep the lower velocity.
                double best_match = 1.0;		// not valid

                int m;
                for ( m=0 ; m <= n_parts ; ++m )
                {
                    // for current test velocity
                    vs = vt0 + (m * step);

                    // compute the bottom elevation of the layer
                    double lower_elevation_m = top_of_layer - ( (0.001 * two_way_delay_time) / (Math.sqrt( (velocity_of_lower_layer*velocity_of_lower_layer) - (vs*vs) ) / (vs*velocity_of_lower_layer)) );

                    // Misfit is the distance between the current bottom elevation and the bottom
                    // implied by this trial velocity, using h = 0.001*t*v*vb/sqrt(vb*vb - v*v).
                    if ( Math.abs(lower_elevation-lower_elevation_m) < best_misfit )
                    {
                        best_misfit = Math.abs(lower_elevation-lower_elevation_m);
                        best_match = vs;
                    }
                }
                
                best_layer_velocity = best_match;
                
                // update the velocity sample range to closely straddle the best match
                vt0 = best_match - 2.0*step;
                // The narrowed range is clipped to the same 10.0 floor and 0.99 ceiling as the
                // first pass, so later samples never leave the valid interval.
                if ( vt0 < 10.0 ) vt0 = 10.0;
                vt1 = best_match + 2.0*step;
                if ( vt1 > 0.99 * velocity_of_lower_layer ) vt1 = 0.99 * velocity_of_lower_layer;
                step = (vt1 - vt0)/n_parts;
            }
            
            int j;
        	
            // Thickness implied by the solved velocity. It is compared with min_thickness to
            // decide whether a second search is needed.
            double solved_thickness = 0.001 * two_way_delay_time / (Math.sqrt( (velocity_of_lower_layer*velocity_of_lower_layer) - (best_layer_velocity*best_layer_velocity) ) / (best_layer_velocity*velocity_of_lower_layer));
            
        	// If the solved layer would be too thin, the bottom is moved to top - min_thickness
        	// and the velocity is searched again for that target. The second search continues from
        	// the already narrowed range and does not restart at 10.0.
        	if ( solved_thickness < min_thickness )
        	{
            	double lower_elevation_m = top_of_layer - min_thickness;
            	
                for ( j=0 ; j < n_iterations ; ++j )
                {
                    // track the best elevation match and the associated layer velocity
                    double best_misfit = 1.0e100;	// not valid
                    double best_match = 1.0;		// not valid

                    int m;
                    for ( m=0 ; m <= n_parts ; ++m )
                    {
                        // for current test velocity
                        vs = vt0 + (m * step);

                        // compute the bottom elevation of the layer
                        double lower_elevation_mm = top_of_layer - ( (0.001 * two_way_delay_time) / (Math.sqrt( (velocity_of_lower_layer*velocity_of_lower_layer) - (vs*vs) ) / (vs*velocity_of_lower_layer)) );

                        if ( Math.abs(lower_elevation_m-lower_elevation_mm) < best_misfit )
                        {
                            best_misfit = Math.abs(lower_elevation_m-lower_elevation_mm);
                            best_match = vs;
                        }
                    }
                    
                    best_layer_velocity = best_match;
                    
                    // update the velocity sample range to closely straddle the best match
                    vt0 = best_match - 2.0*step;
                    if ( vt0 < 10.0 ) vt0 = 10.0;
                    vt1 = best_match + 2.0*step;
                    if ( vt1 > 0.99 * velocity_of_lower_layer ) vt1 = 0.99 * velocity_of_lower_layer;
                    step = (vt1 - vt0)/n_parts;
                    
                }
                
                // apply the minimum thickness constraint
                layer.setElevation(n, isShot, lower_elevation_m);
            }

            layer.setVelocity(n, isShot, best_layer_velocity);
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    		throw ex;
    	}
    }
    	
    /**
     * Rebuilds all layer geometry. It first resets the per-cell valid, locked and limited flags,
     * then constrains each layer from the top down, then recomputes thicknesses. Any exception is
     * logged and stops the remaining layers, including the thickness pass.
     */
    public void recalculateLayers(double min_thickness)
    {
    	try
    	{
            Layer layer;
            LayerType layer_type;
            
            // get the total layer count
            int n_layers = this.layers.size();			// total model layers
            
            // clear the layer grid value states
            int k, n, m;
            int n_shots = this.getShotCount();
            int n_receivers = this.getReceiverCount();
            
            // Base, Free and uphole cells start invalid, unlocked and limited. Limited makes
            // limitLayerThickness pass over them, while constrainLayerValue still processes them.
            // Refracting cells start valid, with locked and limited taken from the layer's enable
            // flags.
            for ( k=0; k < n_layers ; ++k )
            {            
                // for the current layer
                layer = this.layers.get(k);
                layer_type = layer.getLayerType();
                
                // for each shot location
                for ( n=0 ; n < n_shots ; ++n )
                {
                    if ( layer_type == LayerType.Base )
                    {
                        layer.setValid(n, true, false);	// state = invalid
                        layer.setLocked(n, true, false);	// locked = false
                        layer.setLimited(n, true, true);	// limited = true
                    }
                    else if ( layer_type == LayerType.Free )
                    {
                        layer.setValid(n, true, false);	// state = invalid
                        layer.setLocked(n, true, false); // locked = false
                        layer.setLimited(n, true, true);	// limited = true
                    }
                    else if ( layer_type == LayerType.UpholeSurvey )
                    {
                        layer.setValid(n, true, false);	// state = invalid
                        layer.setLocked(n, true, false); // locked = false
                        layer.setLimited(n, true, true);	// limited = true
                    }
                    else if ( layer_type == LayerType.Refracting )
                    {
                        // A refracting layer with both flags enabled starts every cell locked and
                        // limited. Both calls further down then return immediately for its own
                        // cells.
                        layer.setValid(n, true, true);	// state = valid
                        
                        layer.setLocked(n, true, false);	// locked = false
                        layer.setLimited(n, true, false);	// limited = false
                        
                        // but, if there are precomputed limit or
                        // constraint flags
                        if ( layer.getLayerFlag() == true )
                        {
                            layer.setLocked(n, true, true);	// locked = true
                        }
                        if ( layer.getInverseFlag() == true )
                        {
                            layer.setLimited(n, true, true);	// limited = true
                        }
                    }
                }
                
                // for each receiver location
                for ( m=0 ; m < n_receivers ; ++m )
                {
                    if ( layer_type == LayerType.Base )
                    {
                        layer.setValid(m, false, false);	// state = invalid
                        layer.setLocked(m, false, false);	// locked = false
                        layer.setLimited(m, false, true);	// limited = true
                    }
                    else if ( layer_type == LayerType.Free )
                    {
                        layer.setValid(m, false, false);	// state = invalid
                        layer.setLocked(m, false, false);	// locked = false
                        layer.setLimited(m, false, true);	// limited = true
                    }
                    else if ( layer_type == LayerType.UpholeSurvey )
                    {
                        layer.setValid(m, false, false);	// state = invalid
                        layer.setLocked(m, false, false);	// locked = false
                        layer.setLimited(m, false, true);	// limited = true
                    }
                    else if ( layer_type == LayerType.Refracting )
                    {
                        layer.setValid(m, false, true);	// state = valid
                        
                        layer.setLocked(m, false, false);	// locked = false
                        layer.setLimited(m, false, false);	// limited = false
                        
                        // but, if there are precomputed limit or
                        // constraint flags
                        if ( layer.getLayerFlag() == true )
                        {
                            layer.setLocked(m, false, true);	// locked = true
                        }
                        if ( layer.getInverseFlag() == true )
                        {
                            layer.setLimited(m, false, true);	// limited = true
                        }
                    }
                }
            }

            // is there only one layer?
            if ( n_layers == 1 )
            {
                // A single layer is left as it is, and thicknesses are not recomputed.
                return;
            }
            
            // constrain the values, iterating from the top layer down
            for ( k=0 ; k < n_layers ; ++k )
            {
                // for the current layer
                layer = this.getLayer(k);
                layer_type = layer.getLayerType();
                
                // Top-down order matters: each call may recurse upward, and the locks set there
                // stop the same cell being reworked by lower layers.
                if ( layer_type == LayerType.Free )
                {
                    // make sure this layer is constrained by layers above it
                    for ( n=0 ; n < n_shots ; ++n )
                    {
                        this.constrainLayerValue(layer, n, true, min_thickness);
                    }
                    
                    for ( n=0 ; n < n_receivers ; ++n )
                    {
                        this.constrainLayerValue(layer, n, false, min_thickness);
                    }
                }
                
                if ( layer_type == LayerType.UpholeSurvey )
                {
                    // make sure this layer is constrained by layers above it
                    
                    for ( n=0 ; n < n_shots ; ++n )
                    {
                        this.constrainLayerValue(layer, n, true, min_thickness);
                    }
                    
                    for ( n=0 ; n < n_receivers ; ++n )
                    {
                        this.constrainLayerValue(layer, n, false, min_thickness);
                    }
                }
                
                if ( layer_type == LayerType.Refracting )
                {
                	// A lock-enabled refracting layer is solved through limitLayerThickness. This
                	// works because its cells were reset to not limited above.
                	if ( layer.getLayerFlag() == true )
                	{
                        // thickness limit required
                        for ( n=0 ; n < n_shots ; ++n )
                        {
                            this.limitLayerThickness(layer, n, true, min_thickness);
                        }
                        
                        for ( n=0 ; n < n_receivers ; ++n )
                        {
                            this.limitLayerThickness(layer, n, false, min_thickness);
                        }
                	}
                	
                    // A limit-enabled refracting layer is solved through constrainLayerValue. This
                    // works because its cells were reset to unlocked above.
                    if ( layer.getInverseFlag() == true )
                    {
                        // value constraint required
                        for ( n=0 ; n < n_shots ; ++n )
                        {
                            this.constrainLayerValue(layer, n, true, min_thickness);
                        }
                        
                        for ( n=0 ; n < n_receivers ; ++n )
                        {
                            this.constrainLayerValue(layer, n, false, min_thickness);
                        }
                    }
                }
            }
            
            // Thickness columns are refreshed only after every layer has been constrained.
            this.recalculateThicknesses();
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    /**
     * Model elevation is used only when both model elevation columns exist. Otherwise the project
     * tables are read at the same row index.
     */
    public double getSurfaceElevation(int rowIndex, Boolean isSource) throws Exception
    {
    	// if the model has no elevation columns, use the tables from the project
    	
    	double z = 0.0;
    	
    	if ( this.shotElevationColumn < 0 || this.receiverElevationColumn < 0 )
    	{
    		// A cached index that is still below zero is looked up again on each call.
    		if ( this.fallbackShotElevationIndex < 0 )
    		{
    			this.fallbackShotElevationIndex = RefractionProject.getInstance().getShotTable().getColumnIndex("Elevation");
    		}

    		if ( this.fallbackReceiverElevationIndex < 0 )
    		{
    			this.fallbackReceiverElevationIndex = RefractionProject.getInstance().getReceiverTable().getColumnIndex("Elevation");
    		}
    		
    		if ( isSource )
        	{
        		z = RefractionProject.getInstance().getShotTable().getDouble(rowIndex,this.fallbackShotElevationIndex);
        	}
        	else
        	{
        		z = RefractionProject.getInstance().getReceiverTable().getDouble(rowIndex,this.fallbackReceiverElevationIndex);
        	}
    		
    		return z;
    	}
    	
        if ( isSource )
        {
            z = shotTable.getDouble(rowIndex, this.getShotElevationColumn());
        }
        else
        {
            z = receiverTable.getDouble(rowIndex, this.getReceiverElevationColumn());
        }
        
        return z;
    }
    
    /**
     * Uphole time of the shot at the row, from the project shot table; a receiver has none.
     */
    public double getUpholeTime(int rowIndex, Boolean isSource) throws Exception
    {
    	if ( !isSource )
    		return 0.0;
    	DataTable shots = RefractionProject.getInstance().getShotTable();
    	return shots.getDouble(rowIndex, shots.getColumnIndex("UpholeTime"));
    }
    
    /**
     * Elevation of the shot point, the surface elevation less the shot's PointDepth; a receiver
     * sits at the surface.
     */
    public double getShotPointElevation(int rowIndex, Boolean isSource) throws Exception
    {
    	double z = getSurfaceElevation(rowIndex, isSource);
    	if ( !isSource )
    		return z;
    	DataTable shots = RefractionProject.getInstance().getShotTable();
    	return z - shots.getDouble(rowIndex, shots.getColumnIndex("PointDepth"));
    }
    
    /**
     * Same fallback rule as getSurfaceElevation, applied to Easting.
     */
    public double getSurfaceEasting(int rowIndex, Boolean isSource) throws Exception
    {
    	// if the model has no easting columns, use the tables from the project

    	double easting = 0.0;
    	
    	if ( this.shotEastingColumn < 0 || this.receiverEastingColumn < 0 )
    	{
    		if ( this.fallbackShotEastingIndex < 0 )
    		{
    			this.fallbackShotEastingIndex = RefractionProject.getInstance().getShotTable().getColumnIndex("Easting");
    		}

    		if ( this.fallbackReceiverEastingIndex < 0 )
    		{
    			this.fallbackReceiverEastingIndex = RefractionProject.getInstance().getReceiverTable().getColumnIndex("Easting");
    		}
    		
    		if ( isSource )
        	{
        		easting = RefractionProject.getInstance().getShotTable().getDouble(rowIndex,this.fallbackShotEastingIndex);
        	}
        	else
        	{
        		easting = RefractionProject.getInstance().getReceiverTable().getDouble(rowIndex,this.fallbackReceiverEastingIndex);
        	}
    		
    		return easting;
    	}
    	       
        if ( isSource )
        {
            easting = shotTable.getDouble(rowIndex, this.shotEastingColumn);
        }
        else
        {
            easting = receiverTable.getDouble(rowIndex, this.receiverEastingColumn);
        }

        return easting;
    }
    
    /**
     * Same fallback rule as getSurfaceElevation, applied to Northing.
     */
    public double getSurfaceNorthing(int rowIndex, Boolean isSource) throws Exception
    {
    	double northing = 0.0;
    	
    	if ( this.shotNorthingColumn < 0 || this.receiverNorthingColumn < 0 )
    	{
    		if ( this.fallbackShotNorthingIndex < 0 )
    		{
    			this.fallbackShotNorthingIndex = RefractionProject.getInstance().getShotTable().getColumnIndex("Northing");
    		}

    		if ( this.fallbackReceiverNorthingIndex < 0 )
    		{
    			this.fallbackReceiverNorthingIndex = RefractionProject.getInstance().getReceiverTable().getColumnIndex("Northing");
    		}
    		
    		if ( isSource )
        	{
        		northing = RefractionProject.getInstance().getShotTable().getDouble(rowIndex,this.fallbackShotNorthingIndex);
        	}
        	else
        	{
        		northing = RefractionProject.getInstance().getReceiverTable().getDouble(rowIndex,this.fallbackReceiverNorthingIndex);
        	}
    		
    		return northing;
    	}
    	    	
        if ( isSource )
        {
            northing = shotTable.getDouble(rowIndex, this.shotNorthingColumn);
        }
        else
        {
            northing = receiverTable.getDouble(rowIndex, this.receiverNorthingColumn);
        }

        return northing;
    }
    
    
    /**
     * Sets every shot and receiver row of a column to one value, creating the column if needed.
     * Only the in-memory tables are filled. addColumn may replace the table objects, so the tables
     * are fetched after it.
     */
    public void setColumnValue(String column_name, double value)
    {
    	try
    	{
	        // sets a column value at all coord. locations [source and receiver]
    		
    		this.addColumn(column_name, DataType.Double);
    		
    		// add the value to both model tables
    		int k = this.getShotTable().getColumnIndex(column_name);
    		this.getShotTable().fillColumn(k, value);
    		
    		int k2 = this.getReceiverTable().getColumnIndex(column_name);
    		this.getReceiverTable().fillColumn(k2, value);
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    /**
     * Creates the column in the geometry file where missing. The tables are re-read if the file or
     * either in-memory table lacked it.
     */
    public void addColumn(String column_name, DataType data_type)
    {
    	try
    	{
	        // adds a column to receiver and shot tables if they dont already exist
	        Boolean needs_refresh = false;
	        
	        if ( this.geometryFile.hasColumn("Shot", column_name)==false )
	        {
	            needs_refresh = true;
	            this.geometryFile.addColumn("Shot", column_name, data_type);
	        }
	        if ( this.geometryFile.hasColumn("Receiver", column_name)==false )
	        {
	            needs_refresh = true;
	            this.geometryFile.addColumn("Receiver", column_name, data_type);
	        }
	        
	        if ( this.getShotTable().hasColumn(column_name) == false )
	        {
	            needs_refresh = true;
	        }
	        
	        if ( this.getReceiverTable().hasColumn(column_name) == false )
	        {
	            needs_refresh = true;
	        }
	        
	        if ( needs_refresh == true )
	        {
	            // Re-reading replaces the shot and receiver table objects. Earlier references to
	            // them no longer reflect the file.
	            this.refreshTables();
	        }
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    /**
     * Grids the column from shots and receivers, then resamples it at receivers and shots inside
     * or outside the boundary. Each table is written to the geometry file right after it is
     * resampled.
     */
    public void interpolateColumn(String column_name, double value, double interpolation_spacing, RegionType inside_boundary) throws Exception
    {
    	try
    	{
    		// The gridder is given one tenth of the interpolation spacing.
    		GridInterpolator gridder = new GridInterpolator(interpolation_spacing/10.0);
    		
    		// The value is passed on as a float.
    		gridder.addTables(column_name, (float)value, false, "", this.getShotTable(), this.getReceiverTable());
    		
            gridder.smoothGrid(inside_boundary, interpolation_spacing);

            // interpolate the values in the receivers
            gridder.sampleToTable(column_name, this.getReceiverTable(), inside_boundary);
             
            // update the receiver table in the database
            this.geometryFile.saveColumn(this.getReceiverTable(), column_name);	
            
            // interpolate the values in the sources
            gridder.sampleToTable(column_name, this.getShotTable(), inside_boundary);
         
            // update the shot table in the database
            this.geometryFile.saveColumn(this.getShotTable(), column_name);	
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    		throw ex;
    	}
    }
    
    /**
     * Average of one column over non-killed receivers and shots together, counting only values
     * within min..max inclusive. On error it returns 0.0.
     */
    public double averageColumnInRange(String column_name, double min_elevation, double max_elevation) throws Exception
    {
    	// returns the average of the column (within a value range)
    	
    	double total = 0.0, avg = 0.0;
    	
    	try
    	{
	    	// The small starting count keeps the division finite. With no matching rows the result
	    	// is 0.0. For example, values 10 and 20 give 30/2.00001 = 14.99993.
	    	double count = 0.00001;	// avoid div by 0
	        
	        // loop on receivers
	        
	        DataTable receivers = this.getReceiverTable();
	        
	        int killed_index = -9999;
	        int i, j;
	        
	        if ( receivers.hasColumn("Killed") )
	        {
	            killed_index = receivers.getColumnIndex("Killed");
	        }
	        
	        boolean is_killed;
	        
	        j = receivers.getColumnIndex(column_name);
	        
	        for ( i=0 ; i < receivers.getRowCount() ; ++i )
	        {
	            is_killed = false;
	            
	            if ( killed_index >= 0 )
	            {
	                is_killed = receivers.getBoolean(i, killed_index);
	            }
	            
	            if ( is_killed == false )
	            {
	                double value = receivers.getDouble(i, j);
	                
	                if ( value < min_elevation ) continue;
	                if ( value > max_elevation ) continue;
	                
	                total += value;
	                count += 1.0;
	            }
	        }
	        
	        // loop on shots
	        
	        DataTable shots = this.getShotTable();
	        
	        killed_index = -9999;
	        
	        if ( shots.hasColumn("Killed") )
	        {
	            killed_index = shots.getColumnIndex("Killed");
	        }
	        
	        j = shots.getColumnIndex(column_name);
	        
	        for ( i=0 ; i < shots.getRowCount() ; ++i )
	        {
	            is_killed = false;
	            
	            if ( killed_index >= 0 )
	            {
	                is_killed = shots.getBoolean(i, killed_index);
	            }
	            
	            if ( is_killed == false )
	            {
	                double value = shots.getDouble(i, j);

	                if ( value < min_elevation ) continue;
	                if ( value > max_elevation ) continue;
	               
	                total += value;
	                count += 1.0;
	            }
	        }
	        
	        // take the average
	        
	        avg = total / count;
	        
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    		return 0.0;
    	}
        
        return avg;
    }
    
    /**
     * Copies a model column into a project column row by row. Model row i must correspond to
     * project row i. Errors are logged and not rethrown.
     */
    public void copyColumnValues(String source_column, String destination_column)
    {
    	try
    	{
	    	// copy the column of values from receivers and shots model tables to the RefractionProject tables
	        
	        DataTable shot_model_table = this.getShotTable();	// source [model]
	        DataTable receiver_model_table = this.getReceiverTable();	// receiver [model]
	        
	        // make sure the destination column exists in the project
			RefractionProject.getInstance().ensureShotColumn(destination_column, 0.0);
			RefractionProject.getInstance().ensureReceiverColumn(destination_column, 0.0);
			// The project tables are reloaded after the column is ensured. They are fetched
			// afterwards so the new column is present in them.
			RefractionProject.getInstance().reloadTables();
	        
			DataTable shot_project_table = RefractionProject.getInstance().getShotTable();
			DataTable receiver_project_table = RefractionProject.getInstance().getReceiverTable();
			
	        int n_sources = shot_model_table.getRowCount();
	        int n_receivers = receiver_model_table.getRowCount();
	        
	        int i, j, k;
	            
	        if ( shot_model_table.hasColumn(source_column) == false )
	        {
	            throw new Exception("Columnn does not exist in model source table : "+source_column);
	        }
	        
	        if ( receiver_model_table.hasColumn(source_column) == false )
	        {
	            throw new Exception("Columnn does not exist in model receiver table : "+source_column);
	        }
	        
	        int jm = shot_model_table.getColumnIndex(source_column);	// m:model
	        int jmp = receiver_model_table.getColumnIndex(source_column);	// m:model
	       	        	        
	        int kp = shot_project_table.getColumnIndex(destination_column);	// p:project
	        int kpp = receiver_project_table.getColumnIndex(destination_column);	// p:project
	        
	        // Row counts must match exactly, otherwise nothing is copied.
	        if ( shot_project_table.getRowCount() != n_sources )
	        {
	            throw new Exception("source table row count mismatch");
	        }
	        
	        if ( receiver_project_table.getRowCount() != n_receivers )
	        {
	            throw new Exception("reciever table row count mismatch");
	        }
	                
	        // fill source table
	        for ( i=0 ; i < n_sources ; ++i )
	        {
	            // get the value for this shot
	            k = i;
	            j = jm;
	            double value = shot_model_table.getDouble(k, j);
	            
	            // assign to the project table
	            shot_project_table.setDouble(i, kp, value);
	        }
	        
	        // fill receiver table
	        for ( i=0 ; i < n_receivers ; ++i )
	        {
	            // get the value for this receiver
	            k = i;
	            j = jmp;
	            double value = receiver_model_table.getDouble(k, j);
	            
	            // assign to the project table
	            receiver_project_table.setDouble(i, kpp, value);
	        }

	        // write the source values to the project database
	        RefractionProject.getInstance().getGeometryDatabase().saveColumn(shot_project_table, destination_column);
	             
	        // write the receiver values to the project database
	        RefractionProject.getInstance().getGeometryDatabase().saveColumn(receiver_project_table, destination_column);
    	}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
    }
    
	/**
	 * Exceptions are logged by both ensure methods, so this only rethrows its own failures.
	 */
	public void refreshTables() throws Exception
    {
    	try
    	{
	        // ensures the model shot and receiver tables are functional
	        this.ensureReceiverColumns();
	        this.ensureShotColumns();
    	}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			throw ex;
		}
    }
    
    /**
     * Default values for new columns: not killed, polarity 1.0, no time shift, flag 0. The table
     * object is replaced afterwards.
     */
    public void ensureReceiverColumns()
    {
    	try
    	{
	        // ensures the receiver table is functional
	        this.geometryFile.setBoolColumn("Receiver", "Killed", false);
	        this.geometryFile.setDoubleColumn("Receiver", "Polarity", 1.0);
	        this.geometryFile.setDoubleColumn("Receiver", "TimeShift", 0.0);
	        this.geometryFile.setIntColumn("Receiver", "Flag", 0);
	        // refresh table
	        this.receiverTable = this.geometryFile.queryTable("Receiver", "SELECT * FROM Receiver", 0);
    	}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
    }
    
    /**
     * Same defaults as the receiver table, plus PatternShiftTotal 0.
     */
    public void ensureShotColumns()
    {
    	try
    	{
	    	// ensures the shot table is functional
	        this.geometryFile.setBoolColumn("Shot", "Killed", false);
	        this.geometryFile.setDoubleColumn("Shot", "Polarity", 1.0);
	        this.geometryFile.setDoubleColumn("Shot", "TimeShift", 0.0);
	        this.geometryFile.setIntColumn("Shot", "PatternShiftTotal", 0);
	        this.geometryFile.setIntColumn("Shot", "Flag", 0);
	        // refresh table
	        this.shotTable = this.geometryFile.queryTable("Shot", "SELECT * FROM Shot", 0);
    	}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
    }
    
    public ArrayList<String> getStaticsColumns()
    // retrieves list of columns that store statics information
    {
    	ArrayList<String> column_names = new ArrayList<String>();
        String cname;
        
        try
        {
	        ArrayList<String> rsc_column_names = this.getShotTable().getColumnNames();
	        
	        // loop and find the matching column name
	        int k;
	        for ( k=0 ; k < rsc_column_names.size() ; ++k )
	        {
	            cname = rsc_column_names.get(k);
	            
	            // Names containing "STATICS_" anywhere, case-sensitively, that also exist in the
	            // receiver table.
	            if ( cname.contains("STATICS_") && this.getReceiverTable().hasColumn(cname) )
	            {
	            	column_names.add(cname);
	            }
	        }
        }
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
        
        return column_names;
    }
    
    /**
     * Adds shiftValue to every receiver and shot value of the column in the in-memory tables only.
     */
    public void shiftColumn(String column_name, double shiftValue)
    {
    	try
    	{
	        // shifts the column
	        
	        // loop on receivers
	        
	        DataTable receivers = this.getReceiverTable();
	        
	        int i, j;
	        
	        double value;
	        
	        j = receivers.getColumnIndex(column_name);
	        
	        for ( i=0 ; i < receivers.getRowCount() ; ++i )
	        {
	            value = receivers.getDouble(i, j);
	            
	            receivers.setDouble(i, j, value+shiftValue);
	        }
	        
	        // loop on shots
	        
	        DataTable shots = this.getShotTable();
	        
	        j = shots.getColumnIndex(column_name);
	        
	        for ( i=0 ; i < shots.getRowCount() ; ++i )
	        {
	            value = shots.getDouble(i, j);

	            shots.setDouble(i, j, value+shiftValue);
	        }
    	}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
    }
    
    /**
     * Writes into VelAtElevation, for each row, the velocity of the first layer whose bottom lies
     * at or below the given elevation. The last layer is used when no other layer qualifies.
     */
    void computeVelocityAtElevation(DataTable table, double elevation, boolean isShot)
    {
    	try
    	{
	        // Prepare a column for interpolated velocity values.
	        if (!table.hasColumn("VelAtElevation"))
	                table.addColumn("VelAtElevation", DataType.Double);
	        
	        int velocityColumn = table.getColumnIndex("VelAtElevation");
	        int xColumn = table.getColumnIndex("Easting");
	        int yColumn = table.getColumnIndex("Northing");
	        int zColumn = table.getColumnIndex("Elevation");
	        
	        int n_layers = this.getLayerCount();
	        
	    	// One-element arrays carry the height and velocity in and out of the uphole
	    	// interpolation.
	    	float [] fz=new float[1], fv=new float[1];
			int k, row_count = table.getRowCount();
	    	
	    	for ( k=0 ; k < row_count ; ++k )
	    	{
	    		// read coordinates
	    		double x = table.getDouble(k, xColumn);
	    		double y = table.getDouble(k, yColumn);
	    		double z_result = table.getDouble(k, zColumn);
	    		
	            boolean Found=false;
	    		double velocity = 0.0;
	    		
	    		// compute elevation above datum
	    		float zz = (float)(z_result - elevation);
	    		// Height above the given elevation, clamped at zero for points below it.
	    		if (zz<0.0f) zz=0.0f;
	    		fz[0] = zz;
	    		
	    		// row of this location in the model tables
	    		int row = modelRowIndex(table, k, isShot);
	            
	            Layer layer;
	            
	            // The last layer is never tested, because it has no bottom.
	            int n_iterations = n_layers-1;	// last layer has no thickness
	            
	            int i;
	            for ( i=0 ; i < n_iterations ; ++i )
	            {
	                layer = this.getLayer(i);
	                
	                if ( elevation >= layer.getElevation(row, isShot) )
	                {
	                	if ( layer.getLayerType()==LayerType.UpholeSurvey )
	                	{
	                		UpholeModel uhm = layer.getUpholeModel();
	                		
	                		// An uphole model without a grid is given a 0.5 cell size before its
	                		// first interpolation.
	                		if ( uhm.getDepthDigi() <= 0.0 )
	                		{
	                			uhm.interpolateVelocities(0.5, uhm.getMaxDepth());
	                		}
	                		
	                		// interpolate the uphole velocity at this location
	                		uhm.computeVelocities(x, y, z_result, fz, fv);
	                		Found=true;
	                		velocity = fv[0];
	                	}
	                	else
	                	{
	                		Found=true;
	                		velocity = layer.getVelocity(row, isShot);
	                	}
	                }
	                
	                if (Found) break;
	            }
	            
	            if (!Found)
	            {
	                // below all layers: use the velocity of the last layer
	                velocity = this.getLayer(n_layers-1).getVelocity(row, isShot);
	            }
	            
	            table.setDouble(k, velocityColumn, velocity);
	    	}
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	}
    }
    
    /**
     * Row in the model shot or receiver table with the same ID as the given table row. The search
     * starts at that row, where a table of the live rows in the same order finds it soonest.
     */
    private int modelRowIndex(DataTable table, int row, boolean isShot) throws Exception
    {
        String id_name = isShot ? "ShotID" : "ReceiverID";
        DataTable model_table = isShot ? this.shotTable : this.receiverTable;
        double id = table.getDouble(row, table.getColumnIndex(id_name));
        int id_column = model_table.getColumnIndex(id_name);
        int n_rows = model_table.getRowCount();
        for ( int j=0 ; j < n_rows ; ++j )
        {
            int i = (row + j) % n_rows;
            if ( model_table.getDouble(i, id_column) == id ) return i;
        }
        return row;
    }
    
    /**
     * Builds a map point layer of one column over non-killed shots or receivers. It returns null
     * when no geometry file is open or when building fails.
     */
    public PointLayer createValueLayer(String shot_or_receiver, String column_name, double datum_elevation, boolean DoInterpolation)
    {
        // very simple coordinate value overlay
                
        PointLayer point_layer = null;

        try
        {
	        if ( this.geometryFile == null ) return null;
	
	        // The ID column is named after the table. For example, "Shot" selects ShotID.
	        String query = String.format("SELECT Easting, Northing, %s, %sID FROM %s WHERE KILLED = FALSE", column_name, shot_or_receiver, shot_or_receiver);
	        DataTable coords_table = this.getGeometry().queryTable(shot_or_receiver, query, ColumnNames.DEFAULT);
        
	        if ( DoInterpolation )
	        {
	        	// Only the exact table name "Shot" is treated as shots. With interpolation, the
	        	// layer displays VelAtElevation instead of the requested column.
	        	computeVelocityAtElevation(coords_table, datum_elevation, shot_or_receiver.equals("Shot"));
	        	column_name = "VelAtElevation";
	        }
		        
	        point_layer = new PointLayer();
	        
	        point_layer.setTable(coords_table);
	        point_layer.setXFieldName("Easting");
	        point_layer.setYFieldName("Northing");
	        point_layer.setValueFieldName(column_name);

	        point_layer.visible = true;		// show point layer
	        point_layer.color = Color.BLACK;	// fill actual points with black
	        point_layer.outlineWidth = 3;		// point layer outline width
	        point_layer.markerShape = MarkerShape.FilledSquare;	// marker style
	        point_layer.showLabels = false;			// don't style the text
	        
	        // Fill opacity depends on the project display setting: 80 opaque, 25 otherwise.
	        if ( RefractionProject.getInstance().isOpaqueDisplay() )
	        {
	        	point_layer.fillAlpha = 80.0;	// default alpha transparency of point fill color
	        }
	        else
	        {
	        	point_layer.fillAlpha = 25.0;	// default alpha transparency of point fill color
	        }
        }
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return null;
		}
        
        // return the new layer
        return point_layer;
    }
    
    /**
     * Applies the modification modes that match mod_info.method, compared case-insensitively, to the
     * given column in both tables and in the geometry file. Exceptions are rethrown.
     */
    protected void applyModification(ModificationInfo mod_info, String valueColumn) throws Exception
    {
        // modify the value column as defined by mod_info
        try
        {
            DataTable shot_table = this.getShotTable();
            DataTable receiver_table = this.getReceiverTable();
            Database db = this.getGeometry();
            
            // Each mode is tested separately, so every mode whose string equals the current mode
            // is applied in this order.
            if ( mod_info.method.equalsIgnoreCase(mod_info.polygonLabel) == true )
            {
                if ( mod_info.insidePolygon )
                {
                    SurveyTools.applyPolygonFilterTables(valueColumn, RegionType.Inside, shot_table, receiver_table, db);
                }
                else
                {
                    SurveyTools.applyPolygonFilterTables(valueColumn, RegionType.Outside, shot_table, receiver_table, db);
                }
            }
            
            if ( mod_info.method.equalsIgnoreCase(mod_info.clipLabel) == true )
            {
                SurveyTools.clampColumnInPolygonTables(valueColumn, mod_info.clipMin, mod_info.clipMax, mod_info.clipPolygonMode, shot_table, receiver_table, db);
            }
            
            if ( mod_info.method.equalsIgnoreCase(mod_info.trendMode) == true )
            {
                SurveyTools.applyTrend(valueColumn, mod_info.trendOffset, mod_info.trendSlopeX, mod_info.trendSlopeY, shot_table, receiver_table, db);
            }
            
            if ( mod_info.method.equalsIgnoreCase(mod_info.linearMode) == true )
            {
                SurveyTools.applyLinear(valueColumn, mod_info.linearScale, mod_info.linearOffset, shot_table, receiver_table, db);
            }
            
            if ( mod_info.method.equalsIgnoreCase(mod_info.rangeMode) == true )
            {
                // value range control
                SurveyTools.applyValueRange(mod_info.rangeValues, valueColumn, true, true, shot_table, receiver_table, db);
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
            throw ex;
        }
        
        return;
    }
    
    /**
     * Pushes one cell's bottom down so it lies at least min_thickness below its top, and never
     * raises it. For example, a top of 100, a bottom of 99.5 and a minimum of 1 move the bottom to
     * 99.
     */
    void clampLayerCell(Layer layer, int cell_index, Boolean isShot, double min_thickness) throws Exception
    {
        try
        {
            int layer_index = layer.getModelIndex();
            
            // bottom elevation [ input ]
            double current_elevation = layer.getElevation(cell_index, isShot);
            
            double top_of_cell;
            
            // determine top of cell (must be layer above or surface)
            if ( layer_index == 0 )
            {
                // top of this cell is the surface
                top_of_cell = this.getSurfaceElevation(cell_index, isShot);
            }
            else
            {
                top_of_cell = this.getLayer(layer_index-1).getElevation(cell_index, isShot);
            }
            
            // get current thickness of this cell
            double thickness = top_of_cell - current_elevation;
            
            // test for min thickness violation (all cells must meet constraint)
            if ( thickness < min_thickness )
            {
            	// set elevation to be the min thickness
            	current_elevation = top_of_cell - min_thickness;
            	layer.setElevation(cell_index, isShot, current_elevation);
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Applies clampLayerCell to every shot and then every receiver cell of the layer.
     */
    void clampLayerSpacing(Layer layer, double min_thickness) throws Exception
    {
        try
        {
            int n_shots = this.getShotCount();
            int n_receivers = this.getReceiverCount();
            
            int i;
            for ( i=0 ; i < n_shots ; ++i )
            {
            	// clamp spacing for this cell on this layer
                clampLayerCell(layer, i, true, min_thickness);
            }
            
            for ( i=0 ; i < n_receivers ; ++i )
            {
            	// clamp spacing for this cell on this layer
                clampLayerCell(layer, i, false, min_thickness);
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Runs limitLayerThickness on every shot and receiver cell of the layer.
     */
    void limitLayerThicknesses(Layer layer, double min_thickness) throws Exception
    {
        try
        {
            int n_shots = this.getShotCount();
            int n_receivers = this.getReceiverCount();
            
            int i;
            for ( i=0 ; i < n_shots ; ++i )
            {
            	// check this layer (since it was recently modified)
                this.limitLayerThickness(layer, i, true, min_thickness);
            }
            
            for ( i=0 ; i < n_receivers ; ++i )
            {
            	// check this layer (since it was recently modified)
                this.limitLayerThickness(layer, i, false, min_thickness);
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Runs constrainLayerValue on every shot and receiver cell of the layer.
     */
    void limitLayerValues(Layer layer, double min_thickness) throws Exception
    {
        try
        {
            int n_shots = this.getShotCount();
            int n_receivers = this.getReceiverCount();
            
            int i;
            for ( i=0 ; i < n_shots ; ++i )
            {
                this.constrainLayerValue(layer, i, true, min_thickness);
            }
            
            for ( i=0 ; i < n_receivers ; ++i )
            {
                this.constrainLayerValue(layer, i, false, min_thickness);
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    
    /**
     * Clears the limited flag on every cell, so limitLayerThickness processes the layer again.
     */
    void resetLimited(Layer layer) throws Exception
    {
        try
        {
            int n_shots = this.getShotCount();
            int n_receivers = this.getReceiverCount();
            
            int i;
            for ( i=0 ; i < n_shots ; ++i )
            {
            	// this value must be recalculated at an appropriate time during the recalc operation
                layer.setLimited(i, true, false);
            }
            
            for ( i=0 ; i < n_receivers ; ++i )
            {
            	// this value must be recalculated at an appropriate time during the recalc operation
                layer.setLimited(i, false, false);
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
    /**
     * Clears the locked flag on every cell, so constrainLayerValue processes the layer again.
     */
    void resetLocked(Layer layer) throws Exception
    {
        try
        {
            int n_sources = this.getShotCount();
            int n_receivers = this.getReceiverCount();
            
            int i;
            for ( i=0 ; i < n_sources ; ++i )
            {
                layer.setLocked(i, true, false);
            }
            
            for ( i=0 ; i < n_receivers ; ++i )
            {
                layer.setLocked(i, false, false);
            }
        }
        catch( Exception ex )
        {
            ErrorLogger.log(ex);
            throw ex;
        }
    }
    
 // ****************************************************************************************************************        
    public void applyLayerModification(ModificationInfo mod_info, Layer layer, ModelLayer attribute, double min_thickness)
    // apply the modification to the layer attribute, then propagate it to the neighbouring layers
    {
        // Applies a value modification to one attribute column of a layer, then re-solves
        // neighbouring refracting layers until a non-refracting layer is reached. Thicknesses are
        // recomputed at the end. Errors are logged and skip the remaining steps.
        try
        {
            int layer_index = layer.getModelIndex();
            
        	LayerAttribute attribute_type = attribute.dataType;
        	
            String valueColumn = this.columnName(layer_index, attribute_type);

            // get the number of model layers
            int n_layers = this.getLayerCount();
            
            // The modification is written to the tables before any layer is re-solved, so the
            // solvers read the modified values.
            this.applyModification(mod_info, valueColumn); 
			
            // using the same value operation, update sources and receivers
            
            if ( attribute_type == LayerAttribute.Elevation )
            {
                // The edited layer is clamped first, so none of its cells is thinner than
                // min_thickness before its neighbours are solved.
                this.clampLayerSpacing(layer, min_thickness);
            	
                // propagate the elevation change to this layer and the layers above it
                
                int i;
                // Upward propagation starts at the edited layer itself and stops at the first Free
                // or uphole layer.
                for ( i=layer_index ; i >= 0 ; --i )
                {
                    Layer above_layer = this.getLayer(i);
                    
                    // check what type of layer this is
                    LayerType layer_type = above_layer.getLayerType();
                    
                    if ( layer_type == LayerType.Free )
                    {
                        break;
                    }

                    if ( layer_type == LayerType.UpholeSurvey )
                    {
                        break;
                    }
                    
                    if ( layer_type == LayerType.Refracting )
                    {
                        // reset limited flags hack
                        resetLimited(above_layer);
                        limitLayerThicknesses(above_layer, min_thickness);
                    }
                }
                
                // propagate the elevation change to layers below this layer
                for ( i=layer_index+1 ; i < n_layers-1 ; ++i )
                {
                    // Downward propagation never reaches the last layer, and stops at the first
                    // Free, Base or uphole layer.
                    Layer below_layer = this.getLayer(i);
                    
                    // check what type of layer this is
                    LayerType layer_type = below_layer.getLayerType();
                    
                    if ( layer_type == LayerType.Free )
                    {
                        break;
                    }
                    
                    if ( layer_type == LayerType.Base )
                    {
                        break;
                    }

                    if ( layer_type == LayerType.UpholeSurvey )
                    {
                        break;
                    }
                    
                    if ( layer_type == LayerType.Refracting )
                    {
                        // reset locked flags hack
                        resetLocked(below_layer);
                        this.limitLayerValues(below_layer, min_thickness);
                    }
                }
            }
            
            // After a velocity edit, a refracting layer re-solves its own cells before its
            // neighbours are processed.
            if ( attribute_type == LayerAttribute.Velocity )
            {
                // propagate this velocity change to any refracting layers around it
                
                if ( layer.getLayerType() == LayerType.Refracting )
                {
                    // reset locked flags hack
                    resetLocked(layer);
                    this.limitLayerValues(layer, min_thickness);
                }
                
                int k;
                // Upward propagation starts at the layer above the edited one.
                for ( k=layer_index-1 ; k >= 0 ; --k )
                {
                    Layer above_layer = this.getLayer(k);
                    
                    // check what type of layer this is
                    LayerType layer_type = above_layer.getLayerType();
                    
                    if ( layer_type == LayerType.Free )
                    {
                        break;
                    }

                    if ( layer_type == LayerType.UpholeSurvey )
                    {
                        break;
                    }
                    
                    if ( layer_type == LayerType.Refracting )
                    {
                        // reset limited flags hack
                        resetLimited(above_layer);
                        limitLayerThicknesses(above_layer, min_thickness);
                    }
                }
                
                // propagate the change to layers below this layer
                for ( k=layer_index+1 ; k < n_layers-1 ; ++k )
                {
                    Layer below_layer = this.getLayer(k);
                    
                    // check what type of layer this is
                    LayerType layer_type = below_layer.getLayerType();
                    
                    if ( layer_type == LayerType.Free )
                    {
                        break;
                    }
                    
                    if ( layer_type == LayerType.Base )
                    {
                        break;
                    }

                    if ( layer_type == LayerType.UpholeSurvey )
                    {
                        break;
                    }
                    
                    if ( layer_type == LayerType.Refracting )
                    {
                        // reset locked flags hack
                        resetLocked(below_layer);
                        this.limitLayerValues(below_layer, min_thickness);
                    }
                }
                
            }
			
            // compute the layer thicknesses
            this.recalculateThicknesses();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        
        return;
    }
    
	/**
	 * ListModel elements are the Layer objects themselves.
	 */
	@Override
	public Object getElementAt(int index)
	{
		return this.getLayerAt(index);
	}
}
