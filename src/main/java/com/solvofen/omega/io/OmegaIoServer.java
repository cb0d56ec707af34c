/*
 * Wraps three static native calls from a library that is loaded when the class is first
 * initialized, exposing them as boolean methods for the plugin configuration service. Every public
 * operation returns false until the constructor has set initialized, and treats only a native
 * return of 1 as success. Exceptions are logged and reported as false.
 */
package com.solvofen.omega.io;

import com.PecosCore.Plugins.IPluginConfigService;
import com.PecosCore.util.ErrorLogger;

public class OmegaIoServer implements IPluginConfigService
{
    protected boolean initialized = false;
    static {
    	String name="omega";
    	System.out.println("OmegaIoServer.<init>: entering static initializer, call System.loadLibrary");
        // The library name is built as omega plus _io_service; a load failure raises an Error, not
        // an Exception, so nothing in this class catches it.
        System.loadLibrary(name+"_io_service");
    	System.out.println("OmegaIoServer.<init>: System.loadLibrary() call done");
    }

	public OmegaIoServer()
	{
		try 
		{
	    	System.out.println("OmegaIoServer.<init>: constructor call");
			this.initialized = true;
		} 
		catch (Exception e)
		{ 
			ErrorLogger.log(e);
		}
	}
	
    public boolean start()
    {
    	try {
	        if (!initialized)
	        	return false;
	        
	        int ret = start0();

	        if (ret != 1) 
	        	return false;
	        return true;
    	}
    	catch(Exception e)
    	{
			ErrorLogger.log(e);
    	}
    	return false;
    }
    
    public boolean stop()
    {
    	try 
    	{
	        if (!initialized)
	        	return false;
	        
	        int ret = stop0();
	        if (ret != 1) 
	        	return false;
	        return true;
    	}
    	catch(Exception e)
    	{
			ErrorLogger.log(e);
    	}
    	return false;
    }
    
    public boolean checkConfig()
    {
    	try 
    	{
	    	if (!initialized)
	    		return false;
	    	
			// Short-circuit evaluation skips run if start fails, and skips stop if run fails.
			return (start() && run() && stop());
    	}
    	catch(Exception e)
    	{
			ErrorLogger.log(e);
    	}
		return false;
    }
    
    public boolean reset()
    {
    	try 
    	{
	        if (!initialized)
	        	return false;
	        
	        // The result of stop is ignored, so reset reports only whether the restart succeeded.
	        stop();
	        return start();
    	}
    	catch(Exception e)
    	{
			ErrorLogger.log(e);
    	}
    	return false;
    }
    
    public boolean run()
    {
    	try 
    	{
	    if (!initialized)
	    	return false;
	    
	    int ret = run0();
	    if (ret != 1) { return false; }
	    return true;
    	}
	   	catch(Exception e)
    	{
			ErrorLogger.log(e);
    	}
    	return false;
    }

    private static native int start0() throws Exception;    
    private static native int stop0() throws Exception;    
    private static native int run0() throws Exception;
}
