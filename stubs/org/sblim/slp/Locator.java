// Stand-in for the SBLIM SLP client org.sblim.slp (not served by any registry here): the SLP
// user agent's requests.
package org.sblim.slp;

import java.util.Vector;

public interface Locator {
    /**
     * Declares only findServices; the SLP Locator also finds service types and attributes.
     */
    ServiceLocationEnumeration findServices(ServiceType type, Vector scopes, String filter)
            throws ServiceLocationException;
}
