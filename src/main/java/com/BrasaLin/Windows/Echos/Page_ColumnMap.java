/*
 * Wraps an XtEchosColumnMapWidget as a wizard page that edits either the shot or the station
 * column layout held in a shared EchosSelection, as chosen by pageType "SHOT" or "STATION".
 * enterPage pushes the selection's line, event list and stored layout into the widget, and
 * leavePage writes the widget's settings back, so the selection carries the state between pages.
 * When both layouts hold exactly one column, the station column is made to follow the shot
 * column's settings. For any other page type, only the line and event list are refreshed.
 */
package com.BrasaLin.Windows.Echos;

import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.ColumnInfo;
import com.BrasaLin.Echos.EchosManager;
import com.BrasaLin.Echos.SurveyLayout;
import com.BrasaLin.Windows.wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Page_ColumnMap extends LinearLayoutWidget implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener {

	XtEchosColumnMapWidget columnMapWidget;
	EchosSelection  mapping;
	String pageType;

	/**
	 * Line name, key and survey name from the last refresh; enterPage compares against them so it
	 * can skip resetting the widget when nothing changed. They start empty.
	 */
	String lastName = "";
	String lastKey = "";
	String lastType = "";

	public Page_ColumnMap(boolean staticMode, String name, String pageType, EchosSelection mapping, EchosDataSource echos, boolean geometryMode) {
		super(Orientation.Vertical, 3, null);

		try {
			this.pageType = pageType;
			this.mapping = mapping;



			this.columnMapWidget = new  XtEchosColumnMapWidget(	staticMode, name, pageType, mapping, echos, geometryMode);

			this.addComponent(columnMapWidget, 0);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}

	public SurveyLayout getColumnMap() {



		return columnMapWidget.getSettings();
	}


	@Override
	public void leavePage() {
		try {
			
			// When both tables map exactly one column, the station column takes the shot
			// column's name, enabled flag and default value, but keeps its own table.
			if(mapping.shotLayout.getColumns().size() == 1 && mapping.stationLayout.getColumns().size() == 1) {
				ColumnInfo shotSettings = mapping.shotLayout.getColumns().get(0);
				ColumnInfo settings = mapping.stationLayout.getColumns().get(0);
				String table = settings.getTable();
				
				
				String name = shotSettings.getColumn();
				boolean enabled = shotSettings.isEnabled();
				float defaultValue = shotSettings.getDefaultValue();
				
				settings.setTableAndColumn(table, name);
				settings.setEnabled(enabled);
				settings.setDefaultValue(defaultValue);
				
			}

			
			
			// The widget's layout replaces this page's slot in the selection. For a single-column
			// layout, the write-default checkbox and default value are kept as that column's
			// enabled flag and default value, which enterPage restores.
			if(this.pageType.equals("SHOT")) {
				this.mapping.shotLayout = columnMapWidget.getSettings();
				if(this.mapping.shotLayout.getColumns().size() == 1) {
					ColumnInfo settings = this.mapping.shotLayout.getColumns().get(0);
					settings.setEnabled(columnMapWidget.isWriteDefault());
					settings.setDefaultValue(columnMapWidget.getDefaultValue());
				}
			}

			if(this.pageType.equals("STATION")) {
				this.mapping.stationLayout = columnMapWidget.getSettings();
				if(this.mapping.stationLayout.getColumns().size() == 1) {
					ColumnInfo settings = this.mapping.stationLayout.getColumns().get(0);
					settings.setEnabled(columnMapWidget.isWriteDefault());
					settings.setDefaultValue(columnMapWidget.getDefaultValue());
				}
			}


			


		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}



	@Override
	public void enterPage() {
		boolean refresh = false;

		try {
			// only update widget if necessary
			String key = EchosManager.findLineValue(mapping.solutionIndex, mapping.survey);
			if( !mapping.lineName.equals(lastName) || 
					!key.equals(lastKey) || 
					!mapping.surveyName.equals(lastType)) {
				refresh = true;
			}

			if(refresh) {
				this.columnMapWidget.setSurveyLine(mapping.lineName, key, mapping.surveyName);
				lastName = mapping.lineName;
				lastKey = key;
				lastType = mapping.surveyName;
			}

			// The event combo is refreshed on every visit, even when the line is unchanged.
			this.columnMapWidget.refreshEventCombo(mapping.solutionName);
			

			
			if(this.pageType.equals("SHOT")) {
				columnMapWidget.applyLayout(this.mapping.shotLayout);
				if(this.mapping.shotLayout.getColumns().size() == 1) {
					ColumnInfo settings = this.mapping.shotLayout.getColumns().get(0);
					this.columnMapWidget.setWriteDefault(settings.isEnabled());
					this.columnMapWidget.setDefaultValue(settings.getDefaultValue());
				}
			}
			if(this.pageType.equals("STATION")) {

				
				
				// Same copy as in leavePage, except the station column also takes the shot
				// column's display name; it runs before applyLayout so the widget shows the copied
				// values.
				if(this.mapping.shotLayout.getColumns().size() == 1 && this.mapping.stationLayout.getColumns().size() == 1) {
					
					ColumnInfo shotSettings = mapping.shotLayout.getColumns().get(0);
					ColumnInfo settings = mapping.stationLayout.getColumns().get(0);
					String table = settings.getTable();
					
					
					String name = shotSettings.getColumn();
					boolean enabled = shotSettings.isEnabled();
					float defaultValue = shotSettings.getDefaultValue();
					
					
					
					settings.setTableAndColumn(table, name);
					settings.setEnabled(enabled);
					settings.setDefaultValue(defaultValue);
					
					settings.setName(shotSettings.getName());
				}
				
	
				columnMapWidget.applyLayout(this.mapping.stationLayout);
				if(this.mapping.stationLayout.getColumns().size() == 1) {
					ColumnInfo settings = this.mapping.stationLayout.getColumns().get(0);
					this.columnMapWidget.setWriteDefault(settings.isEnabled());
					this.columnMapWidget.setDefaultValue(settings.getDefaultValue());
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * The widget's validation decides; if it throws, the error is logged and the page still lets
	 * the user advance.
	 */
	@Override
	public boolean canAdvance() {
		boolean ret = false;


		try {
			ret = columnMapWidget.validateInput();
		} catch (Exception te) {
			ErrorLogger.log(te);
			ret = true;
		}

		return ret;
	}


	@Override
	public void reset() {

	}


	@Override
	public ActionBroadcaster getNotifier() {
		return null;
	}


	@Override
	public void actionPerformed(ActionEvent e) {

	}

	public void onChange(Object o, Object arg1) {

	}
}
