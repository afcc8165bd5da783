// Stand-in for the Weex SDK's callback to a page (not served by any registry).
package org.apache.weex.bridge;

public interface JSCallback {

    /** Answers the page once; the callback is then released. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
