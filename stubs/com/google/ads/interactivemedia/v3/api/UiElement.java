// Stand-in for the IMA SDK (not served; an ad service): the ad UI elements that can be shown.
package com.google.ads.interactivemedia.v3.api;

public enum UiElement { AD_ATTRIBUTION, COUNTDOWN }
