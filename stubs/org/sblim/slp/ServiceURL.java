// Stand-in for the SBLIM SLP client org.sblim.slp (not served by any registry here): the URL of
// a service found over SLP.
package org.sblim.slp;

public class ServiceURL {
    private final String url;

    public ServiceURL(String url) {
        this.url = url;
    }

    public String toString() {
        return url;
    }
}
