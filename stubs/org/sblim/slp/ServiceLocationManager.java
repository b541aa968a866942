// Stand-in for the SBLIM SLP client org.sblim.slp (not served by any registry here): hands out
// the SLP user agent.
package org.sblim.slp;

import java.util.Locale;

public class ServiceLocationManager {
    public static Locator getLocator(Locale locale) throws ServiceLocationException {
        return (type, scopes, filter) -> {
            throw new ServiceLocationException("no SLP agent is reachable");
        };
    }
}
