// Stand-in for the JSR48 javax.wbem.client API (not served by any registry here): a password
// put in a Subject's private credentials.
package javax.wbem.client;

public class PasswordCredential {
    private final String password;

    public PasswordCredential(String password) {
        this.password = password;
    }

    public String getUserPassword() {
        return password;
    }
}
