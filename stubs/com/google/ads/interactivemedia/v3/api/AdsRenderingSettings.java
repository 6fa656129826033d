// Stand-in for the IMA SDK (not served; an ad service): which ad UI elements a stream shows.
package com.google.ads.interactivemedia.v3.api;

import java.util.EnumSet;
import java.util.Set;

public final class AdsRenderingSettings {
    private Set<UiElement> uiElements = EnumSet.allOf(UiElement.class);

    AdsRenderingSettings() {
    }

    public Set<UiElement> getUiElements() { return uiElements; }

    public void setUiElements(Set<UiElement> uiElements) { this.uiElements = uiElements; }
}
