package ca.weblite.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A form that is posted URL-encoded to a URL.
 */
public class HTTPForm {

    private final String url;
    private final StringBuilder body = new StringBuilder();

    public HTTPForm(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) {
        // The separator goes only between pairs, so the first parameter has no leading '&'.
        if (body.length() > 0) {
            body.append('&');
        }
        // Names and values are both encoded, so an '&', '=' or space inside them cannot split a
        // pair or run two pairs together.
        body.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Posts the parameters.
     * @throws IOException If the request fails or the server answers with an error.
     */
    public void submit() throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the response is what makes HttpURLConnection throw an IOException on an error
        // status; the body is closed unread.
        c.getInputStream().close();
    }
}
