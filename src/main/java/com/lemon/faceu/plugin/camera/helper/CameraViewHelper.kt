/*
 * Provides static helpers that forward camera operations to the CameraController reached through a
 * CameraDisplayView's fuCameraCore. A missing view, core or controller makes every forwarding call
 * a no-op. In that case the queries fall back to null, false or "". Two helpers skip the
 * controller: postResetCameraAllEvent posts on EventBus, and runOnGlThread hands a task to the
 * view's GL thread. startCamera also waits for AppContext to report ready.
 */
package com.lemon.faceu.plugin.camera.helper

import android.graphics.Point
import com.lemon.faceu.common.core.AppContext
import com.lemon.faceu.common.events.ReqResetCameraAllEvent
import com.lemon.faceu.sdk.event.EventBus
import com.lm.fucamera.capture.CaptureAction
import com.lm.fucamera.controller.CameraController
import com.lm.fucamera.controller.CaptureResult
import com.lm.fucamera.camera.CameraConfig
import com.lm.fucamera.display.CameraDisplayView

class CameraViewHelper {
    companion object {
        private const val TAG = "CameraViewHelper"

        /**
         * Null-safe chain that yields null when the view, its fuCameraCore or the controller is
         * missing; every controller helper below goes through it.
         */
        fun getCameraController(cameraView: CameraDisplayView?): CameraController? = cameraView?.fuCameraCore?.getController()


        /**
         * Gives the controller's last capture result, or null when there is no controller.
         */
        fun getCameraParams(cameraView: CameraDisplayView?): CaptureResult? = getCameraController(cameraView)?.getLastResult()

        fun setZoom(cameraView: CameraDisplayView?, zoom: Float) {
            getCameraController(cameraView)?.setZoom(zoom)
        }

        /**
         * Triggers requestCapture with the action at once; nothing is stored for later.
         */
        fun setCaptionAction(cameraView: CameraDisplayView?, captionAction: CaptureAction) {
            getCameraController(cameraView)?.requestCapture(captionAction)
        }

        fun setFocusArea(cameraView: CameraDisplayView?, centerPoint: Point, width: Int, height: Int) {
            getCameraController(cameraView)?.setFocusArea(centerPoint, width, height)
        }

        fun setFlashEnabled(cameraView: CameraDisplayView?, enabled: Boolean) {
            getCameraController(cameraView)?.setFlashEnabled(enabled)
        }

        /**
         * Also false when there is no controller, so a closed camera and a missing one look the
         * same to callers.
         */
        fun isCameraOpened(cameraView: CameraDisplayView?): Boolean = getCameraController(cameraView)?.isOpened() ?: false

        /**
         * Returns false without touching the controller until AppContext reports ready, and also when
         * no controller exists.
         */
        fun startCamera(cameraView: CameraDisplayView?): Boolean =
            if (AppContext.getInstance().isReady()) getCameraController(cameraView)?.start() ?: false else false

        fun resumeCamera(cameraView: CameraDisplayView?) {
            getCameraController(cameraView)?.resume()
        }

        fun setMirrored(cameraView: CameraDisplayView?, mirrored: Boolean) {
            getCameraController(cameraView)?.setMirrored(mirrored)
        }

        fun releaseCamera(cameraView: CameraDisplayView?) {
            // Freezes the preview, then lets the camera go.
            getCameraController(cameraView)?.prepareRender()
            // Looks the controller up again, so with no controller both steps are skipped.
            getCameraController(cameraView)?.setPreviewing(false)
        }

        /**
         * With no controller, open is never called and the callback never fires.
         */
        fun openCamera(cameraView: CameraDisplayView?, parameters: CameraConfig, callback: CameraController.CaptureListener) {
            getCameraController(cameraView)?.open(parameters, callback)
        }

        fun postResetCameraAllEvent() {
            // Needs no view; the new ReqResetCameraAllEvent goes to whatever is subscribed on the
            // EventBus.
            EventBus.getInstance().post(ReqResetCameraAllEvent())
        }

        fun runOnGlThread(cameraView: CameraDisplayView?, task: Runnable) {
            // When the view is null the task is dropped without running.
            cameraView?.runOnGLThread(task)
        }


        fun setPreviewEnabled(cameraView: CameraDisplayView?, enabled: Boolean) {
            getCameraController(cameraView)?.setPreviewing(enabled)
        }

        /**
         * Returns Any: the controller's value, or "" when the view, core or controller is missing
         * or the value is null, so callers must check the type.
         */
        fun getCameraParameter(cameraView: CameraDisplayView?, param: String): Any {
            if (cameraView == null)
                return ""
            val controller = cameraView.getFuCameraCore()?.getController()
            return controller?.getParameter(param) ?: ""
        }


        /**
         * 设置焦点区域
         */
        fun setFocusAt(cameraView: CameraDisplayView?, x: Int, y: Int, width: Int, height: Int) {
            // Builds the centre point and routes to setMeteringArea, not setFocusArea; for example
            // (100, 200, 50, 50) becomes setMeteringArea(view, Point(100, 200), 50, 50).
            setMeteringArea(cameraView, Point(x, y), width, height)
        }

        /**
         * 设置测光和对焦的区域
         */
        fun setMeteringArea(cameraView: CameraDisplayView?, centerPoint: Point, width: Int, height: Int) {
            getCameraController(cameraView)?.setMeteringArea(centerPoint, width, height)
        }
    }
}
