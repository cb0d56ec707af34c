/*
 * First page of the uphole import wizard. The user types a model name and picks an imported table
 * from the project's geometry database, and the page then lists that table's column names and
 * shows a status line. validateParameters runs its checks in order, writes the first failure (or
 * "Parameters OK") to the status label, and sets parametersValid, which canAdvance returns. Each
 * name edit, table change or change notification re-runs validation, and leavePage copies the
 * table name, model name and unit choice into importOptions.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.PecosCore.Windows.Shared.ComboStringListWrapper;
import com.PecosCore.Windows.Shared.GridLayoutWidget;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.NumberFormatter;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.wizard.WizardPage;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.curve.ItemInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Page_ImportUphole_Name extends LinearLayoutWidget
	implements ActionBroadcaster.ChangeListener2, WizardPage, ActionListener, ItemListener, DocumentListener
{
	public Page_ImportUphole_Name(ItemInfo importOptions)
	{
		super(Orientation.Vertical,3,null);

		try
		{
			this.importOptions=importOptions;

			// main panel
			addComponent(this.mainPanel,0);
			mainPanel.addComponent(this.helpLabel,0);
			this.helpLabel.setForeground(Color.blue);
			mainPanel.addComponent(new JLabel(" ",SwingConstants.CENTER),10);

			// name
			mainPanel.addComponent(this.nameGroup,0);
			this.nameGroup.addComponent(this.nameField,0);
			this.nameField.getDocument().addDocumentListener(this);

			// combo box to select import table
			mainPanel.addComponent(this.tableGroup,0);
			this.tableGroup.addComponent(this.tableCombo,0);
			this.tableCombo.setItems(RefractionProject.getInstance().getGeometryDatabase().getTableNames());
			this.tableCombo.addActionListener(this);

			// status
			mainPanel.addComponent(this.statusLabel,0);
			this.statusLabel.setForeground(Color.red);

			// column information screen
			mainPanel.addComponent(this.columnGrid,0);
			// Ten blank labels reserve grid rows before any table is picked; loadColumnList
			// removes them once a table with columns is loaded.
			for(int i=0;i<10;i++)
			{
				JLabel item=new JLabel(" ");
				this.columnGrid.addCell(item,i,1);
			}

			// If the initial combo selection is empty, this does nothing and parametersValid stays
			// false.
			loadColumnList();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	protected void loadColumnList()
	{
		try
		{
			String str=this.tableCombo.getSelectedString();
			// An empty or unknown table name leaves the grid, status label and columnCount as they
			// were.
			if(str.length()>0)
			{
				if(RefractionProject.getInstance().getGeometryDatabase().hasTable(str))
				{
					String query="SELECT * FROM "+str;
					// Only the column names of the query result are used, not its rows.
					ArrayList<String> names=RefractionProject.getInstance().getGeometryDatabase().queryTable(this.tableCombo.getSelectedString(),query,1).getColumnNames();
					int row=0;
					// columnCount is stored before validateParameters runs, because validation
					// reads it.
					this.columnCount=names.size();
					columnGrid.removeAll();
					// A table with zero or one column is rejected here directly. The name is not
					// checked first, so this message takes priority over any name error.
					if(names.size()<2)
					{
						this.statusLabel.setText("Error. Only one column found.");
						this.statusLabel.setForeground(Color.red);
						this.parametersValid=false;
					}
					else
					{
						validateParameters();
					}
					for(String str2 : names)
					{
						JLabel item=new JLabel(str2);
						columnGrid.addCell(item,row,1);
						// The label colour follows the same two-column rule, so every label is
						// blue for a valid table and red for a rejected one.
						if(this.columnCount>=2)
							item.setForeground(Color.blue);
						else
							item.setForeground(Color.red);
						row++;
					}
				}
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * parametersValid is cleared first, so any early return leaves the page blocked. The checks
	 * run in a fixed order: an empty name shows "Enter a name for the model" even when no table is
	 * selected.
	 */
	protected void validateParameters()
	{
		try
		{
			// name must contain valid chars
			this.parametersValid=false;
			String modelName=this.nameField.getText();
			if(modelName.length()<1)
			{
				this.statusLabel.setText("Enter a name for the model");
				this.statusLabel.setForeground(Color.red);
				return;
			}

			if(!NumberFormatter.isValidName(modelName, true, false))
			{
				this.statusLabel.setText("Name cannot contain spaces or special characters");
				this.statusLabel.setForeground(Color.red);
				return;
			}

			if(NumberFormatter.startsWithDigit(modelName))
			{
				this.statusLabel.setText("Name cannot start with a number");
				this.statusLabel.setForeground(Color.red);
				return;
			}

			if(this.tableCombo.getSelectedString().length()<1)
			{
				this.statusLabel.setText("Please select an uphole survey to import");
				this.statusLabel.setForeground(Color.red);
				return;
			}

			// columnCount stays at its default of 0 until loadColumnList has read a table, so this
			// check also fails before any table has been loaded.
			if(this.columnCount<2)
			{
				this.statusLabel.setText("Error. Only one column found.");
				this.statusLabel.setForeground(Color.red);
				return;
			}

			this.statusLabel.setText("Parameters OK");
			this.statusLabel.setForeground(Color.blue);
			this.parametersValid=true;
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void leavePage()
	{
		try
		{
			// Values are copied whether or not the last validation passed.
			this.importOptions.tableName=this.tableCombo.getSelectedString();
			this.importOptions.modelName=this.nameField.getText();
			this.importOptions.firstUnitSelected=(this.unitCombo.getSelectedIndex()==0);
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void enterPage()
	{
	}

	@Override
	public void reset()
	{
	}

	@Override
	public ActionBroadcaster getNotifier()
	{
		return null;
	}

	@Override
	public boolean canAdvance()
	{
		// This is true only after the most recent validation passed every check.
		return this.parametersValid;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Validation runs before loadColumnList. After a table change, loadColumnList
			// revalidates with the new column count.
			validateParameters();
			if(event.getSource()==this.tableCombo)
			{
				loadColumnList();
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	public void onChange(Object oldValue, Object newValue)
	{
		try
		{
			// A change notification is handled the same way as an edit: it only re-runs
			// validation.
			validateParameters();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent event)
	{
		try
		{
			// Each typed or deleted character re-runs validation, so the status label follows the
			// name field as the user types.
			validateParameters();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent event)
	{
		try
		{
			validateParameters();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent event)
	{
		try
		{
			validateParameters();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			// A selection change only re-runs validation here; loadColumnList is not called.
			validateParameters();
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
	}
	protected ItemInfo importOptions;
	/**
	 * The page starts blocked until a name and a table with at least two columns pass validation.
	 */
	protected boolean parametersValid=false;
	protected LinearLayoutWidget mainPanel=new LinearLayoutWidget(Orientation.Vertical,3,null);
	protected LinearLayoutWidget rowPanel=new LinearLayoutWidget(Orientation.Horizontal,3,null);
	protected LinearLayoutWidget nameGroup=new LinearLayoutWidget(Orientation.Vertical,3,"Model name");
	protected JTextField nameField=new JTextField("");
	protected LinearLayoutWidget tableGroup=new LinearLayoutWidget(Orientation.Vertical,3,"Select imported table");
	protected ComboStringListWrapper tableCombo=new ComboStringListWrapper();
	protected JComboBox<String> unitCombo=new JComboBox<String>();
	protected JLabel statusLabel=new JLabel(" ",SwingConstants.CENTER);
	protected JLabel helpLabel=new JLabel("In order to create a uphole model, you must first import an ASCII table containing your uphole data.");
	protected GridLayoutWidget columnGrid=new GridLayoutWidget(3,"List of columns");
	/**
	 * This holds the number of columns in the table loaded most recently; it is 0 until a table
	 * has been read.
	 */
	protected int columnCount;
}
