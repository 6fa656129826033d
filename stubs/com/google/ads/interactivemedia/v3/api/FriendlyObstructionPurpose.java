// Stand-in for the IMA SDK (not served; an ad service): why a view may cover the ad.
package com.google.ads.interactivemedia.v3.api;

public enum FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
