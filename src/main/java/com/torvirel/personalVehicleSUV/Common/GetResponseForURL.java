/*
 * Fetches a text body by HTTP GET from a base address with one URL-encoded value appended,
 * decoding it as UTF-8 through ConnectionClass.readAll.
 */
package com.torvirel.personalVehicleSUV.Common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.torvirel.personalVehicleSUV.Connection.ConnectionClass;

public class GetResponseForURL {

    /**
     * GETs url + the SAP code and returns the body; an error status throws.
     */
    public String getJSONObjectFromURL(String url, String sapCode) throws IOException {
        // Encoding keeps characters such as spaces or '&' in the value from breaking the query.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + URLEncoder.encode(sapCode, "UTF-8")).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return ConnectionClass.readAll(in);
        } finally {
            // Runs on every exit, including when reading throws.
            connection.disconnect();
        }
    }
}
