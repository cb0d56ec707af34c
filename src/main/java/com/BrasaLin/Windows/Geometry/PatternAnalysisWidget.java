/*
 * Shows the traces of one shot next to tables that describe its receivers. The user can pick the
 * shot by ID, by shot line and point number, from the navigation list, through setActiveShot, or
 * through project-wide broadcasts. Each route points the navigation widget at a shot and then
 * calls updateShot. That call refills workingSet in place, rebuilds patternModel and both table
 * models, refreshes the line and point fields, and sends a processed copy of the set to the trace
 * display. The suppressSelection flag lets the line table scroll without the scroll being treated
 * as a new user selection.
 */
package com.BrasaLin.Windows.Geometry;

import com.PecosCore.Data.DataTable;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.Broadcaster.BroadcastEvent;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Data.EditableHeaderTableModel;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderType;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Refraction.Picking.NavigationWidget;
import com.BrasaLin.Windows.Refraction.Picking.PickerBasemapWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.graphics.ToolbarIcon;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.SurveyTools;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PatternAnalysisWidget
	extends JSplitPane
	implements ActionBroadcaster.ChangeListener2,Broadcaster.BroadcastListener,WidgetDescriptor,PickerBasemapWidget.Listener,PopupMenuButton.ItemSelectionListener,ActionListener,ItemListener,ListSelectionListener	{

	/**
	 * ID of the shot now loaded. onBroadcast compares it with the broadcaster's selected shot to
	 * skip needless reloads. The select and step methods set it to -9999 before a search, and
	 * updateShot then overwrites it from navigation.
	 */
	protected int shotId;
	/**
	 * Traces of the loaded shot. patternModel is built over this same instance, so it is cleared
	 * and refilled rather than replaced.
	 */
	protected DataSet workingSet=new DataSet();
	protected DataSet backupSet=null;
	protected ReceiverIndexModel patternModel;

	protected Java2D_EnsembleDisplayOptionsWidget	traceOptions;
	protected Java2D_AxisLocker timeAxisLock;
	protected Java2D_VertStackedEnsembleDisplayWidget ensembleDisplay;
	protected PickerBasemapWidget basemapPicker;
	protected NavigationWidget	navigation;

	protected JTextField	shotIdField=new JTextField("");
	protected JButton		nextIdButton,priorIdButton;

	protected JTextField	lineNumberField=new JTextField("");
	protected JButton		nextLineButton,priorLineButton;

	protected JTextField	pointNumberField=new JTextField("");
	protected JButton		nextPointButton,priorPointButton;

	protected BitmapCardWidget bitmapCard=new BitmapCardWidget();
	protected Sequence_MainWidget sequenceWidget;
	protected EnsembleSource sequenceController;

	/**
	 * patternModel must exist before the panes, because createTablePane reads its tables. The left
	 * pane must be built before the right one, because createTracePane hands the display the
	 * traceOptions made in createLeftPane. If any step throws, the error is logged and the widget
	 * stays partly built.
	 */
	public	PatternAnalysisWidget()	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try	{
			patternModel=new ReceiverIndexModel(workingSet);
			setLeftComponent(createLeftPane());
			setRightComponent(createRightPane());
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	@Override
	public String getClassName()	{
		return("com.BrasaLin.Windows.Geometry.PatternAnalysisWidget");
		}
	@Override
	public String getTitle()	{
		return("Patterns");
		}
	@Override
	public String getMenuTitle()	{
		return("Pattern analysis");
		}
	@Override
	public boolean isClosable()	{
		return(true);
		}

	/**
	 * Builds four cards: basemap, processing sequence, navigation, and display options with the
	 * time lock. This widget is registered as a listener on the sequence controller, navigation,
	 * trace options and time lock. Returns null if construction throws.
	 */
	protected JComponent createLeftPane()	{

		try	{
			sequenceWidget=new Sequence_MainWidget("Pattern", EnsembleSource.RunMode.Interactive);
			sequenceController=sequenceWidget.getSequence();
			sequenceController.addListener(this);

			basemapPicker=new PickerBasemapWidget(this);
			navigation=new NavigationWidget("Shot");
			navigation.getChangeNotifier().addListener(this);

			LinearLayoutWidget vertWiggleCard;
			vertWiggleCard=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);

			traceOptions=new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
			traceOptions.getChangeNotifier().addListener(this);

			timeAxisLock=new Java2D_AxisLocker("Time lock","Lock axis ");
			timeAxisLock.getChangeNotifier().addListener(this);
			timeAxisLock.showRange(-400.0,500.0);

			vertWiggleCard.addComponent(traceOptions,0);
			vertWiggleCard.addComponent(timeAxisLock,0);
			vertWiggleCard.addSpacing(10);

			bitmapCard.addCard(ToolbarIcon.Basemap,basemapPicker,"Basemap");
			bitmapCard.addCard(ToolbarIcon.Sequence,sequenceWidget,"Ensemble processing sequence");
			bitmapCard.addCard(ToolbarIcon.Navigation,navigation,"Ensemble navigation");
			bitmapCard.addCard(ToolbarIcon.Wiggle,vertWiggleCard,"Display options, axis lock");

			return(bitmapCard);
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			return(null);
			}
		}

	/**
	 * Builds three entry rows (shot ID, line number, point number), each with prior and next
	 * buttons. All of them report to actionPerformed. Under the rows, a vertical split holds the
	 * tables on top and the trace display below.
	 */
	protected JComponent createRightPane()	{

		try	{
			LinearLayoutWidget lw,row;

			lw=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);

			LinearLayoutWidget entryPane;
			entryPane=lw.addVerticalPanel(3,null,0);
				row=entryPane.addVerticalPanel(0,"Shot ID ",0);
					row.addComponent(shotIdField,0);
					shotIdField.addActionListener(this);
					priorIdButton=row.addButton("Prior ID",this,0);
					nextIdButton=row.addButton("Next ID",this,0);
					
				row=entryPane.addVerticalPanel(0,"Shot LineNumber",0);
					row.addComponent(lineNumberField,0);
					lineNumberField.addActionListener(this);
					priorLineButton=row.addButton("Prior LineNumber",this,0);
					nextLineButton=row.addButton("Next LineNumber",this,0);
					
				row=entryPane.addVerticalPanel(0,"Shot PointNumber",0);
					row.addComponent(pointNumberField,0);
					pointNumberField.addActionListener(this);
					priorPointButton=row.addButton("Prior PointNumber",this,0);
					nextPointButton=row.addButton("Next PointNumber",this,0);

			entryPane.addSpacing(10);
			LayoutHelper.applyLayout(entryPane, -2, null, true);

			JSplitPane splitter;
			splitter=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitter.setTopComponent(createTablePane());
			splitter.setBottomComponent(createTracePane());

			lw.addComponent(splitter,10);

			return(lw);
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			return(null);
			}
		}

	protected JComponent createTracePane()	{

		try	{
			// updateShot fills plot slot 0 through setData(0, ...), the only slot made visible
			// here.
			ensembleDisplay=new Java2D_VertStackedEnsembleDisplayWidget(1);
			ensembleDisplay.setVisiblePlotCount(0,1);
			ensembleDisplay.setOptionsWidget(traceOptions);
			ensembleDisplay.setTitle("Receiver","PointNumber");
			ensembleDisplay.setHeaderType(HeaderType.TraceHeader);
			return(ensembleDisplay);
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			return(null);
			}
		}


	/**
	 * Holds the text that patternModel.describeSelection writes after each load or line-table
	 * selection.
	 */
	protected JLabel selectionLabel=new JLabel("No line selected",SwingConstants.CENTER);

	protected ScrollTable primaryTable;
	protected EditableHeaderTableModel primaryTableModel;

	protected ScrollTable secondaryTable;
	protected EditableHeaderTableModel secondaryTableModel;

	/**
	 * The left side holds primaryTable over the model's line table. The right side holds the
	 * selection label and one tab with secondaryTable over the model's point table. Both tables
	 * allow single selection and send selection events to valueChanged.
	 */
	protected JComponent createTablePane()	{

		try	{
			JSplitPane pane;

			pane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			primaryTable=new ScrollTable();
			primaryTableModel=new EditableHeaderTableModel(patternModel.getLineTable());
			primaryTable.getTable().setModel(primaryTableModel);
			primaryTable.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			primaryTable.getTable().getSelectionModel().addListSelectionListener(this);

			secondaryTable=new ScrollTable();
			secondaryTableModel=new EditableHeaderTableModel(patternModel.getPointTable());
			secondaryTable.getTable().setModel(secondaryTableModel);
			secondaryTable.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			secondaryTable.getTable().getSelectionModel().addListSelectionListener(this);

			LinearLayoutWidget w;
			w=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical,0,null);
			w.addComponent(selectionLabel,0);

			JTabbedPane tab;
			tab=new JTabbedPane();
			w.addComponent(tab,10);

			tab.addTab("Line table",secondaryTable);
			pane.setLeftComponent(primaryTable);
			pane.setRightComponent(w);

			return(pane);
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			return(null);
			}
		}


	/**
	 * Picks and polarity flips are ignored. A shot geometry change on the shot being shown, or a
	 * project version change, forces a reload. Otherwise, a shot or trace selection reloads only
	 * when the selected ID differs from shotId.
	 */
	@Override
	public void onBroadcast(BroadcastEvent event,Object oldValue,Object newValue)	{

		try	{
			boolean polarity,reload;

			polarity=(event==BroadcastEvent.ReceiverPolarityFlipped);
			polarity|=(event==BroadcastEvent.ShotPolarityFlipped);
			if(polarity)	{
				return;
				}

			if(event==BroadcastEvent.PicksChanged)	{
				return;
				}
			reload=false;
			// On a project version change this stays -9999, and that value is what
			// navigation.selectById receives before updateShot.
			int selectedShotID=-9999;
			int selectedTraceIndex=0;
			// A receiver geometry change leaves reload false and matches none of the checks below,
			// so it causes no reload.
			if(event==BroadcastEvent.ReceiverGeometryChanged)	{
				}
			if(event==BroadcastEvent.ShotGeometryChanged)	{
				// newValue must be an Integer; any other type throws and the exception is logged.
				selectedShotID=(Integer)newValue;
				// reload only when the changed shot is the one on display
				reload|=EnsembleUtil.containsShot(workingSet,selectedShotID);
				}
			if(event==BroadcastEvent.ProjectVersionChanged)	{
				reload=true;
				}

			if(reload)	{
				navigation.selectById(selectedShotID);
				updateShot();
				return;
				}

			if(event==BroadcastEvent.ShotSelected)	{
				// Example: with shotId 1203 and the broadcaster's selected shot also 1203, nothing
				// is reloaded.
				if(shotId==Broadcaster.getSelectedShotId())	{
					return;
					}
				navigation.selectById(Broadcaster.getSelectedShotId());
				updateShot();
				return;
				}
			if(event==BroadcastEvent.TraceSelected)	{
				if(shotId==Broadcaster.getSelectedShotId())	{
					return;
					}
				navigation.selectById(Broadcaster.getSelectedShotId());
				updateShot();
				}
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Set only while scrollToSelectedRow runs; valueChanged ignores events while it is true.
	 */
	protected boolean suppressSelection=false;

	/**
	 * Scrolls the line table so that patternModel's selected row is visible. Exceptions here are
	 * ignored. The flag is reset after the catch, so it is cleared on both paths.
	 */
	protected void scrollToSelectedRow()	{

		try	{
			suppressSelection=true;
			int row;
			row=patternModel.getSelectedIndex();
			Rectangle rect;
			rect=new Rectangle(primaryTable.getTable().getCellRect(row,0,true));
			primaryTable.getTable().scrollRectToVisible(rect);
			}
		catch(Exception e)	{
			}
		suppressSelection=false;
		}

	/**
	 * Order matters. First clear the set, read the ID from navigation, and load the shot. Then
	 * sort on the Receiver LineNumber and PointNumber headers before patternModel.load(), so the
	 * model sees the sorted set. Only then refresh the tables, scroll, and fill the fields and
	 * label. Last, a copy of the set runs through the processing sequence into the trace display,
	 * so the set the tables describe stays as loaded.
	 */
	protected void updateShot()	{
				
		try	{
			workingSet.clear(false);
			shotId=navigation.getSelectedID();
			RefractionProject.getInstance().loadShot(workingSet,shotId,true);
			shotIdField.setText(Integer.toString(shotId));
			workingSet.sort(0,"Receiver","LineNumber","Receiver","PointNumber");
			patternModel.load();
			primaryTableModel.fireTableDataChanged();
			secondaryTableModel.fireTableDataChanged();
			// Runs after fireTableDataChanged, so the cell rectangle comes from the refreshed
			// table.
			scrollToSelectedRow();
			updateLineAndPoint();
			patternModel.describeSelection(selectionLabel);
			ensembleDisplay.setData(0,sequenceController.process(workingSet.copy()));
			ensembleDisplay.drawAll();
			ensembleDisplay.updateView();
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Both fields are set to "INVALID" first, so they keep that text when the shot is not in the
	 * project's shot filter or when the lookup throws. Otherwise the shot's row in the shot filter
	 * gives the LineNumber and PointNumber columns of the project shot table. The select and step
	 * methods parse these fields.
	 */
	protected void updateLineAndPoint()	{

		try	{
			int shotRow,lineColumn,pointColumn,lineNumber,pointNumber;
			DataTable dataTable;

			lineNumberField.setText("INVALID");
			pointNumberField.setText("INVALID");

			if(!RefractionProject.getInstance().getShotFilter().contains(shotId))	{
				return;
				}
			shotRow=RefractionProject.getInstance().getShotFilter().getRow(shotId);
			dataTable=RefractionProject.getInstance().getShotTable();
			lineColumn=dataTable.getColumnIndex("LineNumber");
			pointColumn=dataTable.getColumnIndex("PointNumber");
			lineNumber=dataTable.getInt(shotRow,lineColumn);
			pointNumber=dataTable.getInt(shotRow,pointColumn);
			lineNumberField.setText(Integer.toString(lineNumber));
			pointNumberField.setText(Integer.toString(pointNumber));
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * The found shot is selected only when its ID is positive. updateShot then reads the ID from
	 * navigation, so when no shot is found the previously selected shot is reloaded and shotId
	 * is overwritten.
	 */
	protected void selectByFields()	{

		try	{
			shotId=-9999;
			workingSet.clear(false);
			// Searches the project shot table using the line and point typed into the fields, not
			// the loaded traces.
			shotId=SurveyTools.findFirstShotOnLineOrPoint(
				RefractionProject.getInstance().getShotTable(),
				NumberParser.parseInt(lineNumberField,-9999,-999999999,99999999),
				NumberParser.parseInt(pointNumberField,-9999,-999999999,99999999)
				);
			if(shotId>0)	{
				navigation.selectById(shotId);
				}
			updateShot();
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Passes the direction and the parsed line and point fields to
	 * SurveyTools.findShotOnPointNearLine. As in selectByFields, a result of zero or less leaves
	 * navigation unchanged, and updateShot reloads whatever navigation holds.
	 */
	protected void stepLine(boolean forward)	{

		try	{
			shotId=-9999;
			workingSet.clear(false);
			shotId=SurveyTools.findShotOnPointNearLine(
				RefractionProject.getInstance().getShotTable(),forward,
				NumberParser.parseInt(lineNumberField,-9999,-999999999,99999999),
				NumberParser.parseInt(pointNumberField,-9999,-999999999,99999999)
				);
			if(shotId>0)	{
				navigation.selectById(shotId);
				}
			updateShot();
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * Same flow as stepLine, but the search is SurveyTools.findShotOnLineNearPoint.
	 */
	protected void stepPoint(boolean forward)	{

		try	{
			shotId=-9999;
			workingSet.clear(false);
			shotId=SurveyTools.findShotOnLineNearPoint(
				RefractionProject.getInstance().getShotTable(),forward,
				NumberParser.parseInt(lineNumberField,-9999,-999999999,99999999),
				NumberParser.parseInt(pointNumberField,-9999,-999999999,99999999)
				);
			if(shotId>0)	{
				navigation.selectById(shotId);
				}
			updateShot();
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}


	/**
	 * The row is always read from primaryTable, even when the event comes from secondaryTable.
	 * Events that are still adjusting, or that arrive during a programmatic scroll, are dropped.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)	{
		try	{
			if(e.getValueIsAdjusting()||suppressSelection)	{
				return;
				}
			int selectedRow=primaryTable.getTable().getSelectedRow();
			// With no row selected, JTable returns -1, and that value goes to the model unchanged.
			patternModel.setSelectedIndex(selectedRow);
			secondaryTableModel.fireTableDataChanged();
			scrollToSelectedRow();
			patternModel.describeSelection(selectionLabel);
			}
		catch(Exception ex)	{
			ErrorLogger.log(ex);
			}
		}

	@Override
	public void onItemSelected(PopupMenuButton source,String selectedText)	{
		}

	@Override
	public void setSelection(DataSet ds)	{
		}

	/**
	 * Only changes from the navigation widget reload the shot; events from any other sender are
	 * ignored here.
	 */
	@Override
	public void onChange(Object sender,Object selectedID)	{
		try	{
			if(navigation!=sender)	{
				return;
				}
			updateShot();	
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	/**
	 * The ID field and buttons move navigation and then call updateShot. The line and point
	 * buttons and fields go through the step or select methods, which set navigation themselves.
	 */
	@Override
	public void actionPerformed(ActionEvent e)	{
		try	{
			int val;

			if(e.getSource()==shotIdField)	{
				// Passes 1000 as the default and -999999..9999999 as the bounds for the typed shot
				// ID.
				val=NumberParser.parseInt(shotIdField,1000,-999999,9999999);
				navigation.selectById(val);
				updateShot();
				return;
				}

			if(e.getSource()==priorIdButton)	{
				navigation.goToPrevious();	
				updateShot();
				return;
				}
			if(e.getSource()==nextIdButton)	{
				navigation.goToNext();	
				updateShot();
				return;
				}

			if(e.getSource()==nextPointButton)	{
				stepPoint(true);
				return;
				}
			if(e.getSource()==priorPointButton)	{
				stepPoint(false);
				return;
				}

			if(e.getSource()==nextLineButton)	{
				stepLine(true);
				return;
				}
			if(e.getSource()==priorLineButton)	{
				stepLine(false);
				return;
				}

			if(e.getSource()==lineNumberField || e.getSource()==pointNumberField)	{
				selectByFields();
				return;
				}
			}
		catch(Exception ex)	{
			ErrorLogger.log(ex);
			}
		}

	@Override
	public void setSelectedBin(int index)	{
		}

	@Override
	public void setSelectedCmp(int row,int col)	{
		}

	@Override
	public void onReceiverDragged(double x,double y)	{
		}

	@Override
	public void onReceiverDropped(double x,double y)	{
		}

	@Override
	public void onShotDragged(double x,double y)	{
		}

	@Override
	public void onShotDropped(double x,double y)	{
		}

	@Override
	public void setActiveShotDepth(int shot,int keyIndex)	{
		}

	/**
	 * The argument is passed to navigation.selectById as an ID and the shot is reloaded.
	 */
	@Override
	public void setActiveShot(int shotIndex)	{
		try	{
			navigation.selectById(shotIndex);
			updateShot();
			}
		catch(Exception e)	{
			ErrorLogger.log(e);
			}
		}

	@Override
	public void setActiveReceiver(int receiver)	{
		}

	@Override
	public void itemStateChanged(ItemEvent event)	{
		}

	}
