/**
 * Measures elapsed wall-clock milliseconds and writes them to the debug log. timeVoid times a
 * Runnable, and the log line is written even if the Runnable throws. start and finish time a span
 * between two calls; they share the starttime field, so each finish must follow a start.
 */
public class CIMTimer {
	private long starttime;
    private long finishtime;
    VSSVDSLogger _log;
	
    public CIMTimer(VSSVDSLogger log)
    {
        if (log != null)
        {
        	this._log = log;
        }
    }
    
    /**
     * Runs the given task and logs how long it took in milliseconds.
     */
    public void timeVoid( Runnable runnable, String where )
    {
        long startTime = System.currentTimeMillis();
        try
        {
            runnable.run();
        }
        finally
        {
            long endTime = System.currentTimeMillis();
            _log.printDebug(where + " time: " + (endTime - startTime));
        }
    }

    void start(){
    	starttime = System.currentTimeMillis();
    }
    
    void finish(String where){
    	finishtime = System.currentTimeMillis();
    	_log.printDebug( where + ": " + (finishtime - starttime) + "ms");
    }
}
