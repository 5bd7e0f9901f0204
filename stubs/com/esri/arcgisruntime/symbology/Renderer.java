// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.symbology.Renderer, written from the
// app's calls (the type of GraphicsOverlay.renderer).
package com.esri.arcgisruntime.symbology;

public abstract class Renderer {

    Renderer() {}
}
