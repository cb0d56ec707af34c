/*
 * Builds a fixed number of profile panes, each drawing its own DelayTimeSectionModel slot over a
 * GridLines layer, and stacks them top to bottom in a panel with no layout manager. The slots,
 * panes and gridLayers lists are filled together, so one index selects the same slot, pane and
 * grid. layoutComposites places the panes by hand and runs at construction, on every resize and
 * from setVisiblePanes.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Java2D.Geometry.GridLines;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget;
import com.BrasaLin.graphics.StrokePalette;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Vertical stack of profile panes, one per slot. Only the first visiblePanes panes are shown, each
 * at full width.
 */
public class StackedComposites extends JPanel implements ComponentListener{
	/**
	 * Writing this field directly takes effect only at the next layoutComposites call, while
	 * setVisiblePanes applies it at once.
	 */
	public int visiblePanes = 1;
	
	public ArrayList<DelayTimeSectionModel> slots = new ArrayList<DelayTimeSectionModel>();
	public ArrayList<Java2D_SimpleComposite> panes = new ArrayList<Java2D_SimpleComposite>();
	public ArrayList<GridLines> gridLayers = new ArrayList<GridLines>();
	
	public StackedComposites( int slotCount ){
		
		try{
			this.setLayout(null);
			
			for(int s=0; s<slotCount; s++){
				DelayTimeSectionModel slot = new DelayTimeSectionModel(null);
				slot.slotIndex = s;
				Java2D_SimpleComposite pane = new Java2D_SimpleComposite(false);
				GridLines gridLayer;
				
				gridLayers.add(new GridLines());
				gridLayer = gridLayers.get(s);
				pane.getWidget().addElement(slot, DelayTimeModelProfileWidget.InterpolatedProfileLayer.PROFILE_LAYER_ID);
				pane.getWidget().addElement(gridLayer, -9999);
				// Slot colours by index are 0 red, 1 blue, 2 magenta, 3 yellow and 4 cyan, with
				// black for slot 5 and beyond. The pane's y axis uses a lightened form of the same
				// colour.
				Color lc = Color.BLACK;
				if(s==0){
					lc = Color.RED;
				}
				if(s==1){
					lc = Color.BLUE;
				}
				if(s==2){
					lc =Color.MAGENTA;
				}
				if(s==3){
					lc = Color.YELLOW;
				}
				if(s==4){
					lc = Color.CYAN;
				}
				
				slot.lineColor = lc;
				pane.setYAxisColor(StrokePalette.lighten(lc));
				
				panes.add(pane);
				slots.add(slot);
				this.add(pane);
				
			}
			this.addComponentListener(this);
			// The panel has no size yet during construction, so the panes get zero width and
			// height here and receive their real bounds at the first resize event.
			layoutComposites();
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	public void setGridLinesVisible(boolean value){
		try{
			for(int c =0; c<gridLayers.size(); c++){
				// Only the horizontal grid line flag is switched, and each pane is asked to redraw
				// so the change shows.
				gridLayers.get(c).showHorizontal = value;
				panes.get(c).getWidget().requestRedraw();
			}
		}catch(Exception e){
			ErrorLogger.log(e);
		}
		
	}
	
	@Override
	public void componentHidden(ComponentEvent arg0) {
		
	}
	@Override
	public void componentMoved(ComponentEvent arg0) {
		
	}
	@Override
	public void componentResized(ComponentEvent arg0) {
		try{
			layoutComposites();
		}catch(Exception e){
			ErrorLogger.log(e);
		}
		
	}
	@Override
	public void componentShown(ComponentEvent arg0) {
		
	}
	public void layoutComposites(){
		try{
			int width = this.getSize().width;
			int height = this.getSize().height;
			
			// visiblePanes is clamped to the range 1 to the number of panes. Example: a height of
			// 601 with 3 shown panes gives 200 px each at y 0, 200 and 400. The leftover pixel at
			// the bottom stays empty.
			visiblePanes = Math.max(1,visiblePanes);
			visiblePanes = Math.min(visiblePanes, panes.size());
			int paneHeight = height/visiblePanes;
			
			int y=0;
			for(int i=0; i<panes.size(); i++){
				// Hidden panes keep their last bounds; only the shown panes are repositioned
				// below.
				panes.get(i).setVisible(i<visiblePanes);
			}
			
			for(int paneIndex=0; paneIndex<visiblePanes; paneIndex++){
				panes.get(paneIndex).setBounds(0, y, width, paneHeight);
				y+=paneHeight;
			}
		}catch(Exception e ){
			ErrorLogger.log(e);
		}
	}
	public void setVisiblePanes(int count){
		try{
		visiblePanes = count;
		layoutComposites();
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
}
