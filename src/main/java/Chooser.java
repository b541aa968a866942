/*
 * Connects to a CIM object manager over CIM-XML and works out which kind of provider it is. Each
 * init overload stores the host, credentials and options, opens the trace log and calls connect,
 * then returns 0 on success or 2 if the connection failed. getProviderType enumerates
 * CIM_ObjectManager instances on the open client and maps their ElementName or Description to a
 * type string. On timeouts or connection failures it reconnects and retries. The client and log
 * fields are shared across these steps, so an init must run before getProviderType.
 */
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

public class Chooser extends Thread {
	private String cimomHost = null;

	private int cimomPort = 5989;

	private String username = null;

	private String password = null;
	
	private String truststore = "C:\\Program Files\\Inspur\\cimagent\\truststore";
	private String trustpassword = "<truststore-password>";
	private boolean usingSSL = true;

	private String cimomVer = null;
	private int LCVer = 2;
	
	private String targetESS = null;
	private String vssFreeInitiator = "5000000000000000";
	private String vssReservedInitiator = "5000000000000001";

	private VSSVDSLogger log;

	private WBEMClient cimClient = null;

	private String DEFAULT_NAMESPACE = "root/inspur";

	private String secure_protocol = "https://";

	private String DS_PROVIDER_NAME = "DS Open API CIM Server";

	private String MCSPEG_PROVIDER_NAME = "Inspur System Storage Multi Controller System CIMOM";

	private String MCSCIMOM_PROVIDER_NAME = "Inspur MCS CIMOM";

	public static final String INSPUR_INSTORAGE_FAMILY = "Inspur InStorage";

	public static final String INSPUR_FLEX_SYSTEM_FAMILY = "Inspur Flex System";

	public static final String INSPUR_ACTIVE_FAMILY = "Inspur Active";

	static java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("E MMM dd HH:mm:ss.S ");

	public int init(String host, String localusernm, String localpassword) {
		cimomHost = host;
		username = localusernm;
		password = localpassword;
		log = new VSSVDSLogger("InspurVSS.log");
		if (log == null) {
			return 1;
		}

		if ((connect()) != 0) {
			log.printDebug("Chooser() - Error connecting to CIMOM");
			return 2;
		}

		log.printDebug("Initialization successful.");
		return 0;
	}

	public int init(String host, int port, String localusernm, String localpassword, String tracefile) {
		cimomHost = host;
		username = localusernm;
		password = localpassword;
		cimomPort = port;
		log = new VSSVDSLogger(tracefile);
		if (log == null) {
			return 1;
		}

		if ((connect()) != 0) {
			log.printDebug("cimClient22 - Error connecting to CIM Agent");
			return 2;
		}

		log.printDebug("cimClient22 - VDS Initialization successful.");
		return 0;
	}
	
	public int init(String host, int port, String localusernm, String localpassword, int ver, String targetESS, String _truststore, String _trustpassword, boolean usingSSL, String freeInitiator, String reservedInitiator, String tracefile) {
		cimomHost = host;
		username = localusernm;
		password = localpassword;
		cimomPort = port;
		LCVer = ver;
		truststore = _truststore;
		trustpassword = _trustpassword;
		this.usingSSL = usingSSL;
		vssFreeInitiator = freeInitiator;
		vssReservedInitiator = reservedInitiator;
		// The prefix lets connect read the protocol from the URL. With SSL off, the caller's host
		// string must carry its own protocol.
		if(usingSSL)
			cimomHost = secure_protocol.concat(cimomHost);
		log = new VSSVDSLogger(tracefile);
		if (log == null) {
			return 1;
		}

		if ((connect()) != 0) {
			log.printDebug("cimClient22 - Error connecting to CIM Agent");
			return 2;
		}

		log.printDebug("cimClient22 - VSS Initialization successful.");
		return 0;
	}

	/**
	 * Retries up to three times, sleeping 5 s after each WBEMException. Any other exception
	 * returns 1 at once, and so does running out of retries.
	 */
	private int connect() {
		int ret = 0;
		int i = 0;
		while (i < 3) {
			i++;
			try {
				log.openDebug();
				cimClient = WBEMClientFactory.getClient("CIM-XML");
				// Only the protocol and host are taken from the URL. The port comes from
				// cimomPort, which is 5989 unless an init overload set another value.
				URL urlObj = new URL(cimomHost);
				CIMObjectPath objectPath = new CIMObjectPath(urlObj.getProtocol(), urlObj.getHost(), String
						.valueOf(cimomPort), DEFAULT_NAMESPACE, null, null);

				// The credentials are passed as a JAAS Subject that holds a user principal and a
				// private password credential.
				Subject connectSubject = new Subject();
				connectSubject.getPrincipals().add(new UserPrincipal(username));
				connectSubject.getPrivateCredentials().add(new PasswordCredential(password));

				cimClient.initialize(objectPath, connectSubject, new Locale[] { Locale.US });
				log.closeDebug();
			} catch (WBEMException wbeme) {
				log.printDebug("Chooser() connect to CIMOM failed: " + wbeme.getID());
				wbeme.printStackTrace(log);
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Only the third failure sets ret to 1. Earlier failures loop again after the 5 s
				// pause, and a later success leaves ret at 0.
				if (i == 3) {
					log.printDebug("The CIMOM may not be functioning correctly.");
					ret = 1;
				}
				continue;
			} catch (Exception ee) {
				log.printDebug("Chooser() failed connect to CIM Agent");
				log.openDebug();
				ee.printStackTrace(log);
				log.closeDebug();
				return 1;
			}
			// Reached only after initialize succeeds, which ends the retry loop with ret still 0.
			break;
		}

		return ret;
	}

	public String getProviderType() {
		CIMObjectPath cop = null;
		// The type of CIMOM/provider
		String type = null;

		log.printDebug("Connecting with following parameters:");
		log.printDebug(cimomHost);

		log.printDebug(Integer.toString(cimomPort));
		log.printDebug(username);
		log.printDebug(truststore);
		if(usingSSL)
			log.printDebug("UsingSSL true");

        int MAX_RETRY = 3;
		int i = 0;
		while (i < MAX_RETRY) {
			i++;
			CloseableIterator chiter = null;
			try {
				// Create the COP using the CIMOM value and default namespace
				cop = new CIMObjectPath("CIM_ObjectManager", DEFAULT_NAMESPACE);
				boolean localOnly = false;
				boolean deepInheritance = false;
				boolean includeQualifiers = false;

				// Look for ObjectPath using enumerateInstances(ElementName)
				String[] properties = {"ElementName", "Version", "Description"};
				// Only these three properties are requested, and the loop below dereferences all
				// three, so a null property or value among them makes the loop throw a
				// NullPointerException.
				chiter = cimClient.enumerateInstances(cop, localOnly, deepInheritance, includeQualifiers, properties);
				try {
					while (chiter.hasNext()) {
						CIMInstance ci = (CIMInstance) chiter.next();
						String version = ci.getProperty("Version").getValue().toString();
						String pname = null;
						// The tests run in this order and the first match wins for an instance,
						// but each later instance overwrites type, so the last recognized instance
						// decides. For example, a Description containing "Version 6.3" yields the
						// v6.3 type even when ElementName names no known provider.
						if ((pname = ci.getProperty("ElementName").getValue().toString()).indexOf(DS_PROVIDER_NAME) != -1) {
							type = "InspurDS_ObjectManager";
						} else if ((pname = ci.getProperty("ElementName").getValue().toString()).indexOf(MCSPEG_PROVIDER_NAME) != -1) {
							type = "InspurMCS_ObjectManager";
						} else if ((ci.getProperty("Description").getValue().toString()).contains("Version 6.3")) {
							type = "InspurMCS_ObjectManager v6.3";
						} else if ((pname = ci.getProperty("ElementName").getValue().toString()).indexOf(MCSCIMOM_PROVIDER_NAME) != -1) {
							type = "InspurMCS_ObjectManager v6.3";
						} else if ((pname = ci.getProperty("ElementName").getValue().toString()).indexOf(INSPUR_INSTORAGE_FAMILY) != -1
								|| (pname = ci.getProperty("ElementName").getValue().toString()).indexOf(INSPUR_FLEX_SYSTEM_FAMILY) != -1
								|| (pname = ci.getProperty("ElementName").getValue().toString()).indexOf(INSPUR_ACTIVE_FAMILY) != -1) {
							type = "InspurMCS_ObjectManager v6.3";
						}
						// pname always holds ElementName here, because the first test in the chain
						// assigns it before any other test runs.
						log.printDebug(pname + " Version " + version);
					}
				} catch (Exception e) {
					// An iteration error is replaced by the iterator's WBEMException when it has
					// one, so the outer handler can decide on a retry; the finally still closes
					// the iterator.
					WBEMException cause = chiter.getWBEMException();
					if (cause == null) throw e;
					throw cause;
				} finally {
					chiter.close();
				}
			} catch (WBEMException wbeme) {
				log.printDebug("WARN: Enumerate on CIMOM failed: " + wbeme.getMessage());
				wbeme.printStackTrace(log);
				String message = wbeme.getMessage().toLowerCase();
				// Only timeouts and connection failures lead to another attempt; any other WBEM
				// error returns null at once.
				if(message.contains("timed out") || message.contains("unable to connect")) {
					log.printDebug("Connection problem occurred, retry " + i + "/" + MAX_RETRY +" ...");
					if(message.contains("unable to connect")){
						try{
							// An unreachable agent gets a 15 s pause before reconnecting, while a
							// timeout reconnects at once.
							Thread.sleep(15000L);
						}catch(InterruptedException ie){
							ie.printStackTrace();
						}
					}
				} else {
					return null;
				}
				// The old client is dropped and a new one connected before the next attempt. A
				// failed reconnect is only logged, and the loop still continues.
				cimClient.close();
				cimClient = null;
				log.printDebug("cimClient22 connection is closed.");
				if((connect())!=0){
					log.printDebug("cimClient22 - Error connecting to CIM Agent");
				}
				// After the third failure the loop exits with type still null.
				if (i == MAX_RETRY) {
					log.printDebug("The CIMOM may not be functioning correctly.");
				}
				continue;
			} catch (Exception ee) {
				log.printDebug("Failed to connect to CIMOM");
				ee.printStackTrace(log);
				return null;
			}
			break;
		}
		// Closing the client here means a further query needs a fresh init.
		cimClient.close();
		log.printDebug("cimClient22 connection is closed.");
		return type;
	}
}
