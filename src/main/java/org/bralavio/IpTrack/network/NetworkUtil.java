/*
 * Holds two stateless helpers: one turns a packed IPv4 integer into dotted text, and one fetches a
 * short text body over HTTP and turns every failure into the caller's default.
 */
package org.bralavio.IpTrack.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtil {
    /**
     * An address as DhcpInfo holds it, lowest byte first, as dotted text.
     */
    public static String intToIp(int address) {
        // Example: 53<<24 | 2<<16 | 192 gives 192.0.2.53. Masking with 0xFF keeps each part in
        // 0-255, even when the int is negative.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
                + ((address >>> 24) & 0xFF);
    }

    /**
     * GETs the url and returns its body trimmed, or def on any failure.
     */
    public static String fetchUrl(String url, String def) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 returns def without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return def;

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                body.append(line).append('\n');
            reader.close();
            // Lines are joined again with '\n', and trim() drops the last one along with any
            // whitespace around the body.
            return body.toString().trim();
        } catch (Exception e) {
            return def;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
