// Stand-in for the SBLIM SLP client org.sblim.slp (not served by any registry here): the
// results of an SLP request.
package org.sblim.slp;

public interface ServiceLocationEnumeration {
    boolean hasMoreElements();

    Object nextElement();
}
