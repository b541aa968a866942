/*
 * Holds the connection settings for a remote service session and drives the connect, save-session
 * and disconnect steps through a ServiceUtil and a ServiceConnection. A caller gets an instance
 * from initialize, which also creates the process-wide logger and timer held in static fields.
 * connect then runs initConnection and clientConnect, making at most three attempts. The static
 * log field is shared by every instance and by logException and logFault, so initialize must have
 * run before any of them is used, or the log calls throw NullPointerException. Each call to
 * initialize replaces the static logger and timer.
 */
import com.vmware.vim25.MethodFault;

public class VMAppUtil {
  private String          serviceURL;
  private String          userName;
  private String          password;
  private String          logFileName;
  private String 			  credStorePath;
  private String			  timeout;
  private ServiceConnection _connection;
  private ServiceUtil     _serviceUtil;
  public static VSSVDSLogger   log;
  public static CIMTimer   cimTimer;

	/**
	 * The constructor runs setup before any setting is copied in, so the service util and
	 * connection are built without the URL, user or timeout. The logger is created only after the
	 * fields are set, so it uses the supplied log file name.
	 */
	public static VMAppUtil initialize(String ServiceURL,
			String userName, String password, String LogFileName, String credStorePath, String timeout) {
		VMAppUtil app = new VMAppUtil();
        app.serviceURL = ServiceURL;
        app.userName = userName;
        app.password = password;
        app.logFileName = LogFileName;
        app.credStorePath=credStorePath;
        app.timeout = timeout;

        log = new VSSVDSLogger(app.logFileName);

        cimTimer = new CIMTimer(log);
        log.printDebug("Initializing VMService.");
        return app;
      }

      private VMAppUtil ()
      {
          setup();
      }

      /**
       * Initialize MCS Data  structures.
       */
      public void setup() {
          this._serviceUtil = ServiceUtil.CreateServiceUtil();
          _connection = ServiceConnection.CreateServiceConnection( "ServiceInstance" );
      }    

      /**
       * Initialize connection to the service.
       * @throws Exception
       */
      public void initConnection() throws Exception
      {
          // Both objects come from setup, so this relies on setup having run, which the
          // constructor guarantees.
          ServiceUtil serviceUtil = this.getServiceUtil();
          serviceUtil.init(this, this._connection);
      }


      /**
       * Interface to connect to the service, retrying up to three times.
       * @throws Exception
       */
      public void connect() throws Exception{
    	log.printDebug("Connecting VMService.");
         // Each attempt redoes initConnection before clientConnect, and break ends the loop on the
         // first success. Trace: failures at i=0 and i=1 log retry 1/3 and 2/3 and loop again; a
         // failure at i=2 logs 3/3, and because i+1 reaches 3 the last exception is rethrown.
         for (int i=0; i < 3; i++) {
            try
            {
                this.initConnection();
                ServiceUtil serviceUtil = this.getServiceUtil();
                serviceUtil.clientConnect();
                log.printDebug("VMService connected.");
                break;
            }
            catch (Exception e)
            {
                log.printDebug("Connection problem occurred, retry " + (i+1) +"/3 ...");
                log.printDebug("WARNING: in connect()");
                VMAppUtil.logException(e);
                if (i+1 >= 3) {
                    throw e;
                }
            }
         }
      }    

	 /**
	* Interface to save the session file
	* @throws Exception
	*/
	public void saveSession(String credStore) throws Exception{
        ServiceUtil serviceUtil = this.getServiceUtil();      
        serviceUtil.clientSaveSession(credStore);		
    } 

       
     /**
      * Interface to disconnect from the service.
      * @throws java.lang.Exception
      */
     public void disConnect() throws Exception {
    	 log.printDebug("Disconnecting VMService.");
         try {
        	 ServiceUtil serviceUtil = this.getServiceUtil();
        	 serviceUtil.clientDisconnect();
        	 log.printDebug("VMService disconnected.");
         } catch ( Exception e) {
        	 log.printDebug("WARNING: in disConnect().");
             // The exception is rethrown unchanged after the warning, so callers still see the
             // failure.
             throw(e);
         }
 
     }
      
    public static void logException(Exception e)
    {
    	// A MethodFault has its fault-specific fields logged, and any other exception has its
    	// class name and message logged. In both cases the stack trace is written into the log
    	// writer rather than to the console.
    	if (e instanceof MethodFault){
    		MethodFault f = (MethodFault) e;
            VMAppUtil.logFault(f);
    	}
    	else
	    {
	        log.printDebug("Caught Exception :  Exception : " + e.getClass().getName() + " Message : " + e.getMessage());
	        e.printStackTrace(log);
	    }
    }

     public static void logFault(MethodFault f) {
           log.printDebug(
            "Caught Fault - \n Type : "
            + f.getClass().getName()
            + "\n Actor : "
            + f.getFaultActor()
            + "\n Code : "
            + f.getFaultNode()
            + "\n Reason : "
            + f.getFaultReason()
            + "\n Fault String : "
            + f.getFaultString());
           // Print trace info to log
           f.printStackTrace(log);
     }

     /**
      * Interface to return the connection.
      */
    public  ServiceConnection getConnection() {
        return _connection;
    }

    public ServiceUtil getServiceUtil() {
        return _serviceUtil;
    }


    public String getCredStorePath() {
		return credStorePath;
	}


	public void setCredStorePath(String credStorePath) {
		this.credStorePath = credStorePath;
	}

	public String getLogFileName() {
		return logFileName;
	}


	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getServiceURL() {
		return serviceURL;
	}


	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}


	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}


	public String getTimeout() {
		return timeout;
	}
	 
}
