/*
 * Drives a storage service by hand: each test builds its own MCSPegService from a server URL,
 * port, user, password, two sixteen-character hex strings and a log file name, calls one or more
 * service methods, and prints the returned codes or sizes. Several tests chain calls so that one
 * call's output feeds the next: findTarget fills a target array that assignVolS or
 * prepareLocalCopy then uses, and the Vector from prepareLocalCopy goes into executeLocalCopy.
 * testQuery skips the service and opens a WBEM client directly. Nothing is asserted; a run is
 * judged by reading the console output.
 */
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

public class MCSPegServiceTest
{
	public static void main(String args[])
	{
		// Only testAssignVols runs; to reach any other test, main has to call it.
		testAssignVols();
	}

	public static void testConstructor()
	{
		// The object is never used, so this test only shows whether construction throws.
		MCSPegService mcsps = new MCSPegService("https://localhost",5989,"superuser","xxx","5000000000000000","5000000000000001","assignvol.log");
	}

	public static void testAssignVols()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5988,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		String vols[]=null;
		vols = new String[]{"60050768018B800E3800000000000EEC","60050768018B800E3800000000000EED"};
		int retVal = -1;
		// Both calls get the same identifier and volume array, so DETACH works on exactly the
		// volumes that ATTACH was given.
		retVal = mcsps.assignVolS("2100000000000000", vols,MCSPegService.ATTACH);
		System.out.println("assignVols ATTACH returned:"+retVal);
		retVal = mcsps.assignVolS("2100000000000000", vols,MCSPegService.DETACH);
		System.out.println("assignVols DETACH returned:"+retVal);
	}

	public static void testFindTarget()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5989,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		
		String sourceLuns[]=null;
		String targetLuns[]=null;
		int ret = -1;
		
		//source also have corresponding target , batch has different size
		sourceLuns = new String[]{"60050768018B800E3800000000000F94","60050768018B800E3800000000000EEB"};
		// Every slot starts null, and the assignVolS calls below use whatever findTarget left in
		// this array.
		targetLuns= new String[sourceLuns.length];
		ret = mcsps.findTarget(sourceLuns,targetLuns);
		System.out.println("source have different size, and free pool have corresponding target findTarget returned:"+ret);
		// Targets are detached from the second identifier before they are attached to the first,
		// always in that order.
		mcsps.assignVolS("5000000000000001",targetLuns,MCSPegService.DETACH);
		mcsps.assignVolS("5000000000000000",targetLuns,MCSPegService.ATTACH);

		//source also have corresponding target , batch has same size
		sourceLuns = new String[]{"60050768018B800E3800000000000EEB","60050768018B800E3800000000000F94"};
		targetLuns= new String[sourceLuns.length];
		ret = mcsps.findTarget(sourceLuns,targetLuns);
		System.out.println("source have different size, and free pool have corresponding target findTarget returned:"+ret);
		mcsps.assignVolS("5000000000000001",targetLuns,MCSPegService.DETACH);
		mcsps.assignVolS("5000000000000000",targetLuns,MCSPegService.ATTACH);
	}

	public static void testListVols()
	{
		
		MCSPegService mcsps = new MCSPegService("https://localhost",5988,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		int retVal=-1;
		int arg=0;
		try
		{
			arg=0;
			// Both calls share one try, so if the null call throws, the empty-string call never
			// runs.
			retVal=mcsps.listVols(null);
			System.out.println("null listVols ret: "+retVal);
			arg=0;
			retVal=mcsps.listVols("");
			System.out.println("null listVols ret: "+retVal);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// This prints whether or not an exception was caught above.
		System.out.println("Success!");
	}

	public static void testCleanUp()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5989,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		int retVal=-1;
		String uids[]=null;
		// All 32 UIDs go to cleanup in a single call, and its one return code is printed.
		uids=new String[]{"60050768018B800E380000000000100E","60050768018B800E380000000000100D","60050768018B800E3800000000000F14","60050768018B800E380000000000100F","60050768018B800E3800000000000E4A","60050768018B800E3800000000000F11","60050768018B800E3800000000000F10","60050768018B800E3800000000000E4D","60050768018B800E3800000000000F0F","60050768018B800E380000000000100A","60050768018B800E3800000000000F0E","60050768018B800E380000000000100C","60050768018B800E380000000000100B","60050768018B800E3800000000001004","60050768018B800E3800000000000F0A","60050768018B800E3800000000001005","60050768018B800E3800000000000F0B","60050768018B800E3800000000001006","60050768018B800E3800000000000F0C","60050768018B800E3800000000001007","60050768018B800E3800000000000F0D","60050768018B800E3800000000001008","60050768018B800E3800000000001009","60050768018B800E3800000000000F09","60050768018B800E3800000000000F05","60050768018B800E3800000000001000","60050768018B800E3800000000000F06","60050768018B800E3800000000001001","60050768018B800E3800000000000F07","60050768018B800E3800000000001002","60050768018B800E3800000000000F08","60050768018B800E3800000000001003"};
		retVal=mcsps.cleanup(uids);
		System.out.println("clean up return: "+retVal);
	}

	public static void testPrepareLocalCopy()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5989,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		
		String src[]=null;
		String tgt[]=null;
		int val=-1;
		
		src = new String[]{"60050768018380752000000000000013","60050768018380752000000000000012"};
		tgt = new String[]{"60050768018B800E3800000000000E2C", "600507680183807520000000000000FE"};
		
		Vector vs;
		// prepareLocalCopy builds pairs from src[i] and tgt[i] given here by hand, with no
		// findTarget step; only the size of the returned Vector is shown.
		vs=mcsps.prepareLocalCopy(src,tgt);
		System.out.println("testPrepareLocalCopy: "+vs.size());
		
	}
	
	public static void testExecuteLocalCopy()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5989,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		
		String src[]=null;
		String tgt[]=null;
		int val=-1;
		
		// There are 32 source volumes; tgt gets the same length so the two arrays line up index by
		// index.
		src = new String[]{"60050768018B800E3800000000000F80", "60050768018B800E3800000000000F81", "60050768018B800E3800000000000F82", "60050768018B800E3800000000000F83", "60050768018B800E3800000000000F84", "60050768018B800E3800000000000F85", "60050768018B800E3800000000000F86", "60050768018B800E3800000000000F87", "60050768018B800E3800000000000F88", "60050768018B800E3800000000000F89", "60050768018B800E3800000000000F8A", "60050768018B800E3800000000000F8B", "60050768018B800E3800000000000F8C", "60050768018B800E3800000000000F8D", "60050768018B800E3800000000000F8E", "60050768018B800E3800000000000F8F", "60050768018B800E3800000000000F90", "60050768018B800E3800000000000F91", "60050768018B800E3800000000000F92", "60050768018B800E3800000000000F93", "60050768018B800E3800000000000F94", "60050768018B800E3800000000000F95", "60050768018B800E3800000000000F96", "60050768018B800E3800000000000F97", "60050768018B800E3800000000000F98", "60050768018B800E3800000000000F99", "60050768018B800E3800000000000F9A", "60050768018B800E3800000000000F9B", "60050768018B800E3800000000000F9C", "60050768018B800E3800000000000F9D", "60050768018B800E3800000000000F9E", "60050768018B800E3800000000000FFF"};
		tgt = new String[src.length];
		// findTarget must run first so tgt holds targets before prepareLocalCopy pairs them.
		val=mcsps.findTarget(src,tgt);
		System.out.println("Find target in testPrepareLocalCopy return:"+val);
		
		Vector vs;
		vs=mcsps.prepareLocalCopy(src,tgt);
		System.out.println("testPrepareLocalCopy: "+vs.size());
		// The Vector returned by prepareLocalCopy is passed unchanged to executeLocalCopy, which
		// ties these two calls to this order.
		val=mcsps.executeLocalCopy(vs);
		System.out.println("execute ret: "+val);
		
	}

	/**
	 * @throws WBEMException
	 * @throws MalformedURLException
	 */
	public static void testQuery() throws WBEMException, MalformedURLException
	{
		// Only a client for the CIM-XML protocol is requested here; login details are bound later
		// by initialize.
		WBEMClient client;
		// get an instance of a specific provider
		client = WBEMClientFactory.getClient("CIM-XML"); // Retrieve the
														// client

		URL url;
		url = new URL("https://localhost");
		CIMObjectPath path;
		// Only the scheme and host are taken from the URL; the port is the fixed string 5989 and
		// the namespace is the fixed value given here.
		path = new CIMObjectPath(url.getProtocol(), url.getHost(), String
				.valueOf("5989"), "root/inspur", null, null);

		Subject subject;
		// The Subject carries the user principal and the password credential that initialize uses
		// to log in.
		subject = new Subject(); // Login Verification infomation
		subject.getPrincipals().add(new UserPrincipal("superuser"));
		subject.getPrivateCredentials().add(new PasswordCredential("PASSWORD"));
		Locale[] localeArray = { Locale.US };
		// The method ends after initialize, and any WBEMException it raises goes to the caller.
		client.initialize(path, subject, localeArray); // initialize the client
	}

	public static void testSetBGCopy()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5988,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		
		String src[]=null;
		String tgt[]=null;
		int val=-1;
		
		src = new String[]{"60050768018B800E3800000000000FFE", "60050768018B800E3800000000000FFF"};
		tgt = new String[]{"60050768018B800E380000000000100E", "60050768018B800E380000000000100D"};
		
		try
		{
			// The rate is set on this service object right before the pairs are prepared.
			mcsps.setBackgroundCopy(45);
			Vector vs;
			vs=mcsps.prepareLocalCopy(src,tgt);
			System.out.println("BG 45 testPrepareLocalCopy: "+vs.size());
			// This blocks until the console delivers input, holding the prepared copy between
			// prepare and withdraw.
			System.in.read();
			val=mcsps.withdrawLocalCopy(tgt);
			System.out.println("withdrawLocalCopy: "+val);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// A separate try means a failure in the rate-45 round does not skip the 65533 round.
		try
		{
			mcsps.setBackgroundCopy(65533);
			Vector vs;
			vs=mcsps.prepareLocalCopy(src,tgt);
			System.out.println("BG 45 testPrepareLocalCopy: "+vs.size());
			System.in.read();
			val=mcsps.withdrawLocalCopy(tgt);
			System.out.println("withdrawLocalCopy: "+val);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	public static void testWhichWWPNsAreDefinedOnShark()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5989,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		// wwpns has 5 entries and isOn has 4, which gives the mismatched-length case named in the
		// printed label.
		String wwpns[]={"5000000000000000","5000000000000001","2100000000000001","1234567890123456",null};
		boolean isOn[]={false,false,false,false};
		int retVal = mcsps.whichWWPNsAreDefinedOnShark(wwpns,isOn);
		System.out.println("length not equeal, whichWWPNsAreDefinedOnShark ret : " + retVal);
		
		//边界测试:wwpns.length==isOn.length
		String wwpns1[]={"5000000000000000","5000000000000001","2100000000000001","1234567890123456",null};
		// Both arrays now have 5 entries, and the last WWPN is null.
		boolean isOn1[]={false,false,false,false,false};
		retVal = mcsps.whichWWPNsAreDefinedOnShark(wwpns1,isOn1);
		System.out.println("last wwpn is null, whichWWPNsAreDefinedOnShark ret : " + retVal);
		
		//边界测试:wwpns.length==isOn.length
		String wwpns2[]={"5000000000000000","5000000000000001","2100000000000001","1234567890123456"};
		boolean isOn2[]={false,false,false,false};
		// isOn2t holds the expected flags: the first three true and the last false.
		boolean isOn2t[]={true,true,true,false};
		retVal = mcsps.whichWWPNsAreDefinedOnShark(wwpns2,isOn2);
		System.out.println("wwpns length:"+wwpns2.length+" isOn length:"+isOn2.length);
		System.out.println("last wwpn is not exists, whichWWPNsAreDefinedOnShark ret : " + retVal);
		// The loop reports only the first index where the result differs from isOn2t, then stops.
		for (int i=0;i<isOn2.length;i++)
		{
			if (isOn2[i]!=isOn2t[i])
			{
				
				System.out.println("value "+isOn2[i]+" is unexpected:"+i);
				break;
			}
		}
	}
	
	
	public static void testWithdrawLocalCopy()
	{
		MCSPegService mcsps = new MCSPegService("https://localhost",5989,"superuser","PASSWORD","5000000000000000","5000000000000001","assignvol.log");
		int val=-1;
		//空串测试
		val=mcsps.withdrawLocalCopy(new String[]{});
		System.out.println("Empty string array, withdrawLocalCopy ret:"+val);

		//source		
		val=mcsps.withdrawLocalCopy(new String[]{"60050768018B800E3800000000000EEA"});
		System.out.println("pure source lun, withdrawLocalCopy ret:"+val);
	
		//free
		val=mcsps.withdrawLocalCopy(new String[]{"60050768018B800E3800000000000F7E"});
		System.out.println("pure free lun, withdrawLocalCopy ret:"+val);

		//reserved, no source
		val=mcsps.withdrawLocalCopy(new String[]{"60050768018B800E3800000000000F4C","60050768018B800E3800000000000E2B"});
		System.out.println("pure reserved lun, withdrawLocalCopy ret:"+val);
		
		//reserved, no source, With NULL string
		val=mcsps.withdrawLocalCopy(new String[]{"60050768018B800E3800000000000E2B",null});
		System.out.println("pure reserved lun, withdrawLocalCopy ret:"+val);

		//unrecognized
		val=mcsps.withdrawLocalCopy(new String[]{"1234567890"});
		System.out.println("pure reserved lun, withdrawLocalCopy ret:"+val);

	}

}
