package com.news.graytv;

import android.app.PictureInPictureParams;

/**
 * Creates a new picture-in-picture parameters builder.
 */
public final class PipParamsFactory {
    /**
     * Each call returns a new, unconfigured builder, so callers never share builder state.
     */
    public static PictureInPictureParams.Builder createPipBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
