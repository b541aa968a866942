// Stand-in for the SBLIM SLP client org.sblim.slp (not served by any registry here): an SLP
// service type such as service:wbem.
package org.sblim.slp;

public class ServiceType {
    private final String type;

    public ServiceType(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}
