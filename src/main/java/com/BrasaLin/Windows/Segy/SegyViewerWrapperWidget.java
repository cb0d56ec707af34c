/*
 * Shows two tabs, a file and dictionary editor and a seismic data view, both built on the same
 * SegyFile and PreStackDictionary instances. The view tab listens to both objects' broadcasters,
 * so it refreshes whenever either one reports a change.
 */
package com.BrasaLin.Windows.Segy;

import com.PecosCore.io.segy.PreStackDictionary;
import com.PecosCore.io.segy.SegyFile;
import com.PecosCore.util.ErrorLogger;

import javax.swing.JTabbedPane;

public class SegyViewerWrapperWidget extends JTabbedPane {

    protected SegyFile segyFile = new SegyFile();
    protected PreStackDictionary dictionary = new PreStackDictionary();

    protected Segy_MainWidget mainWidget;
    protected Segy_DataDisplayWidget dataDisplayWidget;
    
    public SegyViewerWrapperWidget(){
        
        try {
            
            this.mainWidget = new Segy_MainWidget( this.segyFile, this.dictionary);
            this.dataDisplayWidget = new Segy_DataDisplayWidget( this.segyFile, this.dictionary);
            
            this.addTab("File selection / dictionary editor", this.mainWidget);
            this.addTab("View seismic data", this.dataDisplayWidget);
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        
    }
    
}
