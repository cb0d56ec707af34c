/*
 * Holds the first-break picker's settings and runs its edits. It maps keys and modifier
 * combinations to picker actions, saves them to an XML options file, and exposes them as an
 * editable table. It also turns cursor keys, left clicks, rubber-band polygons and pen strokes
 * into pick edits on a gather's trace headers. Every handler stores the current and reference
 * gathers in shared fields, sizes the work arrays, records the cursor, then calls prepareTraces to
 * build an offset-sorted list of pickable traces and find the ones nearest the cursor. After
 * dispatching the action, most edits call finishPicking, which copies changed picks to the
 * reference gather, rebuilds the delay histogram and commits the picks to the session store.
 */
package com.BrasaLin.survey;

import com.PecosCore.Data.picks.session.PickDataSession;
import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.ensemble.Trace;
import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.XmlUtil;
import com.BrasaLin.Ensemble.TraceEventProcessor;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_PositionPredictor;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickConsumer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorTrackHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragLine;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MultiLineSegments;
import com.BrasaLin.Windows.Refraction.Picking.TraceOperationDialog;
import com.BrasaLin.refraction.StaticCorrector;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single object serves as the settings holder, the picking engine and the table model, so table
 * row r is the binding at r - rowOffset in the bindings list.
 */
public class PickerKeyBindings extends AbstractTableModel {
	


	/**
	 * Listeners registered here are told about settings changes by applySettings, with this object
	 * as the source and a null argument.
	 */
	protected ActionBroadcaster settings=new ActionBroadcaster();
	public ActionBroadcaster getSettings(){return settings;}
	
	/**
	 * Reads options/picker.xml if it exists; if the file is missing, the defaults set in the
	 * constructor stay. Each section is optional, and a bad value in one section is printed and
	 * skipped without stopping the others.
	 */
	public void loadSettings(){
		try{
			String fileName=AppContext.getInstance().getFolder("options")+"/picker.xml";
			if(!FileUtils.exists(fileName))
				return;
			// Takes the document's first child as the root, which is the ParameterTree element
			// that saveSettings writes.
			Element items=(Element)XmlUtil.readDocument(fileName).getFirstChild();
			
			Element clickMode=XmlUtil.getChild(items, "LeftClick", false);
			if(clickMode!=null){
				String valueString=clickMode.getAttribute("Action");
				// PickerMode.valueOf throws on an unknown or empty name; the catch keeps mouseMode
				// at its current value, AddRight by default.
				try{mouseMode=PickerMode.valueOf(valueString);}
				catch(Exception e)
				{e.printStackTrace();}
			}

			Element snap=XmlUtil.getChild(items, "ControlPointSnap", false);
			if(snap!=null){
				String valueString=snap.getAttribute("Snap");
				// Boolean.parseBoolean never throws; any text other than "true" in any letter
				// case, including an absent attribute, gives false.
				try{snapToControlPoint=Boolean.parseBoolean(valueString);}
				catch(Exception e)
				{e.printStackTrace();}
			}

			Element hidden=XmlUtil.getChild(items, "PickHiddenTraces", false);
			if(hidden!=null){
				String valueString=hidden.getAttribute("PickHidden");
				try{pickHiddenTraces=Boolean.parseBoolean(valueString);}
				catch(Exception e)
				{e.printStackTrace();}
			}
			
			Element keys=XmlUtil.getChild(items, "Keys", false);
			// The raw double cast turns the returned list into an Element list without a type
			// check.
			ArrayList<Element> keyNodes=(ArrayList<Element>)(ArrayList)XmlUtil.getChildElements(keys, "Key");
			for(Element item:keyNodes){
				String name=item.getAttribute("Name");
				String shiftString=item.getAttribute("Shift");
				String mainString=item.getAttribute("Main");
				String controlString=item.getAttribute("Control");
				// Keys are matched by display name, ignoring case; a name in the file that no
				// binding carries is skipped, so the file can change bindings but never add keys.
				KeyBinding binding=this.findBindingByName(name);
				if(binding!=null){
					try{
						// The three assignments run in order: if Shift holds an invalid name, the
						// main action is already updated, while the shift and control actions keep
						// their old values.
						binding.mainAction=PickerAction.valueOf(mainString);
						binding.shiftAction=PickerAction.valueOf(shiftString);
						binding.controlAction=PickerAction.valueOf(controlString);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}

	/**
	 * Rewrites the whole file from current state: mouse mode, snap flag, hidden-trace flag, and
	 * every binding with all three of its actions. Errors are logged and the file is left as the
	 * writer left it.
	 */
	public void saveSettings(){
		try{
			String fileName=AppContext.getInstance().getFolder("options")+"/picker.xml";
			Document document=XmlUtil.newDocument();
			Element root=document.createElement("ParameterTree");
			document.appendChild(root);

			Element clickMode=root.getOwnerDocument().createElement("LeftClick");
			root.appendChild(clickMode);
			clickMode.setAttribute("Action", mouseMode.name());

			Element snap=root.getOwnerDocument().createElement("ControlPointSnap");
			root.appendChild(snap);
			snap.setAttribute("Snap", Boolean.toString(snapToControlPoint));

			Element hidden=root.getOwnerDocument().createElement("PickHiddenTraces");
			root.appendChild(hidden);
			hidden.setAttribute("PickHidden", Boolean.toString(pickHiddenTraces));

			Element keys=root.getOwnerDocument().createElement("Keys");
			root.appendChild(keys);
			// Key elements are written in bindings order, which is also the table row order.
			for(KeyBinding binding:bindings){
				Element child=root.getOwnerDocument().createElement("Key");
				child.setAttribute("Name", binding.keyName);
				child.setAttribute("Main", binding.mainAction.name());
				child.setAttribute("Shift", binding.shiftAction.name());
				child.setAttribute("Control", binding.controlAction.name());
				keys.appendChild(child);
			}
			XmlUtil.writeDocument(document, fileName);

		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
	}


	/**
	 * Persists first, then notifies listeners. An exception in either step is logged.
	 */
	public void applySettings(){
		try{
			saveSettings();
			this.getSettings().notifyListeners(this, null);
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	


	/**
	 * Lazily created by getInstance; the constructor is protected so callers share one set of
	 * bindings.
	 */
	protected static PickerKeyBindings instance=null;
	/**
	 * Creates 35 bindings in a fixed order: Space, A to Z, the four arrows, then comma, period,
	 * semicolon and slash. Each starts with all actions Off.
	 */
	protected PickerKeyBindings(){
		try{
			addBinding(KeyEvent.VK_SPACE, "Space");
			// A null name makes KeyBinding derive the name from KeyEvent.getKeyText, and
			// loadSettings later matches on that name.
			for(int j=KeyEvent.VK_A;j<=KeyEvent.VK_Z;j++)
				addBinding(j, (String)null);
			addBinding(KeyEvent.VK_LEFT, (String)null); 
			addBinding(KeyEvent.VK_RIGHT, (String)null); 
			addBinding(KeyEvent.VK_UP, (String)null); 
			addBinding(KeyEvent.VK_DOWN, (String)null); 
			addBinding(KeyEvent.VK_COMMA, (String)null); 
			addBinding(KeyEvent.VK_PERIOD, (String)null); 
			addBinding(KeyEvent.VK_SEMICOLON, (String)null); 
			addBinding(KeyEvent.VK_SLASH, (String)null); 
			

			//	Default key actions
			this.setMainAction(KeyEvent.VK_RIGHT, PickerAction.NextGroup);	
			this.setMainAction(KeyEvent.VK_LEFT, PickerAction.PriorGroup);	
			
			// Space and A repeat the arrow keys' group navigation; D and S add and kill picks to
			// the right of the cursor. Shift and control actions stay Off by default.
			this.setMainAction(KeyEvent.VK_SPACE, PickerAction.NextGroup);	
			this.setMainAction(KeyEvent.VK_A, PickerAction.PriorGroup);	
			this.setMainAction(KeyEvent.VK_D, PickerAction.AddRight);	
			this.setMainAction(KeyEvent.VK_S, PickerAction.KillRight);					

			// Runs after the defaults so that saved bindings override them.
			this.loadSettings();

			
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}

	/**
	 * Creates the shared instance on the first call. The constructor logs its own errors, so the
	 * null return only covers a throw from outside its try block.
	 */
	public static PickerKeyBindings getInstance(){
		try{
			if(instance==null)
				instance=new PickerKeyBindings();
			return instance;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Name of the trace header that holds user picks; prepareTraces rejects a gather that lacks
	 * it.
	 */
	public String userHeaderKey="FBP_User";
	/**
	 * Passed to TraceEventProcessor.locateEvent to choose which waveform feature a snapped pick
	 * lands on.
	 */
	protected PickEvent pickType=PickEvent.Peak;
	public PickEvent getPickType(){return this.pickType;}
	/**
	 * True while setPickType saves and notifies, so listeners can tell the change came from a
	 * pick-type switch. The reset sits outside the try, so it also runs after an exception.
	 */
	public boolean refreshing=false;
	public void setPickType(PickEvent type){
		try{
			this.pickType=type;
			refreshing=true;
			this.applySettings();
			RefractionProject.getInstance().savePickEventSetting();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		refreshing=false;
	}
	
	
	
	
	
	
	
	/**
	 * Names are stored in picker.xml and shown in the table, so renaming a constant makes valueOf
	 * fail on older files, and those bindings keep their defaults.
	 */
	public enum PickerAction{
		
		Off, ToggleDAF, ViewTraceSamples, NextGroup, PriorGroup, NextEnsemble, PriorEnsemble, AddSinglePick, AddSinglePickNoSnap, KillSinglePick,
		AddRight, KillRight, AddLeft, KillLeft, AddBoth, KillBoth, ScrollLeft, ScrollRight, ZoomIn, ZoomOut,
		GeomCorrection, CrudeGeometryUpdate, PickZeroTime, PickCursorTime, KillTrace, FlipPolarity, FlipTracePolarity,
		NextInline, PriorInline, NextCrossline, PriorCrossline,	ShiftPatternUp, ShiftPatternDown, CopyAutoPickToUser, CopyAutoPickToUserOverwrite,
		RubberBandStart, RubberBandAddPoint, RubberBandCancel, RubberBandAddPicksSnapToEvent, RubberBandAddPicksAtLine, RubberBandKillPicks, RubberBandKillTraces, RubberBandFlipPolarity,
		SetFlag0, SetFlag1, SetFlag2, SetFlag3, SetFlag4, KillCurrentShotOrReceiver, KillPicksInZoom, KillPicksOutsideZoom,
		RestackShotRec, KillPicksUsingDelayTimeSolution, ViewTraceHeaders, ToggleActiveProcess, ToggleUnlockedProcesses
	}

	
	/**
	 * One key with three actions, chosen by modifier: control first, then shift, then none (see
	 * getActionFor).
	 */
	public class KeyBinding{
		
		
		public int keyCode=KeyEvent.VK_0;
		public String keyName="";
		public PickerAction mainAction=PickerAction.Off;
		public PickerAction controlAction=PickerAction.Off;
		public PickerAction shiftAction=PickerAction.Off;
		
		public KeyBinding(int keyCode, String name, PickerAction mainAction, PickerAction controlAction, PickerAction shiftAction){
			try{
				this.keyCode=keyCode;
				this.keyName=name;
				
				// The four punctuation codes always get these fixed names, whether a name was
				// passed or derived; loadSettings relies on that when it matches names.
				if(name==null)
					this.keyName=KeyEvent.getKeyText(keyCode);
				if(keyCode==KeyEvent.VK_COMMA)keyName="Comma";
				if(keyCode==KeyEvent.VK_PERIOD)keyName="Period";
				if(keyCode==KeyEvent.VK_SEMICOLON)keyName=";";
				if(keyCode==KeyEvent.VK_SLASH)keyName="/";
				
				this.mainAction=mainAction;
				this.controlAction=controlAction;
				this.shiftAction=shiftAction;
			}
			catch(Exception e){
				ErrorLogger.log(e);
			}
		}
	}
	

	
	
	/**
	 * Fixed after construction; its order sets the table rows, the XML Key order and the search
	 * order of the lookups.
	 */
	protected ArrayList<KeyBinding> bindings=new ArrayList<KeyBinding>();
	
	/**
	 * Changes the first binding with this key code; a code with no binding is silently ignored.
	 */
	public void setMainAction(int keyCode, PickerAction action){
		try{
			for(KeyBinding binding:bindings){
				if(binding.keyCode!=keyCode)continue;
				binding.mainAction=action;
				return;
			}

		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	protected void addBinding(int keyCode, String name){
		try{
			bindings.add(new KeyBinding(keyCode, name, PickerAction.Off, PickerAction.Off, PickerAction.Off));
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}
	
	/**
	 * Selects what a left click does in handleClick, what a committed polygon does in
	 * applyPolygonEdit, and whether pen strokes are accepted.
	 */
	public enum PickerMode{
		
		ControlPointAdd, ControlPointKill, ControlPointSelect, AddRight, KillRight, AddLeft, KillLeft,
		AddBoth, KillBoth, AddSinglePick, KillSinglePick, KillTrace, FlipPolarity, PenMode
	}

	public PickerMode mouseMode=PickerMode.AddRight;
	/**
	 * When true, ControlPointAdd polygon edits snap each interpolated time to an event through
	 * applyPick; when false, the line time is written as is.
	 */
	public boolean snapToControlPoint=true;
	/**
	 * Passed as the last argument to locateEvent when applyPick snaps.
	 */
	public boolean strictMatch=false;

	/**
	 * When true, traces flagged hidden are also pickable, in prepareTraces and in both polygon
	 * handlers.
	 */
	public boolean pickHiddenTraces=false;
	public boolean pickNegativePeaks=false;
	// Set when an edit commits picks; the picker window saves them and clears it.
	public boolean picksDirty=false;
	
	
	/**
	 * When true, applyPick searches the trace samples for an event near pickTime; when false, it
	 * stores pickTime converted to trace time. Each handler sets it to true, and addSinglePick
	 * sets it to its snap argument.
	 */
	protected boolean usePredictor=false;
	
	/**
	 * Set at the start of every handler and read by all the helpers; referenceGather receives
	 * mirrored picks and may be null.
	 */
	protected DataSet gather=null;
	protected DataSet referenceGather=null;
	
	/**
	 * Header index of userHeaderKey in gather, set by prepareTraces before any pick helper runs.
	 */
	protected int pickAttribute;
	
	/**
	 * Gather trace indices of the pickable traces, sorted by display offset; only the first
	 * visibleCount entries are valid. The polygon handlers overwrite it with the identity mapping.
	 */
	protected int[] visibleIndices=new int[1000];
	protected int visibleCount;
	
	/**
	 * Both cursorOffset and cursorTrace come from the input's traceIndex; cursorOffset is compared
	 * against trace.display.offset.
	 */
	protected int cursorOffset;
	protected int cursorTrace;
	protected double cursorX;
	protected double cursorY;
	
	/**
	 * Gather trace indices changed by the current operation. prepareTraces resets pickedCount to
	 * zero; sync and commit read the list, and a trace can appear more than once.
	 */
	protected int[] pickedIndices=new int[1000];
	protected int pickedCount=0;
	/**
	 * Reference-gather indices matched by syncPicksToSecondary; read by updateDelayHistogram.
	 */
	protected int[] secondaryIndices=new int[4000];
	protected int secondaryCount=0;
	
	
	/**
	 * Sample buffer shared by the snapping routines and grown to the largest trace seen.
	 */
	protected float[] pickBuffer=new float[2000];
	/**
	 * Target time in display time. Unless cursorPick is set, applyPick replaces it with each
	 * snapped result, so a sweep of traces follows the event from trace to trace instead of
	 * searching around the cursor each time.
	 */
	protected double pickTime=0;
	
	/**
	 * When true, pickTime stays at the cursor time for every trace in a sweep. Only handleCursor
	 * resets it.
	 */
	protected boolean cursorPick=false;
	
	/**
	 * Copied from the cursor's zoom bounds (selectStart, selectEnd) and time window (rangeMin,
	 * rangeMax) in handleCursor; isWithinRange and killPicksInZoom read them.
	 */
	public double selectStart=0;
	public double selectEnd=0;	
	public double rangeMin=0;
	public double rangeMax=0;
	
	protected int lastVisibleIndex;
	public boolean hasLastVisible=false;
	/**
	 * Scans the sorted list from the end for the last trace whose offset is at or left of the
	 * cursor. For offsets 10, 20 and 30 with the cursor at 25, lastVisibleIndex is 1; if all
	 * offsets exceed the cursor, hasLastVisible stays false.
	 */
	protected void findLastVisible(){
		
		try{
			hasLastVisible=false;
			for(int j=visibleCount-1;j>=0;j--){
				int k=visibleIndices[j];
				Trace trace=gather.getTrace(k);
				if(trace.display.offset<=cursorOffset){
					hasLastVisible=true;
					lastVisibleIndex=j;
					return;
				}
			}	
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}

	public boolean hasFirstVisible=false;
	protected int nearestTrace;
	protected int nearestIndex;
	protected int firstVisibleIndex;
	/**
	 * Scans forward for the first trace whose offset is at or right of the cursor; for offsets 10,
	 * 20 and 30 with the cursor at 25 it gives 2. With the cursor exactly at 20, first and last
	 * are both 1, so AddBoth applies that trace twice.
	 */
	protected void findFirstVisible(){
		try{
			hasFirstVisible=false;
			for(int j=0;j<visibleCount;j++){
				int k=visibleIndices[j];
				Trace trace=gather.getTrace(k);
				if(trace.display.offset>=cursorOffset){
					hasFirstVisible=true;
					firstVisibleIndex=j;
					return;
				}
			}
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	

	/**
	 * Finds the visible trace whose display offset is closest to the given offset and broadcasts
	 * its ReceiverID. Ties keep the earlier trace because an equal distance is skipped. With no
	 * visible trace, nothing is sent.
	 */
	public static void notifyNearestReceiver(Object source, DataSet ensemble, int offset){
		try{
			
			int nearestIndex=-1;
			// The large start means any real distance replaces it.
			int nearestOffset=10000000;
			for(int j=0;j<ensemble.getTraceCount();j++){
				Trace trace=ensemble.getTrace(j);
				int offset2=Math.abs(offset-trace.display.offset);
				if(offset2>=nearestOffset)continue;
				if(!trace.display.visible)continue;
				nearestIndex=j;
				nearestOffset=offset2;
			}
			if(nearestIndex<0)return;
			
			int headerIndex=ensemble.getHeaderLayout().getHeaderIndex("Receiver", "ReceiverID");
			
			Broadcaster.selectReceiver(source, ensemble.getTrace(nearestIndex).getHeaderValues().getInt(headerIndex));
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Uses the same nearest-visible search, then broadcasts the trace's ShotID, ReceiverID, Inline
	 * and Crossline values in one notifyTrace call.
	 */
	public static void notifyNearestShotReceiver(Object source, DataSet ensemble, int offset){
		try{
			
			int nearestIndex=-1;
			int nearestOffset=10000000;
			for(int j=0;j<ensemble.getTraceCount();j++){
				Trace trace=ensemble.getTrace(j);
				int offset2=Math.abs(offset-trace.display.offset);
				if(offset2>=nearestOffset)continue;
				if(!trace.display.visible)continue;
				nearestIndex=j;
				nearestOffset=offset2;
			}
			if(nearestIndex<0)return;
			
			int shotHeaderIndex=ensemble.getHeaderLayout().getHeaderIndex("Shot", "ShotID");
			int receiverHeaderIndex=ensemble.getHeaderLayout().getHeaderIndex("Receiver", "ReceiverID");
			int inlineHeaderIndex=ensemble.getHeaderLayout().getHeaderIndex("Trace", "Inline");
			int crosslineHeaderIndex=ensemble.getHeaderLayout().getHeaderIndex("Trace", "Crossline");
			
			Broadcaster.notifyTrace(source, ensemble.getTrace(nearestIndex).getHeaderValues().getInt(shotHeaderIndex),ensemble.getTrace(nearestIndex).getHeaderValues().getInt(receiverHeaderIndex),
					ensemble.getTrace(nearestIndex).getHeaderValues().getInt(inlineHeaderIndex),ensemble.getTrace(nearestIndex).getHeaderValues().getInt(crosslineHeaderIndex));
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	
	/**
	 * Sets nearestIndex, a position in visibleIndices, and nearestTrace, the gather index, for the
	 * trace closest to cursorOffset. Ties keep the first because the test is strict. Both start at
	 * 0, so if no trace lies within 100000, position 0 is used.
	 */
	protected void findNearest(){
		try{
			int nearestOffset=100000;
			nearestTrace=0;
			nearestIndex=0;
			for(int j=0;j<visibleCount;j++){
				int k=visibleIndices[j];
				Trace trace=gather.getTrace(k);
				int offset=Math.abs(trace.display.offset-cursorOffset);
				if(offset<nearestOffset){
					nearestOffset=offset;
					nearestIndex=j;
					nearestTrace=k;
				}
			}
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Returns false for an empty gather, a gather without the user pick header, or no pickable
	 * traces. Otherwise it fills and sorts the visible list and finds the nearest, last-left and
	 * first-right traces.
	 */
	protected boolean prepareTraces(){
		
		try{

			if(gather.getTraceCount()<1)return false;
			if(!gather.getHeaderLayout().hasHeader("Trace", this.userHeaderKey))return false;
			pickAttribute=gather.getHeaderLayout().getHeaderIndex("Trace", this.userHeaderKey);
			
			// Grows with 200 spare slots; the polygon handlers rely on this when they write an
			// identity entry for every trace.
			if(gather.getTraceCount()>visibleIndices.length)
				visibleIndices=new int[gather.getTraceCount()+200];			
			if(gather.getTraceCount()>pickedIndices.length)
				pickedIndices=new int[gather.getTraceCount()+200];
			
			visibleCount=0;
			pickedCount=0;
			for(int j=0;j<gather.getTraceCount();j++){
				Trace trace=gather.getTrace(j);
				
				// Disabled traces are always excluded; hidden ones count only when
				// pickHiddenTraces is set.
				boolean visible=trace.display.visible||(pickHiddenTraces&&trace.display.hidden);	
				
				if(!visible)continue;
				if(!trace.display.enabled)continue;
				visibleIndices[visibleCount]=j;
				visibleCount++;

			}
			if(visibleCount<1)return false;	
			//	Sort the visible traces by offset
			boolean ordered=false;
			// Bubble sort by display offset. Swapping only on a strict greater-than keeps equal
			// offsets in their gather order.
			while(!ordered){
				ordered=true;
				for(int j=0;j<visibleCount-1;j++){
					int j1=visibleIndices[j];
					int j2=visibleIndices[j+1];
					Trace trace1=gather.getTrace(j1);
					Trace trace2=gather.getTrace(j2);
					if(trace1.display.offset>trace2.display.offset){
						visibleIndices[j]=j2;
						visibleIndices[j+1]=j1;
						ordered=false;	
					}
				}				
			}
			// These must run after the sort, because they read the ordered visibleIndices and
			// cursorOffset.
			findNearest();
			findLastVisible();
			findFirstVisible();
			
			return true;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}
	
	
		
	
	
	
	/**
	 * Returns the first binding for the key code. Control is tested before shift, so control+shift
	 * gives the control action; a key with no binding gives Off.
	 */
	public PickerAction getActionFor(CursorTrackHandler inputCursor){
		
		try{
			for(KeyBinding binding:bindings){
				if(binding.keyCode!=inputCursor.keyCode)continue;
				if(inputCursor.controlDown)return binding.controlAction;
				if(inputCursor.shiftDown)return binding.shiftAction;
				return binding.mainAction;
			}
			return PickerAction.Off;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return PickerAction.Off;
		}
	}
	
	
	/**
	 * Case-insensitive match on the display name; returns null when no binding matches.
	 */
	protected KeyBinding findBindingByName(String keyName){
		
		try{
			for(KeyBinding binding:bindings){
				if(!binding.keyName.equalsIgnoreCase(keyName))continue;
				return binding;
			}
			return null;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Same lookup by the cursor's key code, without regard to modifiers.
	 */
	protected KeyBinding findBindingByCode(CursorTrackHandler inputCursor){
		
		try{
			for(KeyBinding binding:bindings){
				if(binding.keyCode!=inputCursor.keyCode)continue;
				return binding;
			}
			return null;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return null;
		}
	}


	/**
	 * Looks only at main actions, so a key that has the action under shift or control returns
	 * false.
	 */
	public boolean hasBinding(int keyCode, PickerAction action){
		
		try{
			for(KeyBinding binding:bindings){
				if(binding.mainAction!=action)continue;
				if(keyCode!=binding.keyCode)continue;
				return true;
			}
			return false;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}
	
	
	/**
	 * Compares the action bound for the cursor's key and modifiers with the given one; the is*
	 * helpers below each wrap this for a single action.
	 */
	public boolean isAction(CursorTrackHandler inputCursor, PickerAction action){
		try{
			return action==this.getActionFor(inputCursor);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}
	
	public boolean isViewSamples(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ViewTraceSamples);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	

	public boolean isViewHeaders(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ViewTraceHeaders);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}	
	
	public boolean isKillCurrent(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.KillCurrentShotOrReceiver);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	
	
	
	public boolean isZoomIn(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ZoomIn);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isZoomOut(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ZoomOut);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	


	public boolean isScrollLeft(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ScrollLeft);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isScrollRight(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ScrollRight);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}	
	
	public boolean isToggleActiveProcess(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ToggleActiveProcess);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}

	public boolean isToggleUnlockedProcesses(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ToggleUnlockedProcesses);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	
	
	public boolean isPriorCrossline(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.PriorCrossline);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isNextCrossline(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.NextCrossline);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}	
	public boolean isPriorInline(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.PriorInline);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isNextInline(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.NextInline);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	
	public boolean isToggleDAF(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ToggleDAF);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}

	public boolean isNextEnsemble(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.NextEnsemble);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isPriorEnsemble(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.PriorEnsemble);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}	

	public boolean isNextGroup(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.NextGroup);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isGeomCorrection(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.GeomCorrection);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	
	public boolean isPriorGroup(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.PriorGroup);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	
	/**
	 * An unbound key also reads as Off, because getActionFor returns Off when no binding matches.
	 */
	public boolean isOff(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.Off);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	

	public boolean isKillPicksDelayTime(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.KillPicksUsingDelayTimeSolution);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isShiftPatternUp(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ShiftPatternUp);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}
	public boolean isShiftPatternDown(CursorTrackHandler inputCursor){
		try{
			return this.isAction(inputCursor, PickerAction.ShiftPatternDown);
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return true;
		}
	}	

	/**
	 * Created on the first CrudeGeometryUpdate and reused afterwards.
	 */
	protected EnsembleWorker_PositionPredictor predictor=null;
	

	
	
	/**
	 * Copied from the handleCursor argument; the remaining actions are refused when it is false.
	 */
	protected boolean mayPick;
	protected TraceOperationDialog traceOperationDialog;
	
	/**
	 * Passes no EnsembleSource, so the copy-auto-pick actions return false through this overload;
	 * picking is allowed.
	 */
	public boolean handleCursor(CursorTrackHandler inputCursor, DataSet gather, DataSet referenceGather, ViewTransform transform, boolean applyDelay){
		return this.handleCursor(inputCursor, gather, referenceGather, null, true, transform,applyDelay);
	}
	

	/**
	 * Resets the selection outputs, copies the zoom and time bounds, loads the gathers and cursor,
	 * and prepares the trace lists. It then dispatches the key's action. Copy-auto, zero-time and
	 * geometry actions run before the mayPick gate, so they work even when picking is refused.
	 */
	public boolean handleCursor(CursorTrackHandler inputCursor, DataSet gather1, DataSet gather2, EnsembleSource source, boolean mayPick, ViewTransform transform, boolean applyDelay){
		
		
		
		
		try{
			// Callers read these after the call; -9999 means selectReceiverOrShot chose nothing
			// during this call.
			this.receiverSelected=false;
			
			selectedReceiverId=-9999;
			selectedShotId=-9999;
			selectStart=inputCursor.zoomStart;
			selectEnd=inputCursor.zoomEnd;
			rangeMin=inputCursor.timeMin;
			rangeMax=inputCursor.timeMax;

			this.mayPick=mayPick;
			usePredictor=true;
			this.hasDelayPeaks=false;

			this.gather=gather1;
			this.referenceGather=gather2;
			if(this.gather==null)return false;
			if(inputCursor==null)return false;
			
			ensureWorkCapacity();			
			
			cursorOffset=inputCursor.traceIndex;
			cursorTrace=inputCursor.traceIndex;
			cursorX=inputCursor.worldX;
			cursorY=inputCursor.worldY;
			
			
			// Has to come before dispatch because every action helper reads visibleIndices and the
			// nearest, first and last positions it sets.
			if(!prepareTraces())return false;	
			PickerAction action=getActionFor(inputCursor);
			
			RefractionProject project=RefractionProject.getInstance();
			this.cursorPick=false;

			if(action==PickerAction.CopyAutoPickToUserOverwrite)
				return this.copyAutoPickToUser(source, true);
			if(action==PickerAction.CopyAutoPickToUser)
				return this.copyAutoPickToUser(source, false);
			

			if(action==PickerAction.PickCursorTime){
				if(this.mayPick){
					this.cursorPick=true;
					this.cursorY=inputCursor.worldY;
					// Right runs before left and both always run; each calls finishPicking on its
					// own. With cursorPick set, every trace is searched around the cursor time
					// instead of the previous snapped time.
					boolean right=this.addRightPicks();
					boolean left=this.addLeftPicks();
					return left||right;
				}
				return false;
			}
			
			// Like PickCursorTime but anchored at time zero, and it does not check mayPick.
			if(action==PickerAction.PickZeroTime){
				this.cursorPick=true;
				this.cursorY=0;
				boolean right=this.addRightPicks();
				boolean left=this.addLeftPicks();
				return left||right;
			}
			
			// The predictor estimates the gather's position, and the shot, or else the receiver,
			// is moved there. An ordinal of 0 passes the negative test but moves nothing, and the
			// call then falls through the remaining checks to false.
			if(action==PickerAction.CrudeGeometryUpdate){
				

				if(this.predictor==null)
					predictor=new EnsembleWorker_PositionPredictor();
				if(!predictor.estimatePosition(this.gather))
					return false;
				if(!this.gather.m_hasPosition)return false;
				
				int shotOrdinal=EnsembleUtil.getShotOrdinal(gather);
				int recOrdinal=EnsembleUtil.getReceiverOrdinal(gather);
				
				if(shotOrdinal<0&&recOrdinal<0)
					return false;

				double cdpX=gather.m_easting;
				double cdpY=gather.m_northing;

				if(shotOrdinal>=1){
					project.moveShot(shotOrdinal, cdpX, cdpY);
					this.hasDelayPeaks=true;
					return true;
				}
				else if(recOrdinal>=1){
					project.moveReceiver(recOrdinal, cdpX, cdpY);
					this.hasDelayPeaks=true;
					return true;
				}			
				
			}
			
			// StaticCorrector solves the gather location from the FBP_User picks. The corrected
			// position is the original position plus the solved error, for example originalX 1000
			// with errorX -12.5 gives 987.5.
			if(action==PickerAction.GeomCorrection){
				
				int shotOrdinal=EnsembleUtil.getShotOrdinal(gather);
				int recOrdinal=EnsembleUtil.getReceiverOrdinal(gather);
				
				if(shotOrdinal<0&&recOrdinal<0)
					return false;

				StaticCorrector.getInstance().correctGeometry(false, true, gather, "FBP_User");
				
				DataSet.Location location=gather.getLocation();
				if(!location.solved)return false;
				
				double cdpX=location.originalX+location.errorX;
				double cdpY=location.originalY+location.errorY;

				
				if(shotOrdinal>=1){
					project.moveShot(shotOrdinal, cdpX, cdpY);
					this.hasDelayPeaks=true;
					return true;
				}
				else if(recOrdinal>=1){
					project.moveReceiver(recOrdinal, cdpX, cdpY);
					this.hasDelayPeaks=true;
					return true;
				}			
				
				return false;
			}	
			
			
			
			
			
			// Everything below edits picks or traces, so it needs picking to be allowed.
			if(!this.mayPick)return false;
			
			
			
			if(action==PickerAction.AddBoth){
				boolean right=this.addRightPicks();
				boolean left=this.addLeftPicks();
				return left||right;
			}		
			if(action==PickerAction.KillBoth){
				boolean right=this.killRightPicks(applyDelay);
				boolean left=this.killLeftPicks(applyDelay);
				return left||right;				
			}				
			if(action==PickerAction.AddRight)
				return this.addRightPicks();
			if(action==PickerAction.KillRight)
				return this.killRightPicks(applyDelay);
			if(action==PickerAction.AddLeft)
				return this.addLeftPicks();
			if(action==PickerAction.KillLeft)
				return this.killLeftPicks(applyDelay);
			
			if(action==PickerAction.AddSinglePick)
				return this.addSinglePick(true);
			if(action==PickerAction.AddSinglePickNoSnap)
				return this.addSinglePick(false);
			if(action==PickerAction.KillSinglePick)
				return this.killSinglePick();			
			
			if(action==PickerAction.KillTrace)
				return this.killTrace();
			// This action selects the receiver or shot under the cursor through
			// selectReceiverOrShot, which returns false; callers learn the outcome from
			// receiverSelected and the selected ids.
			if(action==PickerAction.FlipPolarity)
				return this.selectReceiverOrShot();
			if(action==PickerAction.FlipTracePolarity)
				return this.flipTracePolarity();
			
			// true removes picks outside the time window; false also removes every pick outside
			// the zoom positions.
			if(action==PickerAction.KillPicksInZoom)
				return this.killPicksInZoom(true, applyDelay);
			if(action==PickerAction.KillPicksOutsideZoom)
				return this.killPicksInZoom(false, applyDelay);


			return false;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}
	

	/**
	 * Marks the traces whose display x lies strictly inside any segment's x span, opens the trace
	 * dialog on the gather, and treats the dialog's mapped traces as the changed set. Only killed
	 * flags are then copied to the reference gather.
	 */
	protected boolean selectInPolygon(MultiLineSegments polygon){
		try{

			

			for(int j=0;j<gather.getTraceCount();j++){
				Trace trace=gather.getTrace(j);
				trace.selected=false;
			}

			for(int j=0;j<polygon.getPointCount()-1;j++){
				double y1=polygon.getVertexY(j);
				double y2=polygon.getVertexY(j+1);
				double x1=polygon.getVertexX(j);
				double x2=polygon.getVertexX(j+1);
				// Orders the ends so that x1 is at most x2. A vertical segment (x1 equal to x2)
				// selects nothing, because both comparisons are strict.
				if(x1>x2){
					y1=polygon.getVertexY(j+1);
					y2=polygon.getVertexY(j);
					x1=polygon.getVertexX(j+1);
					x2=polygon.getVertexX(j);
				}
				for(int k=0;k<gather.getTraceCount();k++){
					Trace trace=gather.getTrace(k);
					
							
					boolean within=trace.display.x>x1&&trace.display.x<x2;
					trace.selected=trace.selected||within;

				}				
			}
			
			
			int count=0;
			int count2=0;
			for(int j=0;j<gather.getTraceCount();j++){
				if(!gather.getTrace(j).selected)continue;
				count++;
				if(gather.getTrace(j).display.visible)
					count2++;
			}
			
			if(count<1)return false;
			
			if(traceOperationDialog==null)
				traceOperationDialog=new TraceOperationDialog();
			traceOperationDialog.open(gather);
			// pickedIndices was sized by prepareTraces to hold the gather's traces plus 200.
			pickedCount=traceOperationDialog.mappedCount;
			for(int j=0;j<traceOperationDialog.mappedCount;j++)
				pickedIndices[j]=traceOperationDialog.traceIndexMap[j];
			syncPicksToSecondary(true, false);
			updateDelayHistogram();
			return traceOperationDialog.mappedCount>0;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		return false;
	}
	
	
	
	/**
	 * Applies a committed rubber-band polyline using its own flags (kill traces, add picks, kill
	 * picks, flip polarity), whatever mouseMode is set to. A kill pass ends with
	 * refreshPickingView; every other pass ends with finishPicking.
	 */
	public boolean handlePolygon(MultiLineSegments polygon, DataSet gather1, DataSet gather2){
		
		try{

			boolean added=false;
			
			usePredictor=true;
			this.hasDelayPeaks=false;

			this.gather=gather1;
			this.referenceGather=gather2;
			if(this.gather==null)return false;
			if(polygon==null)return false;
			ensureWorkCapacity();
			if(!prepareTraces())return false;	
			
			
			// Identity mapping, so applyPick and similar helpers, which take a visible position,
			// can be given the gather index k directly.
			for(int j=0;j<this.gather.getTraceCount();j++)
				visibleIndices[j]=j;
			

			// Only a finished line with at least one segment is applied.
			if(polygon.rubberBanding)return false;
			if(!polygon.committed)return false;
			if(polygon.getPointCount()<2)return false;


			pickedCount=0;
			
			boolean addPicks=polygon.addPicksAtLine||polygon.snapToEvent;
			boolean kill=polygon.killTraces;
			
			for(int j=0;j<polygon.getPointCount()-1;j++){
				double y1=polygon.getVertexY(j);
				double y2=polygon.getVertexY(j+1);
				double x1=polygon.getVertexX(j);
				double x2=polygon.getVertexX(j+1);
				if(x1>x2){
					y1=polygon.getVertexY(j+1);
					y2=polygon.getVertexY(j);
					x1=polygon.getVertexX(j+1);
					x2=polygon.getVertexX(j);
				}
				for(int k=0;k<this.gather.getTraceCount();k++){
					Trace trace=this.gather.getTrace(k);
					boolean visible=trace.display.visible||(pickHiddenTraces&&trace.display.hidden);
					if(!visible)continue;
					
					boolean within=trace.display.x>x1&&trace.display.x<x2;	
					if(!within)continue;
					
					// Traces are killed one at a time without refresh; one refreshPickingView at
					// the end commits and syncs them all.
					if(polygon.killTraces){
						added=true;pickedIndices[pickedCount]=k;
						pickedCount++;
						this.killTraceAt(k, false);
					}
					
					if(addPicks){
						// Linear interpolation along the segment. With (100, 200) to (300, 400)
						// and the trace at x 150, pickTime is 200 + 200 × 0.25 = 250.
						pickTime=y1+(y2-y1)*((trace.display.x-x1)/(x2-x1));
						// applyPick snaps from pickTime and appends the trace itself, so a trace
						// with both flags set is appended twice.
						if(polygon.snapToEvent)
							this.applyPick(k);
						
						if(polygon.addPicksAtLine){
							// Subtracts the display shift to store the line time in trace time.
							double pickTimeLocal=pickTime-trace.getData().getDisplayShift();
							trace.getHeaderValues().setDouble(this.pickAttribute, pickTimeLocal);
							pickedIndices[pickedCount]=k;
							pickedCount++;
						}
					}
					if(polygon.killPicks){
						// -9999 marks "no pick" everywhere in this class; copyAutoPickToUser
						// treats any negative user pick as empty.
						trace.getHeaderValues().setFloat(pickAttribute, -9999.0F);
						pickedIndices[pickedCount]=k;
						pickedCount++;
					}
					
					if(polygon.flipPolarity){
						pickedIndices[pickedCount]=k;
						pickedCount++;
					}
					
				}				
			}

			// Collects the session TraceIndex of every trace crossed and flips them in the project
			// in one call, then saves any pick changes.
			if(!polygon.killTraces){
				if(polygon.flipPolarity){
					long[] sessionTraceIndexes=new long[pickedCount];
					int traceIndexHeaderIndex=this.gather.getHeaderLayout().getHeaderIndex("Trace", "TraceIndex");
					for(int j=0;j<pickedCount;j++)
						sessionTraceIndexes[j]=this.gather.getTrace(pickedIndices[j]).getHeaderValues().getLong(traceIndexHeaderIndex);
					RefractionProject.getInstance().flipTracePolarity(sessionTraceIndexes);
					this.finishPicking();
					return pickedCount>0;
				}
				else{
					this.finishPicking();
					return pickedCount>0;
				}
			}
			else if(added)
				this.refreshPickingView();
			
			return added;
			
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}

	
	/**
	 * Like handlePolygon, but mouseMode decides the edit: ControlPointSelect opens the trace
	 * dialog, ControlPointAdd places picks along the line, and ControlPointKill clears them.
	 */
	public boolean applyPolygonEdit( MultiLineSegments polygon, DataSet gather1, DataSet gather2){
		try{
			
			usePredictor=true;
			this.hasDelayPeaks=false;
			
			this.gather=gather1;
			this.referenceGather=gather2;
			if(this.gather==null)return false;
			if(polygon==null)return false;
			ensureWorkCapacity();
			if(!prepareTraces())return false;		
			
			for(int j=0;j<this.gather.getTraceCount();j++)
				visibleIndices[j]=j;			
			
			if(polygon.rubberBanding)return false;
			if(!polygon.committed)return false;
			if(polygon.getPointCount()<2)return false;
			
			pickedCount=0;
			if(this.mouseMode==PickerMode.ControlPointSelect)
				return this.selectInPolygon(polygon);
			for(int j=0;j<polygon.getPointCount()-1;j++){
				double y1=polygon.getVertexY(j);
				double y2=polygon.getVertexY(j+1);
				double x1=polygon.getVertexX(j);
				double x2=polygon.getVertexX(j+1);
				if(x1>x2){
					y1=polygon.getVertexY(j+1);
					y2=polygon.getVertexY(j);
					x1=polygon.getVertexX(j+1);
					x2=polygon.getVertexX(j);
				}
				for(int k=0;k<this.gather.getTraceCount();k++){
					Trace trace=this.gather.getTrace(k);
					
					boolean visible=trace.display.visible||(pickHiddenTraces&&trace.display.hidden);
					if(!visible)continue;
							
					boolean within=trace.display.x>x1&&trace.display.x<x2;	
					if(!within)continue;
					
					// Snapping goes through applyPick, which records the trace itself; the direct
					// path writes the line time in trace time and records the trace here.
					if(this.mouseMode==PickerMode.ControlPointAdd){
						pickTime=y1+(y2-y1)*((trace.display.x-x1)/(x2-x1));
						if(this.snapToControlPoint)
							this.applyPick(k);
						else {
							double pickTimeLocal=pickTime-trace.getData().getDisplayShift();
							trace.getHeaderValues().setDouble(this.pickAttribute, pickTimeLocal);
							this.pickedIndices[this.pickedCount]=k;
							this.pickedCount++;
						}
					}
					if(this.mouseMode==PickerMode.ControlPointKill){
						trace.getHeaderValues().setFloat(pickAttribute, -9999.0F);
						pickedIndices[pickedCount]=k;
						pickedCount++;
					}
					
				}				
			}		
			this.finishPicking();
			return pickedCount>0;
				
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}
	
	
	/**
	 * Grows only secondaryIndices, to the trace count plus 1000, whenever either gather has at
	 * least as many traces as the array. The other work arrays are sized in prepareTraces.
	 */
	protected void ensureWorkCapacity(){
		
		
		try{
			if(this.referenceGather!=null)
				if(referenceGather.getTraceCount()>=secondaryIndices.length)
					secondaryIndices=new int[1000+referenceGather.getTraceCount()];
			if(this.gather!=null)
				if(gather.getTraceCount()>=secondaryIndices.length)
					secondaryIndices=new int[1000+gather.getTraceCount()];
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}
	
	
	/**
	 * Left-button clicks act according to mouseMode. The zoom and time window are not updated
	 * here, so the kill helpers use the bounds from the last handleCursor call.
	 */
	public boolean handleClick(ClickConsumer inputClick, DataSet gather1, DataSet gather2, boolean applyDelay){
		try{
			
			this.usePredictor=true;

			this.gather=gather1;
			this.referenceGather=gather2;
			if(this.gather==null)return false;
			if(inputClick==null)return false;
			
			ensureWorkCapacity();
			
			this.cursorOffset=inputClick.traceIndex;
			this.cursorTrace=inputClick.traceIndex;
			this.cursorX=inputClick.worldX;
			this.cursorY=inputClick.worldY;
			
			// A control-click still updates the cursor fields, but it skips picking.
			if(inputClick.ctrlDown)return false;
			
			if(!prepareTraces())return false;	
			// Checked after prepareTraces, so the sorted lists and nearest trace are rebuilt even
			// for other buttons.
			if(inputClick.button!=1)return false;
			
			
			if(mouseMode==PickerMode.AddRight)
				return this.addRightPicks();
			if(mouseMode==PickerMode.KillRight)
				return this.killRightPicks(applyDelay);
			if(mouseMode==PickerMode.AddLeft)
				return this.addLeftPicks();
			if(mouseMode==PickerMode.KillLeft)
				return this.killLeftPicks(applyDelay);
			
			if(mouseMode==PickerMode.KillSinglePick)
				return this.killSinglePick();
			if(mouseMode==PickerMode.AddSinglePick)
				return this.addSinglePick(true);
			
			if(mouseMode==PickerMode.KillTrace)
				return this.killTrace();
			if(mouseMode==PickerMode.FlipPolarity)
				return this.selectReceiverOrShot();
			
			if(mouseMode==PickerMode.AddBoth){
				boolean right=this.addRightPicks();
				boolean left=this.addLeftPicks();
				return left||right;
			}		
			if(mouseMode==PickerMode.KillBoth){
				boolean right=this.killRightPicks(applyDelay);
				boolean left=this.killLeftPicks(applyDelay);
				return left||right;				
			}			
			
			
			return false;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}		
	
	
	
	/**
	 * Accepted only in PenMode. Each stroke event sets or, with shift held, clears the pick on the
	 * trace nearest the stroke point, then commits at once.
	 */
	public boolean handlePenStroke(DragLine curve, DataSet gather1, DataSet gather2){
		
		try{
			

			if(mouseMode!=PickerMode.PenMode)return false;
			if(!curve.active)return false;
			
			this.gather=gather1;
			this.referenceGather=gather2;
			if(this.gather==null)return false;
			if(curve==null)return false;
			
			ensureWorkCapacity();
			
			this.cursorOffset=curve.traceIndex;
			this.cursorTrace=curve.traceIndex;
			this.cursorX=curve.worldX;
			this.cursorY=curve.worldY;
			
			if(!prepareTraces())return false;	
			if(curve.button!=1)return false;
			
			

			// Used as is by the clear path; the set path snaps from it.
			this.pickTime=this.cursorY;
			if(curve.shiftDown)
				this.removePick(this.nearestIndex);
			else
				this.applyPick(this.nearestIndex);

			this.finishPicking();
			return pickedCount>0;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}
	}

	
	
	/**
	 * Scratch buffers for commitPicks, grown to pickedCount plus 100 when needed.
	 */
	protected float[] sortedValues=new float[200];
	protected long[] sortedTraceIndices=new long[200];
	/**
	 * Writes each changed trace's user pick to the session store, keyed by its session TraceIndex
	 * and sorted by that index, then commits. It does nothing without a session, the store column
	 * or the TraceIndex header.
	 */
	protected void commitPicks(){

		try{
			
			RefractionProject project=RefractionProject.getInstance();
			if(!project.hasSession())
				return;
			
			PickDataSession store=project.getPickStore().getSession();
			if(!store.hasColumn(this.userHeaderKey))
				return;
			if(!gather.getHeaderLayout().hasHeader("Trace", "TraceIndex"))
				return ;
			int pickHeaderIndex=store.getColumnIndex(this.userHeaderKey);
			int sessionTraceHeaderIndex=this.gather.getHeaderLayout().getHeaderIndex("Trace", "TraceIndex");
			
			
			if(this.sortedValues.length<pickedCount)
				sortedValues=new float[pickedCount+100];
			if(this.sortedTraceIndices.length<pickedCount)
				sortedTraceIndices=new long[pickedCount+100];
			
			for(int j=0;j<pickedCount;j++){
				Trace trace=gather.getTrace(pickedIndices[j]);
				sortedValues[j]=trace.getHeaderValues().getFloat(pickAttribute);
				sortedTraceIndices[j]=trace.getHeaderValues().getLong(sessionTraceHeaderIndex);
			}
			
			//	Sort the picks by session trace index before storing them
			boolean ordered=false;
			while(!ordered){
				ordered=true;
				for(int j=0;j<pickedCount-1;j++){
					long t1=sortedTraceIndices[j];
					long t2=sortedTraceIndices[j+1];
					float v1=sortedValues[j];
					float v2=sortedValues[j+1];
					if(t1>t2){
						sortedTraceIndices[j]=t2;
						sortedTraceIndices[j+1]=t1;
						sortedValues[j]=v2;
						sortedValues[j+1]=v1;
						ordered=false;
					}
				}				
			}		
			
			
			for(int j=0;j<pickedCount;j++)
				store.setFloat(sortedTraceIndices[j], pickHeaderIndex, sortedValues[j]);
			store.commit();
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Counts of matched reference traces by Branch_DelayTime value; hasDelayPeaks is true when any
	 * bin from 1 up is non-zero.
	 */
	public boolean hasDelayPeaks=false;
	public int[] delayHistogram=new int[20];
	
	public void updateDelayHistogram(){
		try{
			this.hasDelayPeaks=false;
			// Starts at bin 1; bin 0 is never cleared or counted, and delay values below 1 are
			// skipped.
			for(int j=1;j<this.delayHistogram.length;j++)
				this.delayHistogram[j]=0;
			
			if(this.secondaryCount<1)return;
			if(this.referenceGather==null)return;
			if(!this.referenceGather.getHeaderLayout().hasHeader("Trace", this.userHeaderKey))return ;
			if(!this.referenceGather.getHeaderLayout().hasHeader("Trace", "Branch_DelayTime"))return ;		
			int branchHeaderIndex=this.referenceGather.getHeaderLayout().getHeaderIndex("Trace", "Branch_DelayTime");
			for(int j=0;j<this.secondaryCount;j++){
				int delay=this.referenceGather.getTrace(this.secondaryIndices[j]).getHeaderValues().getInt(branchHeaderIndex);
				if(delay>=1)
					this.delayHistogram[delay]++;
			}
			for(int j=1;j<delayHistogram.length;j++){
				if(this.delayHistogram[j]<1)continue;
				this.hasDelayPeaks=true;
			}			
		}	
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}
	
	
	
	
	
	/**
	 * Copies pick values but not killed flags to the reference gather.
	 */
	public void syncPicks(){
		try{
			this.syncPicksToSecondary(false, true);
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}

	/**
	 * For each changed trace, finds the first reference trace with the same session TraceIndex
	 * (compared as int), records it, and copies the pick, the killed state, or both. It returns
	 * early when the reference gather or a needed header is missing.
	 */
	public void syncPicksToSecondary(boolean supportKilled, boolean supportFBP){
		
		try{
			
			if(this.referenceGather==null)return;
			if(!this.referenceGather.getHeaderLayout().hasHeader("Trace", this.userHeaderKey))return ;
			if(!this.referenceGather.getHeaderLayout().hasHeader("Trace", "TraceIndex"))return ;
			if(!this.gather.getHeaderLayout().hasHeader("Trace", "TraceIndex"))return ;

			int m_pickHeader2=this.referenceGather.getHeaderLayout().getHeaderIndex("Trace", this.userHeaderKey);
			int m_sessionTraceHeader2=this.referenceGather.getHeaderLayout().getHeaderIndex("Trace", "TraceIndex");
			// -9999 marks a missing Killed header; killed state is copied only when both gathers
			// have the header.
			int killHeader2=-9999;
			if(referenceGather.getHeaderLayout().hasHeader("Trace", "Killed"))
				killHeader2=referenceGather.getHeaderLayout().getHeaderIndex("Trace", "Killed");				

			int sessionTraceHeader=this.gather.getHeaderLayout().getHeaderIndex("Trace", "TraceIndex");
			int killHeader=-9999;
			if(gather.getHeaderLayout().hasHeader("Trace", "Killed"))
				killHeader=gather.getHeaderLayout().getHeaderIndex("Trace", "Killed");						

			
			this.secondaryCount=0;
			for(int j=0;j<this.pickedCount;j++){
				Trace trace1=this.gather.getTrace(this.pickedIndices[j]);
				int sessionTraceValue=trace1.getHeaderValues().getInt(sessionTraceHeader);
				for(int k=0;k<referenceGather.getTraceCount();k++){
					Trace trace2=referenceGather.getTrace(k);
					int sessionTraceValue2=trace2.getHeaderValues().getInt(m_sessionTraceHeader2);
					if(sessionTraceValue2!=sessionTraceValue)continue;
					this.secondaryIndices[this.secondaryCount]=k;
					this.secondaryCount++;
					if(supportFBP){
						float pickValue=trace1.getHeaderValues().getFloat(this.pickAttribute);
						trace2.getHeaderValues().setFloat(m_pickHeader2, pickValue);
					}
					if(supportKilled){
						if(killHeader2>=0){
							if(killHeader>=0){
								int killValue=trace1.getHeaderValues().getInt(killHeader);
								trace2.getHeaderValues().setValue(killHeader2, killValue);
								trace2.killed=trace1.killed;
							}
						}
					}
					// Ends the inner loop after the first match; a trace listed twice in
					// pickedIndices gets two secondary entries.
					k=10000000;	
				}
			}

		}
		catch(Exception e){
			ErrorLogger.log(e);
		}	
	}
	
	/**
	 * Nothing happens when no trace changed. The order matters: updateDelayHistogram reads the
	 * secondaryIndices that syncPicks fills, and commitPicks stores the values after they are
	 * mirrored.
	 */
	public void finishPicking(){

		try{
			this.hasDelayPeaks=false;
			if(pickedCount<1)return;
			this.picksDirty=true;
			this.syncPicks();
			this.updateDelayHistogram();
			this.commitPicks();
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}
	
	
	/**
	 * Takes a position in visibleIndices, not a gather index, writes the -9999 no-pick marker and
	 * records the trace.
	 */
	public void removePick(int visibleIndex){
		try{
			int traceIndex=this.visibleIndices[visibleIndex];
			Trace trace=gather.getTrace(traceIndex);
			
			trace.getHeaderValues().setDouble(pickAttribute, -9999.0);
			pickedIndices[pickedCount]=traceIndex;
			pickedCount++;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
		
	}	
	
	
	
	/**
	 * Snaps a pick near whereNear on the given trace and writes the trace-time result to
	 * pickHeader. Like applyPick, it moves pickTime to the result unless cursorPick is set. An
	 * empty trace or a failed search writes nothing.
	 */
	public void pickFromEnsemble(Trace trace, int pickHeader, float whereNear){
		try{
			
			com.PecosCore.Data.TraceData traceData=trace.getData();

			if(traceData.getSampleCount()<1)return;
			if(pickBuffer.length<traceData.getSampleCount())
				pickBuffer=new float[traceData.getSampleCount()];
			traceData.getSamples(pickBuffer);
			// Converts the time to a starting sample: whereNear 120, start 100 and interval 2 give
			// sample 10.
			int startIndex=(int)(((double)whereNear-traceData.getStartTime())/traceData.getSampleInterval());
			double bestSample=TraceEventProcessor.locateEvent(pickBuffer, traceData.getSampleCount(), this.pickType, startIndex, false);

			if(bestSample<0)return;
			
			// locateEvent may return a fractional sample; a negative result means no event was
			// found.
			double bestTime=bestSample*traceData.getSampleInterval()+traceData.getTimeOrigin();
			if(!this.cursorPick)
				pickTime=bestTime+traceData.getDisplayShift();
			
			trace.getHeaderValues().setDouble(pickHeader, bestTime);
		
			
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}
	

	/**
	 * Sets one trace's user pick from pickTime, either by searching the samples for an event or by
	 * direct conversion. Example: pickTime 250, start 50 and interval 4 start the search at sample
	 * 50; a result of 52.5 with origin 0 stores 210, and with display shift 40 pickTime becomes
	 * 250 for the next trace.
	 */
	public void applyPick(int visibleIndex){
		try{
			
			int traceIndex=this.visibleIndices[visibleIndex];
			Trace trace=gather.getTrace(traceIndex);
			com.PecosCore.Data.TraceData traceData=trace.getData();

			if(traceData.getSampleCount()<1)return;
			
			if(usePredictor){

				if(pickBuffer.length<traceData.getSampleCount())
					pickBuffer=new float[traceData.getSampleCount()];
				traceData.getSamples(pickBuffer);
				
				double traceStart=traceData.getStartTime();
				int startIndex=(int)((pickTime-traceStart)/traceData.getSampleInterval());
				double time=pickTime-traceStart;
				double bestSample=TraceEventProcessor.locateEvent(pickBuffer, traceData.getSampleCount(), this.pickType, startIndex, strictMatch);
				if(bestSample<0)return;
				
				double bestTime=bestSample*traceData.getSampleInterval()+traceData.getTimeOrigin();
				if(!this.cursorPick)
					pickTime=bestTime+traceData.getDisplayShift();
				
				trace.getHeaderValues().setDouble(pickAttribute, bestTime);
			}
			else{
				
				double traceStart=traceData.getStartTime();
				// Direct path: display time minus trace start plus time origin, with no sample
				// search.
				double bestTime=pickTime-traceStart+traceData.getTimeOrigin();
				trace.getHeaderValues().setDouble(pickAttribute, bestTime);
				
			}
			
			// Records the trace only while pickedIndices has room; past that, the header is still
			// set but the trace is left out of sync and commit, and a message is printed.
			if(pickedCount>=0&&pickedCount<this.pickedIndices.length){
				pickedIndices[pickedCount]=traceIndex;
				pickedCount++;
			}
			else
				System.out.println(String.format("PcikerGizmo, bad m_numInputPicksModified = %d", pickedCount));
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
	}	
	
	
	/**
	 * True when the stored pick lies strictly inside the time window. If applyDelay is false, the
	 * window is shifted by the trace start time: range 100–300 with start 50 becomes 50–250, so a
	 * pick at 260 is out.
	 */
	public boolean isWithinRange(int visibleIndex, boolean applyDelay){
		try{
			
			int traceIndex=this.visibleIndices[visibleIndex];
			Trace trace=gather.getTrace(traceIndex);


			double delay=trace.getData().getStartTime();
			if(applyDelay)
				delay=0;
			double pick=trace.getHeaderValues().getDouble(this.pickAttribute);
			
			double min=rangeMin-delay;
			double max=rangeMax-delay;
			
			if(pick>min&&pick<max)
				return true;
			return false;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}		
	}
	
	
	
	
	
	
	/**
	 * Clears in-window picks from the first trace at or right of the cursor to the end of the
	 * sorted list.
	 */
	public boolean killRightPicks(boolean applyDelay){

		try{
			if(!this.hasFirstVisible)return false;
			for(int j=this.firstVisibleIndex;j<this.visibleCount;j++){
				if(!this.isWithinRange(j, applyDelay))continue;
				this.removePick(j);
			}
			this.finishPicking();
			return pickedCount>0;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		return false;
	}
	
	
	/**
	 * Sweeps outward to the right from the cursor; each snapped pick becomes the search start for
	 * the next trace.
	 */
	public boolean addRightPicks(){

		try{
			
			if(!this.hasFirstVisible)return false;
			pickTime=this.cursorY;
			
			for(int j=this.firstVisibleIndex;j<this.visibleCount;j++)
				this.applyPick(j);
			this.finishPicking();
			return pickedCount>0;
			
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		return false;
	}	

	

	
	/**
	 * Sets usePredictor from snap; the value stays until the next handler sets it back to true.
	 */
	public boolean addSinglePick(boolean snap){

		try{
			
			this.usePredictor=snap;
			pickTime=this.cursorY;
			applyPick(this.nearestIndex);
			this.finishPicking();
			return pickedCount>0;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		return false;
	}
	
	
	/**
	 * Flips the nearest trace in the project by its session TraceIndex. Every path returns false.
	 */
	public boolean flipTracePolarity(){
		try{
			RefractionProject project=RefractionProject.getInstance();
			if(!project.hasSession())
				return false;
			int traceIndex=this.visibleIndices[this.nearestIndex];
			Trace trace=gather.getTrace(traceIndex);
			if(!gather.getHeaderLayout().hasHeader("Trace", "TraceIndex"))return false;
			int traceIndexHeader=gather.getHeaderLayout().getHeaderIndex("Trace", "TraceIndex");
			long sessionTraceIndex=trace.getHeaderValues().getLong(traceIndexHeader);
			long[] sessionTraceIndexes=new long[1];
			sessionTraceIndexes[0]=sessionTraceIndex;
			RefractionProject.getInstance().flipTracePolarity(sessionTraceIndexes);
			
			
			
		}
		catch(Exception pse){
			ErrorLogger.log(pse);
		}
		return false;
	}
	

	/**
	 * Outputs of selectReceiverOrShot; handleCursor resets them at the start of each call.
	 */
	public boolean receiverSelected=false;
	public int selectedShotId=-9999;
	public int selectedReceiverId=-9999;

	/**
	 * In a shot gather it selects the nearest trace's receiver; in a receiver gather it selects
	 * the shot. The result is reported through receiverSelected and the selected ids, while the
	 * return value is always false.
	 */
	public boolean selectReceiverOrShot(){
		try{
			
			
			this.receiverSelected=false;
			RefractionProject project=RefractionProject.getInstance();
			if(!project.hasSession())
				return false;
			
			int traceIndex=this.visibleIndices[this.nearestIndex];
			Trace trace=gather.getTrace(traceIndex);
			
			int shotOrdinal=EnsembleUtil.getShotOrdinal(gather);
			if(shotOrdinal>=0){
				//	Receiver header
				if(!gather.getHeaderLayout().hasHeader("Receiver", "ReceiverID"))return false;
				int m_receiverIdHeader=gather.getHeaderLayout().getHeaderIndex("Receiver", "ReceiverID");	
				this.selectedReceiverId=trace.getHeaderValues().getInt(m_receiverIdHeader);
				project.selectReceiver(selectedReceiverId);
				this.receiverSelected=true;
				return false;
			}
			if(EnsembleUtil.getReceiverOrdinal(gather)<0)return false;
			//	Shot header
			if(!gather.getHeaderLayout().hasHeader("Shot", "ShotID"))return false;
			int m_shotIdHeader=gather.getHeaderLayout().getHeaderIndex("Shot", "ShotID");
			this.selectedShotId=trace.getHeaderValues().getInt(m_shotIdHeader);
			project.selectShot(selectedShotId);
			this.receiverSelected=true;
			return false;	
				
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		
		return false;
	}
	
	
	/**
	 * Kills the trace nearest the cursor and refreshes. killTraceAt repeats the session and header
	 * checks.
	 */
	public boolean killTrace(){
		
		try{
			
			RefractionProject project=RefractionProject.getInstance();
			if(!project.hasSession())
				return false;
			
			PickDataSession store=project.getPickStore().getSession();
			if(!store.hasColumn("Killed"))return false;
			int clientHeaderIndex=store.getColumnIndex("Killed");
			
			if(!gather.getHeaderLayout().hasHeader("Trace", "TraceIndex"))return false;
			if(!gather.getHeaderLayout().hasHeader("Trace", "Killed"))return false;
			
			int sessionIndexHeader=gather.getHeaderLayout().getHeaderIndex("Trace", "TraceIndex");
			int killHeaderIndex =gather.getHeaderLayout().getHeaderIndex("Trace", "Killed");
			int traceIndex=this.visibleIndices[this.nearestIndex];
			
			return this.killTraceAt(traceIndex, true);
			
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
		return false;
	}
	

	
	/**
	 * Marks the trace killed in its header, its flag and the session store. With refresh, it also
	 * records the trace and commits and syncs killed state right away; the polygon kill passes
	 * false and refreshes once at the end.
	 */
	protected boolean killTraceAt(int traceIndex, boolean refresh){
		
		try{
			
			RefractionProject project=RefractionProject.getInstance();
			if(!project.hasSession())
				return false;
			
			PickDataSession store=project.getPickStore().getSession();
			if(!store.hasColumn("Killed"))return false;
			int clientHeaderIndex=store.getColumnIndex("Killed");
			
			if(!gather.getHeaderLayout().hasHeader("Trace", "TraceIndex"))return false;
			if(!gather.getHeaderLayout().hasHeader("Trace", "Killed"))return false;
			
			int sessionIndexHeader=gather.getHeaderLayout().getHeaderIndex("Trace", "TraceIndex");
			int killHeaderIndex =gather.getHeaderLayout().getHeaderIndex("Trace", "Killed");
			Trace trace=gather.getTrace(traceIndex);

			trace.getHeaderValues().setValue(killHeaderIndex, 1);
			trace.killed=true;
			long sessionTraceIndex=trace.getHeaderValues().getLong(sessionIndexHeader);
			store.setInt(sessionTraceIndex, clientHeaderIndex, 1);
			
			if(refresh){
				this.pickedIndices[this.pickedCount]=traceIndex;
				this.pickedCount++;
				this.refreshPickingView();	
			}
			return true;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}		
		return false;
	}
	
	
	
	/**
	 * Commits the store and mirrors killed flags, not pick values, then rebuilds the histogram. It
	 * does not set picksDirty.
	 */
	protected void refreshPickingView(){
		
		try{
			RefractionProject project=RefractionProject.getInstance();
			if(!project.hasSession())
				return;
			
			PickDataSession store=project.getPickStore().getSession();
			store.commit();
			this.syncPicksToSecondary(true, false);
			this.updateDelayHistogram();
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
	}

	
	
	/**
	 * Clears the pick on the trace nearest the cursor; removePick ignores pickTime.
	 */
	public boolean killSinglePick(){

		try{
			pickTime=this.cursorY;
			removePick(this.nearestIndex);
			this.finishPicking();
			return pickedCount>0;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		return false;
	}

	

	/**
	 * Clears in-window picks from the last trace at or left of the cursor down to position 0.
	 */
	public boolean killLeftPicks(boolean applyDelay){

		try{
			
			if(!this.hasLastVisible)return false;
			for(int j=this.lastVisibleIndex;j>=0;j--){
				if(!this.isWithinRange(j, applyDelay))continue;
				this.removePick(j);
			}
			this.finishPicking();
			return pickedCount>0;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		return false;
	}
	
	
	/**
	 * inZoom: the left sweep covers offsets up to the cursor and the right sweep offsets from it,
	 * so together they clear in-window picks on every visible trace. Otherwise a pick survives
	 * only if its position is within the zoom bounds and its time is inside the window.
	 */
	public boolean killPicksInZoom(boolean inZoom, boolean applyDelay){
		try{
			if(inZoom){
				this.killLeftPicks(applyDelay);
				this.killRightPicks(applyDelay);
				this.finishPicking();
				return true;
			}
			
			boolean found=true;
			for(int j=0;j<this.visibleCount;j++){
				// Sorted positions are compared with the zoom bounds: with selectStart 3 and
				// selectEnd 7, positions 0–2 and 8 onward are always cleared.
				if(j<this.selectStart||j>this.selectEnd)
					this.removePick(j);
				else if(!this.isWithinRange(j, applyDelay))
					this.removePick(j);
			}
			this.finishPicking();
			return true;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}		
	}
	
	
	
	
	/**
	 * Scans the workers from last to first. The first enabled, active worker whose header exists
	 * and that yields at least one copy wins, and its auto picks are copied into FBP_User. A pick
	 * is copied only if it is positive, lies inside the shifted time window, and either the user
	 * pick is negative or overwrite is set.
	 */
	protected boolean copyAutoPickToUser(EnsembleSource ensemble, boolean overwrite){
		try{
			
			if(ensemble==null)return false;
			
			this.pickedCount=0;
			
			this.pickTime=this.cursorY;
			
			double min=this.rangeMin;
			double max=this.rangeMax;
			
			
			for(int j=ensemble.getWorkerCount()-1;j>=0;j--){
				EnsembleWorker worker=ensemble.getWorker(j);
				if(!worker.enabled)continue;
				if(!worker.active)continue;
				if(gather.getHeaderLayout().hasHeader("Trace", worker.headerName)){
					int userHeader=gather.getHeaderLayout().getHeaderIndex("Trace", "FBP_User");
					int autoHeader=gather.getHeaderLayout().getHeaderIndex("Trace", worker.headerName);
					for(int k=0;k<gather.getTraceCount();k++){
						Trace trace=gather.getTrace(k);
						float userPick=trace.getHeaderValues().getFloat(userHeader);
						float autoPick=trace.getHeaderValues().getFloat(autoHeader);
						double delay=trace.getData().getStartTime();
						
						if(autoPick<=0)continue;
						if(userPick>=0&&!overwrite)continue;
						int visibleIndex=this.visibleIndices[k];

						if(!trace.display.visible)continue;
						if(!trace.display.enabled)continue;
						
						
						min=rangeMin-delay;
						max=rangeMax-delay;								
						if(autoPick<=min||autoPick>=max)continue;
						this.pickedIndices[this.pickedCount]=k;
						this.pickedCount++;	
						trace.getHeaderValues().setFloat(userHeader, autoPick);						
					}
					// A worker that copied nothing passes to the next one; pickedCount is still
					// zero at that point, so nothing carries over.
					if(pickedCount<1)continue;
					finishPicking();
					return true;
				}

			}
			return false;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return false;
		}		
	}
 	
		
	/**
	 * Display x of the trace at a sorted position; an exception gives 0.
	 */
	public double getDisplayXAt(int visibleIndex){
		try{
			
			int traceIndex=this.visibleIndices[visibleIndex];
			Trace trace=gather.getTrace(traceIndex);
			return trace.display.x;
		}
		catch(Exception e){
			ErrorLogger.log(e);
			return 0;
		}
	}
	

	/**
	 * Sweeps leftward from the cursor through lower offsets, each snapped pick seeding the next
	 * search.
	 */
	public boolean addLeftPicks(){

		try{
			
			if(!this.hasLastVisible)return false;
			pickTime=this.cursorY;
			
			for(int j=this.lastVisibleIndex;j>=0;j--)
				this.applyPick(j);
			this.finishPicking();
			return pickedCount>0;
		}
		catch(Exception e){
			ErrorLogger.log(e);
		}
		return false;
	}	
	
	
	
	
	
	
	
	/**
	 * Column indices used by the table methods; SHIFT and CONTROL share index 2.
	 */
	public class PickColumns{
		public final static int KEY=0;
		public final static int ACTION=1;
		public final static int SHIFT=2;
		public final static int CONTROL=2;
	}
	


	/**
	 * Row r of the table shows bindings[r - rowOffset]; at 0 the rows match the list.
	 */
	protected int rowOffset=0;
	
	
	
    /**
     * Key names are fixed; only action cells can be edited.
     */
    @Override
    public boolean isCellEditable(int row, int column){
        
    	if(column==PickColumns.KEY)
        	return false;
        return true;
    }

    
    @Override
    public String getColumnName(int columnIndex){	
        try{
            if(columnIndex==PickColumns.KEY)
                return "Key";
            else if(columnIndex==PickColumns.ACTION)
                return "Action";
            else if(columnIndex==PickColumns.SHIFT)
                return "Shift";        
        }
        catch(Exception unhandledException)
        {ErrorLogger.log(unhandledException);}
        return "Error";
    }

    /**
     * One row per binding, plus rowOffset.
     */
    @Override
    public int getRowCount(){
        return rowOffset+bindings.size();
    }	
    
    
    /**
     * Reports only the Key and Action columns.
     */
    @Override
    public int getColumnCount()
    {return 2;}	
    
    /**
     * Expects an action name as a String. An empty or unknown name makes valueOf throw, which is
     * logged, and the binding stays unchanged. Each successful edit rewrites picker.xml.
     */
    @Override
    public void setValueAt(Object m_value, int m_rowIndex, int m_colIndex){
        try{
            
            
            
            if(m_value==null)return ;
            KeyBinding binding=bindings.get(m_rowIndex-rowOffset);

            if(m_colIndex==PickColumns.ACTION){
            	binding.mainAction=PickerAction.valueOf((String)m_value);
            }
            if(m_colIndex==PickColumns.SHIFT){
            	binding.shiftAction=PickerAction.valueOf((String)m_value);
            }
            this.saveSettings();
        }
        catch(Exception unhandledException)
        {ErrorLogger.log(unhandledException);}
    }
    

    
    /**
     * Off appears as an empty cell; an exception or an unlisted column gives "error".
     */
    @Override
    public Object getValueAt(int m_rowIndex, int m_colIndex){
        try{
        	
            KeyBinding binding=bindings.get(m_rowIndex-rowOffset);
        	if(m_colIndex==PickColumns.KEY){
                return binding.keyName;
            }
            else if(m_colIndex==PickColumns.ACTION){
            	if(binding.mainAction==PickerAction.Off)
            		return "";
                return binding.mainAction.name();
            }
            else if(m_colIndex==PickColumns.SHIFT){
            	if(binding.shiftAction==PickerAction.Off)
            		return "";
                return binding.shiftAction.name();
            }
        
        }
        catch(Exception unhandledException)
        {ErrorLogger.log(unhandledException);}
        return "error";
    }		
	

	

}
