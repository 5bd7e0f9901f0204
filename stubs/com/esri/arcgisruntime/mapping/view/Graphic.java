// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.view.Graphic, written from the
// app's calls: Graphic(geometry, attributes, symbol), Graphic(geometry, symbol), attributes.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.symbology.Symbol;

import java.util.HashMap;
import java.util.Map;

public class Graphic {

    /**
     * Final here: the library's Graphic can change its geometry and symbol later through setters,
     * and this one cannot.
     */
    private final Geometry geometry;
    private final Map<String, Object> attributes;
    private final Symbol symbol;

    public Graphic(Geometry geometry, Map<String, ?> attributes, Symbol symbol) {
        this.geometry = geometry;
        this.attributes = new HashMap<>(attributes);
        this.symbol = symbol;
    }

    public Graphic(Geometry geometry, Symbol symbol) {
        this.geometry = geometry;
        this.attributes = new HashMap<>();
        this.symbol = symbol;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
