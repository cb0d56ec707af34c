/*
 * Keeps Swing controls in step with named values in a ParamFile. Each add method records a control
 * under a key with a default. setModel stores the file and loads it, loadAll copies stored values
 * into the controls, and saveAll copies control state back. Keys must be unique across all five
 * binding kinds, compared case-insensitively through hasBinding. Controls registered after
 * setModel are only filled on the next loadAll, and both load and save do nothing while no model
 * is set.
 */
package com.BrasaLin.Windows.Shared;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;

import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class SettingsBinder {
	//----------------------------------------------------------------------------------
	protected class WidgetBinding
	{
		public EnsembleHeaderSelectorWidget widget;
		
		public String key;
		
		public String columnName;
		public String tableName;
		
		public String columnDefault;
		public String tableDefault;
		
		public WidgetBinding(String k, EnsembleHeaderSelectorWidget w, String td, String cd)
		{
			widget = w;
			key = k;
			// Derives two parameter names from one key, e.g. key "Source" reads and writes
			// "Source_Table" and "Source_Column".
			tableName = key + "_Table";
			columnName = key + "_Column";
			tableDefault = td;
			columnDefault = cd;
		}
	}
	//----------------------------------------------------------------------------------
	protected ArrayList<WidgetBinding> widgetBindings = new ArrayList<WidgetBinding>();	
	//----------------------------------------------------------------------------------
	public boolean hasWidgetBinding(String key) throws Exception
	{
		try {
			for (WidgetBinding s : widgetBindings) {
				// Case-insensitive, so "Depth" and "depth" count as the same key.
				if (s.key.equalsIgnoreCase(key))
					return true;
			}
			return false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	public void addWidgetBinding(String key, EnsembleHeaderSelectorWidget w, String table_default, String column_default)
	{
		try {
			// These checks throw inside the try, so a null, empty or duplicate key is only logged
			// and the binding is not added; callers get no exception.
			if (key == null) throw new Exception("key == null");
			if (key.isEmpty()) throw new Exception("Cannot have empty key");

			if (hasBinding(key)) throw new Exception("Key already exists: " + key);
			widgetBindings.add(new WidgetBinding(key, w, table_default, column_default));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected void loadWidgets() {
		try {
			for (WidgetBinding b : widgetBindings) {
				String columnValue = model.getString(b.columnName, b.columnDefault);
				String tableValue = model.getString(b.tableName, b.tableDefault);
				// Each part is read with its own default passed as the fallback, then both go to
				// the widget in table, column order.
				b.widget.setSelection(tableValue, columnValue);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected void saveWidgets() {
		try {
			for (WidgetBinding b : widgetBindings) {
				// Column is written before table; both come from the widget's current selection.
				model.setString(b.columnName, b.widget.getColumn());
				model.setString(b.tableName, b.widget.getTable());
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
	//----------------------------------------------------------------------------------
	protected class RadioGroupBinding
	{
		/**
		 * List order defines the index stored for the group.
		 */
		public ArrayList<JRadioButton> buttons = new ArrayList<JRadioButton>();
		public String key;
		public int defaultIndex;
		
		public RadioGroupBinding(String k, int i)
		{
			key = k;
			defaultIndex = i;
		}
		
		public void addButton(JRadioButton b) {
			// Skips null so every index refers to a real button.
			if (b == null) return;
			buttons.add(b);
		}
	}
	//----------------------------------------------------------------------------------
	protected ArrayList<RadioGroupBinding> radioBindings = new ArrayList<RadioGroupBinding>();	
	//----------------------------------------------------------------------------------
	public boolean hasRadioBinding(String key) throws Exception
	{
		try {
			for (RadioGroupBinding s : radioBindings) {
				if (s.key.equalsIgnoreCase(key))
					return true;
			}
			return false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	public void addRadioGroup(String key, int defaultIndex)
	{
		try {
			if (key == null) throw new Exception("key == null");
			if (key.isEmpty()) throw new Exception("Cannot have empty key");

			if (hasBinding(key)) throw new Exception("Key already exists: " + key);
			radioBindings.add(new RadioGroupBinding(key, defaultIndex));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public void addRadioButton(String key, JRadioButton button) {
		try {
			// Appends to the group whose key matches case-insensitively; an unknown key does
			// nothing. The order of calls sets each button's index.
			for (RadioGroupBinding r : radioBindings)
				if (r.key.equalsIgnoreCase(key))
					r.buttons.add(button);
				
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected void loadRadioGroups()
	{
		try {
			for (RadioGroupBinding b : radioBindings) {
				// A group with no buttons has nothing to select and is skipped. Clearing every
				// button before selecting one leaves exactly one selected, whatever the earlier
				// state.
				if (b.buttons.size() < 1) continue;
				// deselect all
				for (JRadioButton bt: b.buttons)
					bt.setSelected(false);
				// get default for group
				int defaultId = Math.max(0, model.getInt(b.key, b.defaultIndex));
				// Together with the line above, this clamps the stored index to 0..size-1: a
				// stored 5 with three buttons selects index 2, and a stored -1 selects index 0.
				defaultId = Math.min(b.buttons.size()-1, defaultId);
				// select the right one
				b.buttons.get(defaultId).setSelected(true);	
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected void saveRadioGroups()
	{
		try {
			// The default is written first so it remains when no button is selected. Otherwise the
			// loop overwrites it with the first selected index, e.g. default 1 with the third
			// button selected stores 2.
			for (RadioGroupBinding b : radioBindings) {
				// store the default for the group
				model.setInt(b.key, b.defaultIndex);
				// store the selected one
				for (int i=0; i < b.buttons.size(); i++)
				{
					if (b.buttons.get(i).isSelected())
					{
						model.setInt(b.key, i);
						break;
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
	//----------------------------------------------------------------------------------
	protected class TextFieldBinding
	{
		public JTextField field;
		public String key;
		public String defaultValue;
		
		public TextFieldBinding(String k, JTextField tf, String def)
		{
			key = k;
			defaultValue = def;
			if (defaultValue.isEmpty())
				defaultValue = "";
			field = tf;
		}
	}	
	//----------------------------------------------------------------------------------
	protected ArrayList<TextFieldBinding> textBindings = new ArrayList<TextFieldBinding>();
	//----------------------------------------------------------------------------------
	public void addTextBinding(String key, JTextField tf, String def) throws Exception
	{
		try {
			// Every failure below, including a duplicate key, is caught and logged, so the field
			// stays unbound and no exception reaches the caller.
			if (def == null) throw new Exception("def == null");
			if (key == null) throw new Exception("key == null");
			if (tf == null) throw new Exception("tf == null");
			if (key.isEmpty()) throw new Exception("Cannot have empty key");
	
			// Only make sure keys are unique:
			if (hasBinding(key)) throw new Exception("Key already exists: " + key);		
			textBindings.add(new TextFieldBinding(key, tf, def));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public boolean hasTextBinding(String key) throws Exception
	{
		try {
			for (TextFieldBinding s : textBindings) {
				if (s.key.equalsIgnoreCase(key))
					return true;
			}
			return false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	protected void loadTextFields() {
		try {	
			for (TextFieldBinding b : textBindings) {
				// Reads the stored string, with the binding's default passed as the fallback.
				String value =  model.getString(b.key, b.defaultValue);
				b.field.setText(value);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected void saveTextFields() {
		try {
			for (TextFieldBinding b : textBindings) {
				model.setString(b.key, b.field.getText());
			}			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
	//----------------------------------------------------------------------------------
	protected class CheckBoxBinding
	{
		public JCheckBox box;
		public String key;
		public boolean defaultChecked;
		
		public CheckBoxBinding(String k, JCheckBox tf, boolean def)
		{
			key = k;
			defaultChecked = def;
			box = tf;
		}
	}
	//----------------------------------------------------------------------------------
	protected ArrayList<CheckBoxBinding> checkBindings = new ArrayList<CheckBoxBinding>();
	//----------------------------------------------------------------------------------
	public void addCheckBinding(String key, JCheckBox tf, boolean def) throws Exception {
		try {
			if (key == null) throw new Exception("key == null");
			if (tf == null) throw new Exception("tf == null");
			if (key.isEmpty()) throw new Exception("Cannot have empty key");
	
			// Only make sure keys are unique:
			if (hasBinding(key)) throw new Exception("Key already exists: " + key);		
			checkBindings.add(new CheckBoxBinding(key, tf, def));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public boolean hasCheckBinding(String key) throws Exception
	{
		try {
			for (CheckBoxBinding s : checkBindings) {
				if (s.key.equalsIgnoreCase(key))
					return true;
			}
			return false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	protected void loadCheckBoxes() {
		try {	
			for (CheckBoxBinding b : checkBindings) {
				// Reads the stored flag, with the binding's default passed as the fallback.
				boolean value =  model.getBoolean(b.key, b.defaultChecked);
				b.box.setSelected(value);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected void saveCheckBoxes() {
		try {
			for (CheckBoxBinding b : checkBindings) {
				model.setBoolean(b.key, b.box.isSelected());
			}			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected class ComboBoxBinding
	{
		public JComboBox<String> box;
		public String key;
		public int defaultIndex;
		
		public ComboBoxBinding(String k, JComboBox<String> tf, int def)
		{
			key = k;
			defaultIndex = def;
			box = tf;
		}
	}
	//----------------------------------------------------------------------------------
	protected ArrayList<ComboBoxBinding> comboBindings = new ArrayList<ComboBoxBinding>();
	//----------------------------------------------------------------------------------	
	protected ParamFile model;
	//----------------------------------------------------------------------------------
	public void addComboBinding(String key, JComboBox<String> tf, int defaultIndex) throws Exception {
		try {
			if (key == null) throw new Exception("key == null");
			if (tf == null) throw new Exception("tf == null");
			if (key.isEmpty()) throw new Exception("Cannot have empty key");
	
			// Only make sure keys are unique:
			if (hasBinding(key)) throw new Exception("Key already exists: " + key);		
			comboBindings.add(new ComboBoxBinding(key, tf, defaultIndex));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public boolean hasComboBinding(String key) throws Exception
	{
		try {
			for (ComboBoxBinding s : comboBindings) {
				if (s.key.equalsIgnoreCase(key))
					return true;
			}
			return false;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
	//----------------------------------------------------------------------------------
	protected void loadComboBoxes() {
		try {	
			for (ComboBoxBinding b : comboBindings) {
				int value =  model.getInt(b.key, b.defaultIndex);
				// An out-of-range stored index, e.g. 7 for a box with five items, or -1, leaves
				// the current selection untouched instead of clamping as radio groups do.
				if ((value >= 0) && (value < b.box.getItemCount()))
					b.box.setSelectedIndex(value);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	protected void saveComboBoxes() {
		try {
			for (ComboBoxBinding b : comboBindings) {
				// Stores -1 when nothing is selected; loadComboBoxes then skips that value.
				model.setInt(b.key, b.box.getSelectedIndex());
			}			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public SettingsBinder() {
		
	}
	//----------------------------------------------------------------------------------	
	public ParamFile getModel()
	{
		return model;
	}
	//----------------------------------------------------------------------------------
	public void setModel(ParamFile m)
	{
		try {
			model = m;
			// Loads right away, so bindings should be added before calling this; a null model
			// loads nothing.
			loadAll();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	//----------------------------------------------------------------------------------
	public void loadAll()
	{
		try {
			if (model==null) return;

			loadTextFields();
			loadRadioGroups();
			loadWidgets();
			loadCheckBoxes();
			loadComboBoxes();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}		
	}
	//----------------------------------------------------------------------------------
	public void saveAll()
	{
		try {
			if (model==null) return;
			
			saveTextFields();
			saveRadioGroups();
			saveWidgets();
			saveCheckBoxes();
			saveComboBoxes();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}			
	}
	//----------------------------------------------------------------------------------
	public boolean hasBinding(String key) throws Exception
	{
		// Checks each binding kind in turn and stops at the first match.
		try {
			// Make sure keys are unique:
			return hasTextBinding(key) || hasRadioBinding(key) || hasWidgetBinding(key) || hasCheckBinding(key) || hasComboBinding(key);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			throw ex;
		}
	}
}
