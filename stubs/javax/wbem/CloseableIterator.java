// Stand-in for the JSR48 javax.wbem API (not served by any registry here): an iterator over
// the results of one request.
package javax.wbem;

import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E> {
    void close();

    WBEMException getWBEMException();
}
