/*
 * Event carrying an immutable autoResume flag under the id "ReqResumeCameraEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class ReqResumeCameraEvent extends Event {

    public final boolean autoResume;

    public ReqResumeCameraEvent() {
        // The no-argument form means autoResume is false.
        this(false);
    }

    public ReqResumeCameraEvent(boolean resume) {
        id = "ReqResumeCameraEvent";
        autoResume = resume;
    }
}
