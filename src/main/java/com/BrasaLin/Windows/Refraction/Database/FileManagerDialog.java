/*
 * Shows the project's FileList table in a modal dialog so the directory of each seismic file can
 * be reassigned, with a Status column recomputed from the file system after every change. The
 * constructor loads the list, builds the layout and calls loadFileTable; the path buttons rewrite
 * Directory values in the in-memory copy and call loadFileTable again. Only Save writes those
 * directories back, through a freshly loaded copy, and then reloads the project; Cancel or closing
 * the window drops them.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.DataType;
import com.PecosCore.Data.MemoryDataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.FileDialogs;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.survey.RefractionProject;
import com.PecosCore.util.ActionBroadcaster.ChangeListener2;
import com.PecosCore.util.ErrorLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class FileManagerDialog extends JDialog implements ChangeListener2, ActionListener
{
	/**
	 * In-memory copy of the project's FileList; it gains a Status column for display only, and
	 * every directory edit lands here until Save.
	 */
	protected DataTable fileList;
	protected RefractionProject project;
	protected JTable fileTable=new JTable();
	protected JButton allPathButton;
	protected JButton selectedPathButton;
	protected JButton cancelButton;
	protected JButton saveButton;

	/**
	 * The dialog is application-modal, so setVisible blocks and the constructor returns only after
	 * the dialog is closed; any exception during setup is logged and the constructor stops there.
	 */
	public FileManagerDialog()
	{
		try
		{
			project=RefractionProject.getInstance();
			fileList=MemoryDataTable.load(project.getProjectPath(),"FileList");
			getContentPane().setLayout(new BorderLayout());
			int I=0;
			LinearLayoutWidget mainLayout=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,3,null);
			LinearLayoutWidget buttonLayout=mainLayout.addLayout(LinearLayoutWidget.Orientation.Horizontal,3,null,I);
			allPathButton=buttonLayout.addButton("Choose path for all files",this,I);
			selectedPathButton=buttonLayout.addButton("Choose path for selected files",this,I);
			buttonLayout.addSpacing(10);
			mainLayout.addComponent(new JScrollPane(fileTable),10);
			fileTable.setGridColor(Color.LIGHT_GRAY);
			fileTable.setShowGrid(true);
			LinearLayoutWidget vertButtons=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal,3,null);
			vertButtons.addSpacing(10);
			saveButton=vertButtons.addButton("Save changes and close",this,I);
			cancelButton=vertButtons.addButton("Cancel",this,I);
			vertButtons.addSpacing(10);
			getContentPane().add(mainLayout,BorderLayout.CENTER);
			getContentPane().add(vertButtons,BorderLayout.SOUTH);
			setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			if(fileList==null) {dispose(); }
			loadFileTable();
			setSize(750,450);
			setTitle("Seismic file manager");
			setLocationRelativeTo(null);
			setVisible(true);
			this.requestFocus();
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * Rechecks every row: Name has a trailing .xtref removed and is joined to Directory, and the
	 * file counts as found either plain or with a _wcf suffix. For example, Name line1.xtref in
	 * /data checks /data/line1, then /data/line1_wcf, giving Okay, Okay, compressed or Not found.
	 * The table model is rebuilt afterwards so the view shows the new values.
	 */
	protected void loadFileTable()
	{
		try
		{
			fileList.getColumnIndex("FileID");
			int nameColumn=fileList.getColumnIndex("Name");
			int pathColumn=fileList.getColumnIndex("Directory");
			int statusColumn=fileList.addColumn("Status",DataType.Text);
			for(int n=0;n<fileList.getRowCount();n++)
			{
				String filename=fileList.getString(n,nameColumn);
				String folder=fileList.getString(n,pathColumn);
				String checkFile;
				if(filename.endsWith(".xtref"))
					checkFile=filename.substring(0,filename.length()-".xtref".length());
				else checkFile=filename;
				String fullPath=folder+"/"+checkFile;
				String compressedPath=fullPath+"_wcf";
				if(FileUtils.fileExists(fullPath)) fileList.setValue(n,statusColumn,"Okay");
				else if(FileUtils.fileExists(compressedPath)) fileList.setValue(n,statusColumn,"Okay, compressed");
				else fileList.setValue(n,statusColumn,"Not found");
			}
			fileTable.setModel(new EditableHeaderTableModel(fileList));
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}

	/**
	 * Required by ChangeListener2; this dialog takes no action on broadcasts.
	 */
	@Override
	public void onChange(Object sender,Object arg1) {}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==selectedPathButton)
			{
				// Selected row indices are written straight into fileList rows; nothing changes if
				// no row is selected or the directory chooser is cancelled.
				int[] fileRows=fileTable.getSelectedRows();
				if(fileRows==null) return;
				if(fileRows.length<1) return;
				String selectedPath=FileDialogs.chooseDirectory("Select path for selected files");
				if(selectedPath==null) return;
				int dirCol=fileList.getColumnIndex("Directory");
				for(int n=0;n<fileRows.length;n++)
					fileList.setValue(fileRows[n],dirCol,selectedPath);
				// Recomputes Status so each new directory is checked at once.
				loadFileTable();
			}

			// Sets every row's Directory to one chosen folder, then rechecks them all.
			if(event.getSource()==allPathButton)
			{
				String selectedPath=FileDialogs.chooseDirectory("Select path for all files");
				if(selectedPath==null) return;
				int dirCol=fileList.getColumnIndex("Directory");
				for(int n=0;n<fileList.getRowCount();n++)
					fileList.setValue(n,dirCol,selectedPath);
				loadFileTable();
			}

			if(event.getSource()==saveButton)
			{
				// Copy the edited directories into a freshly loaded file list and save it
				DataTable originalFileList=MemoryDataTable.load(project.getProjectPath(),"FileList");
				// Rows are matched by index, so this relies on the file on disk having the same
				// rows in the same order as when the dialog loaded it; the Status column is not
				// carried over.
				int origDirCol=originalFileList.getColumnIndex("Directory");
				int editedDirCol=fileList.getColumnIndex("Directory");
				for(int n=0;n<fileList.getRowCount();n++)
					originalFileList.setValue(n,origDirCol,fileList.getString(n,editedDirCol));
				originalFileList.save(project.getProjectPath());
				// The project is reloaded from its path so it picks up the new file locations
				// before the dialog closes.
				project.load(project.getProjectPath(), false);
				dispose();
			}
			// Cancel closes without saving; path edits made so far exist only in fileList and are
			// dropped.
			if(event.getSource()==cancelButton) {dispose(); return;}
		}
		catch(Exception e) {ErrorLogger.log(e);}
	}
}
