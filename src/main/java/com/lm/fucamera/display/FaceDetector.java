/*
 * Runs face and hand detection one frame at a time on a supplied executor, turns the detector's
 * raw points into upright image coordinates and, on request, into view coordinates. detect claims
 * the busy flag under busyLock and hands the frame to the executor. On that thread, detectNow
 * reads the locked frame data, builds the CvlibManager on first use, runs it, converts the result
 * into the frame's own FaceFrame and copies it into lastResult. fetchResult waits on busyLock for
 * a running detection, copies lastResult out and maps it to the caller's size with transformFaces.
 * busy and lastResult are shared between the detection thread and callers, and each has its own
 * lock.
 */
package com.lm.fucamera.display;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.config.AppContext;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;
import com.lm.camerabase.detect.HandInfo;
import com.lm.camerabase.frame.ImageFrame;
import com.lm.camerabase.utils.Logger;
import com.lm.cvlib.CvlibDefinition;
import com.lm.cvlib.CvlibManager;
import com.lm.cvlib.common.TTDetectResult;
import com.lm.cvlib.common.TTFaceInfoBase;
import com.lm.cvlib.common.TTHand;
import com.lm.cvlib.common.TTPoint;
import com.lm.cvlib.utils.TTResHelper;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs face/hand detection (cvlib through CvlibManager) on camera frames, one at a time on the
 * provider's executor, and writes the result into the frame's FaceFrame in upright image
 * coordinates (meta.imageWidth x meta.imageHeight).
 */
public class FaceDetector {
    private static final String TAG = "FaceDetector";
    /**
     * The total time fetchResult waits for busy to clear, counted once from entry rather than for
     * each wait.
     */
    private static final long FETCH_TIMEOUT_MS = 500;

    public interface DetectListener {
        void onDetectResult(boolean hasFace, ImageFrame frame);
    }

    /**
     * The three fields are volatile so the executor thread and callers see new values without
     * locking.
     */
    private volatile DetectListener listener;
    private volatile ExecutorService executor;
    private volatile CvlibManager cvlibManager;
    /**
     * busy is only read or written while holding busyLock; fetchResult waits on the same monitor,
     * so each place that clears busy also calls notifyAll.
     */
    private final Object busyLock = new Object();
    private boolean busy;
    /**
     * Copy of the last finished detection, reused rather than replaced, and guarded by its own
     * monitor.
     */
    private final FaceFrame lastResult = FaceFrame.create();

    public void setListener(DetectListener listener) {
        this.listener = listener;
    }

    /** The executor detections run on; null stops submitting new detections. */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /** Forgets the last result. */
    public void reset() {
        // Locking lastResult keeps the reset from interleaving with detectNow's set or
        // fetchResult's copy.
        synchronized (lastResult) {
            lastResult.reset();
        }
    }

    public boolean isBusy() {
        synchronized (busyLock) {
            return busy;
        }
    }

    /**
     * Submits frame for detection; returns false when a detection is still running or there is
     * no executor. The listener is called on the executor thread when done.
     */
    public boolean detect(final ImageFrame frame, final CameraOrientation orientation, final int direction) {
        // The executor is read once into a local, so a concurrent setExecutor(null) between the
        // checks and execute cannot lead to a call on null.
        final ExecutorService exec = executor;
        if (frame == null || exec == null || exec.isShutdown()) {
            return false;
        }
        // Test-and-set under the lock: while a detection runs, further callers get false and their
        // frames are dropped, not queued.
        synchronized (busyLock) {
            if (busy) {
                return false;
            }
            busy = true;
        }
        try {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    // hasFace stays false when detectNow throws, so the listener still hears about
                    // the frame.
                    boolean hasFace = false;
                    try {
                        hasFace = detectNow(frame, orientation, direction);
                    } catch (Throwable e) {
                        Logger.e(TAG, "detect error", e);
                    } finally {
                        // busy is cleared in finally, before the listener runs, so a listener can
                        // submit the next frame from inside onDetectResult and fetchResult waiters
                        // wake even after an error.
                        synchronized (busyLock) {
                            busy = false;
                            busyLock.notifyAll();
                        }
                    }
                    DetectListener l = listener;
                    if (l != null) {
                        l.onDetectResult(hasFace, frame);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // The task never ran, so nothing else would clear busy; without this every later
            // detect would return false.
            synchronized (busyLock) {
                busy = false;
                busyLock.notifyAll();
            }
            return false;
        }
        return true;
    }

    private CvlibManager ensureManager() {
        // Double-checked creation: the unlocked check avoids locking on every frame, and the
        // volatile field lets the second check see a manager built by another thread. With no
        // application context yet it returns null without caching anything, so a later call tries
        // again.
        if (cvlibManager == null) {
            Context context = AppContext.getContext();
            if (context == null) {
                return null;
            }
            synchronized (this) {
                if (cvlibManager == null) {
                    TTResHelper.handleTtFaceRes(context);
                    cvlibManager = new CvlibManager.Builder().context(context).detectFace().detectVideo().create();
                }
            }
        }
        return cvlibManager;
    }

    public CvlibManager getCvlibManager() {
        return ensureManager();
    }

    private boolean detectNow(ImageFrame frame, CameraOrientation orientation, int direction) {
        // out is the frame's own FaceFrame; each path through this method either resets or fills
        // it, so faces from an earlier use of the frame do not survive.
        FaceFrame out = frame.getFaceResult();
        // The frame data stays locked only while its pixels are read; the finally unlocks it on
        // the early returns too.
        ImageFrame.FrameData data = frame.lockFrameData();
        try {
            if (data == null || data.data == null) {
                out.reset();
                return false;
            }
            CvlibManager manager = ensureManager();
            if (manager == null) {
                out.reset();
                return false;
            }
            // The provider's orientation is the frame's rotation (the YUV frame also carries it).
            int rotation = (orientation == null ? data.rotation : orientation.asInt()) % 360;
            // The detector gets the rotation in quarter turns: 90 becomes 1 and 270 becomes 3.
            TTDetectResult result;
            if (data.format == ImageFrame.FORMAT_NV21) {
                // The Y plane of NV21 is the grey image.
                byte[] grey = new byte[data.width * data.height];
                // duplicate gives an independent position over the same bytes, so rewinding and
                // reading here does not move the frame's own buffer. get(grey) copies exactly
                // width*height bytes (307200 for 640x480), which is the Y plane; the chroma bytes
                // after it are not read.
                ByteBuffer src = data.data.duplicate();
                src.rewind();
                src.get(grey);
                result = manager.doDetect(grey, CvlibDefinition.LMPixelFormatType.ePixelFormat_GRAY,
                        rotation / 90, data.width, data.height);
            } else {
                // The RGBA path passes the whole buffer from position 0 without copying.
                ByteBuffer src = data.data.duplicate();
                src.rewind();
                result = manager.doDetect(src, CvlibDefinition.LMPixelFormatType.ePixelFormat_RGBA8888,
                        rotation / 90, data.width, data.height);
            }
            // convert receives the raw frame size and works out the upright size itself.
            convert(result, out, data.width, data.height, rotation, data.mirror, direction);
        } finally {
            frame.unlockFrameData();
        }
        // Published after the frame data is unlocked, under lastResult's own lock.
        synchronized (lastResult) {
            lastResult.set(out);
        }
        // A failed or empty result leaves faceCount at 0, so hasFace is false.
        return out.faceCount > 0;
    }

    /**
     * Copies a cvlib result into out, turning raw image points (width x height, to be rotated
     * clockwise by rotation and mirrored) into upright image coordinates.
     */
    static void convert(TTDetectResult result, FaceFrame out, int width, int height, int rotation, boolean mirror, int direction) {
        // Reset first so nothing from an earlier frame remains. meta is filled before the result
        // check, so a failed detection still carries the image size.
        out.reset();
        // A 640x480 frame at rotation 90 is 480 wide and 640 high upright.
        boolean swap = rotation == 90 || rotation == 270;
        int uprightW = swap ? height : width;
        int uprightH = swap ? width : height;
        out.meta.imageWidth = uprightW;
        out.meta.imageHeight = uprightH;
        out.meta.rotation = rotation;
        out.meta.mirrored = mirror;
        out.meta.direction = direction;
        out.timestamp = System.currentTimeMillis();
        if (result == null || result.resultCode != 0) {
            return;
        }
        out.cvResultHandle = result.cvResultHandle;
        // The count is clamped to out.faceInfos' capacity, and a null entry ends the loop early
        // and lowers the count to the faces actually filled.
        int faceCount = Math.min(result.faceCount, out.faceInfos.length);
        Rect bounds = null;
        for (int i = 0; i < faceCount; i++) {
            TTFaceInfoBase base = result.faceInfoBases[i];
            if (base == null) {
                faceCount = i;
                break;
            }
            FaceInfo face = out.faceInfos[i];
            PointF[] points = face.getPoints();
            // Copies only as many points as both arrays hold; null points are skipped.
            for (int p = 0; p < points.length && p < base.points_array.length; p++) {
                TTPoint point = base.points_array[p];
                if (point != null) {
                    map(point.getX(), point.getY(), width, height, rotation, mirror, uprightW, points[p]);
                }
            }
            // The two corners are mapped separately and then sorted with min/max because rotation
            // or mirroring can swap them. At rotation 180 on 640x480, left 10 and right 100 map to
            // x 629 and 539, so the new left is 539.
            PointF a = new PointF();
            PointF b = new PointF();
            map(base.rect.left, base.rect.top, width, height, rotation, mirror, uprightW, a);
            map(base.rect.right, base.rect.bottom, width, height, rotation, mirror, uprightW, b);
            face.setRect((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y));
            face.setFaceId(base.ID);
            face.setScore(base.score);
            face.setPose(base.yaw, base.pitch, base.roll);
            face.action = base.faceAction;
            // OR-ed across faces, so out.faceAction has the bit of an action made by any face.
            out.faceAction |= base.getSensetimeDefAction();
            // bounds becomes the union of all face rects, while faceRect is the first face's rect
            // alone.
            if (bounds == null) {
                bounds = new Rect(face.getRect());
            } else {
                bounds.union(face.getRect());
            }
        }
        out.faceCount = faceCount;
        if (bounds != null) {
            out.boundingBox.set(bounds);
            out.faceRect.set(out.faceInfos[0].getRect());
        }
        // Hands use the same clamp to capacity and stop at a null entry.
        int handCount = Math.min(result.handCount, out.hands.length);
        for (int i = 0; i < handCount; i++) {
            TTHand hand = result.hands[i];
            if (hand == null) {
                handCount = i;
                break;
            }
            HandInfo info = out.hands[i];
            PointF a = new PointF();
            PointF b = new PointF();
            map(hand.rect.left, hand.rect.top, width, height, rotation, mirror, uprightW, a);
            map(hand.rect.right, hand.rect.bottom, width, height, rotation, mirror, uprightW, b);
            info.rect = new Rect((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y));
            info.handId = hand.id;
            info.action = hand.action;
            info.score = hand.score;
        }
        out.handCount = handCount;
    }

    /**
     * Turns a raw point clockwise by rotation inside a width x height image, then mirrors it
     * across the upright width. At rotation 90 on 640x480, (0,0) maps to (479,0), and with mirror
     * (uprightW 480) to (0,0). Any rotation other than 90, 180 or 270 leaves the point unmoved.
     */
    private static void map(float x, float y, int width, int height, int rotation, boolean mirror, int uprightW, PointF out) {
        float ux;
        float uy;
        switch (rotation) {
            case 90:
                ux = height - 1 - y;
                uy = x;
                break;
            case 180:
                ux = width - 1 - x;
                uy = height - 1 - y;
                break;
            case 270:
                ux = y;
                uy = width - 1 - x;
                break;
            default:
                ux = x;
                uy = y;
                break;
        }
        if (mirror) {
            ux = uprightW - 1 - ux;
        }
        out.set(ux, uy);
    }

    /**
     * Maps result from its image space (meta.imageWidth x meta.imageHeight) to a width x height
     * view that shows the image centre-cropped to fill, and returns the face count.
     */
    public int transformFaces(FaceFrame result, int width, int height) {
        if (result == null) {
            return 0;
        }
        // Invalid sizes or an already matching size leave result and its meta untouched.
        if (result.meta == null || result.meta.imageWidth <= 0 || result.meta.imageHeight <= 0
                || width <= 0 || height <= 0
                || (result.meta.imageWidth == width && result.meta.imageHeight == height)) {
            return result.faceCount;
        }
        // The larger ratio makes the image cover the view, and dx/dy centre it so the overflow is
        // cut equally on both sides. A 480x640 image in a 1080x1920 view gives scale max(2.25,
        // 3.0) = 3.0, a scaled width of 1440, dx = (1080-1440)/2 = -180 and dy = 0.
        float scale = Math.max((float) width / result.meta.imageWidth, (float) height / result.meta.imageHeight);
        float dx = (width - result.meta.imageWidth * scale) / 2f;
        float dy = (height - result.meta.imageHeight * scale) / 2f;
        // Bounded by both faceCount and the array length.
        for (int i = 0; i < result.faceCount && i < result.faceInfos.length; i++) {
            FaceInfo face = result.faceInfos[i];
            scalePoints(face.facePoints, scale, dx, dy);
            scalePoints(face.leftEye, scale, dx, dy);
            scalePoints(face.rightEye, scale, dx, dy);
            scalePoints(face.lipOuter, scale, dx, dy);
            scalePoints(face.lipInner, scale, dx, dy);
            scalePoints(face.contourBase, scale, dx, dy);
            Rect r = face.getRect();
            // Rect edges are truncated to int after scaling.
            face.setRect((int) (r.left * scale + dx), (int) (r.top * scale + dy), (int) (r.right * scale + dx), (int) (r.bottom * scale + dy));
        }
        for (int i = 0; i < result.handCount && i < result.hands.length; i++) {
            Rect r = result.hands[i].rect;
            result.hands[i].rect = new Rect((int) (r.left * scale + dx), (int) (r.top * scale + dy), (int) (r.right * scale + dx), (int) (r.bottom * scale + dy));
        }
        // boundingBox is scaled in place even when there are no faces.
        Rect b = result.boundingBox;
        b.set((int) (b.left * scale + dx), (int) (b.top * scale + dy), (int) (b.right * scale + dx), (int) (b.bottom * scale + dy));
        if (result.faceCount > 0) {
            // faceRect is taken from the first face's mapped rect rather than scaled a second
            // time.
            result.faceRect.set(result.faceInfos[0].getRect());
        }
        // meta now holds the view size, so a second call with the same size returns at once
        // instead of scaling again.
        result.meta.imageWidth = width;
        result.meta.imageHeight = height;
        return result.faceCount;
    }

    private static void scalePoints(PointF[] points, float scale, float dx, float dy) {
        for (PointF p : points) {
            p.set(p.x * scale + dx, p.y * scale + dy);
        }
    }

    /**
     * Waits for a running detection (up to 500 ms; InterruptedException when it does not end),
     * then copies the last result, mapped to width x height, into out.
     */
    public void fetchResult(FaceFrame out, int width, int height) throws InterruptedException {
        // The deadline is fixed once and each wait gets only the time left, so early wakeups do
        // not stretch the total past 500 ms; the loop checks busy again after each wake.
        long deadline = System.currentTimeMillis() + FETCH_TIMEOUT_MS;
        synchronized (busyLock) {
            while (busy) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new InterruptedException("face detection did not finish in time");
                }
                busyLock.wait(left);
            }
        }
        // The copy is mapped outside the lock, so lastResult itself stays in image coordinates.
        synchronized (lastResult) {
            out.set(lastResult);
        }
        transformFaces(out, width, height);
    }

    public void release() {
        // The field is cleared before destroy, so a later ensureManager builds a new manager
        // instead of returning the destroyed one.
        CvlibManager manager = cvlibManager;
        cvlibManager = null;
        if (manager != null) {
            manager.destroy();
        }
    }
}
