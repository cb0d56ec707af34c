/*
 * Checks that the project's Shot and Receiver tables have every column needed for binning and
 * writes each missing table or column as a red line in an HTML report pane. Only when both checks
 * pass does it load receivers and then shots into the SurveyProject. The rescan button is the only
 * trigger; the right pane is an empty layout.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Shared.HtmlBuilder;
import com.BrasaLin.grid.SurveyProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class PatternBinningWidget
	extends JSplitPane
	implements ActionListener	{

	/**
	 * The caller's SurveyProject; its tables map, filled elsewhere, supplies the "Shot" and
	 * "Receiver" tables.
	 */
	protected SurveyProject binningSource;

	protected JEditorPane reportPane;

	protected JButton rescanButton;


	public	PatternBinningWidget(SurveyProject binningSource)	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try	{
			this.binningSource=binningSource;
			this.setLeftComponent(createLeftPane());
			this.setRightComponent(createRightPane());
			}
		catch(Exception e)	{
			e.printStackTrace();
			}
		}

	protected JComponent createRightPane()	{
		try	{
			return(LinearLayoutWidget.create(0,null));
			}
		catch(Exception e)	{
			e.printStackTrace();
			return(null);
			}
		}

	protected JComponent createLeftPane()	{
		try	{
			LinearLayoutWidget w;
			w=LinearLayoutWidget.create(0,null);
			rescanButton=w.addButton("Rescan shot/receiver data",this,0);

			reportPane=new JEditorPane();
			reportPane.setContentType("text/html");
			reportPane.setEditable(false);
			JScrollPane scrollPane;
			scrollPane=new JScrollPane(reportPane);
			w.addComponent(scrollPane,5);

			w.addSpacing(5);

			return(w);
			}
		catch(Exception e)	{
			e.printStackTrace();
			return(null);

			}
		}


	/**
	 * Returns true if the column exists. Otherwise it adds a red "must have column" line and
	 * returns false; it also returns false if the check throws.
	 */
	protected boolean checkColumn(DataTable dataTable,String tableName,String columnName,HtmlBuilder report)	{
		try	{
			if(dataTable.hasColumn(columnName))	{
				return(true);
				}
			report.addColoredLine(String.format("%s table must have column %s",tableName,columnName),"red");
			return(false);
			}
		catch(Exception e)	{
			e.printStackTrace();
			return(false);
			}
		}

	protected boolean validateShotTable(HtmlBuilder report)	{
		try	{
			if(!binningSource.tables.containsKey("Shot"))	{
				report.addColoredLine("Shot table does not exist","red");
				return(false);
				}
			DataTable shotTable=binningSource.tables.get("Shot");
			
			boolean isOk=true;

			// The && stops at the first missing column. If SkidI is absent, the report names only
			// SkidI, and SkidC through Peg4 are not checked.
			isOk=isOk && checkColumn(shotTable,"Shot","FFID",report);
			isOk=isOk && checkColumn(shotTable,"Shot","ShotPeg",report);
			isOk=isOk && checkColumn(shotTable,"Shot","SkidI",report);
			isOk=isOk && checkColumn(shotTable,"Shot","SkidC",report);
			isOk=isOk && checkColumn(shotTable,"Shot","Depth",report);

			isOk=isOk && checkColumn(shotTable,"Shot","Ch1",report);
			isOk=isOk && checkColumn(shotTable,"Shot","Ch2",report);
			isOk=isOk && checkColumn(shotTable,"Shot","Ch3",report);
			isOk=isOk && checkColumn(shotTable,"Shot","Ch4",report);

			isOk=isOk && checkColumn(shotTable,"Shot","Peg1",report);
			isOk=isOk && checkColumn(shotTable,"Shot","Peg2",report);
			isOk=isOk && checkColumn(shotTable,"Shot","Peg3",report);
			isOk=isOk && checkColumn(shotTable,"Shot","Peg4",report);

			return(isOk);
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			return(false);
			}

		}

	protected boolean validateReceiverTable(HtmlBuilder report)	{
		try	{
			if(!binningSource.tables.containsKey("Receiver"))	{
				report.addColoredLine("Receiver table does not exist","red");
				return(false);
				}
			DataTable receiverTable=binningSource.tables.get("Receiver");
			
			boolean isOk=true;

			isOk=isOk && checkColumn(receiverTable,"Receiver","Peg",report);
			isOk=isOk && checkColumn(receiverTable,"Receiver","Distance",report);
			isOk=isOk && checkColumn(receiverTable,"Receiver","Elevation",report);
			isOk=isOk && checkColumn(receiverTable,"Receiver","Easting",report);
			isOk=isOk && checkColumn(receiverTable,"Receiver","Northing",report);
			isOk=isOk && checkColumn(receiverTable,"Receiver","Increment",report);

			return(isOk);
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			return(false);
			}
		
		}

	/**
	 * The project is cleared before validating. A failed check writes the report and stops, and
	 * the shot table is validated before the receiver table. On success receivers load before
	 * shots, and the report pane is not rewritten, so it keeps its earlier text.
	 */
	protected void rescan()	{

		try	{
			binningSource.clear();

			HtmlBuilder report;
			report=new HtmlBuilder();

			if(!validateShotTable(report))	{
				reportPane.setText(report.toHtml());
				return;
				}
			if(!validateReceiverTable(report))	{
				reportPane.setText(report.toHtml());
				return;
				}

			binningSource.loadReceivers(binningSource.tables.get("Receiver"));
			binningSource.loadShots(binningSource.tables.get("Shot"));
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}

		}

	@Override
	public void actionPerformed(ActionEvent event)	{
		try	{
			if(event.getSource()==rescanButton)	{
				rescan();	
				return;
				}
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	}
