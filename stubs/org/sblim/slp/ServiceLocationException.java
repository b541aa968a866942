// Stand-in for the SBLIM SLP client org.sblim.slp (not served by any registry here): an SLP
// request that failed.
package org.sblim.slp;

public class ServiceLocationException extends Exception {
    public ServiceLocationException(String message) {
        super(message);
    }
}
