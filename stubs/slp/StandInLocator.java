// Stand-in for the SLP agents of the network (none can be had here): answers findServices from
// the registrations in slp-registrations.json, without any network traffic.
package slp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.sblim.slp.Locator;
import org.sblim.slp.ServiceLocationEnumeration;
import org.sblim.slp.ServiceLocationException;
import org.sblim.slp.ServiceType;
import org.sblim.slp.ServiceURL;

import com.fasterxml.jackson.databind.ObjectMapper;

public class StandInLocator implements Locator {
    public static class Registration {
        public String url;
        public List<String> scopes;
    }

    private final List<Registration> registrations;

    public StandInLocator() throws ServiceLocationException {
        try (InputStream in = StandInLocator.class.getResourceAsStream("/slp-registrations.json")) {
            registrations = List.of(new ObjectMapper().readValue(in, Registration[].class));
        } catch (IOException e) {
            throw new ServiceLocationException("cannot read slp-registrations.json: " + e.getMessage());
        }
    }

    /**
     * The filter is ignored, unlike SLP agents, which test it as an LDAP filter on service
     * attributes.
     */
    public ServiceLocationEnumeration findServices(ServiceType type, Vector scopes, String filter)
            throws ServiceLocationException {
        String wanted = type.toString().toLowerCase();
        List<?> wantedScopes = scopes == null || scopes.isEmpty() ? List.of("default") : scopes;
        List<ServiceURL> found = new ArrayList<>();
        for (Registration r : registrations) {
            String url = r.url.toLowerCase();
            boolean typeMatches = url.equals(wanted) || url.startsWith(wanted + ":");
            // Scopes compare case-sensitively here, unlike SLP, where scope names ignore case.
            boolean scopeMatches = !Collections.disjoint(r.scopes, wantedScopes);
            if (typeMatches && scopeMatches) {
                found.add(new ServiceURL(r.url));
            }
        }
        return new ServiceLocationEnumeration() {
            private int next;

            public boolean hasMoreElements() {
                return next < found.size();
            }

            public Object nextElement() {
                return found.get(next++);
            }
        };
    }
}
