/*
 * Checks that HTTPForm.submit sends its parameters as a URL-encoded POST body, by pointing a form
 * at a JDK HTTP server on the loopback address and asserting on what the server recorded.
 */
package ca.weblite.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class HTTPFormTest {

    @Test
    public void postsItsFieldsUrlEncoded() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress when building
        // the form's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler fills this array so the assertions can run after the server is stopped.
        String[] got = new String[3];
        server.createContext("/form", ex -> {
            got[0] = ex.getRequestMethod();
            got[1] = ex.getRequestHeaders().getFirst("Content-Type");
            got[2] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            // Length -1 means the response has no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            HTTPForm form = new HTTPForm("http://localhost:" + server.getAddress().getPort() + "/form");
            form.addParam("details", "Linux6.1amd64; App=PDF to Spreadsheet Pro");
            form.addParam("x", "a&b");
            form.submit();
        } finally {
            // Stopping in finally shuts the server down even when submit throws.
            server.stop(0);
        }
        assertEquals("POST", got[0]);
        assertEquals("application/x-www-form-urlencoded", got[1]);
        // Worked example: ";" becomes %3B, "=" %3D, each space "+", and the "&" inside a value
        // %26, so only the separator between pairs stays a raw "&".
        assertEquals("details=Linux6.1amd64%3B+App%3DPDF+to+Spreadsheet+Pro&x=a%26b", got[2]);
    }
}
