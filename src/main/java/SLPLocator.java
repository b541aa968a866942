/*
 * Looks up WBEM services over SLP in the default scope and writes each result's text to a file.
 * For the loop, System.out and System.err are pointed at that file, and the finally block gives
 * them fresh console streams again.
 */
import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.sblim.slp.Locator;
import org.sblim.slp.ServiceLocationEnumeration;
import org.sblim.slp.ServiceLocationManager;
import org.sblim.slp.ServiceType;

public class SLPLocator
{

	/**
	 * The path is relative to the working directory, two levels up, and uses backslash separators.
	 */
	static final String FILE_NAME = "..\\..\\slp.txt";

	static final String DEFAULT_SCOPE = "default";

	static final String SERVICE_TYPE_WBEM = "service:wbem";

	public static void main(String[] args)
	{
		try
		{

			Locator locator = ServiceLocationManager.getLocator(Locale.US);
			Vector<String> scope = new Vector<String>(Arrays
					.asList(new String[] { DEFAULT_SCOPE }));
			// The empty string applies no attribute filter to the search.
			ServiceLocationEnumeration enum_ = locator.findServices(
					new ServiceType(SERVICE_TYPE_WBEM), scope, "");
			
			FileOutputStream fs = new FileOutputStream(FILE_NAME);
			PrintStream ps = new PrintStream(fs);
			// redirect output to file
			System.setErr(ps);
			System.setOut(ps);
			try
			{
				// print service info
				while (enum_.hasMoreElements())
				{
					System.out.println(enum_.nextElement());
				}
			} finally
			{
				// redirect output back to console
				PrintStream consolePS = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(FileDescriptor.out), 128), true);
				System.setOut(consolePS);
				consolePS = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(FileDescriptor.err), 128), true);
				System.setErr(consolePS);
				
				// The file streams are closed only after System.out and System.err stop pointing
				// at them.
				ps.close();
				fs.close();
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
