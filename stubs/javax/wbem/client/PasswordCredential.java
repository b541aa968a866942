// Stand-in for the JSR48 javax.wbem.client API (not served by any registry here): a password
// put in a Subject's private credentials (the stand-in CIMOM accepts any).
package javax.wbem.client;

public class PasswordCredential {
    /**
     * The password is discarded here; JSR48 keeps it.
     */
    public PasswordCredential(String password) {
    }
}
