// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.mapping.Basemap, written from the
// app's calls (Basemap.Type IMAGERY and IMAGERY_WITH_LABELS_VECTOR, loadAsync, and
// initialLoadSettings.preferredPortalItemMapType read back as the basemap's type). No tiles are
// fetched: the basemap is one base layer that loads at once.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.internal.standin.LoadableObject;
import com.esri.arcgisruntime.layers.Layer;

import java.util.Collections;
import java.util.List;

public class Basemap extends LoadableObject {

    public enum Type {
        IMAGERY,
        IMAGERY_WITH_LABELS_VECTOR
    }

    /** The settings a basemap was made with. */
    public static final class InitialLoadSettings {

        private final Type preferredPortalItemMapType;

        private InitialLoadSettings(Type type) {
            preferredPortalItemMapType = type;
        }

        public Type getPreferredPortalItemMapType() {
            return preferredPortalItemMapType;
        }
    }

    private final Type type;
    private final transient Layer baseLayer = new Layer() {
    };

    Basemap(Type type) {
        this.type = type;
    }

    public InitialLoadSettings getInitialLoadSettings() {
        return new InitialLoadSettings(type);
    }

    /** The layers a map view shows under the operational layers. */
    public List<Layer> getBaseLayers() {
        // Returns a fixed one-element list that rejects changes, whereas the library returns the
        // basemap's editable LayerList.
        return Collections.singletonList(baseLayer);
    }

    @Override
    protected void onLoad() {
        baseLayer.loadNow();
    }

    @Override
    public String toString() {
        return "Basemap[" + type + "]";
    }
}
