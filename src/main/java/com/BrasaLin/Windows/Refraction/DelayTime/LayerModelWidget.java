/*
 * Swing panel for browsing and editing a layered refraction model. The left side has tabs with a
 * model picker, action buttons, a layer tree and a drag-enabled map, and the right side shows an
 * overview map and a stack of profile sections. The constructor builds both sides, then fills the
 * model list and loads the selected model. A finished drag on the map reaches onChange, and
 * cycleProfile then computes the next profile slot in round-robin order. Clicks on the tree edit
 * Elevation or Velocity layers and save the model, while the Statics button runs a wizard that
 * writes a statics column and a history entry.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.util.NumberParser;
import com.BrasaLin.Windows.ASCII.AsciiImportWidget;
import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RubberBandHandler;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DatumStaticsModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeSectionModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ExportDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Layer;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerAttribute;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerLabel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ListPickerDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelBuilderDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelLayer;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelMapWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModifyModelDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Final;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Intermediate;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Name;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Shift;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RefractionModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.StackedComposites;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ValueAcceptor;
import com.BrasaLin.Windows.wizard.WizardDialog;
import com.BrasaLin.database.Database;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.refraction.ModificationInfo;
import com.BrasaLin.refraction.StaticsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * The instance registers itself as the listener for its own buttons, the plot-count combo, the
 * tree's mouse events, the model list's broadcaster, the map drag handler and the current model,
 * so each callback first filters by source.
 */
public class LayerModelWidget extends JSplitPane implements
		ActionBroadcaster.ChangeListener2, Broadcaster.BroadcastListener, WidgetDescriptor, ValueAcceptor,
		ActionListener, ItemListener, MouseListener, ChangeListener {
	/**
	 * Shared state for the statics wizard pages, created together with staticsDialog on the first
	 * computeStatics call. setModel clears both, so a new model gets a new wizard.
	 */
	DatumStaticsModel wizardState;
	/**
	 * Kept between runs so the wizard reopens with its earlier answers for the same model.
	 */
	WizardDialog staticsDialog;
	@Override
	public String getClassName() {
		// Returned as a literal, so it must be changed by hand if the class is moved or renamed.
		return "com.BrasaLin.Windows.Refraction.DelayTime.LayerModelWidget";
	}

	@Override
	public String getTitle() {
		return "IMW";
	}

	@Override
	public String getMenuTitle() {
		return "IMBW";
	}

	@Override
	public boolean isClosable() {
		// Fixed at false, so the widget always reports itself as not closable.
		return false;
	}
	 protected Java2D_SimpleComposite leftComposite;
	  protected Java2D_SimpleComposite rightComposite;
	  /**
	   * Built in createModelTreePanel with a placeholder model, so it is non-null before setModel
	   * runs. setModel and acceptValue replace its tree model.
	   */
	  protected JTree layerTree;

	  /**
	   * Null until the first setModel call, which closes the previous model before replacing it.
	   */
	  RefractionModel model;
	  ModelTreeModel treeModel;
		protected ModelMapWidget mapWidget=new ModelMapWidget(true, false);
		protected ModelMapWidget overviewMapWidget=new ModelMapWidget(false, true);

		/**
		 * Records the drag start and current world coordinates that cycleProfile reads, along with
		 * the dragging and shortDrag flags that onChange checks.
		 */
		protected RubberBandHandler mapEventHandler=new RubberBandHandler();
		/**
		 * createMapPanel assigns a new StackedComposites(4) to this field during construction, so
		 * every later use sees that instance rather than this one.
		 */
		protected StackedComposites profileStack=new StackedComposites(3);
		
		protected JButton newModelButton;
		protected ComboStringListWrapper modelNameList=new ComboStringListWrapper();
		// While true, selection events from the model list are ignored
		protected boolean populatingList=true;
		JScrollPane treeScrollPane;


		
		
		JButton importAsciiButton;
		JButton staticsButton;
		JButton exportButton;
		JButton clearPolygonButton;
		
		protected JButton computeStaticsButton;
	  protected ButtonGroup elevationGroup=new ButtonGroup();
	  protected JRadioButton fixedElevationButton=new JRadioButton("Fixed elevation");
	  protected JRadioButton fixedDepthButton=new JRadioButton("Fixed depth");
	  protected JRadioButton fixedVelocityButton=new JRadioButton("Fixed velocity");
	  protected JLabel statusLabel=new JLabel(" ");
	  protected JTextField staticsNameField=new JTextField("Tomo3D");
	  protected JTextField fixedDepthField=new JTextField("400");
	  protected JTextField fixedVelocityField=new JTextField("5000");
	  protected JTextField fixedElevationField=new JTextField("-200");
	  protected JTextField finalDatumField=new JTextField("2000");
	  protected JTextField replacementVelocityField=new JTextField("10000");
	  protected JCheckBox forceZeroMeanBox=new JCheckBox("Force statics to be zero mean");

	  protected JCheckBox residualCorrectionBox=new JCheckBox("Apply residual correction");
	  protected JTextField residualMultiplierField=new JTextField("1");

	  protected JCheckBox stackPickCorrectionBox=new JCheckBox("Apply stack pick correction");
	  protected JTextField stackPickMultiplierField=new JTextField("0.5");
	  
	  /**
	   * The inverse-fourth button's state is passed to computeGrid as a boolean, so the second
	   * radio button is the only choice that matters. Inverse fourth starts selected.
	   */
	  protected JRadioButton inverseSquareButton=new JRadioButton("Inverse square");
	  protected JRadioButton inverseFourthButton=new JRadioButton("Inverse fourth");
	  protected ButtonGroup interpolationGroup=new ButtonGroup();
	  protected JTextField interpolationRadiusField=new JTextField("100");

	  // Controls for profiles
	  protected int maxPlotCount=4;
	  /**
	   * Slot that the next finished drag fills. With the combo at index 1 (two plots), successive
	   * drags fill slots 0, 1, 0, 1 and so on.
	   */
	  protected int visiblePlotIndex=0;
	  protected JComboBox<String> plotCountCombo=new JComboBox<String>();
	  protected JCheckBox showGridLinesBox=new JCheckBox("Show horizontal grid lines");

	  public LayerModelWidget(){
		  super(JSplitPane.HORIZONTAL_SPLIT);
		  try{
			  // The map panel must be built first because it replaces profileStack. The model
			  // panel then sets the combo to index 2 before the last line reads it.
			  JComponent upper=createMapPanel();
			  JComponent lower=createModelPanel();
			  this.setRightComponent(upper);
			  this.setLeftComponent(lower);

			  Broadcaster.getInstance().addListener(this);
			  // The list must be filled before the next call because loadModelFromSettings reads
			  // its selection. reloadModelList also clears populatingList at this point.
			  this.reloadModelList();
			  loadModelFromSettings();
			  // The combo starts at index 2, so three panes are shown at first.
			  profileStack.setVisiblePanes(plotCountCombo.getSelectedIndex()+1);
		  }	  catch(Exception ee){
			  ErrorLogger.log(ee);
		  }
	  }
		/**
		 * Asks the window host to open the ASCII import widget. Failures are logged here, so none
		 * reach the caller despite the throws clause.
		 */
		protected void openAsciiImport() throws Exception{
			try{
				AppContext.getInstance().getWindowHost().openWidget(AsciiImportWidget.class.getName(), "ASCII", "ASCII import", false);
			}	catch(Exception ee){
				ErrorLogger.log(ee);
			}

		}
		/**
		 * A null or empty selection leaves the current model in place. Any other name builds a new
		 * RefractionModel, and because setModel compares references, that new instance always
		 * replaces the current one, even when the names match.
		 */
		protected void loadModelFromSettings(){
			try{
				String name=modelNameList.getSelectedString();
				if(name==null){
					return;
				}
				if(name.length()<1){
					return;
				}
				RefractionModel testModel=new RefractionModel(name);
				setModel(testModel);

			}	catch(Exception ee){
				ErrorLogger.log(ee);
			}
		}
		
		/**
		 * Recomputes every profile slot, hidden ones included, against the current model using the
		 * endpoints each slot already stores. Tree edits call this so all profiles reflect the
		 * change.
		 */
		protected void updateLayers(){
			try{
				int nSections=profileStack.slots.size();
			
			// cycleProfile parses the same field with the same arguments, so both paths grid with
			// the same radius.
			double radius=NumberParser.parseDouble(interpolationRadiusField, 100.0, 1.0, 10000.0);
			for(int i=0;i<nSections;i++){
				 DelayTimeSectionModel section=profileStack.slots.get(i);
				 section.computeGrid(model, section.originX, section.originY, section.endX, section.endY, 
						 this.inverseFourthButton.isSelected(), radius);
				 profileStack.panes.get(i).getWidget().refresh();
			}
			} catch(Exception ee){
				ErrorLogger.log(ee);
			}

		}
		/**
		 * Fills one slot with the section from the drag start to the drag end point, then advances
		 * the index. The index is wrapped to 0 when it passes the last visible slot, so only
		 * visible panes are reused.
		 */
		protected void cycleProfile(){
			try{
			// Raises a negative index up to 0.
			while(visiblePlotIndex<0){
				visiblePlotIndex++;
			}
			if(visiblePlotIndex>this.plotCountCombo.getSelectedIndex()){
				visiblePlotIndex=0;
			}
			 DelayTimeSectionModel section=profileStack.slots.get(visiblePlotIndex);
		double radius=NumberParser.parseDouble(interpolationRadiusField, 100.0, 1.0, 10000.0);

			 section.computeGrid(model, mapEventHandler.startWorldX, mapEventHandler.startWorldY,
					 mapEventHandler.currentWorldX, mapEventHandler.currentWorldY, 
					 this.inverseFourthButton.isSelected(), radius);
			 profileStack.panes.get(visiblePlotIndex).getWidget().refresh();
			 // Updates the map overlays so the new section line appears before the map is
			 // repainted below.
			 refreshProfiles();
			 visiblePlotIndex++;
			 mapWidget.plot.getWidget().repaint();
			} catch(Exception ee){
				ErrorLogger.log(ee);
			}

		}
		
	/**
	 * Selections in the model list are ignored while populatingList is set, and otherwise load the
	 * chosen model. Events from the drag handler are acted on only once dragging has ended and the
	 * drag was not flagged short.
	 */
	public void onChange(Object source, Object payload) {
		try{
			if(source==modelNameList){
				if(populatingList==true){
					return;
				}
				loadModelFromSettings();
			}
			// A model-list event also reaches this check and returns here, because its source is
			// not the drag handler.
			if(source!=mapEventHandler){
				return;
			}
			if(mapEventHandler.dragging==true){
				// Dragging in progress
				return;
			}

			// A short drag, such as a plain click, falls through without drawing a profile.
			if(mapEventHandler.shortDrag==false){
				cycleProfile();
				return;
			}
			return;
			}	catch(Exception ee){
				ErrorLogger.log(ee);
			}

	}

	// ----------------- Load Model ------------------////
	  void loadSelectedModel(){
		  try{
			  ListPickerDialog dialog=new ListPickerDialog(null, "Select Model");
			  String selectedModel=AppContext.getInstance().selectedListItem;
				  //
				  // Load the selected model
				  //
				  if(RefractionModel.modelExists(selectedModel)){
					  RefractionModel testModel=new RefractionModel(selectedModel);
					  setModel(testModel);
				  }
		  } catch(Exception ee){
			  ErrorLogger.log(ee);
		  }

	  }

	  /**
	   * Passing the current instance does nothing. Otherwise the old model is closed, the statics
	   * wizard is discarded, and the tree and both maps are switched to the new model. This needs
	   * layerTree, so it must not run before createModelTreePanel.
	   */
	  protected void setModel( RefractionModel newModel){
		  try{
		  if(newModel==model){
			  return;
		  }
		  if(model!=null){
			  model.close();
		  }
		  staticsDialog=null;
		  wizardState=null;
		  model=newModel;
		  treeModel=new ModelTreeModel(model);
		  // Selects index 0 on the new model before the views are attached.
		  model.setSelection(0, true);
			model.addModelListener(this);
			layerTree.setModel(treeModel);
			mapWidget.setModel(newModel);
			overviewMapWidget.setModel(newModel);
		  }	catch(Exception ee){
			  ErrorLogger.log(ee);
		  }

	  }
	// ----------------- Create Model ------------------////
	  protected void newModel(){
		try{
			ModelBuilderDialog builder=new ModelBuilderDialog();
			builder.open();
			if(builder.isAccepted()){
				RefractionModel newModel=new RefractionModel(builder.getModelName());
				this.reloadModelList();
				this.populatingList=true;
				modelNameList.selectItem(newModel.getModelName());
				this.populatingList=false;
				this.setModel(newModel);
			}
		} catch(Exception ee){
			ErrorLogger.log(ee);
		}
	}


	@Override
	public void stateChanged(ChangeEvent e) {
	}
	
	/**
	 * Passes the first selected-index-plus-one slots to the map as overlays. For example, combo
	 * index 2 sends slots 0, 1 and 2.
	 */
	protected void refreshProfiles(){
		try{
		ArrayList<DelayTimeSectionModel> models=new 
				ArrayList<DelayTimeSectionModel>();
		for(int i=0;i<=this.plotCountCombo.getSelectedIndex();i++){
			models.add(this.profileStack.slots.get(i));
		}
		mapWidget.setOverlays(models);
		} catch(Exception ee){
			ErrorLogger.log(ee);
		}
	}
	/**
	 * Changing the plot count restarts the round-robin at slot 0 and shows that many panes.
	 * JComboBox fires one event for the item that loses selection and one for the item that gains
	 * it, so this runs twice per change, and both runs read the same selected index.
	 */
	@Override
	public void itemStateChanged(ItemEvent arg0) {
	try{
		if(arg0.getSource()!=this.plotCountCombo){
			return;
		}
		visiblePlotIndex=0;
		profileStack.setVisiblePanes(plotCountCombo.getSelectedIndex()+1);
		refreshProfiles();
		return;
		} catch(Exception ee){
			ErrorLogger.log(ee);
		}
	}

	/**
	 * Returns null after logging if the project lookup throws, so callers must allow for null.
	 */
	protected Database getDatabase(){
		try{
			return RefractionProject.getInstance().getGeometryDatabase();
		} catch(Exception ee){
			ErrorLogger.log(ee);
			return null;
		}
	}

     /**
      * Only ProjectPolygonModified is handled, and both maps redraw for it. The Clear Polygon
      * button in this widget sends that event too.
      */
     public void onBroadcast(Broadcaster.BroadcastEvent event, Object source, Object payload){
       try{
         if(event==Broadcaster.BroadcastEvent.ProjectPolygonModified){
        	mapWidget.redraw();
        	overviewMapWidget.redraw();
         }
       }  catch(Exception ee){
         ErrorLogger.log(ee);
       }
     }

	/**
	 * Only the New model branch returns early. The other checks each compare against a different
	 * source, so at most one of them matches.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try{
		if(e.getSource()==this.newModelButton){
			newModel();
			return;
		}
		if(e.getSource()==this.importAsciiButton){
			openAsciiImport();
		}
		if(e.getSource()==staticsButton){
			computeStatics();
		}
		if(e.getSource()==this.clearPolygonButton){
			// The cleared polygon is saved and then broadcast, so every listener, this widget
			// included, redraws.
			RefractionProject.getInstance().getPolygon().clear();
			RefractionProject.getInstance().savePolygon();
			Broadcaster.broadcast(Broadcaster.BroadcastEvent.ProjectPolygonModified, this, null);
		}
		if(e.getSource()==this.showGridLinesBox){
			this.profileStack.setGridLinesVisible(this.showGridLinesBox.isSelected());
		}
		if(e.getSource()==exportButton){
			ExportDialog dialog=new ExportDialog(model);
			dialog.showDialog();
			// A cancelled export leaves the model unchanged.
			if(dialog.isConfirmed()==false){
				return;
			}
			// computeOutputText is passed as the source column and getOutputText as the
			// destination column.
			String sourceColumn=dialog.computeOutputText();
			String destinationColumn=dialog.getOutputText();
			this.model.acceptValue(sourceColumn, destinationColumn);
		}
		} catch(Exception ee){
			ErrorLogger.log(ee);
		}

		
	}

	/**
	 * Returns null after logging if building fails, which leaves that side of the split empty.
	 */
	protected JComponent createModelPanel() {
	  try{
	    JTabbedPane pane=new JTabbedPane();
	    pane.addTab("Model", createModelTreePanel());
	    pane.addTab("Profile", createInterpolationPanel());

	    return pane;
	  }	catch(Exception ee){
	    ErrorLogger.log(ee);
	    return null;
	  }
	}
	  protected JComponent createMapPanel() {
		  try{
		    JTabbedPane pane=new JTabbedPane();
		    pane.addTab("Map view", this.overviewMapWidget);
		    this.overviewMapWidget.plot.getWidget().resetView();
		    int oldCount;
		    // now add composite columns (to hold section profiles)
		    oldCount=0;
		    // Replaces the field's earlier instance. Every later read of profileStack, including
		    // the constructor's setVisiblePanes call, depends on this assignment.
		    profileStack=new StackedComposites(4);
		    pane.addTab("Profile", profileStack);

		    return pane;
		  }	catch(Exception ee){
		    ErrorLogger.log(ee);
		    return null;
		  }
		}
	  /**
	   * Builds the statics option form. The three intermediate-datum radio buttons share one group
	   * with Fixed elevation selected, and each text field's enabled state is set once here from
	   * its button.
	   */
	  protected JComponent createStaticsPanel(){
		  try{
		  LinearLayoutWidget panel=LinearLayoutWidget.create(0, null);
		  GridLayoutWidget group;

		  group=panel.addGrid(3, "Intermediate datum options", 0);
		  int row=0;
		  elevationGroup.add(this.fixedElevationButton);
		  elevationGroup.add(this.fixedDepthButton);
		  elevationGroup.add(this.fixedVelocityButton);
			this.fixedElevationButton.setSelected(true);
			this.fixedElevationButton.addActionListener(this);
			this.fixedDepthButton.addActionListener(this);
			this.fixedVelocityButton.addActionListener(this);
		  group.addRow(row++, this.fixedElevationButton, fixedElevationField);
		  group.addRow(row++, this.fixedDepthButton, fixedDepthField);
		  group.addRow(row++, this.fixedVelocityButton, fixedVelocityField);
		  fixedElevationField.setEnabled(fixedElevationButton.isSelected());
		  fixedDepthField.setEnabled(fixedDepthButton.isSelected());
		  fixedVelocityField.setEnabled(fixedVelocityButton.isSelected());

		  group=panel.addGrid( 0, "Final datum options", 0);
		  row=0;

		  group.addRow(row++, new JLabel("Final datum"), finalDatumField);
		  group.addRow(row++, new JLabel("Replacement velocity"), this.replacementVelocityField);

		  String text="<HTML><font color=\"blue\">Residual terms are computed during batch update </font></HTML>";

		  LinearLayoutWidget residualPanel=panel.addVerticalPanel(0, "Residual correction options", 0);
		  residualPanel.addComponent(new JLabel(text, JLabel.CENTER), 0);
		  residualPanel.addComponent(this.residualCorrectionBox, 0);
		  residualCorrectionBox.setSelected(true);
		  residualPanel.addLabeled(new JLabel("Residual multiplier"), 0, residualMultiplierField, 10);

		  text="<HTML><font color=\"blue\">Stack picks are made in the tomo stacks display</font></HTML>";
		  
		  residualPanel=panel.addVerticalPanel(0, "Residual correction options", 0);
		  residualPanel.addComponent(new JLabel(text, JLabel.CENTER), 0);
		  residualPanel.addComponent(this.stackPickCorrectionBox, 0);
		  stackPickCorrectionBox.setSelected(false);
		  residualPanel.addLabeled(new JLabel("Stack pick multiplier"), 0, this.stackPickMultiplierField, 10);

		  
		  
		  panel.addLabeled(new JLabel("Statics name"), 0, this.staticsNameField, 10);
		  panel.addComponent(this.forceZeroMeanBox,  0);

		  computeStaticsButton=panel.addButton("Compute statics", this, 0);
		  panel.addComponent(this.statusLabel, 0);
		  panel.addSpacing(10);

		  return panel;
		  } catch(Exception ee){
			  ErrorLogger.log(ee);
			  return null;
		  }
	  }
	  /**
	   * Builds the Profile tab with the plot-count combo, the grid-line toggle and the
	   * interpolation settings.
	   */
	  protected JComponent createInterpolationPanel(){
		try{
		JPanel panel=new JPanel();
		panel.setLayout(new BorderLayout());
		  LinearLayoutWidget widget=new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);
		    for(int i=1;i<=this.maxPlotCount;i++){
		    	String text=Integer.toString(i)+ " plots visible";
		    	plotCountCombo.addItem(text);
		    }
		    // The item listener is added after this call, so selecting the default index does not
		    // trigger itemStateChanged before profileStack is configured.
		    plotCountCombo.setSelectedIndex(2);
		    plotCountCombo.addItemListener(this);
			widget.addComponent(this.plotCountCombo, 0);
			widget.addComponent(this.showGridLinesBox,0);
			showGridLinesBox.setSelected(true);
			showGridLinesBox.addActionListener(this);
			GridLayoutWidget group=widget.addGrid(3, "Interpolation options", 0);
			int row=0;
			group.addRow(row++, inverseSquareButton, inverseFourthButton);
			group.addRow(row++, new JLabel("Interpolation radius"), interpolationRadiusField);
			interpolationGroup.add(inverseSquareButton);
			interpolationGroup.add(inverseFourthButton);
			inverseFourthButton.setSelected(true);
			

			LayoutHelper.applyLayout(widget, -2, null, true);
			panel.add(widget,BorderLayout.NORTH);
		return panel;
		}	catch(Exception ee){
			ErrorLogger.log(ee);
		}
		return null;

	}
  /**
   * The top half holds the model picker, buttons, hint labels and the layer tree, and the bottom
   * half holds mapWidget.
   */
  protected JComponent createModelTreePanel(){
	try{
	  JSplitPane pane=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	  LinearLayoutWidget modelPanel=LinearLayoutWidget.create(0, null);
	  LinearLayoutWidget group=modelPanel.addHorizontalLayout(0, "Select model", 0);
	 
	  group.addComponent(this.modelNameList, 10);
	  	modelNameList.getBroadcaster().addListener(this);
	  	newModelButton=group.addButton("New model",  this, 0);
	  	
	  	LinearLayoutWidget row=LinearLayoutWidget.createHorizontal(0, null);
	  	importAsciiButton=row.addButton("Import ASCII",  this, 1);
	  	staticsButton=row.addButton("Statics", this, 1);
	  	this.exportButton=row.addButton("Export", this,  1);
	  	clearPolygonButton=row.addButton("Clear Polygon", this,  0);
	  	modelPanel.addComponent(row,  0);
	  	
            JLabel label =new JLabel("Left-click and drag on map to display profiles", JLabel.LEFT);
            label.setForeground(Color.blue);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            modelPanel.addComponent(label, 0);


            label =new JLabel("Left-click on tree to modify Elevation or Velocity", JLabel.LEFT);
            label.setForeground(Color.blue);
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            modelPanel.addComponent(label, 0);



      // A placeholder empty model lets the tree render before any real model is loaded.
      RefractionModel testModel=new RefractionModel();
	  ModelTreeModel testTreeModel=new ModelTreeModel(testModel);
      layerTree=new JTree();
      layerTree.setModel(testTreeModel);
      layerTree.addMouseListener(this);
      treeScrollPane=new JScrollPane(layerTree);
      modelPanel.addComponent(treeScrollPane, 10);

      pane.setTopComponent(modelPanel);
      pane.setBottomComponent(this.mapWidget);
      pane.setOneTouchExpandable(true);
      pane.setDividerLocation(.5);
      mapWidget.plot.getWidget().resetView();
      // The drag handler is attached to the plot, and this widget listens to it so finished drags
      // reach onChange.
      mapWidget.plot.getWidget().addEventHandler(mapEventHandler);
      mapEventHandler.addListener(this);
      return pane;
	}	catch(Exception ee){
		ErrorLogger.log(ee);
		return null;
	}
  }
  
  /**
   * The flag is raised only around setItems, so the selection changes caused by refilling the list
   * are ignored by onChange.
   */
  protected void reloadModelList(){
	 try{
		populatingList=true;
		ArrayList<String> modelNames=RefractionModel.listModels();
		this.modelNameList.setItems(modelNames);
		populatingList=false;
	}	catch(Exception ee){
		ErrorLogger.log(ee);
	}
  }

  /**
   * Resolves the clicked row to a layer, either directly or through a LayerLabel, and ignores
   * other nodes and any layer that is neither Elevation nor Velocity. A confirmed dialog then
   * applies the edit, repaints both maps, recomputes every profile and saves the model under its
   * own name.
   */
  @Override
  public void mouseClicked(MouseEvent e) {
		try{
			Point globalLocation=e.getLocationOnScreen();
			Point p=e.getPoint();
			ModelLayer layer=null;
			// getClosestPathForLocation returns the nearest row even when the click falls outside
			// every row.
			TreePath path=this.layerTree.getClosestPathForLocation(p.x, p.y);
			Object o=path.getLastPathComponent();
			if(o==null){
				return;
			}

			if(o instanceof ModelLayer){
				layer=(ModelLayer)o;
			}
			if(o instanceof LayerLabel){
				LayerLabel label=(LayerLabel)o;
				layer=label.getLayer();
			}
			if(layer==null){
				return;
			}
			if(layer.getDataType()!=LayerAttribute.Elevation
					&& layer.getDataType()!=LayerAttribute.Velocity
					){
				return;
			}
			ModifyModelDialog dialog=new ModifyModelDialog(layer, model);
			dialog.showDialog();
			if(dialog.getConfirmed()==false){
				return;
			}
			double minThickness=dialog.getScale();
			Layer spec=layer.getModelSpec();
			ModificationInfo info=dialog.getSettings();
			// The dialog's scale value is passed as the minimum thickness for the modification.
			model.applyLayerModification(info, spec, layer, minThickness);
			overviewMapWidget.plot.repaint();
			mapWidget.plot.repaint();
			// Runs after the edit so the profiles are gridded from the modified model.
			updateLayers();
			model.saveAs(model.getModelName(), true);
			
		} catch(Exception ee){
			ErrorLogger.log(ee);
		}
		
	}
	@Override
	public void mousePressed(MouseEvent e) {
	}
	@Override
	public void mouseReleased(MouseEvent e) {
	}
	@Override
	public void mouseEntered(MouseEvent e) {
	}
	@Override
	public void mouseExited(MouseEvent e) {
	}
	/**
	 * Reinstalls the current tree model so the tree rebuilds, then expands rows by index up to the
	 * row count read before the loop.
	 */
	@Override
	public void acceptValue(Object source, String context) {
	  try{
		  int rowCount;
		  layerTree.setModel(treeModel);
		  rowCount=layerTree.getRowCount();

		  for(int i=0;i<rowCount;i++){
			  layerTree.expandRow(i);
		  }

	  }	catch(Exception ee){
		  ErrorLogger.log(ee);
	  }
	}

  
  /**
   * The first call for a model builds a four-page wizard whose pages share one DatumStaticsModel.
   * Later calls reuse the dialog and reload the elevation and velocity tables into that shared
   * state so the wizard sees current model data.
   */
  protected void computeStatics(){
	  try{
		  if(this.staticsDialog==null){
			  wizardState=new DatumStaticsModel(this.model);
			  ArrayList< WizardDialog.Page> pages=new ArrayList<  WizardDialog.Page>();
			  Page_IMB_Static_Name namePage=new 
					  Page_IMB_Static_Name(wizardState)
					  ;
			  Page_IMB_Static_Intermediate methodPage=new 
					  Page_IMB_Static_Intermediate(wizardState)
					  ;
			  Page_IMB_Static_Final followPage=new
					  Page_IMB_Static_Final(wizardState)
					  ;
			  Page_IMB_Static_Shift shiftPage=new 
					  Page_IMB_Static_Shift(wizardState)
					  ;
			  pages.add(new WizardDialog.Page(namePage, "Name of statics column", "name"));
			  pages.add(new WizardDialog.Page(methodPage, "Intermediate datum", "method"));
			  pages.add(new WizardDialog.Page(followPage, "Final datum", "followup"));
			  pages.add(new WizardDialog.Page(shiftPage, "Optional bulk time shift", "shift"));
			  staticsDialog=new WizardDialog(pages, "Statics computation", 600, 550);
		  } else{
			  wizardState.loadElevationTable();
			  wizardState.loadVelocityTable();
		  }
		  staticsDialog.start();
		  // If the wizard is not completed, nothing is computed or written to the history.
		  if(staticsDialog.completed){
			 wizardState.computeStatics();
			 // Both maps are given the same model again so they pick up the new statics column.
			 this.overviewMapWidget.setModel(model);
			 this.mapWidget.setModel(model);
			 // The statics column name is passed as both arguments of acceptValue.
			 model.acceptValue(
					 wizardState.staticsColumnName,
					 wizardState.staticsColumnName
					 );
			 // The log block opened by addHeading is closed by commit below. Any lines written
			 // between them belong to this run.
			 RefractionProject.getInstance().getDelayTimeModel().getHistory().addHeading("Compute statics IMB: "+wizardState.staticsColumnName);
			 RefractionProject.getInstance().getDelayTimeModel().getHistory().addLine(wizardState.getIntermediateDatumDescription());
			 RefractionProject.getInstance().getDelayTimeModel().getHistory().addLine(wizardState.getFinalDatumDescription());
			 RefractionProject.getInstance().getDelayTimeModel().getHistory().addLine(wizardState.getReplacementVelocityDescription());
			 // Only the ZeroMean and TieToAnother shift modes add a line to the history. Any other
			 // mode leaves just the three description lines.
			 if(wizardState.shiftMode==StaticsModel.ShiftMode.ZeroMean){
				 RefractionProject.getInstance().getDelayTimeModel().getHistory().addLine("STATICS FORCED TO BE ZERO-MEAN");
			 }
			 if(wizardState.shiftMode==StaticsModel.ShiftMode.TieToAnother){
				 RefractionProject.getInstance().getDelayTimeModel().getHistory().addLine("STATICS TIED TO "+ wizardState.tieDatumName);
			 }
			 RefractionProject.getInstance().getDelayTimeModel().getHistory().commit();
		  }
	  } catch(Exception ee){
		  ErrorLogger.log(ee);
	  }
  }
}
