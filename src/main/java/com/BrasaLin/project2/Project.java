/*
 * Keeps one shared Project, created by getInstance, that records a project name and root folder
 * and opens the well-top database under that folder. Both open and create set the name and path
 * and then call loadDatabase. That method derives the Stacks and WellTops paths and opens
 * WellTops/welltop.db with the driver named by DatabaseHelper.readDriverName. The project also
 * owns an exclusion polygon, whose saves are broadcast, and an action list that setAction replaces
 * and hands to a new ActionSequenceDialog.
 */
package com.BrasaLin.project2;

import com.PecosCore.util.FileUtils;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Windows.Action.ActionSequenceDialog;
import com.BrasaLin.Windows.Java2D.Geometry.ExclusionPolygon;
import com.BrasaLin.database.Database;
import com.BrasaLin.database.DatabaseHelper;

import java.awt.Color;

/**
 * Singleton project rooted at a directory that holds the Stacks and WellTops
 * folders; the well tops are kept in WellTops/welltop.db.
 */
public class Project {
	protected String name = null;
	protected String path;
	protected String stacksPath;
	protected String welltopsPath;
	protected Database database;
	
	public Database getDatabase() {
		return database;
	}
	
	protected ExclusionPolygon polygon = new ExclusionPolygon(); 
	protected String polygonPath = "";  
	
	public ExclusionPolygon getPolygon() {
		return polygon;
	}
	
	public void savePolygon() {
		try {
			polygon.save(polygonPath);
			// Listeners are notified only after save returns; if save throws, the error is logged
			// and no broadcast is sent.
			Broadcaster.broadcast(Broadcaster.BroadcastEvent.ProjectPolygonModified, this, polygon);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}
	
	public String title;
	
	protected static Project instance = null;
	
	protected Project() {
		try {
			// An alpha of 128 out of 255 makes the fill roughly half-transparent black.
			polygon.fillColor = new Color(0,0,0,128);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}
	
	public static Project getInstance() {
		try {
			// The instance is created on the first call, and the same one is returned afterwards.
			if( null == instance ) {
				instance = new Project();
			}
			
			return instance;
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
		
		return null;
	}
	
	protected ActionList actionManager = new ActionList();
	public ActionList getActionManager() {
		return actionManager;
	}
	
	public void initActions() {
		try {
			new ActionSequenceDialog(actionManager);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}
	
	public void setAction(ActionBase a1) {
		try {
			actionManager.clearActions();
			actionManager.addAction(a1);
			initActions();
		} catch (Exception e1) {
			ErrorLogger.log(e1);
		}
	}
	
	public String getPath() {
		return path;
	}
	
	public String getStacksPath() {
		return stacksPath;
	}
	
	protected void loadDatabase() 
	throws Exception {
		try {
			// path must be set before this runs, as open and create do. The Stacks and WellTops
			// paths are derived here without checking that those folders exist.
			if( !FileUtils.exists(path) )
				throw new Exception("Path does not exist");
			
			stacksPath = FileUtils.combine(path, "Stacks");
			welltopsPath = FileUtils.combine(path, "WellTops");
			String dbPath = welltopsPath+"/welltop.db"; 
			database = DatabaseHelper.open(DatabaseHelper.readDriverName(path), false, dbPath);
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}
	
	public void open(String name, String path) 
	throws Exception {
		try {
			this.name = name;
			this.path = path;
			
			loadDatabase();
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}
	
	public void create(String name) 
	throws Exception {
		try {
			// create refuses to run once a name is set, including after open, so an instance can
			// be created at most once.
			if( (this.name != null) )
				throw new Exception("(m_name != null)");
			
			this.name = name;
			AppContext.initialize();
			path = AppContext.getDefaultPath()+"/"+this.name;
	    	loadDatabase();
		} catch (Exception e1) {
			ErrorLogger.log(e1);
			throw e1;
		}
	}
}
