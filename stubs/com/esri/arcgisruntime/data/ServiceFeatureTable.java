// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.data.ServiceFeatureTable, written from
// the app's calls (ServiceFeatureTable(url), loadStatus). The service is not fetched: loading checks
// that the URL is an http(s) URL with a host, and fails otherwise.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.net.MalformedURLException;
import java.net.URL;

public class ServiceFeatureTable extends FeatureTable {

    private final String uri;

    public ServiceFeatureTable(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    protected void onLoad() {
        try {
            URL url = new URL(uri);
            if (!(url.getProtocol().equals("http") || url.getProtocol().equals("https")) || url.getHost().isEmpty()) {
                throw new ArcGISRuntimeException("Invalid URL: " + uri);
            }
        } catch (MalformedURLException | NullPointerException e) {
            throw new ArcGISRuntimeException("Invalid URL: " + uri, e);
        }
    }
}
