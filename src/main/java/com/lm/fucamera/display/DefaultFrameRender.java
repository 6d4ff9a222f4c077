package com.lm.fucamera.display;

import com.lm.fucamera.filter.TransformRender;

/**
 * The frame render used when the app has set none: copies the camera frame unchanged.
 */
public class DefaultFrameRender extends TransformRender {
}
