/*
 * Event carrying an image size and an array of face points, identified by its simple class name.
 * The sender fills both fields.
 */
package com.lemon.faceu.common.events;

import android.graphics.Point;
import android.graphics.PointF;

import com.lemon.faceu.sdk.event.Event;

public class FacePointsEvent extends Event {

    public static final String ID = FacePointsEvent.class.getSimpleName();

    public Point imageSize;

    public PointF[] facePoints;

    public FacePointsEvent() {
        id = ID;
    }
}
