/*
 * Saves and restores the ordered worker sequence of an EnsembleSource as XML. Saving writes a root
 * EnsembleWorkerSequence element and, for each worker, an XML comment with its name and
 * description plus a Worker element holding ClassName, UniqueID and the worker's own parameters.
 * Loading clears the source, then rebuilds each worker through the registry by UniqueID, reads its
 * parameters, registers the source as its change listener and appends it. Source events are
 * suspended while a file is being read.
 */
package com.BrasaLin.Ensemble.Worker;

import com.PecosCore.ensemble.processing.EnsembleSource;
import com.PecosCore.ensemble.worker.EnsembleWorker;
import com.PecosCore.util.ActionBroadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnsembleWorkerSequenceIO 
{

	/**
	 * When the encode method is anything other than EncodeUsingUniqueID, including a missing
	 * attribute, the source is still cleared but no workers are added. Worker elements whose
	 * unique ID is not registered are skipped without notice, so a loaded sequence can be shorter
	 * than the file.
	 */
	public static void readWorkerSequence(EnsembleSource source, Element xmlSequenceElement) throws Exception
	{
		try {
			EnsembleWorkerRegistry workerRegistry = EnsembleWorkerRegistry.getInstance();
			
			String workerEncodeMethod = "Error;";
			if (xmlSequenceElement.hasAttribute("WorkerEncodeMethod")) 
				workerEncodeMethod = xmlSequenceElement.getAttribute("WorkerEncodeMethod");
			
			boolean usingUniqueId = workerEncodeMethod.equalsIgnoreCase("EncodeUsingUniqueID");
			
			source.clearWorkers(); // Clear the current sequence
			
			ArrayList<Element> sequenceWorkers = XmlUtil.getChildElements(xmlSequenceElement, "Worker");
			
			for (Element xmlEnsembleWorker : sequenceWorkers) {
				
				EnsembleWorker worker = null;
        		
				// Only Unique ID-encoded sequences are read
				if (usingUniqueId) {
					
					String workerUniqueID = "";
					if (xmlEnsembleWorker.hasAttribute("UniqueID")) workerUniqueID = xmlEnsembleWorker.getAttribute("UniqueID");
					
					worker = workerRegistry.getWorker(workerUniqueID);
				}
				
				if (worker != null) {
					worker.readParameters(xmlEnsembleWorker);
					// The source must implement ChangeListener2. Otherwise the cast throws, the
					// error is logged and the remaining workers are not read.
					worker.addChangeListener((ActionBroadcaster.ChangeListener2)source);
					source.addWorker(worker);	
				}
			}
			
			// Runs even when no worker was added, so selectWorker must cope with an empty
			// sequence.
			source.selectWorker(0);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	
	
	/**
	 * ClassName is written for each worker, but only UniqueID is used when a sequence is read
	 * back. Errors are logged and rethrown to the caller.
	 */
	public static void writeWorkerSequence(EnsembleSource source, Element xmlSequenceElement, String workerEncodeMethod) throws Exception 
	{
		try {
			xmlSequenceElement.setAttribute("WorkerEncodeMethod", workerEncodeMethod);
			
			for (int i=0; i<source.getWorkerCount(); i++) {
				
				EnsembleWorker worker = source.getWorker(i);
				XmlUtil.addComment(xmlSequenceElement, String.format("%s:  %s", worker.name, worker.description));
				Element xmlEnsembleWorker = xmlSequenceElement.getOwnerDocument().createElement("Worker");
				xmlEnsembleWorker.setAttribute("ClassName", worker.getClass().getName());
				xmlEnsembleWorker.setAttribute("UniqueID", worker.getUniqueID());
				worker.writeParameters(xmlEnsembleWorker);
				
				xmlSequenceElement.appendChild(xmlEnsembleWorker);
			}
		}
		catch (Exception e) { ErrorLogger.log(e); throw e; }
	}
    
    
	/**
	 * Always writes the UniqueID encoding, the only one readWorkerSequence accepts. The modified
	 * flag is cleared only after the document has been written.
	 */
	public static void saveSequence(EnsembleSource source, String filePath) {
		
		try {
	        Document doc = XmlUtil.newDocument(); 
		    Element xmlRefractionSequence = doc.createElement("EnsembleWorkerSequence");
		    String workerEncodeMethod = "EncodeUsingUniqueID";
		    
		    doc.appendChild(xmlRefractionSequence);
	        
	        writeWorkerSequence(source, xmlRefractionSequence, workerEncodeMethod);
	        
	        XmlUtil.writeDocument(doc, filePath);
	        source.setModified(false);	
	    } 
		catch (Exception e) { ErrorLogger.log(e); }
	}


	/**
	 * The source is cleared first, so a missing or unreadable file leaves it empty rather than
	 * unchanged.
	 */
	public static void loadSequenceFile(EnsembleSource source, String sequenceFilePath, boolean fireChangeEvent) 
	{
		try {
			source.clearWorkers();
			
			boolean xsFileExists = FileUtils.fileExists(sequenceFilePath);
			
			// If we can't find the file, just trigger a sequence update message and then return.
			if (xsFileExists == false) {
				if (fireChangeEvent) 
					source.fireEvent(EnsembleSource.ChangeEvent.SequenceModified, null);
				
				return;
			}
			
			// If any events are triggered while this is going on, all logic can be skipped.
			source.suspendEvents = true;
			
			Document xmlRefractionSequence = XmlUtil.readDocument(sequenceFilePath);
			// The root element is taken as the document's first child node; anything else before
			// it makes this cast throw.
			Element xmlSequenceElement = (Element) xmlRefractionSequence.getFirstChild();
			readWorkerSequence(source, xmlSequenceElement);
			
			// Let other stuff know that logic events are now ok again.
			source.suspendEvents = false;
			
			if (fireChangeEvent) 
				source.fireEvent(EnsembleSource.ChangeEvent.SequenceModified, null);
			
			source.setModified(false);
		}
		catch (Exception e) { source.suspendEvents = false; ErrorLogger.log(e); }
	}
    
	
	/**
	 * Same as loadSequenceFile, and it always fires the SequenceModified event.
	 */
	public static void loadSequence(EnsembleSource source, String sequenceFilePath) {
		
		try{
			loadSequenceFile(source, sequenceFilePath, true);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}
	    
}
