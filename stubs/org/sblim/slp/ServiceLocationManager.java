// Stand-in for the SBLIM SLP client org.sblim.slp (not served by any registry here): hands out
// the SLP user agent, answered by the in-process SLP stand-in.
package org.sblim.slp;

import java.util.Locale;

public class ServiceLocationManager {
    public static Locator getLocator(Locale locale) throws ServiceLocationException {
        // Ignores the locale argument, which the SLP API uses as the locator's language.
        return new slp.StandInLocator();
    }
}
