/*
 * Modal dialog that applies a polarity flip or a kill to the selected traces of a DataSet through
 * the refraction project. open() counts the selected traces and the selected visible ones, names
 * the ensemble type in a summary label and shows the dialog. The operation list switches a
 * CardLayout between the polarity options and an empty kill card. On Perform, collectTraceHandles
 * gathers the TraceIndex header value of each trace in scope, using the counts from open() as
 * array sizes, and the chosen action passes those handles to the project. The same pass records
 * each trace's dataset position in traceIndexMap and, for kills, sets its Killed header to 1.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.PecosCore.ensemble.DataSet;
import com.PecosCore.ensemble.EnsembleUtil;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.LayoutHelper;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;
import com.BrasaLin.survey.RefractionProject;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TraceOperationDialog extends JDialog implements ActionListener, ListSelectionListener
{

    protected int receiverEnsembleIndex;
    protected int shotEnsembleIndex;
    /**
     * Counted in open(); collectTraceHandles sizes its arrays from these counts, so the trace
     * selection must not change between open() and Perform.
     */
    protected int selectedTraceCount;
    /**
     * Counts only traces that are both selected and visible, not every visible trace.
     */
    protected int visibleTraceCount;
    protected DataSet dataset;
    
    protected JList<String> operationList = new JList<String>();
    protected JButton performButton = new JButton("Perform operation");
    protected JButton cancelButton = new JButton("Cancel");
    protected JLabel summaryLabel=new JLabel("", SwingConstants.CENTER);
    protected RadioPanel optionsPanel;

    
    /**
     * These names serve as the list entries, the card keys and the strings actionPerformed
     * compares against, so a change to one string changes all three uses.
     */
    protected String flipCardName="Flip the polarity";
    protected String killCardName="Kill";
  
    protected JPanel cardPanel=new JPanel();
    protected CardLayout cardLayout=new CardLayout();
    
    protected JRadioButton traceRadio=new JRadioButton("Flip the polarity of the traces");
    protected JRadioButton receiverRadio=new JRadioButton("Flip the polarity of receivers");
    protected JRadioButton shotRadio=new JRadioButton("Flip the polarity of the shots");
	protected ButtonGroup radioGroup=new ButtonGroup();

    public int mappedCount = 0; //Used for tracking the traceIndexMap
    
    /** Maps each collected trace, in collection order, to its index in the dataset
     */
    public int[] traceIndexMap = new int[1000];
    

    /** Creates a new instance of TraceOperationDialog */
    public TraceOperationDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            
            // Index 0 of this panel limits the operation to visible traces; any other index means
            // all selected traces, as collectTraceHandles shows.
            optionsPanel = new RadioPanel(LinearLayoutWidget.Orientation.Vertical, " ", "Apply the selected operation only to the visible traces", "Apply the selected operation to all traces");
           

            LinearLayoutWidget  verticalLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Vertical, 3, null);

            summaryLabel.setForeground(Color.blue);
            verticalLayout.addComponent(summaryLabel, 0);
            
            LayoutHelper.setFontStyle(summaryLabel, 2);
            
            verticalLayout.addComponent(optionsPanel, 0);

            DefaultListModel listModel=new DefaultListModel();
            listModel.addElement(flipCardName);
            listModel.addElement(killCardName);
    
            operationList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The listener is registered before setSelectedIndex(0), which is called only after
            // both cards are added, so the first card switch finds its card.
            operationList.getSelectionModel().addListSelectionListener(this);
            operationList.setModel(listModel);
            verticalLayout.addComponent(new JScrollPane(operationList), 0);

            cardPanel.setLayout(cardLayout);
            cardPanel.add(this.createPolarityPanel(), flipCardName);
            cardPanel.add(new JPanel(), killCardName);

            operationList.setSelectedIndex(0);
            
            verticalLayout.addComponent(cardPanel, 10);

            LinearLayoutWidget  buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Orientation.Horizontal, 3, null);
            buttonLayout.addComponent(performButton, 0);
            buttonLayout.addComponent(cancelButton, 0);

            performButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonLayout.addSpacing(10);

            // Add the main layout, and the button layout, to the dialog window
            getContentPane().add(verticalLayout, BorderLayout.CENTER);
            getContentPane().add(buttonLayout, BorderLayout.SOUTH);

            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            // Sized 100 px wider and 100 px taller than the packed size.
            setSize(getSize().width + 100, 100+getSize().height);
            setTitle("Perform operation");
            setLocationRelativeTo(null);
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }
    
    protected javax.swing.JComponent createPolarityPanel()
    {
        try
        {
        	
        	LinearLayoutWidget  layout = LinearLayoutWidget.create(3, "Polarity options");
        	
        	
        	// The button group keeps at most one of the three radios selected, so actionPerformed
        	// runs at most one flip per Perform.
        	radioGroup.add(traceRadio);
        	radioGroup.add(receiverRadio);
        	radioGroup.add(shotRadio);
        	layout.addComponent(traceRadio,0);
        	layout.addComponent(receiverRadio,0);
        	layout.addComponent(shotRadio,0);
        	
        	//Initialize the state;
        	traceRadio.setSelected(true);
        	// Receiver and shot radios start disabled, and open() disables them again on every
        	// call, so only the trace flip can be chosen in the dialog.
        	receiverRadio.setEnabled(false);
        	shotRadio.setEnabled(false);
        	
        	layout.addSpacing(4);        	
        	return layout;
        }
        catch(Exception e)
        {
        	ErrorLogger.log(e);
        	return null;
        }
    }
    
    public void open(DataSet dataset)
    {
        try
        {
        	// Cleared here and again at the start of each collection.
        	mappedCount = 0;
            this.dataset=dataset;
            shotEnsembleIndex=EnsembleUtil.getShotEnsembleIndex(dataset);
            receiverEnsembleIndex=EnsembleUtil.getReceiverEnsembleIndex(dataset);

            selectedTraceCount=0;
            visibleTraceCount=0;
            // Example: 10 selected traces of which 6 are visible give selectedTraceCount 10 and
            // visibleTraceCount 6; visible traces that are not selected are not counted.
            for(int i=0; i<this.dataset.getTraceCount(); i++)
        	{
        		if (this.dataset.getTrace(i).selected)
        		{
        			selectedTraceCount++;
        			if (this.dataset.getTrace(i).display.visible)
        			{
        				visibleTraceCount++;
        			}
        		}
        	}

            String dataType="";
            receiverRadio.setEnabled(false);
        	shotRadio.setEnabled(false);
        	
        	
        	// Only a non-negative shot ensemble index counts as a shot ensemble; a shot radio left
        	// selected falls back to the trace radio.
        	if (shotEnsembleIndex>=0)
        	{
        		if (shotRadio.isSelected())
        		{
        			traceRadio.setSelected(true);
        		}
        		
        		shotRadio.setEnabled(false);
        		dataType="Shot ensemble, ";
        	}
        	
        	// Checked after the shot case, so when both indices are non-negative the summary
        	// begins with "Receiver ensemble, ".
        	if (receiverEnsembleIndex>=0)
        	{
        		if (receiverRadio.isSelected())
        		{
        			traceRadio.setSelected(true);
        		}
        		receiverRadio.setEnabled(false);
        		dataType="Receiver ensemble, ";
        	}
        	
        	
            // For example, a receiver ensemble with 10 selected and 6 visible traces reads
            // "Receiver ensemble,  10 traces selected (6 visible)", with two spaces because
            // dataType ends in one and the format adds another.
            String summaryText=String.format("%s %d traces selected (%d visible)", dataType, selectedTraceCount, visibleTraceCount);
            this.summaryLabel.setText(summaryText);
            
            receiverRadio.setEnabled(false);
        	shotRadio.setEnabled(false);
            
            
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            String cardName=operationList.getSelectedValue();
            // For "Kill" this shows the empty card, since that operation has no options.
            cardLayout.show(cardPanel, cardName);
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    
    protected void performKill()
    {
    	try
    	{
            // Passing true also marks each collected trace's Killed header, when that field
            // exists, before killTraces is called.
            long[] traceHandles=collectTraceHandles(true);
            // Null comes back when the header schema has no TraceIndex trace field or when
            // collection threw.
            if (traceHandles==null)
            {
                return;
            }
            
            RefractionProject.getInstance().killTraces(traceHandles);
    		
    	}
    	catch(Exception e)
    	{
    		ErrorLogger.log(e);
    	}
    }
    
    protected long[] collectTraceHandles(boolean markAsKilled)
    {
    	try
    	{
            this.mappedCount=0;
            // The map grows only when it is too small, to the trace count plus 200 spare entries;
            // for example, 1500 traces replace the initial 1000 entries with 1700.
            if (this.traceIndexMap.length<dataset.getTraceCount())
            {
            	this.traceIndexMap=new int[dataset.getTraceCount()+200];
            }
            
            int traceCount=0;

            long[] traceHandles=null;
            
            if (dataset.getHeaderSchema().hasField("Trace", "TraceIndex"))
            {
            	int traceIndexArrayIndex=dataset.getHeaderSchema().getFieldIndex("Trace", "TraceIndex");
            	// -9999 means no Killed marking, and the value stays so when markAsKilled is false
            	// or the header has no Killed field.
            	int killsArrayIndex = -9999;
                if (markAsKilled && dataset.getHeaderSchema().hasField("Trace", "Killed"))
                {
                	killsArrayIndex = dataset.getHeaderSchema().getFieldIndex("Trace", "Killed");
                }
            	
                
            	// Index 0 takes only traces that are selected and visible, in an array sized by
            	// visibleTraceCount from open().
            	if (this.optionsPanel.getSelectedIndex() ==0)
            	{
            		traceHandles=new long[this.visibleTraceCount];
            		for(int i=0; i<dataset.getTraceCount(); i++)
            		{
            			if (dataset.getTrace(i).selected)
            			{
            				if (dataset.getTrace(i).display.visible)
            				{
            					// The handle is the trace's TraceIndex header value, not its
            					// dataset position; the position goes into traceIndexMap at the
            					// same slot.
            					traceHandles[traceCount]=dataset.getTrace(i).getHeader().getLong(traceIndexArrayIndex);
            					this.traceIndexMap[this.mappedCount] = i;
            					++this.mappedCount;
            					traceCount++;
            					
            					
            					//Mark as 'killed'
            					if ( killsArrayIndex >= 0 )
            					{
            						// headerModified is set together with the Killed value so the
            						// changed header is flagged on the trace.
            						dataset.getTrace(i).headerModified = true;
            						dataset.getTrace(i).getHeader().setValue(killsArrayIndex, 1);
            					}
            				}
            			}
            		}
            	}
            	else
            	{
            		// Takes every selected trace regardless of visibility, in an array sized by
            		// selectedTraceCount.
            		traceHandles=new long[this.selectedTraceCount];
            		for(int i=0; i<dataset.getTraceCount(); i++)
            		{
            			if (dataset.getTrace(i).selected)
            			{
            				traceHandles[traceCount]=dataset.getTrace(i).getHeader().getLong(traceIndexArrayIndex);
            				
            				this.traceIndexMap[this.mappedCount] = i;
            				++this.mappedCount;
            				traceCount++;
            				
            				//Mark as 'killed'
        					if ( killsArrayIndex >= 0 )
        					{
        						dataset.getTrace(i).headerModified = true;
        						dataset.getTrace(i).getHeader().setValue(killsArrayIndex, 1);
        					}
            			}
            		}
            	}
            }
            return traceHandles;
    	}
    	catch (Exception e)
    	{
    		ErrorLogger.log(e);
    		return null;
    	}
    }
    
    protected void applyTraceFlip()
    {
    	try
    	{
        	long[] traceHandles=collectTraceHandles(false);
            
            if (traceHandles==null)
            {
            	return;
            }

            // The project receives the TraceIndex handles, not the dataset positions.
            RefractionProject.getInstance().flipTracePolarity(traceHandles);
            
    	}
    	catch (Exception e)
    	{
    		ErrorLogger.log(e);
    	}
    }
    
    protected void applyShotFlip()
    {
    	try
    	{
            if (collectTraceHandles(false)==null)
            {
            	return;
            }
            
            
    	}
    	catch (Exception e)
    	{
    		ErrorLogger.log(e);
    	}
    }
    
    protected void applyReceiverFlip()
    {
    	try
    	{
    		
    	}
    	catch (Exception e)
    	{
    		ErrorLogger.log(e);
    	}
    }

    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            if (ae.getSource() == performButton)
            {
                String operation=this.operationList.getSelectedValue();
                
                // Operation names are matched against the card names ignoring case.
                if (operation.equalsIgnoreCase(flipCardName))
                {
                	if (this.traceRadio.isSelected())
                	{
                		applyTraceFlip();
                	}
                	if (this.receiverRadio.isSelected())
                	{
                		applyReceiverFlip();
                	}
                	if (this.shotRadio.isSelected())
                	{
                		applyShotFlip();
                	}
                }
                if (operation.equalsIgnoreCase(killCardName))
                {
                	performKill();
                }
                
                // The dialog closes after Perform whether or not the operation collected any
                // traces.
                this.dispose();
            }
            if (ae.getSource() == cancelButton)
            {
                this.dispose();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }


}
