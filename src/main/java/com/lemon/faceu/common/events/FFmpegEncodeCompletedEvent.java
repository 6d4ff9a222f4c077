/*
 * Final Event carrying an output path plus start and end times, all set by the sender after
 * construction.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public final class FFmpegEncodeCompletedEvent extends Event {

    public FFmpegEncodeCompletedEvent() {
        id = "FFmpegEncodeCompletedEvent";
    }

    public String outputPath;

    public long startTime;

    public long endTime;

}
