// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.symbology.SimpleRenderer, written from
// the app's calls (SimpleRenderer() and SimpleRenderer(symbol)): one symbol for every graphic.
package com.esri.arcgisruntime.symbology;

public class SimpleRenderer extends Renderer {

    private final Symbol symbol;

    public SimpleRenderer() {
        this(null);
    }

    public SimpleRenderer(Symbol symbol) {
        this.symbol = symbol;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
