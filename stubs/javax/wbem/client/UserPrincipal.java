// Stand-in for the JSR48 javax.wbem.client API (not served by any registry here): a user name
// put in a Subject's principals.
package javax.wbem.client;

import java.security.Principal;

public class UserPrincipal implements Principal {
    private final String name;

    public UserPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
