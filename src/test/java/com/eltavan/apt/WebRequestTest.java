/*
 * Checks that WebRequest splits an HTTP request line into a path and query parameters while
 * keeping the client address and port, and that it rebuilds a URL from a path and a parameter
 * array.
 */
package com.eltavan.apt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WebRequestTest {

    @Test
    void parsesARequestLine(){
        WebRequest request = new WebRequest("GET /search?userquery=dud&page=2 HTTP/1.1", "127.0.0.1", 1025);
        assertEquals("/search", request.getUrl());
        // Parameters come from the text after '?' split on '&', kept in order and not decoded
        // further.
        assertArrayEquals(new Object[] {"userquery=dud", "page=2"}, request.getParams());
        assertEquals("127.0.0.1", request.getIpAddress());
        assertEquals(1025, request.getPort());

        WebRequest plain = new WebRequest("GET /index.html HTTP/1.1", "127.0.0.1", 1025);
        assertEquals("/index.html", plain.getUrl());
        // A request line without '?' gives an empty array, not null.
        assertEquals(0, plain.getParams().length);
    }

    @Test
    void rebuildsTheUrlFromItsParts(){
        Object parent = new Object();
        WebRequest request = new WebRequest(parent, "/search", 80, new Object[] {"a", "b"});
        // The rebuilt URL joins the parameters with '&' after '?' and ends with a space; null
        // parameters give the path and the space alone.
        assertEquals("/search?a&b ", request.getShortSignatureUrl());
        assertSame(parent, request.getSource());
        assertEquals("/search ", new WebRequest(parent, "/search", 80, null).getShortSignatureUrl());
    }
}
