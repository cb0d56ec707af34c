/*
 * Exports many projects to binary GLI in one action, each into a subfolder of outputFolder named
 * after the project. The projects are the entries of the application's default projects folder, or
 * the names in projectNames when that list is non-empty. Each one is opened and handed to a new
 * Action_ExportBinaryGLI with the polygon filter turned off.
 */
package com.BrasaLin.Action.Export;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.Windows.Shared.ProgressListener;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.survey.RefractionProject;

import java.util.ArrayList;

public class Action_ExportBinaryGLI_All extends ActionBase {

	public Action_ExportBinaryGLI_All() {

		finished = false;
		errorText = "Export binary GLI projects";
		needsTraceTable = false;
		bufferSize = 512;
		
	}

	public String outputFolder;

	public ArrayList<String> projectNames;
	
	@Override
	public boolean run2(ProgressListener progress) {

		try {

			String projectsFolder = AppContext.getDefaultPath();
			
			ArrayList<String> projectList = FileUtils.listFiles(projectsFolder, false);
			
			/*-----------------------------------------------------------------
			 Process an explicit list of projects, rather than the projects
			 from the projects folder
			-----------------------------------------------------------------*/
			if(projectNames != null) {
				if(projectNames.size() > 0) {
					projectList.clear();
					for(String name : projectNames) {
						// Names are normalised to end in .xtref. For example, "north" becomes
						// "north.xtref" and is exported as project "north".
						if(name.endsWith(".xtref")) {
							projectList.add(name);
						}
						else {
							projectList.add(name + ".xtref");
						}
					}
				}
			}
			
			for(String projectFileName : projectList) {
				
				System.out.println("Action_ExportBinaryGLI_All project " + projectFileName);
				
				String fn = projectsFolder + "/" + projectFileName;
				
				// Only project folders, those holding a project description, are exported; other
				// names are skipped without a message.
				if(FileUtils.exists(fn + "/ProjectDescription.xml")) {

					String projectName;
					if(projectFileName.endsWith(".xtref")) {
						// The .xtref suffix is removed to give the name used both to open the
						// project and for its output subfolder.
						projectName = projectFileName.substring(0, projectFileName.length() - ".xtref".length());
					}
					else {
						projectName = projectFileName;
					}
					
					/*-----------------------------------------------------------------
					 Open the project
					-----------------------------------------------------------------*/
					RefractionProject project = new RefractionProject(projectName, true);
					
					/*-----------------------------------------------------------------
					 Export to binary GLI
					-----------------------------------------------------------------*/
					Action_ExportBinaryGLI action = new Action_ExportBinaryGLI();
					action.project = project;
					action.filterEnabled = false;
					action.outputFolder = FileUtils.combine(outputFolder, projectName);
					// The nested run2 logs its own failures and returns false. Its result is not
					// read, so the loop goes on to the next project.
					action.run2(progress);
				}
			}
			
			
		} catch (Exception ex) {

			ErrorLogger.log(ex);
			return false;
		}
		
		return true;
	}
}
