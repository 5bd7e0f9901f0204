// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.ArcGISRuntimeEnvironment, written from
// the app's calls. The stand-in draws no licensed content, so the key and licence are only kept.
package com.esri.arcgisruntime;

public final class ArcGISRuntimeEnvironment {

    private static String apiKey;
    private static String license;

    private ArcGISRuntimeEnvironment() {}

    public static void setApiKey(String key) {
        apiKey = key;
    }

    /**
     * Void here; ArcGIS Runtime returns a LicenseResult.
     */
    public static void setLicense(String licenseString) {
        license = licenseString;
    }
}
