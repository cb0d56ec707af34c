/*
 * Keeps one layer of a refraction model as per-record state for shots (the primary arrays,
 * selected when bSource is true) and receivers (the secondary arrays, selected when bSource is
 * false). Each record has plain values, valid, editable, refracting, locked and limited flags, and
 * four ModelLayer tracks for elevation, velocity, delay time and thickness. The layer type decides
 * which attributes are input and required, how the layer and inverse flags read back, and when the
 * layer counts as determined. Neighbour lookups ask the model for this layer's current position,
 * so they depend on the model's layer order at call time. Flag and type changes are pushed to
 * registered ValueAcceptor listeners, and the constructors register the model first.
 * getPartialDelayTime sums delay time through an uphole velocity profile sampled every 0.5 depth
 * units.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.util.ArrayList;

import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.curve.UpholeModel;

public class Layer 
{
	/**
	 * Read by initParameterArrays, the flag getters and setters, isDetermined and
	 * getPartialDelayTime, so those must run after it is assigned.
	 */
	LayerType layerType;
	/**
	 * May be null: the constructors then add no listener and getModelIndex returns -1, but the
	 * neighbour and thickness methods call the model directly.
	 */
	RefractionModel model;
	/**
	 * Must be set through setUpholeModel before getPartialDelayTime, which throws "UpholeModel not
	 * set" otherwise.
	 */
	UpholeModel upholeModel;							// optional uphole survey information
	/**
	 * Called in insertion order by notifyListeners; addListener does not check for duplicates, so
	 * a listener added twice is called twice.
	 */
	ArrayList<ValueAcceptor> listeners = new ArrayList<ValueAcceptor>();
	
	//values per attribute
	ModelLayer [] parameters = new ModelLayer[4];	
	
	//parameters available for this layer
	LayerAttribute[] defaultParameters;
	LayerAttribute[] inputParameters;
	/**
	 * Looked up through getParameter by isDetermined for Free, UpholeSurvey and Base layers.
	 */
	LayerAttribute[] requiredParameters;

	//Used to determine the inverse / layer combinations
	Boolean layerFlag = false;
	/**
	 * The public setters keep layerFlag and inverseFlag as opposites; for Base, Free and
	 * UpholeSurvey layers the getters ignore both fields.
	 */
	Boolean inverseFlag = true;
	
	/**
	 * One entry per shot row, kept apart from the ModelLayer tracks; only get/setPrimaryValue and
	 * clearValues touch these values.
	 */
	double[] primaryValues;
	
	double[] secondaryValues;

	/**
	 * Stays -1 for layers built by the first constructor, and toString then prefixes the name with
	 * "load data".
	 */
	int layerIndex = -1;

	double[] primaryBackup;
	
	double[] secondaryBackup;
	
	//the value is valid
	boolean[] primaryValid;
	boolean[] secondaryValid;

	//the value for this record is editable
	boolean [] primaryEditable;
	boolean [] secondaryEditable;
	
	//the value is refracting
	boolean [] primaryRefracting;
	boolean [] secondaryRefracting;
	
	//the value was constrained (locked) or thickness limited in the current pass
	boolean [] primaryLocked;
	/**
	 * The four locked and limited arrays stay null until allocatePassFlags runs on first use
	 * through isLocked, setLocked, isLimited or setLimited.
	 */
	boolean [] secondaryLocked;
	boolean [] primaryLimited;
	boolean [] secondaryLimited;
	
	
	
	/**
	 * Sizes the record arrays from the project's shot and receiver counts. Every flag starts
	 * false. layerIndex stays -1. An exception is only logged, and fields not yet assigned
	 * stay unset.
	 */
	@SuppressWarnings("unused")
	public Layer(LayerType lt, RefractionModel rm)
	{	
		 try
		 {
			this.layerType = lt;
			model = rm;
			
			if(model != null) {
				// Registered before the ModelLayer tracks are built, so the model is always the
				// first listener notified.
				addListener(model);
			}
			
			parameters[0] = new ModelLayer(LayerAttribute.Elevation,model, this);
			parameters[1] = new ModelLayer(LayerAttribute.Velocity, model, this);
			parameters[2] = new ModelLayer(LayerAttribute.DelayTime,model, this);
			parameters[3] = new ModelLayer(LayerAttribute.Thickness,model, this);
	
			// Needs layerType, which is why it runs after the assignment above.
			initParameterArrays();
			
			// Counts come from the project singleton's shot and receiver tables, not from rm, so
			// this constructor works even when rm is null.
			int nPrimaryCount = RefractionProject.getInstance().getShotTable().getRowCount();
			int nSecondaryCount = RefractionProject.getInstance().getReceiverTable().getRowCount();
			
			primaryValues = new double[nPrimaryCount];
			secondaryValues = new double[nSecondaryCount];
			
			primaryBackup = new double[nPrimaryCount];
			secondaryBackup = new double[nSecondaryCount];
			
			primaryValid = new boolean[nPrimaryCount];
			secondaryValid = new boolean[nSecondaryCount];
			
			primaryEditable = new boolean[nPrimaryCount];
			secondaryEditable = new boolean[nSecondaryCount];
			
			primaryRefracting = new boolean[nPrimaryCount];
			secondaryRefracting= new boolean[nSecondaryCount];
			
			
			//set all records valid, editable and refracting to false.
			for(int nT = 0;nT < nPrimaryCount;nT++) {
				this.primaryValid[nT] = false;
				this.primaryEditable[nT] = false;
				this.primaryRefracting[nT] = false;
			}
			
			for(int nT = 0;nT <nSecondaryCount;nT++) {
				this.secondaryValid[nT] = false;
				this.secondaryEditable[nT] = false;
				this.secondaryRefracting[nT] = false;
			}
			
		 } catch(Exception ex) {
			 ErrorLogger.log(ex);
		 }
			
	}
		
	
	
	/**
	 * Stores layerIndex and hands it to each ModelLayer. Record counts come from rm, so a null rm
	 * throws at the count lookup; that is logged and leaves the record arrays null.
	 */
	public Layer(LayerType lt, RefractionModel rm, int layerIndex)
	{	
		 try
		 {
			this.layerIndex = layerIndex;

			this.layerType = lt;
			model = rm;
			
			if(model != null) {
				addListener(model);
			}
			
			parameters[0] = new ModelLayer(LayerAttribute.Elevation,model, this, layerIndex);
			parameters[1] = new ModelLayer(LayerAttribute.Velocity, model, this, layerIndex);
			parameters[2] = new ModelLayer(LayerAttribute.DelayTime,model, this, layerIndex);
			parameters[3] = new ModelLayer(LayerAttribute.Thickness,model, this, layerIndex);
	
			initParameterArrays();
			
			int nPrimaryCount = rm.getShotCount();
			int nSecondaryCount = rm.getReceiverCount();
			
			primaryValues = new double[nPrimaryCount];
			secondaryValues = new double[nSecondaryCount];
			
			primaryBackup = new double[nPrimaryCount];
			secondaryBackup = new double[nSecondaryCount];
			
			primaryValid = new boolean[nPrimaryCount];
			secondaryValid = new boolean[nSecondaryCount];
			
			primaryEditable = new boolean[nPrimaryCount];
			secondaryEditable = new boolean[nSecondaryCount];
			
			primaryRefracting = new boolean[nPrimaryCount];
			secondaryRefracting= new boolean[nSecondaryCount];
			
			
			//valid for even the base layer (velocity)
			for(int nT = 0;nT < nPrimaryCount;nT++) {
				this.primaryValid[nT] = true;
				
				//not editable for the base layer
				if(this.layerType == LayerType.Base) {
					this.primaryEditable[nT] = false;
				} else {
					this.primaryEditable[nT] = true;
				}
				
				if(layerType == LayerType.Refracting) {
					this.primaryRefracting[nT] = true;
				} else {
					this.primaryRefracting[nT] = false;
				}
				
			}
			
			for(int nT = 0;nT <nSecondaryCount;nT++) {
				this.secondaryValid[nT] = true;
				
				//not editable for the base layer
				if(this.layerType == LayerType.Base) {
					this.secondaryEditable[nT] = false;
				} else {
					this.secondaryEditable[nT] = true;
				}

				if(this.layerType == LayerType.Refracting) {
					this.secondaryRefracting[nT] = true;
				} else {
					this.secondaryRefracting[nT] = false;
				}
				
			}
			
		 } catch(Exception ex) {
			 ErrorLogger.log(ex);
		 }
			
	}
	
	
	/**
	 * Zeros only the plain value arrays; flags and ModelLayer tracks are left as they are, and
	 * nothing changes if either array is null.
	 */
	public void clearValues() {
		if(primaryValues == null) {
			return;
		}
		
		if(secondaryValues == null) {
			return;
		}
		
		for(int nT = 0;nT < primaryValues.length;nT++) {
			primaryValues[nT] = 0.0;
		}
		
		for(int nT = 0;nT < secondaryValues.length;nT++) {
			secondaryValues[nT] = 0.0;
		}
		
	}
	
	public double getPrimaryValue(int nIndex) {
		return primaryValues[nIndex];
	}
	
	public void setPrimaryValue(int nIndex,double nValue) {
		this.primaryValues[nIndex] = nValue;
	}

	public double getSecondaryValue(int nIndex) {
		return secondaryValues[nIndex];
	}
	
	public void setSecondaryValue(int nIndex, double nValue) {
		this.secondaryValues[nIndex] = nValue;
	}
	
	/**
	 * bSource true reads the shot (primary) array, false the receiver one; a null bSource fails on
	 * unboxing, and an index outside the record count throws ArrayIndexOutOfBoundsException.
	 */
	public Boolean isRefracting(int nIndex, Boolean bSource) throws Exception {
		if(bSource) {
			return this.isPrimaryRefracting(nIndex);
		}
		
		return this.isSecondaryRefracting(nIndex);
	}
	
	public void setRefracting(int nIndex, Boolean bSource, Boolean bValue) throws Exception {
		if(bSource) {
			this.setPrimaryRefracting(nIndex, bValue);
		} else {
			this.setSecondaryRefracting(nIndex, bValue);
		}
	}
	
	public Boolean isEditable(int nIndex, Boolean bSource) throws Exception {		
		if(bSource) {
			return this.isPrimaryEditable(nIndex);
		}
		
		return this.isSecondaryEditable(nIndex);
	}
	
	public void setEditable(int nIndex, Boolean bSource, Boolean bValue) throws Exception {
		
		if(bSource) {
			this.setPrimaryEditable(nIndex, bValue);
		} else {
			this.setSecondaryEditable(nIndex, bValue);
		}
		
	}

	public Boolean isValid(int nIndex, Boolean bSource) throws Exception {
		if(bSource) {
			return this.isPrimaryValid(nIndex);
		}
		return this.isSecondaryValid(nIndex);
	}
		
	public void setValid(int nIndex, Boolean bSource, Boolean bValue) throws Exception {
		
		if(bSource) {
			this.setPrimaryValid(nIndex, bValue);
		} else {
			this.setSecondaryValid(nIndex, bValue);
		}
		
	}
	
	public Boolean isPrimaryRefracting(int nIndex) {
		return this.primaryRefracting[nIndex];
	}
	
	/**
	 * bValue is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setPrimaryRefracting(int nIndex, Boolean bValue) {
		this.primaryRefracting[nIndex] = bValue;
	}

	public Boolean isSecondaryRefracting(int nIndex) {
		return this.secondaryRefracting[nIndex];
	}
	
	public void setSecondaryRefracting(int nIndex, Boolean bValue) {
		this.secondaryRefracting[nIndex] = bValue;
	}
	
	public Boolean isPrimaryValid(int nIndex) {
		return primaryValid[nIndex];
	}
	
	public void setPrimaryValid(int nIndex, Boolean bValue) {
		this.primaryValid[nIndex] = bValue;
	}

	public Boolean isSecondaryValid(int nIndex) {
		return secondaryValid[nIndex];
	}
	
	public void setSecondaryValid(int nIndex, Boolean bValue) {
		this.secondaryValid[nIndex] = bValue;
	}

	public Boolean isPrimaryEditable(int nIndex) {
		return primaryEditable[nIndex];
	}
	
	public void setPrimaryEditable(int nIndex, Boolean bValue) {
		this.primaryEditable[nIndex] = bValue;
	}

	public Boolean isSecondaryEditable(int nIndex) {
		return secondaryEditable[nIndex];
	}
	
	public void setSecondaryEditable(int nIndex, Boolean bValue) {
		this.secondaryEditable[nIndex] = bValue;
	}

	/**
	 * The locked and limited flags are sized like the valid flags on first use, all false.
	 */
	protected void allocatePassFlags() {
		// All four arrays are allocated together, so checking one is enough; primaryValid must
		// already exist, which needs a constructor that got past its allocations.
		if(primaryLocked != null) return;
		primaryLocked = new boolean[primaryValid.length];
		secondaryLocked = new boolean[secondaryValid.length];
		primaryLimited = new boolean[primaryValid.length];
		secondaryLimited = new boolean[secondaryValid.length];
	}

	/**
	 * Allocates the pass flags on demand, so a never-set record reads false.
	 */
	public Boolean isLocked(int nIndex, Boolean bSource) {
		allocatePassFlags();
		return bSource ? primaryLocked[nIndex] : secondaryLocked[nIndex];
	}

	public void setLocked(int nIndex, Boolean bSource, boolean bValue) {
		allocatePassFlags();
		if(bSource) primaryLocked[nIndex] = bValue;
		else secondaryLocked[nIndex] = bValue;
	}

	public Boolean isLimited(int nIndex, Boolean bSource) {
		allocatePassFlags();
		return bSource ? primaryLimited[nIndex] : secondaryLimited[nIndex];
	}

	public void setLimited(int nIndex, Boolean bSource, boolean bValue) {
		allocatePassFlags();
		if(bSource) primaryLimited[nIndex] = bValue;
		else secondaryLimited[nIndex] = bValue;
	}

	//gets the velocity of the layer below the current one
	public double getLowerVelocity(int nDistanceIndex, Boolean bSource) throws Exception {
		int nLowerLayerIndex = 0;
		int nCount = model.getLayerCount();
		
		
		// Uses the layer's current position in the model, as getUpperElevation does.
		nLowerLayerIndex = this.getModelIndex() + 1;
		
		// The Base check comes before the bounds check, so a Base layer gets its own message
		// wherever it sits in the model.
		if(layerType == LayerType.Base) {
			throw new Exception("invalid lower layer velocity, Base layer");
		}
		
		// With 3 layers, a layer at index 1 reads layer 2's velocity, while the layer at index 2
		// computes 3, which is not below 3, and throws.
		if (nLowerLayerIndex >= nCount) {
			throw new Exception("invalid lower layer velocity, invalid layer index");
		}

		Layer LayerL = model.getLayer(nLowerLayerIndex);
		return LayerL.getVelocity(nDistanceIndex, bSource);
	}

	/**
	 * Derived as surface elevation minus this layer's elevation, for example 120.0 - 95.5 = 24.5.
	 * The stored thickness track is not read.
	 */
	public double getThickness(int nDistanceIndex, Boolean bSource) throws Exception {
		double dElevation = getElevation(nDistanceIndex, bSource);
		return model.getSurfaceElevation(nDistanceIndex, bSource) - dElevation;
	}
	
	/**
	 * At model index 0 the upper surface is the model's surface elevation; a layer at index 2 gets
	 * layer 1's elevation instead.
	 */
	public double getUpperElevation(int nDistanceIndex, Boolean bSource) throws Exception {
		double dReturn = 0.0;
		int nUpperLayerIndex = 0;
		
		nUpperLayerIndex = this.getModelIndex() - 1;
		
		if(nUpperLayerIndex < 0) {
			dReturn = model.getSurfaceElevation(nDistanceIndex, bSource);
		} else {
		
			Layer LayerU = model.getLayer(nUpperLayerIndex);
			dReturn = LayerU.getElevation(nDistanceIndex, bSource);
		}
		
		return dReturn;
	}
	
	/**
	 * Reads the elevation track directly, the same track getStoredElevation reads.
	 */
	public double getElevation(int nDistanceIndex, Boolean bSource) throws Exception
	{
		double dReturn = 0.0;

		if(bSource) {
			dReturn = parameters[0].getShotValue(nDistanceIndex);
		} else {
			dReturn = parameters[0].getReceiverValue(nDistanceIndex);
		}
		
		return dReturn;
	}
	
	//gets the current elevation stored in the record
	public double getStoredElevation(int nDistanceIndex, Boolean bSource) throws Exception
	{
		double dReturn = 0.0;
	
		if(bSource) {
			dReturn = parameters[0].getShotValue(nDistanceIndex);
		} else {
			dReturn = parameters[0].getReceiverValue(nDistanceIndex);
		}
		
		return dReturn;
	}
	
	/**
	 * Writing an elevation also marks the record editable, even on a Base layer whose records
	 * start non-editable.
	 */
	public void setElevation(int nDistanceIndex, Boolean bSource, double dElevation) throws Exception
	{
		if(bSource) {
			parameters[0].setShotValue(nDistanceIndex,dElevation);
		} else {
			parameters[0].setReceiverValue(nDistanceIndex,dElevation);
		}

		setEditable(nDistanceIndex, bSource, true);
	}

	public double getVelocity(int nDistanceIndex, Boolean bSource) throws Exception
	{
		double dReturn = 0.0;
		
		if(bSource) {
			dReturn = parameters[1].getShotValue(nDistanceIndex);
		} else {
			dReturn = parameters[1].getReceiverValue(nDistanceIndex);
		}
		
		return dReturn;
	}

	/**
	 * Writing a velocity also marks the record valid.
	 */
	public void setVelocity(int nDistanceIndex, Boolean bSource, double dVelocity) throws Exception
	{
		if(bSource) {
			parameters[1].setShotValue(nDistanceIndex,dVelocity);
		} else {
			parameters[1].setReceiverValue(nDistanceIndex,dVelocity);
		}

		setValid(nDistanceIndex, bSource, true);

	}

	public double getDelayTime(int nDistanceIndex, Boolean bSource) throws Exception
	{
		double dReturn = 0.0;
	
		if(bSource) {
			dReturn = parameters[2].getShotValue(nDistanceIndex);
		} else {
			dReturn = parameters[2].getReceiverValue(nDistanceIndex);
		}
	
		return dReturn;
	}
	
	/**
	 * Writing a delay time also marks the record refracting.
	 */
	public void setDelayTime(int nDistanceIndex, Boolean bSource, double dDelayTime) throws Exception
	{
		if(bSource) {
			parameters[2].setShotValue(nDistanceIndex,dDelayTime);
		} else {
			parameters[2].setReceiverValue(nDistanceIndex,dDelayTime);
		}
		
		setRefracting(nDistanceIndex, bSource, true);
	}

	public double getStoredThickness(int nDistanceIndex, Boolean bSource) throws Exception
	{
		double dReturn = 0.0;

		if(bSource) {
			dReturn = parameters[3].getShotValue(nDistanceIndex);
		} else {
			dReturn = parameters[3].getReceiverValue(nDistanceIndex);
		}
		
		return dReturn;
	}
	
	/**
	 * Changes no flag, and getThickness does not read this track; only getStoredThickness sees the
	 * stored value.
	 */
	public void setThickness(int nDistanceIndex, Boolean bSource, double dThickness) throws Exception
	{
		if(bSource) {
			parameters[3].setShotValue(nDistanceIndex,dThickness);
		} else {
			parameters[3].setReceiverValue(nDistanceIndex,dThickness);
		}
		
	}

	public RefractionModel getModel() {
		return model;
	}
	
	/**
	 * Base layers report false and Free or UpholeSurvey layers true; only a Refracting layer
	 * returns the stored field.
	 */
	public Boolean getLayerFlag() {
		if(layerType == LayerType.Base) {
			return false;
		}
			
		if(layerType == LayerType.Free || layerType == LayerType.UpholeSurvey) {
			return true;
		}

		return layerFlag;
	}

	/**
	 * Base, Free and UpholeSurvey layers all report true; only a Refracting layer returns the
	 * stored field.
	 */
	public Boolean getInverseFlag() {
		
		if(layerType == LayerType.Base) {
			return true;
		}
		
		if(layerType == LayerType.Free || layerType == LayerType.UpholeSurvey) {
			return true;
		}
		
		return inverseFlag;
	}
	
	/**
	 * Ignored, with no notification, for Base, Free and UpholeSurvey layers; otherwise
	 * setLayerFlag(true) leaves layerFlag true and inverseFlag false and then notifies with
	 * "LayerType".
	 */
	public void setLayerFlag(Boolean bFlag) {
		
		if(layerType == LayerType.Base) {
			return;
		}
		
		if(layerType == LayerType.Free || layerType == LayerType.UpholeSurvey) {
			return;
		}
		
		layerFlag = bFlag;
		inverseFlag = !layerFlag;
		this.notifyListeners("LayerType");
	}

	/**
	 * Mirror of setLayerFlag: the inverse flag is stored, the layer flag becomes its opposite, and
	 * listeners get "LayerType" on Refracting layers only.
	 */
	public void setInverseFlag(Boolean bFlag) {
		
		if(layerType == LayerType.Base) {
			return;
		}
		
		if(layerType == LayerType.Free || layerType == LayerType.UpholeSurvey) {
			return;
		}
		
		inverseFlag = bFlag;
		layerFlag = !inverseFlag;
		this.notifyListeners("LayerType");
	}
	
	/**
	 * Each of the four LayerType values matches exactly one branch, which replaces all three
	 * arrays: Base requires only velocity, Free and UpholeSurvey require elevation and velocity,
	 * and Refracting requires elevation, velocity and delay time.
	 */
	void initParameterArrays()
	{
		try {
			
			if(layerType == LayerType.Base) {
				inputParameters = new LayerAttribute[1]; 
				defaultParameters = new LayerAttribute[1];
				inputParameters[0] = LayerAttribute.Velocity;
				defaultParameters[0] = LayerAttribute.Velocity;
				
				requiredParameters = new LayerAttribute[1];
				requiredParameters[0] = LayerAttribute.Velocity;
			}
			
			if ((layerType == LayerType.Free) || (layerType == LayerType.UpholeSurvey)) {
				inputParameters = new LayerAttribute[3]; 
				inputParameters[0] = LayerAttribute.Elevation;
				inputParameters[1] = LayerAttribute.Velocity;
				inputParameters[2] = LayerAttribute.Thickness;
			
				requiredParameters = new LayerAttribute[2];
				requiredParameters[0] = LayerAttribute.Elevation;
				requiredParameters[1] = LayerAttribute.Velocity;
				
				defaultParameters = new LayerAttribute[3];
				defaultParameters[0] = LayerAttribute.Elevation;
				defaultParameters[1] = LayerAttribute.Velocity;
				defaultParameters[2] = LayerAttribute.Thickness;
			}
			
			if(layerType == LayerType.Refracting) {
				inputParameters = new LayerAttribute[4]; 
				inputParameters[0] = LayerAttribute.Elevation;
				inputParameters[1] = LayerAttribute.Velocity;
				inputParameters[2] = LayerAttribute.DelayTime;
				inputParameters[3] = LayerAttribute.Thickness;
			
				requiredParameters = new LayerAttribute[3];
				requiredParameters[0] = LayerAttribute.Elevation;
				requiredParameters[1] = LayerAttribute.Velocity;
				requiredParameters[2] = LayerAttribute.DelayTime;

				defaultParameters = new LayerAttribute[4];
				defaultParameters[0] = LayerAttribute.Elevation;
				defaultParameters[1] = LayerAttribute.Velocity;
				defaultParameters[2] = LayerAttribute.DelayTime;
				defaultParameters[3] = LayerAttribute.Thickness;

			}
			
			
		} catch(Exception ex) {	
			ErrorLogger.log(ex);
		}
	}

	//returns an array of attributes that this layer can input
	public LayerAttribute[] getInputParameters() {
		return inputParameters;
	}
	
	public LayerAttribute[] getRequiredParameters() {
		return requiredParameters;
	}
	
	/**
	 * Maps an attribute to its fixed slot in parameters; a null or unmatched attribute returns
	 * null.
	 */
	public ModelLayer getParameter(LayerAttribute param) {
		ModelLayer mlReturn = null;
		
		try {
		if(param == LayerAttribute.Elevation) {
			return parameters[0];
		}
	
		if(param == LayerAttribute.Velocity) {
			return parameters[1];
		}
		
		if(param == LayerAttribute.DelayTime) {
			return parameters[2];
		}
		
		if(param == LayerAttribute.Thickness) {
			return parameters[3];
		}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
		
		return mlReturn;
	}
	
	/**
	 * The loop sits inside the try, so an exception from one listener is logged and the listeners
	 * after it are not called.
	 */
	public void notifyListeners(String sParamName) {
		try {
			for(int nT = 0;nT < listeners.size();nT++) {
				listeners.get(nT).acceptValue(this,sParamName);	
			}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	
	/**
	 * Final, so the constructors' call to it cannot be overridden by a subclass.
	 */
	public final void addListener(ValueAcceptor va)
	{
		listeners.add(va);
		
	}
	
	public void removeListener(ValueAcceptor va)
	{
		listeners.remove(va);
		
	}
	
	//test to see if the layer is fully determined ( required parameters met)
	public Boolean isDetermined() {
		
		// requiredParameters is read before the type test, so it must have been filled by
		// initParameterArrays.
		int nReturn = requiredParameters.length;
		Boolean bReturn = false;
		
		// For these types every required attribute must be locked; a Base layer is determined once
		// its velocity track is locked.
		if((layerType == LayerType.Free) || (layerType == LayerType.UpholeSurvey) || (layerType == LayerType.Base)) {
			bReturn = true;
			for(int nT = 0;nT < nReturn;nT++) {
				ModelLayer parameter = getParameter(requiredParameters[nT]);
				if(parameter.isLocked() == false) {
					bReturn = false;
				}
			}
		}
		
		// A Refracting layer needs any two of delay time, velocity and elevation locked; with
		// delay time and velocity locked the first branch gives true, and with none locked the
		// result stays false.
		if(layerType == LayerType.Refracting) {
			ModelLayer mlDelayTime = getParameter(LayerAttribute.DelayTime);
			ModelLayer mlElevation = getParameter(LayerAttribute.Elevation);
			ModelLayer mlVelocity = getParameter(LayerAttribute.Velocity);
			
			if(mlDelayTime.isLocked()) {
				bReturn = (mlElevation.isLocked()||mlVelocity.isLocked());

			} else if (mlVelocity.isLocked()) {
				bReturn = (mlElevation.isLocked()||mlDelayTime.isLocked());

			} else if (mlElevation.isLocked()) {
				bReturn = (mlVelocity.isLocked() || mlDelayTime.isLocked());
			}
		}
		
		// Replaces the loop result with elevation and velocity both locked, which matches the
		// required list for this type.
		if (layerType == LayerType.UpholeSurvey) {
			ModelLayer ml1 = getParameter(LayerAttribute.Elevation);
			ModelLayer ml2 = getParameter(LayerAttribute.Velocity);
			
			bReturn = (ml1.isLocked() && ml2.isLocked());
		}
		
		return bReturn;
	}
	
	/**
	 * Looked up from the model on each call rather than taken from layerIndex, so it follows
	 * reordering and is -1 without a model.
	 */
	public int getModelIndex()
	{
		int nReturn = -1;
		if(model != null) {
			nReturn = model.indexOfLayer(this);
		}
		return nReturn;
	}
	
	/**
	 * One-based: model index 2 gives "Layer 3", and a missing model gives "Layer 0".
	 */
	public String getLayerName() 
	{
		int nIndex = -1;
		
		if(model != null) {
			nIndex = model.indexOfLayer(this);
		}
		
		return "Layer " + Integer.toString(nIndex + 1);
	}
	
	@Override
	public String toString() {
		
		if(layerIndex == -1) {
			return "load data : " + getLayerName();
		}
		
		return getLayerName() + " : " + layerType.toString();
	}
	
	
	public LayerType getLayerType() {
		return layerType;
	}

	/**
	 * Rebuilds the attribute lists and notifies, but the per-record flags set at construction are
	 * left as they were.
	 */
	public void setLayerType(LayerType layerType) {
		this.layerType = layerType;
		initParameterArrays();
		this.notifyListeners("LayerType");
	}
	
	/**
	 * Sample grid for getPartialDelayTime. It is allocated on the first call and reused by later
	 * calls of the same size.
	 */
	float[] sampleDepths = null;
	float[] sampleVelocities = null;
	
	//get delay time for layer that is currently in a uphole survey format
	@SuppressWarnings("unused")
	double getPartialDelayTime(int index,boolean bSource, double dVelocity) throws Exception
	{
		double dFinalTime = 0.0;
		boolean bVelocityInversionExists = false;
		
		try {
		if (layerType != LayerType.UpholeSurvey) { 
			throw new Exception("getPartialDelayTime only valid for uphole survey layers"); 
		}
		
		if(upholeModel == null) {
			throw new Exception("UpholeModel not set");
		}
		
		double dSurfaceElevation = model.getSurfaceElevation(index, bSource);
		double dUpholeTime = model.getUpholeTime(index, bSource);
		double dShotPointElevation = model.getShotPointElevation(index, bSource);
					
		double dBaseDepth = upholeModel.getMaxDepth();	
		
		//sample spacing of the uphole model: 0.5, 1, 1.5, 2, ...
		double dUpholeSampleRate = 0.5;

		boolean bInterpolate = false;
		
		// Any difference between the model's base depth and its maximum depth triggers resampling
		// to the maximum depth.
		if(upholeModel.getBaseDepth() != dBaseDepth) {
			bInterpolate = true;
		}

		if((upholeModel.getBaseDepth() < dBaseDepth)) {
			bInterpolate = true;
		}
		
		
		//interpolate the velocities if the base depth differs from the required depth.
		if(bInterpolate) {
			upholeModel.interpolateVelocities(dUpholeSampleRate,dBaseDepth);
		}
		
		
		boolean bTest = upholeModel.hasVelocityInversionFlag();
		
		// An inversion flagged in the uphole model itself throws; an inversion against dVelocity
		// found in the loop below returns a sentinel instead.
		if(bTest) {
			throw new Exception("uphole survey contains velocity inversion");
		}
				
		double dUpholeDepth = upholeModel.interpolateDepth(dUpholeTime,dShotPointElevation);
		double dElevation = getElevation(index, bSource);
		
		// Adds 10 spare samples past the base depth; a maximum depth of 20 gives 20 / 0.5 + 10 =
		// 50 samples.
		int nSize = (int)(dBaseDepth / dUpholeSampleRate) + 10;
		
		// Depths are 0, 0.5, 1.0, and so on, with one velocity per sample.
		if((sampleDepths == null) || (sampleVelocities == null) || (sampleDepths.length != nSize)) {
			sampleDepths = new float[nSize];
			sampleVelocities = new float[nSize];
			
			float fSample = 0.0F;
				
			for(int nT = 0;nT < nSize;nT++) {
				sampleDepths[nT] = fSample;
				fSample += dUpholeSampleRate;
			}
		}
	
		upholeModel.computeVelocities(dUpholeTime, dShotPointElevation, dSurfaceElevation, sampleDepths, sampleVelocities);
		
		double dDepth = 0.0;
		float fP = 0.0F;
		float fPRay = 0.0F;
		
		int nT;
		
		//assumes the velocity within a sample is uniform and constant
		for(nT = 0;nT < nSize-1;nT++) {
			
			double dDepthSample = dUpholeSampleRate;
			float fVelocity = sampleVelocities[nT];
			// The delay uses the previous sample's velocity, and the first sample uses its own.
			float fLVC = fVelocity;
			
			//get the low velocity
			if(nT > 0) {
				fLVC = sampleVelocities[nT - 1];
			}
			
			// Once set, the inversion flag stays set for the rest of the loop and stops further
			// time from being added.
			if(fLVC > dVelocity) {
				bVelocityInversionExists = true;
			}
			
			dDepth = dDepth + dUpholeSampleRate;
			
			// With surface 120 and layer elevation 110, samples up to depth 10.0 are summed (110
			// is still at or above 110), and the loop breaks at depth 10.5 with nT at 20.
			if(!((dSurfaceElevation - dDepth) >= dElevation)) {
				break;
			}
			
			//use low velocity when you have no inversion in the uphole model			 
			if(bVelocityInversionExists == false) {
				//delay time = thickness / v * cos(asin(v / layerV))
				dFinalTime = dFinalTime + 1000 * dDepthSample / fLVC * Math.cos(Math.asin(fLVC / dVelocity));
			}
		}

		//no inversion adds the remaining part of the last sample
		if(bVelocityInversionExists == false) {
			// The remainder runs from the depth where the loop stopped down to the uphole depth,
			// using the last summed velocity. It is added only when positive and when that
			// velocity is below dVelocity, which keeps the asin argument under 1.
			if(nT >= 1) {
				double dRefractingDepth = dUpholeDepth - dDepth;
						
				float fA = sampleVelocities[nT - 1];
				float fB = sampleVelocities[nT];
				
				if((dRefractingDepth > 0.0) && (fA < dVelocity)) {			
					dFinalTime = dFinalTime + 1000 * dRefractingDepth / fA * Math.cos(Math.asin(fA / dVelocity));
				}
			}
		} else {
			//inversion uses the first sample velocity over the whole uphole depth
			float fA = sampleVelocities[0];
			float fB = sampleVelocities[nT];
			double dRefractingDepth = dUpholeDepth;
			
			// When the flag is set the method returns the sentinel below, so this sum does not
			// reach the caller.
			if(fA <= dVelocity) {
				dFinalTime = dFinalTime + 1000 * dRefractingDepth / fA * Math.cos(Math.asin(fA / dVelocity));
			}
		}
			
		
		} catch(Exception ex) {
			ErrorLogger.log(ex);
			throw(ex);
		}
		// -99999.0 marks a profile velocity above dVelocity within the summed depth range.
		if(bVelocityInversionExists) {
			return -99999.0;
		}
		
		return dFinalTime;			// this is partial delay time
	}
	
	/**
	 * Must be called before getPartialDelayTime; resampling there works on this same uphole model
	 * object.
	 */
	public void setUpholeModel(UpholeModel mModel) {
		upholeModel = mModel;
	}
	
	public UpholeModel getUpholeModel() {
		  return upholeModel;	
	}
	
}
