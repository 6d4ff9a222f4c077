/*
 * Renders camera frames to a GL view and turns captures into an offscreen drawingCache
 * framebuffer. Each onDrawFrame first drains pendingEvents, then runs the queued interceptors, and
 * only if none of them claims the frame does it draw the provider's latest texture through the
 * active FrameRender, along with face data. Capture paths render into drawingCache, optionally
 * wrapped by an ImageProcessor's pre and post renders, and then show that cache. While
 * renderingBitmap is set, the cache is shown in place of live frames. Work from other callers
 * reaches the draw through three queues that are copied and cleared under their own locks. init
 * must run on the render thread before any event is dispatched.
 */
package com.lm.fucamera.display;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Pair;

import com.bytedance.cv.BeautyEngine;
import com.lm.camerabase.base.FeatureFlags;
import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.config.AppContext;
import com.lm.camerabase.config.RenderConfig;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;
import com.lm.camerabase.detect.FaceMeta;
import com.lm.camerabase.detect.HandInfo;
import com.lm.camerabase.detect.OrientationProvider;
import com.lm.camerabase.frame.ImageFrame;
import com.lm.camerabase.gles.FrameBuffer;
import com.lm.camerabase.stats.StatsEvent;
import com.lm.camerabase.stats.StatsRecorder;
import com.lm.camerabase.utils.GlCoordinates;
import com.lm.camerabase.utils.JniYuvEntry;
import com.lm.camerabase.utils.Logger;
import com.lm.camerabase.utils.GlUtils;
import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.display.BaseImageProvider;
import com.lm.fucamera.filter.CaptureRender;
import com.lm.fucamera.filter.FrameRender;
import com.lm.fucamera.filter.TransformRender;
import com.lm.fucamera.texture.PixelTexture;
import com.lm.fucamera.sensor.ProviderFactory;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DisplayRender implements ImageProvider.ProviderListener, GlRenderer {
   private RenderConfig config;
   /**
    * -1 until init sets it to 0, and release sets it to 1. dispatchEvents runs events only while
    * this is 0, so events drained in any other state are discarded.
    */
   private int mStatus = -1;
   private ImageProvider imageProvider;
   /**
    * Holds the thread that called init. readFbo compares it with the calling thread to decide
    * between running its read inline and posting it to the GL view.
    */
   private WeakReference<Thread> renderThread;
   /**
    * Drained at the start of every onDrawFrame. enqueueEvent keeps at most one type-2 entry in it.
    */
   private final Queue<Pair<Integer, Object>> pendingEvents;
   private int surfaceWidth;
   private int surfaceHeight;
   private Point surfaceSize;
   private GlView glView;
   /**
    * Chooses between frameRender and backFrameRender in currentFrameRender. Every draw and capture
    * path resolves its render through that method.
    */
   private boolean useFrontRender = true;
   private volatile FrameRender frameRender;
   /**
    * A DefaultFrameRender that setSurfaceSize rebuilds whenever the surface size changes, so it
    * always matches the current surface.
    */
   private volatile FrameRender backFrameRender;
   /**
    * While this is non-null, onDrawFrame only calls process on it and draws nothing else. It is
    * created by startCacheTask and dropped by releaseCacheTask.
    */
   private OutputSink cacheTask;
   /**
    * Coalesces render requests. requestRender posts to the view only when this flips from false to
    * true, and each finished draw path sets it back to false.
    */
   private AtomicBoolean renderRequested = new AtomicBoolean(false);
   private int faceMode = 0;
   /**
    * Starts at 1. clearDrawingCache acts only when the value is exactly 1, and drawCacheOrClear
    * shows the cache only when bit 2 is set.
    */
   private AtomicInteger visibilityFlags = new AtomicInteger(1);
   /**
    * Offscreen framebuffer holding the last captured or rebuilt image. createDrawingCache always
    * frees the previous one before allocating a new one.
    */
   private FrameBuffer drawingCache;
   private CacheReader cacheReader;
   private boolean cacheEnabled;
   /**
    * While true, onDrawFrame redraws drawingCache instead of live frames. Capture paths set it,
    * and clearDrawingCache and stopRenderingBitmap clear it.
    */
   private volatile boolean renderingBitmap = false;
   /**
    * Dispatched only after a successful live draw. Runnables placed here therefore run once that
    * frame's rendering has been issued.
    */
   private final Queue<Pair<Integer, Object>> drawEvents;
   private OrientationProvider orientationProvider;
   /**
    * Full-screen quad vertices and texture coordinates in direct native-order buffers, shared by
    * every draw call in this class.
    */
   private final FloatBuffer vertexBuffer;
   private final FloatBuffer texCoordBuffer;
   private TransformRender cacheRender;
   private CaptureRender captureRender;
   /**
    * Reused face container for live frames, preallocated with five faces and five hands by
    * initFaceResult.
    */
   private FaceFrame faceResult;
   /**
    * The previous frame from a CameraV1TextureImageProvider. It is redrawn when no new frame is
    * waiting, and marked consumed once a newer frame replaces it.
    */
   private PixelTexture lastPixels = null;
   /**
    * Callables run at the start of each draw. If any of them returns true, that draw skips normal
    * frame rendering.
    */
   private final Queue<Callable<Boolean>> interceptors;

   /**
    * Sets up the event queues, the shared quad buffers, the orientation provider and the reusable
    * face container. No GL work happens here, and mStatus stays -1 until init.
    */
   public DisplayRender(RenderConfig config) {
      this.config = config;
      this.pendingEvents = new LinkedList();
      this.drawEvents = new LinkedList();
      this.interceptors = new LinkedList();
      // Four bytes per float. Native byte order is used because GL reads these buffers directly.
      this.vertexBuffer = ByteBuffer.allocateDirect(GlCoordinates.VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      ((Buffer) this.vertexBuffer.put(GlCoordinates.VERTEX_COORDS)).position(0);
      // Texture coordinates for the normal orientation, built by the provider's helper with the
      // flags false and true.
      float[] texCoordArray = BaseImageProvider.createTexCoords(CameraOrientation.NORMAL, false, true);
      this.texCoordBuffer = ByteBuffer.allocateDirect(texCoordArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      ((Buffer) this.texCoordBuffer.put(texCoordArray)).position(0);
      this.orientationProvider = ProviderFactory.create(AppContext.getContext());
      this.initFaceResult();
      this.mStatus = -1;
   }

   /**
    * Wraps the type and payload in a Pair and appends it to pendingEvents under that queue's lock.
    * Type 0 and type 1 payloads are Runnables, and type 2 payloads are the FrameRender to switch
    * to.
    */
   private void enqueueEvent(int type, Object obj) {
      Pair<Integer, Object> event = new Pair(type, obj);
      synchronized(this.pendingEvents) {
         if (2 == type) {
            // Only the latest frame render switch is kept.
            Iterator itr = this.pendingEvents.iterator();

            while(true) {
               if (!itr.hasNext()) {
                  break;
               }

               Pair<Integer, Object> e = (Pair)itr.next();
               if (e != null && (Integer)e.first == 2) {
                  itr.remove();
               }
            }
         }

         this.pendingEvents.add(event);
      }
   }

   /**
    * Appends to drawEvents without any de-duplication. These entries run after the next live draw,
    * not at the start of the frame.
    */
   private void enqueueDrawEvent(int type, Object obj) {
      Pair<Integer, Object> event = new Pair(type, obj);
      synchronized(this.drawEvents) {
         this.drawEvents.add(event);
      }
   }

   /**
    * Snapshots the queue under its lock, clears it, then runs the copy outside the lock. A
    * runnable can therefore enqueue again without blocking, and whatever it adds waits for the
    * next dispatch rather than running in this pass.
    */
   private void dispatchEvents(Queue<Pair<Integer, Object>> events) {
      Queue<Pair<Integer, Object>> consumer = null;
      synchronized(events) {
         if (!events.isEmpty()) {
            consumer = new LinkedList(events);
            events.clear();
         }
      }

      if (consumer != null && !((Queue)consumer).isEmpty()) {
         // Checked for each event, so if a runnable releases the renderer, the rest of the
         // snapshot is dropped rather than returned to the queue.
         while(!((Queue)consumer).isEmpty() && this.mStatus == 0) {
            Pair<Integer, Object> event = (Pair)((Queue)consumer).poll();
            switch ((Integer)event.first) {
               case 0:
                  this.runImmediately((Runnable)event.second);
                  break;
               case 1:
                  this.runDeferred((Runnable)event.second);
                  break;
               case 2:
                  this.switchFrameRender((FrameRender)event.second);
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Runs on the render thread. It destroys the old render only when it differs from the new one.
    * A null request installs a new DefaultFrameRender, while passing the current non-null render
    * leaves it as it is without re-initialising.
    */
   private void switchFrameRender(FrameRender nextRender) {
      FrameRender pre = this.frameRender;
      if (pre != null && nextRender != pre) {
         pre.detach();
         pre.destroy();
      }

      if (nextRender != pre || nextRender == null) {
         this.frameRender = nextRender;
         if (this.frameRender == null) {
            this.frameRender = new DefaultFrameRender();
         }

         this.frameRender.init();
         this.frameRender.setSize(this.surfaceWidth, this.surfaceHeight);
      }

      // Queued on drawEvents, so the cache is cleared only after the next live frame has been
      // drawn with the new render, not immediately.
      this.enqueueDrawEvent(1, new Runnable() {
         public void run() {
            DisplayRender.this.clearDrawingCache();
         }
      });
   }

   /**
    * Runs the runnable at once on the dispatching thread. runDeferred behaves the same way, so
    * event types 0 and 1 differ only in their tag.
    */
   private void runImmediately(Runnable runnable) {
      runnable.run();
   }

   private void runDeferred(Runnable runnable) {
      runnable.run();
   }

   /**
    * Same snapshot-and-clear pattern as dispatchEvents. Every callable runs even after one has
    * returned true, an exception is logged and counts as false, and the result is the OR of all
    * returns.
    */
   private boolean runIntercepts(Queue<Callable<Boolean>> events) {
      boolean intercepted = false;
      Queue<Callable<Boolean>> consumer = null;
      synchronized(events) {
         if (!events.isEmpty()) {
            consumer = new LinkedList(events);
            events.clear();
         }
      }

      if (consumer != null && !((Queue)consumer).isEmpty()) {
         while(true) {
            while(!((Queue)consumer).isEmpty()) {
               Callable<Boolean> event = (Callable)((Queue)consumer).poll();

               try {
                  intercepted |= (Boolean)event.call();
               } catch (Exception e) {
                  Logger.e("DisplayRender", "onIntercept error, " + event, e);
               }
            }

            return intercepted;
         }
      } else {
         return intercepted;
      }
   }

   private void enqueueIntercept(Callable<Boolean> intercept) {
      synchronized(this.interceptors) {
         this.interceptors.add(intercept);
      }
   }

   /**
    * Registers this renderer as the provider's listener, so each onImageAvailable callback leads
    * to a coalesced requestRender.
    */
   @Override
   public void setImageProvider(ImageProvider provider) {
      this.imageProvider = provider;
      provider.setListener(this);
   }

   /**
    * Records the calling thread as the render thread and enables event dispatch, so it must be
    * called on the GL thread before drawing starts.
    */
   @Override
   public void init() {
      this.renderThread = new WeakReference(Thread.currentThread());
      this.mStatus = 0;
   }

   /**
    * Does nothing when the size is unchanged. Otherwise it replaces backFrameRender and resizes
    * frameRender, which creates and destroys GL objects, so it belongs on the render thread.
    */
   @Override
   public void setSurfaceSize(int width, int height) {
      if (this.surfaceWidth != width || this.surfaceHeight != height) {
         this.surfaceWidth = width;
         this.surfaceHeight = height;
         this.surfaceSize = new Point(this.surfaceWidth, this.surfaceHeight);
         if (this.backFrameRender != null) {
            this.backFrameRender.detach();
            this.backFrameRender.destroy();
         }

         this.backFrameRender = new DefaultFrameRender();
         this.backFrameRender.init();
         this.backFrameRender.setSize(this.surfaceWidth, this.surfaceHeight);
         if (this.frameRender != null) {
            this.frameRender.setSize(this.surfaceWidth, this.surfaceHeight);
         }
      }

   }

   @Override
   public void setGlView(GlView glView) {
      this.glView = glView;
   }

   /**
    * The comparison uses the calling thread's view of frameRender. The actual switch happens in
    * the next draw through a type-2 event, and only the latest request survives.
    */
   @Override
   public void setFrameRender(FrameRender render) {
      if (render != this.frameRender) {
         this.enqueueEvent(2, render);
      }

   }

   @Override
   public void setFaceMode(int mode) {
      this.faceMode = mode;
   }

   /**
    * Queues the bitmap render as an interceptor and then forces a GL render, bypassing the
    * renderRequested coalescing so that the interceptor is sure to run.
    */
   @Override
   public void renderFrameAsync(final GlRenderer.RenderRequest request, final CaptureAction action, final FaceDetector faceDetector) {
      this.enqueueIntercept(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            AtomicReference<FrameBuffer> holder = new AtomicReference();
            DisplayRender.this.renderBitmap(request.bitmap, request.imageWidth, request.imageHeight, request.matrix, request.faceMatrix, request.rotation, holder, faceDetector, action);
            DisplayRender.this.renderRequested.set(false);
            return true;
         }
      });
      this.requestGlRender();
   }

   /**
    * Full bitmap capture: sizes drawingCache to the image, flips the bitmap into an FBO, applies
    * the optional processor pre render, runs the main render, applies the optional post render,
    * then shows or outputs the cache. renderingBitmap is left true, so the preview keeps showing
    * the result.
    */
   private void renderBitmap(Bitmap bitmap, int imageWidth, int imageHeight, float[] flipMatrix, float[] faceMatrix, int rotation, AtomicReference<FrameBuffer> holder, FaceDetector faceDetector, CaptureAction action) {
      this.renderingBitmap = true;
      Logger.i("DisplayRender", "renderBitmap enter callback: " + action);
      this.createDrawingCache(imageWidth, imageHeight);
      holder.set(this.drawingCache);
      ImageProcessor processor = action.getProcessor();
      FramePixels.PixelFrame pixels = null;
      // With action flag 8 the untouched bitmap pixels are copied into an IntBuffer before any
      // processing, so the pixel frame given to the callback holds the input image.
      if (action.hasFlags(8)) {
         IntBuffer buffer = IntBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
         bitmap.copyPixelsToBuffer(buffer);
         buffer.rewind();
         pixels = new FramePixels.PixelFrame(bitmap.getWidth(), bitmap.getHeight(), 0);
         pixels.flipY = false;
         pixels.pixels = buffer;
         pixels.format = 1;
      }

      ImageProcessor.Params params = null;
      int[] resizeViewPort = null;
      if (processor != null) {
         params = new ImageProcessor.Params();
         params.fromBitmap = true;
         params.imageWidth = imageWidth;
         params.imageHeight = imageHeight;
         params.targetWidth = this.surfaceWidth;
         params.targetHeight = this.surfaceHeight;
         resizeViewPort = processor.computeViewport(params);
      }

      // The viewport chosen here covers the flip and pre-render passes. It is reset to the full
      // image before the main render.
      if (resizeViewPort == null) {
         GLES20.glViewport(0, 0, imageWidth, imageHeight);
      } else {
         GLES20.glViewport(resizeViewPort[0], resizeViewPort[1], resizeViewPort[2], resizeViewPort[3]);
         Logger.i("DisplayRender", "renderBitmap, resizeViewPort: " + Arrays.toString(resizeViewPort));
      }

      // Faces are detected at the image size before beautification, because beautifyFace reads
      // these landmarks.
      FaceFrame result = this.detectFaces(faceDetector, imageWidth, imageHeight);
      if (this.config.isBeautyEnabled()) {
         // Runs before the bitmap is uploaded at loadTexture, so whatever the beauty step does to
         // the bitmap comes before the texture exists.
         this.beautifyFace(bitmap, result, faceMatrix, rotation);
      }

      int watermarkTex = GlUtils.loadTexture(bitmap, -1);
      // flipTexFbo receives the bitmap drawn through flipMatrix. transferTex then tracks whichever
      // texture feeds the next stage.
      FrameBuffer flipTexFbo = new FrameBuffer(imageWidth, imageHeight);
      flipTexFbo.allocate();
      int transferTex = flipTexFbo.getTextureId();
      TransformRender flipRender = new TransformRender(flipMatrix);
      flipRender.init();
      flipRender.setSize(imageWidth, imageHeight);
      Logger.i("DisplayRender", "renderBitmap flipTexFbo: " + flipTexFbo);
      flipRender.draw(flipTexFbo.getFboId(), watermarkTex, this.vertexBuffer, this.texCoordBuffer);
      FrameRender preRender = null;
      if (processor != null) {
         preRender = processor.createPreRender(params);
      }

      FrameBuffer preFbo = null;
      if (preRender != null) {
         preFbo = (new FrameBuffer(imageWidth, imageHeight)).allocate();
         preRender.init();
         preRender.setSize(imageWidth, imageHeight);
         preRender.draw(preFbo.getFboId(), flipTexFbo.getTextureId(), this.vertexBuffer, this.texCoordBuffer);
         transferTex = preFbo.getTextureId();
      }

      GLES20.glViewport(0, 0, imageWidth, imageHeight);
      // The render is sized to the image for this capture and set back to the surface size
      // afterwards. Without that step the live preview would keep drawing at the image size.
      FrameRender render = this.currentFrameRender();
      render.setSize(imageWidth, imageHeight);
      FrameRender postRender = null;
      if (processor != null) {
         postRender = processor.createPostRender(params);
      }

      FrameBuffer postFbo = null;
      // With a post render, the main render writes to postFbo and the post render writes the final
      // image into drawingCache. Without one, the main render writes drawingCache directly.
      if (postRender != null) {
         postFbo = (new FrameBuffer(imageWidth, imageHeight)).allocate();
         this.doRender(postFbo.getFboId(), transferTex, result, imageWidth, imageHeight, "CAPTURE");
         postRender.init();
         postRender.setSize(imageWidth, imageHeight);
         postRender.draw(this.drawingCache.getFboId(), postFbo.getTextureId(), this.vertexBuffer, this.texCoordBuffer);
         // cacheReader is told about the texture only after drawingCache holds the final image.
         if (this.cacheReader != null) {
            this.cacheReader.notifyTexture(this.drawingCache.getTextureId());
         }
      } else {
         this.doRender(this.drawingCache.getFboId(), transferTex, result, imageWidth, imageHeight, "CAPTURE");
         if (this.cacheReader != null) {
            this.cacheReader.notifyTexture(this.drawingCache.getTextureId());
         }
      }

      Logger.i("DisplayRender", "renderBitmap doRender finish callback: " + action);
      // Surface size and viewport are restored before the cache is drawn to screen, so the
      // on-screen pass covers the whole surface.
      render.setSize(this.surfaceWidth, this.surfaceHeight);
      GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
      GlRenderer.ResultCallback callback = action.getCallback();
      CaptureResult captureResult = null;
      if (callback != null) {
         // holder was set to drawingCache at the start, so the result reports the cache FBO and
         // its size.
         captureResult = new CaptureResult(holder.get().getFboId(), this.drawingCache.getWidth(), this.drawingCache.getHeight(), 0, this);
         if (pixels != null) {
            captureResult.setPixelFrame(pixels);
         }
      }

      // When refreshDrawingCache has left a captureRender, output goes through a new OutputSink,
      // which then takes over onDrawFrame. Otherwise the cache is drawn straight to the screen.
      if (this.captureRender != null) {
         List<OutputSink.OutputTarget> targets = action.getOutputs();
         this.startCacheTask(-1, this.drawingCache.getTextureId(), targets);
      } else {
         this.renderCache(-1, this.drawingCache.getTextureId());
      }

      // Unlike the other capture paths, the callback here fires after the cache has been drawn or
      // output.
      if (callback != null) {
         callback.onResult(captureResult);
      }

      Logger.i("DisplayRender", "renderBitmap before callback: " + action);
      // Only the temporary framebuffers, the bitmap texture and the per-call renders are freed.
      // drawingCache stays, because the preview redraws it.
      flipTexFbo.destroy();
      GlUtils.deleteTexture(watermarkTex);
      flipRender.destroy();
      if (preFbo != null) {
         preFbo.destroy();
      }

      if (postFbo != null) {
         postFbo.destroy();
      }

      if (preRender != null) {
         preRender.destroy();
      }

      if (postRender != null) {
         postRender.destroy();
      }

      Logger.i("DisplayRender", "renderBitmap end, cacheFbo: " + this.drawingCache);
   }

   /**
    * Draws texId full-screen through the lazily created cacheRender. A negative target means the
    * default framebuffer 0, and framebuffer 0 is rebound at the end.
    */
   private void renderCache(int targetFboId, int texId) {
      Logger.w("DisplayRender", "renderCache targetFboId: " + targetFboId + ", texId: " + texId);
      this.ensureCacheRender();
      if (targetFboId < 0) {
         targetFboId = 0;
      }

      // The target is bound so the transparent clear applies to the same buffer that is drawn.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFboId);
      this.clearTransparent();
      this.cacheRender.draw(targetFboId, texId, this.vertexBuffer, this.texCoordBuffer);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
   }

   /**
    * Clears, draws the capture render into baseFbo (a negative value becomes 0), then replaces any
    * existing OutputSink with a new started one. From then on, onDrawFrame only drives that sink.
    */
   private void startCacheTask(int baseFbo, int texId, List<OutputSink.OutputTarget> outputTargets) {
      Logger.w("DisplayRender", "renderCache targetFboId: " + baseFbo + ", texId: " + texId);
      this.clearTransparent();
      if (baseFbo < 0) {
         baseFbo = 0;
      }

      this.captureRender.draw(baseFbo, texId, this.vertexBuffer, this.texCoordBuffer);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      OutputSink.RenderTarget renderTarget = new OutputSink.RenderTarget(baseFbo, texId, this.vertexBuffer, this.texCoordBuffer);
      if (this.cacheTask != null) {
         this.cacheTask.destroy();
      }

      this.cacheTask = new OutputSink(this.captureRender, renderTarget, this.glView, outputTargets);
      this.cacheTask.start();
   }

   /**
    * Queues the refresh without requesting a render, so it runs on whatever draw comes next.
    */
   public void requestCacheRefresh() {
      this.enqueueIntercept(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            DisplayRender.this.refreshDrawingCache();
            return true;
         }
      });
   }

   /**
    * Renders the current frame into a new surface-sized FBO and also to the screen. That FBO then
    * becomes the source of a new CaptureRender. When no texture is available (-1), nothing changes
    * and the new FBO is freed again.
    */
   private void refreshDrawingCache() {
      FrameBuffer cacheFbo = (new FrameBuffer(this.surfaceWidth, this.surfaceHeight)).allocate();
      int texId;
      FaceFrame result;
      // For the CameraV1 provider, the texture and face data come from the frame object. For other
      // providers, the shared faceResult is refilled at surface size, but only when a texture
      // exists.
      if (this.imageProvider instanceof CameraV1TextureImageProvider) {
         ImageFrame safePixels = ((CameraV1TextureImageProvider)this.imageProvider).peekFrame();
         if (safePixels != null) {
            texId = ((PixelTexture)safePixels).getTextureId();
            result = ((PixelTexture)safePixels).getFaceResult();
         } else {
            texId = -1;
            result = null;
         }
      } else {
         texId = this.imageProvider.getTextureId();
         result = this.faceResult;
         if (texId != -1) {
            this.imageProvider.fillFaceResult(result, this.surfaceWidth, this.surfaceHeight);
         }
      }

      if (texId != -1) {
         GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
         this.doRender(cacheFbo.getFboId(), texId, result, this.surfaceWidth, this.surfaceHeight, "NORMAL");
         // Waits for the offscreen draw to complete before the same texture is drawn again to the
         // screen.
         GLES20.glFinish();
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
         this.doRender(-1, texId, result, this.surfaceWidth, this.surfaceHeight, "NORMAL");
         if (this.captureRender != null) {
            this.captureRender.detach();
            this.captureRender.destroy();
         }

         // The new CaptureRender takes cacheFbo. That FBO is not freed here; only the -1 texture
         // path frees it.
         this.captureRender = new CaptureRender(cacheFbo);
         this.captureRender.init();
         this.captureRender.setSize(this.surfaceWidth, this.surfaceHeight);
      } else {
         cacheFbo.destroy();
      }
   }

   /**
    * Capture path for a beautified bitmap from captureFrame. It flips the bitmap into holders[0]
    * and renders through the current FrameRender into drawingCache, using the other holder as
    * scratch space. It then shows the cache. Without a render, the bitmap is recycled and nothing
    * is drawn.
    */
   private void genCaptureCache(CaptureAction action, Bitmap bitmap) {
      FrameRender render = this.currentFrameRender();
      if (render == null) {
         Logger.e("DisplayRender", "genCaptureCache, error: mFrameRender is null.");
         if (!bitmap.isRecycled()) {
            bitmap.recycle();
         }

      } else {
         int width = bitmap.getWidth();
         int height = bitmap.getHeight();
         Logger.i("DisplayRender", "genCaptureCache, surface: %dx%d, bitmap: %dx%d", width, height, bitmap.getWidth(), bitmap.getHeight());
         this.renderingBitmap = true;
         GlRenderer.ResultCallback callback = action.getCallback();
         FramePixels.PixelFrame pixels = null;
         // Flag 8 copies the bitmap pixels into the pixel frame that goes with the result. pixels
         // stays null otherwise, and that null is still passed to setPixelFrame.
         if (action.hasFlags(8)) {
            pixels = new FramePixels.PixelFrame(width, height, 0);
            pixels.pixels = IntBuffer.allocate(width * height);
            bitmap.copyPixelsToBuffer(pixels.pixels);
            pixels.pixels.rewind();
            pixels.format = 1;
         }

         int watermarkTex = GlUtils.loadTexture(bitmap, -1);
         // Two framebuffers at bitmap size. holders[0] receives the flipped bitmap, and the pre
         // render, when present, writes into holders[1].
         FrameBuffer[] holders = new FrameBuffer[2];

         for(int i = 0; i < holders.length; ++i) {
            holders[i] = new FrameBuffer(width, height);
            holders[i].allocate();
         }

         GLES20.glViewport(0, 0, width, height);
         // Identity, then a translate of 1 on y, then a scale of -1 on y. Together they map y to 1
         // - y, so y = 0 becomes 1 and y = 1 becomes 0, which flips the image vertically.
         float[] flipMatrix = new float[16];
         Matrix.setIdentityM(flipMatrix, 0);
         Matrix.translateM(flipMatrix, 0, 0.0F, 1.0F, 0.0F);
         Matrix.scaleM(flipMatrix, 0, 1.0F, -1.0F, 1.0F);
         TransformRender flipRender = new TransformRender(flipMatrix);
         flipRender.init();
         flipRender.setSize(width, height);
         flipRender.draw(holders[0].getFboId(), watermarkTex, this.vertexBuffer, this.texCoordBuffer);
         int transferTex = holders[0].getTextureId();
         // Created after the flip pass. It releases any earlier cache and cacheReader and
         // allocates new ones at the bitmap size.
         this.createDrawingCache(width, height);
         boolean needDeliverResult = callback != null;
         // The result is delivered before rendering, with the drawingCache FBO it will hold. The
         // processor is consulted only when there is a callback.
         if (needDeliverResult) {
            CaptureResult capResult = new CaptureResult(this.drawingCache.getFboId(), width, height, 0, this);
            capResult.setPixelFrame(pixels);
            callback.onResult(capResult);
         }

         ImageProcessor processor = action.getProcessor();
         FrameRender preRender;
         FrameRender postRender;
         int[] resizeViewPort;
         if (needDeliverResult && processor != null) {
            ImageProcessor.Params params = new ImageProcessor.Params();
            params.fromBitmap = false;
            params.imageWidth = width;
            params.imageHeight = height;
            params.targetWidth = this.surfaceWidth;
            params.targetHeight = this.surfaceHeight;
            resizeViewPort = processor.computeViewport(params);
            preRender = processor.createPreRender(params);
            postRender = processor.createPostRender(params);
         } else {
            preRender = null;
            postRender = null;
            resizeViewPort = null;
         }

         if (resizeViewPort != null) {
            GLES20.glViewport(resizeViewPort[0], resizeViewPort[1], resizeViewPort[2], resizeViewPort[3]);
            Logger.i("DisplayRender", "genCaptureCache, resizeViewPort: " + Arrays.toString(resizeViewPort));
         } else {
            GLES20.glViewport(0, 0, width, height);
         }

         render.setSize(width, height);
         // The temporary target is whichever framebuffer does not hold the current texture.
         int tmpTargetIndex;
         if (preRender != null) {
            preRender.init();
            preRender.setSize(width, height);
            preRender.draw(holders[1].getFboId(), transferTex, this.vertexBuffer, this.texCoordBuffer);
            transferTex = holders[1].getTextureId();
            tmpTargetIndex = 0;
         } else {
            tmpTargetIndex = 1;
         }

         // The full bitmap viewport is restored after the optional resized viewport, which applied
         // only to the pre render.
         GLES20.glViewport(0, 0, width, height);
         if (postRender != null) {
            // Face data is fetched fresh from the provider at bitmap size, so the shared live
            // faceResult is left unchanged.
            this.doRender(holders[tmpTargetIndex].getFboId(), transferTex, this.fetchFaceResult(width, height), width, height, "CAPTURE");
            int finalTexId = holders[tmpTargetIndex].getTextureId();
            postRender.init();
            postRender.setSize(width, height);
            postRender.draw(this.drawingCache.getFboId(), finalTexId, this.vertexBuffer, this.texCoordBuffer);
            if (this.cacheReader != null) {
               this.cacheReader.notifyTexture(this.drawingCache.getTextureId());
            }
         } else {
            this.doRender(this.drawingCache.getFboId(), transferTex, this.fetchFaceResult(width, height), width, height, "CAPTURE");
            if (this.cacheReader != null) {
               this.cacheReader.notifyTexture(this.drawingCache.getTextureId());
            }
         }

         Logger.i("DisplayRender", "fbo render finish, cache: " + this.drawingCache);
         // Finishes all offscreen passes before the viewport and render size go back to the
         // surface and the cache is drawn.
         GLES20.glFinish();
         GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
         render.setSize(this.surfaceWidth, this.surfaceHeight);
         this.renderCache(-1, this.drawingCache.getTextureId());
         // Frees the flip render, the bitmap texture and both holders. drawingCache survives for
         // the preview.
         flipRender.destroy();
         GLES20.glDeleteTextures(1, new int[]{watermarkTex}, 0);

         for(int i = 0; i < 2; ++i) {
            holders[i].destroy();
         }

         if (preRender != null) {
            preRender.destroy();
         }

         if (postRender != null) {
            postRender.destroy();
         }

      }
   }

   /**
    * Captures the provider's live texture into drawingCache. Its size follows the surface aspect
    * ratio, fitted to the preview size. The callback gets the cache FBO before rendering, and the
    * optional processor stages run only when a callback exists.
    */
   private void genRenderCache(CaptureAction action) {
      this.renderingBitmap = true;
      GlRenderer.ResultCallback callback = action.getCallback();
      FramePixels.PixelFrame pixels = null;
      if (action.hasFlags(8)) {
         pixels = new FramePixels.PixelFrame();
      }

      // pixels is null unless flag 8 is set, and it is passed to fetchTexture either way.
      int textureId = this.imageProvider.fetchTexture(pixels);
      int renderWidth = this.surfaceWidth;
      int renderHeight = this.surfaceHeight;
      Point captureSize = this.imageProvider.getPreviewSize();
      if (captureSize != null) {
         Logger.i("DisplayRender", "genRenderCache, preview: " + captureSize + ", surface: " + this.surfaceWidth + "x" + this.surfaceHeight);
         // Keeps the surface aspect ratio at preview resolution. Surface 1080x1080 (sr 1.0) with
         // preview 720x1280 (pr 0.5625) takes the sr > pr branch: height 1280 and width 1280. With
         // no preview size, the surface size is used as is.
         float sr = (float)this.surfaceWidth / (float)this.surfaceHeight;
         float pr = (float)captureSize.x / (float)captureSize.y;
         // Exact float equality: ratios that differ only by rounding fall into one of the other
         // branches, which still produce the same aspect ratio.
         if (sr == pr) {
            renderWidth = captureSize.x;
            renderHeight = captureSize.y;
         } else if (sr > pr) {
            renderHeight = captureSize.y;
            renderWidth = (int)((float)renderHeight * sr);
         } else {
            renderWidth = captureSize.x;
            renderHeight = (int)((float)renderWidth / sr);
         }
      }

      Logger.i("DisplayRender", "genRenderCache, final: %dx%d, surface: %dx%d", renderWidth, renderHeight, this.surfaceWidth, this.surfaceHeight);
      this.createDrawingCache(renderWidth, renderHeight);
      boolean needDeliverResult = callback != null;
      if (needDeliverResult) {
         CaptureResult capResult = new CaptureResult(this.drawingCache.getFboId(), renderWidth, renderHeight, 0, this);
         capResult.setPixelFrame(pixels);
         callback.onResult(capResult);
      }

      FrameRender render = this.currentFrameRender();
      // With no current render, the cache is allocated and the callback has already fired, but
      // nothing is drawn into it, and renderingBitmap stays true.
      if (render != null) {
         ImageProcessor processor = action.getProcessor();
         FrameBuffer preFbo = null;
         FrameBuffer postFbo = null;
         FrameRender preRender;
         FrameRender postRender;
         int[] resizeViewPort;
         if (needDeliverResult && processor != null) {
            ImageProcessor.Params params = new ImageProcessor.Params();
            params.fromBitmap = false;
            params.imageWidth = renderWidth;
            params.imageHeight = renderHeight;
            params.targetWidth = this.surfaceWidth;
            params.targetHeight = this.surfaceHeight;
            resizeViewPort = processor.computeViewport(params);
            preRender = processor.createPreRender(params);
            postRender = processor.createPostRender(params);
         } else {
            preRender = null;
            postRender = null;
            resizeViewPort = null;
         }

         if (resizeViewPort != null) {
            GLES20.glViewport(resizeViewPort[0], resizeViewPort[1], resizeViewPort[2], resizeViewPort[3]);
            Logger.i("DisplayRender", "genRenderCache resizeViewPort: " + Arrays.toString(resizeViewPort));
         } else {
            GLES20.glViewport(0, 0, renderWidth, renderHeight);
         }

         render.setSize(renderWidth, renderHeight);
         // The pre render reads the provider texture, and textureId then moves to preFbo, so the
         // main render sees the processed image.
         if (preRender != null) {
            preFbo = (new FrameBuffer(renderWidth, renderHeight)).allocate();
            preRender.init();
            preRender.setSize(renderWidth, renderHeight);
            preRender.draw(preFbo.getFboId(), textureId, this.vertexBuffer, this.texCoordBuffer);
            textureId = preFbo.getTextureId();
         }

         GLES20.glViewport(0, 0, renderWidth, renderHeight);
         if (postRender != null) {
            postFbo = (new FrameBuffer(renderWidth, renderHeight)).allocate();
            this.doRender(postFbo.getFboId(), textureId, this.fetchFaceResult(renderWidth, renderHeight), renderWidth, renderHeight, "CAPTURE");
            postRender.init();
            postRender.setSize(renderWidth, renderHeight);
            postRender.draw(this.drawingCache.getFboId(), postFbo.getTextureId(), this.vertexBuffer, this.texCoordBuffer);
            if (this.cacheReader != null) {
               this.cacheReader.notifyTexture(this.drawingCache.getTextureId());
            }
         } else {
            this.doRender(this.drawingCache.getFboId(), textureId, this.fetchFaceResult(renderWidth, renderHeight), renderWidth, renderHeight, "CAPTURE");
            if (this.cacheReader != null) {
               this.cacheReader.notifyTexture(this.drawingCache.getTextureId());
            }
         }

         Logger.i("DisplayRender", "fbo render finish, cache: " + this.drawingCache);
         GLES20.glFinish();
         GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
         render.setSize(this.surfaceWidth, this.surfaceHeight);
         // After the surface size is restored, the cache is drawn to the default framebuffer so
         // the screen shows the capture.
         this.renderCache(-1, this.drawingCache.getTextureId());
         if (preFbo != null) {
            preFbo.destroy();
         }

         if (postFbo != null) {
            postFbo.destroy();
         }

         if (preRender != null) {
            preRender.destroy();
         }

         if (postRender != null) {
            postRender.destroy();
         }
      }

   }

   /**
    * Flattens each face's landmarks into x,y pairs and calls BeautyEngine.beautifyBitmap. It
    * returns false when that call gives a nonzero code. With a matrix, each point goes through its
    * 2D part, for example m0 = m5 = 1 and m12 = 10 turns (5,7) into (15,7).
    */
   private boolean beautifyFace(Bitmap bitmap, FaceFrame result, float[] faceMatrix, int rotation) {
      boolean success = true;
      int faceCount = result.faceCount;
      // Sized for 106 points per face with two floats each, which matches the 106 passed to
      // beautifyBitmap.
      float[] faceData = new float[faceCount * 106 * 2];
      int k = 0;

      for(int i = 0; i < faceCount; ++i) {
         FaceInfo face = result.faceInfos[i];
         PointF[] points = face.getPoints();
         int pointCount = points.length;

         for(int p = 0; p < pointCount; ++p) {
            PointF point = points[p];
            int index;
            if (faceMatrix == null) {
               index = k++;
               faceData[index] = point.x;
               index = k++;
               faceData[index] = point.y;
            } else {
               // With a matrix, the write position goes through mapFaceIndex, so at 270 degrees
               // points land at remapped slots. Without a matrix, they are stored in order.
               index = this.mapFaceIndex(k++, rotation);
               faceData[index] = point.x * faceMatrix[0] + point.y * faceMatrix[4] + faceMatrix[12];
               index = this.mapFaceIndex(k++, rotation);
               faceData[index] = point.x * faceMatrix[1] + point.y * faceMatrix[5] + faceMatrix[13];
            }
         }
      }

      int beautifyCode = BeautyEngine.beautifyBitmap(bitmap, faceData, faceCount, 106, 1, -1);
      if (beautifyCode != 0) {
         Log.e("DisplayRender", "beautify error " + beautifyCode);
         success = false;
      }

      return success;
   }

   // Remaps a landmark coordinate index when the rotation is 270 degrees.
   private int mapFaceIndex(int index, int rotation) {
      int mappedIndex = index;
      if (rotation == 270) {
         // index is a flat float index, so pHalf is the point number. The parity of index is added
         // back at the end, so an x stays an x and a y stays a y.
         int pHalf = index / 2;
         // Most ranges are reversed in place. For example, float index 0 is point 0, which maps to
         // point 32 and then to float index 64. Points 43 to 46 and any point from 106 up are left
         // unchanged.
         if (pHalf < 33) {
            pHalf = 32 - pHalf;
         } else if (pHalf < 43) {
            pHalf = 33 + (42 - pHalf);
         } else if (pHalf >= 47) {
            if (pHalf < 52) {
               pHalf = 47 + (51 - pHalf);
            } else if (pHalf < 56) {
               // Points 52 to 55 and 58 to 61 map onto each other in reverse order, with 52
               // mapping to 61. Points 56 to 57 and 62 to 63 do the same.
               pHalf = 58 + (55 - pHalf);
            } else if (pHalf < 58) {
               pHalf = 62 + (57 - pHalf);
            } else if (pHalf < 62) {
               pHalf = 52 + (61 - pHalf);
            } else if (pHalf < 64) {
               pHalf = 56 + (63 - pHalf);
            } else if (pHalf < 72) {
               pHalf = 64 + (71 - pHalf);
            } else if (pHalf < 75) {
               // Points 72 to 74 and 75 to 77 swap as blocks, keeping their order: 72 maps to 75
               // and 75 maps to 72.
               pHalf += 3;
            } else if (pHalf < 78) {
               pHalf -= 3;
            } else if (pHalf == 78) {
               pHalf = 79;
            } else if (pHalf == 79) {
               pHalf = 78;
            } else if (pHalf == 80) {
               pHalf = 81;
            } else if (pHalf == 81) {
               pHalf = 80;
            } else if (pHalf == 82) {
               pHalf = 83;
            } else if (pHalf == 83) {
               pHalf = 82;
            } else if (pHalf < 91) {
               pHalf = 84 + (90 - pHalf);
            } else if (pHalf < 96) {
               pHalf = 91 + (95 - pHalf);
            } else if (pHalf < 101) {
               pHalf = 96 + (100 - pHalf);
            } else if (pHalf < 104) {
               pHalf = 101 + (103 - pHalf);
            } else if (pHalf == 104) {
               pHalf = 105;
            } else if (pHalf == 105) {
               pHalf = 104;
            }
         }

         mappedIndex = pHalf * 2 + index % 2;
      }

      return mappedIndex;
   }

   // Scales all face points by 0.65 and shifts them by 17.5% of the frame size.
   private void scaleFaceResult(FaceFrame result, int width, int height, boolean once) {
      if (once) {
         if (result.scaled) {
            return;
         }

         result.scaled = true;
      }

      int ox = (int)((float)width * 0.175F);
      int oy = (int)((float)height * 0.175F);

      // Walks every allocated face slot, not just faceCount. The fixed loop counts 13, 22 and 64
      // require the eye, lip and contour arrays to be at least that long.
      for(int j = 0; j < result.faceInfos.length; ++j) {
         PointF[] points = result.faceInfos[j].getPoints();
         int pointCount = points.length;

         for(int p = 0; p < pointCount; ++p) {
            points[p].x = (float)((double)points[p].x * 0.65D + (double)ox);
            points[p].y = (float)((double)points[p].y * 0.65D + (double)oy);
         }

         PointF[] leftEyePoints = result.faceInfos[j].leftEye;
         PointF[] rightEyePoints = result.faceInfos[j].rightEye;
         PointF[] lipOuterPoints = result.faceInfos[j].lipOuter;
         PointF[] lipInnerPoints = result.faceInfos[j].lipInner;
         PointF[] contourPoints = result.faceInfos[j].contourBase;

         int i;
         for(i = 0; i < 13; ++i) {
            leftEyePoints[i].x = (float)((double)leftEyePoints[i].x * 0.65D + (double)ox);
            leftEyePoints[i].y = (float)((double)leftEyePoints[i].y * 0.65D + (double)oy);
            rightEyePoints[i].x = (float)((double)rightEyePoints[i].x * 0.65D + (double)ox);
            rightEyePoints[i].y = (float)((double)rightEyePoints[i].y * 0.65D + (double)oy);
         }

         for(i = 0; i < 22; ++i) {
            lipOuterPoints[i].x = (float)((double)lipOuterPoints[i].x * 0.65D + (double)ox);
            lipOuterPoints[i].y = (float)((double)lipOuterPoints[i].y * 0.65D + (double)oy);
            lipInnerPoints[i].x = (float)((double)lipInnerPoints[i].x * 0.65D + (double)ox);
            lipInnerPoints[i].y = (float)((double)lipInnerPoints[i].y * 0.65D + (double)oy);
         }

         for(i = 0; i < 64; ++i) {
            contourPoints[i].x = (float)((double)contourPoints[i].x * 0.65D + (double)ox);
            contourPoints[i].y = (float)((double)contourPoints[i].y * 0.65D + (double)oy);
         }
      }
   }

   /**
    * Order of work: events, then interceptors, then an active sink, a missing provider, a stopped
    * provider, a bitmap in progress, and finally the live frame. textureId is used as the target
    * framebuffer. The method returns true only when the cache or a live frame was drawn into it.
    */
   @Override
   public boolean onDrawFrame(int textureId) {
      StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(26));
      this.dispatchEvents(this.pendingEvents);
      // When an interceptor claims the frame, renderRequested is not reset here;
      // renderFrameAsync's callable resets it itself.
      if (this.runIntercepts(this.interceptors)) {
         return false;
      } else {
         int imageTex;
         if (this.cacheTask != null) {
            this.cacheTask.process();
            this.renderRequested.set(false);
            return false;
         } else if (this.imageProvider == null) {
            Logger.i("DisplayRender", "onDrawFrame mImageProvider is null");
            // With no provider yet, another render is forced, so the loop keeps polling every
            // frame until a provider is set.
            this.requestGlRender();
            return false;
         } else if (!this.imageProvider.isRunning()) {
            this.drawCacheOrClear();
            return false;
         } else if (this.renderingBitmap) {
            Logger.w("DisplayRender", "onDrawFrame protected render joggle while rendering bitmap");
            if (this.drawingCache != null) {
               // Redraws the captured cache into the caller's target, so the preview holds the
               // capture and ignores live frames.
               this.renderCache(textureId, this.drawingCache.getTextureId());
            }

            this.renderRequested.set(false);
            return true;
         } else {
            PixelTexture safePixels = null;
            boolean consumePixel;
            boolean syncMode;
            // New frame available: it is drawn and the previous one is consumed. No new frame:
            // lastPixels is redrawn and not consumed. Neither available: the screen is cleared to
            // black.
            if (this.imageProvider instanceof CameraV1TextureImageProvider) {
               ImageFrame pixels = ((CameraV1TextureImageProvider)this.imageProvider).pollFrame();
               if (pixels == null) {
                  Logger.d("DisplayRender", "safePixels == null");
                  if (this.lastPixels != null && this.lastPixels.getTextureId() != -1) {
                     safePixels = this.lastPixels;
                     consumePixel = false;
                  } else {
                     consumePixel = true;
                  }
               } else {
                  safePixels = (PixelTexture)pixels;
                  consumePixel = true;
               }

               if (safePixels == null) {
                  this.clearToBlack();
                  this.renderRequested.set(false);
                  Logger.i("DisplayRender", "onDrawFrame textbuffer == null");
                  return false;
               }

               imageTex = safePixels.getTextureId();
               if (imageTex == -1) {
                  Logger.i("DisplayRender", "onDrawFrame GlUtils.NO_TEXTURE");
                  this.clearToBlack();
                  this.renderRequested.set(false);
                  return false;
               }

               this.faceResult = safePixels.getFaceResult();
               // When the chosen frame is lastPixels itself, it must not be marked consumed while
               // it is still being drawn.
               if (safePixels == this.lastPixels) {
                  consumePixel = false;
               }

               // syncMode makes scaleFaceResult apply only once per frame, because each CameraV1
               // frame brings its own face data and may be drawn more than once.
               syncMode = true;
            } else {
               imageTex = this.imageProvider.getTextureId();
               if (imageTex == -1) {
                  Logger.i("DisplayRender", "onDrawFrame GlUtils.NO_TEXTURE");
                  this.clearToBlack();
                  this.renderRequested.set(false);
                  return false;
               }

               // Other providers refill the shared faceResult on every draw, so scaling it again
               // each time starts from fresh values.
               this.imageProvider.fillFaceResult(this.faceResult, this.surfaceWidth, this.surfaceHeight);
               syncMode = false;
               consumePixel = true;
               safePixels = null;
            }

            // The previous frame is released once a new one replaces it.
            if (consumePixel && this.lastPixels != null && this.lastPixels.getTextureId() != -1) {
               this.lastPixels.consumed.set(true);
               this.lastPixels.needsRefresh = false;
            }

            GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
            this.doRenderWithFaces(textureId, imageTex, this.faceResult, this.surfaceWidth, this.surfaceHeight, "NORMAL", syncMode);
            // Runs after the live draw, which is why render switches queue their cache clear here.
            this.dispatchEvents(this.drawEvents);
            this.renderRequested.set(false);
            if (this.imageProvider instanceof CameraV1TextureImageProvider) {
               // Only the CameraV1 path records the frame it drew and tells the provider the frame
               // is ready.
               this.lastPixels = safePixels;
               ((CameraV1TextureImageProvider)this.imageProvider).notifyFrameReady();
            }

            StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(27));
            return true;
         }
      }
   }

   private void clearToBlack() {
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
   }

   private void clearTransparent() {
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
   }

   /**
    * Used when the provider is not running. With visibility bit 2 and a ready cache, the cache is
    * shown. Otherwise the screen is cleared to black and the cache and its reader are released.
    */
   private void drawCacheOrClear() {
      if ((this.visibilityFlags.get() & 2) == 2 && this.drawingCache != null && this.drawingCache.isReady()) {
         this.renderCache(-1, this.drawingCache.getTextureId());
         Logger.i("DisplayRender", "drawCacheOrClear draw cache, rendering bitmap: " + this.renderingBitmap);
      } else {
         Logger.i("DisplayRender", "drawCacheOrClear clear color, rendering bitmap: " + this.renderingBitmap);
         this.clearToBlack();
         this.releaseDrawingCache();
      }

      this.renderRequested.set(false);
   }

   private void doRender(int targetFbo, int textureId, FaceFrame faceResult, int width, int height, String stage) {
      this.doRenderWithFaces(targetFbo, textureId, faceResult, width, height, stage, false);
   }

   /**
    * Face points are scaled only when faceMode is 1 and at least one face is present.
    * oldFaceResultFirst becomes scaleFaceResult's once flag. Direction and stage are set before
    * each draw.
    */
   private void doRenderWithFaces(int targetFbo, int textureId, FaceFrame faceResult, int width, int height, String stage, boolean oldFaceResultFirst) {
      FrameRender render = this.currentFrameRender();
      if (render == null) {
         Logger.e("DisplayRender", "doRender mFrameRender is null!");
      } else {
         if (faceResult != null && faceResult.faceCount > 0 && 1 == this.faceMode) {
            this.scaleFaceResult(faceResult, width, height, oldFaceResultFirst);
         }

         if (this.orientationProvider != null) {
            render.setDirection(this.orientationProvider.getDirection());
         }

         render.setStage(stage);
         render.setFaceFrame(faceResult, width, height);
         render.draw(targetFbo, textureId, this.vertexBuffer, this.texCoordBuffer);
      }
   }

   /**
    * The render used by every draw path; useFrontRender decides between the switchable render and
    * the surface-sized default.
    */
   private FrameRender currentFrameRender() {
      return this.useFrontRender ? this.frameRender : this.backFrameRender;
   }

   /**
    * Queues a capture interceptor that pauses frameRender while it works. With beauty enabled and
    * a last bitmap available, a successful beautify leads to genCaptureCache. A failed beautify
    * recycles the bitmap and falls back to the live-texture capture.
    */
   @Override
   public void captureFrame(final CaptureAction action) {
      this.enqueueIntercept(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            DisplayRender.this.frameRender.pause();
            if (DisplayRender.this.config.isBeautyEnabled()) {
               Bitmap bitmap = DisplayRender.this.imageProvider.getLastBitmap();
               if (bitmap != null) {
                  FaceFrame result = DisplayRender.this.fetchFaceResult(bitmap.getWidth(), bitmap.getHeight());
                  // A null matrix and rotation 0 mean the landmarks are stored in order, without
                  // remapping.
                  boolean beautified = DisplayRender.this.beautifyFace(bitmap, result, (float[])null, 0);
                  if (beautified) {
                     DisplayRender.this.genCaptureCache(action, bitmap);
                     DisplayRender.this.frameRender.resume();
                     return true;
                  }

                  bitmap.recycle();
               }
            }

            DisplayRender.this.genRenderCache(action);
            DisplayRender.this.frameRender.resume();
            return true;
         }
      });
      this.requestGlRender();
   }

   /**
    * Blocks until a bitmap of width by height exists. On the render thread the read runs inline;
    * otherwise it is posted to the GL view and a semaphore waits for it. The finally block always
    * hands the bitmap over and releases the semaphore, even when the read throws.
    */
   @Override
   public Bitmap readFbo(final int fbo, final int width, final int height) {
      final AtomicReference<Bitmap> holder = new AtomicReference();
      final Semaphore waitor = new Semaphore(0);
      Logger.i("DisplayRender", "readFbo begin to read~~");
      Runnable task = new Runnable() {
         public void run() {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            long start = System.currentTimeMillis();

            try {
               Logger.i("DisplayRender", "readFbo: " + String.valueOf(DisplayRender.this.drawingCache));
               // With no drawingCache, the returned bitmap is the newly created blank one. A
               // cacheReader that can read takes priority over glReadPixels.
               if (DisplayRender.this.drawingCache != null) {
                  if (DisplayRender.this.cacheReader != null && DisplayRender.this.cacheReader.canRead()) {
                     DisplayRender.this.cacheReader.readInto(bitmap);
                  } else {
                     // Reads RGBA bytes. The negative height flips the rows, because GL rows start
                     // at the bottom.
                     ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 4);
                     GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
                     GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
                     JniYuvEntry.invertRgba(byteBuffer.array(), width, -height);
                     bitmap.copyPixelsFromBuffer(byteBuffer);
                  }
               }

               Logger.i("DisplayRender", "get bitmap cost " + (System.currentTimeMillis() - start));
               GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            } finally {
               holder.set(bitmap);
               waitor.release();
            }

         }
      };
      if (this.renderThread != null && this.renderThread.get() == Thread.currentThread()) {
         try {
            task.run();
         } catch (Exception e) {
            // On the inline path the finally block has already released the semaphore, so the
            // acquire below returns at once after this error.
            Logger.e("DisplayRender", "readFbo directly error", e);
         }
      } else {
         this.queueEvent(task);
      }

      try {
         Logger.i("DisplayRender", "readFbo wait to read finish~~");
         waitor.acquire();
         Logger.i("DisplayRender", "readFbo read finish~~");
      } catch (InterruptedException e) {
         Logger.w("DisplayRender", "readFbo waiter interrupt~~");
      }

      return (Bitmap)holder.get();
   }

   /**
    * A null view or null runnable is ignored silently.
    */
   @Override
   public void queueEvent(Runnable runnable) {
      if (this.glView != null && runnable != null) {
         this.glView.queueEvent(runnable);
      }

   }

   /**
    * Posts at most one request until a draw path resets the flag. requestGlRender below always
    * posts.
    */
   @Override
   public void requestRender() {
      if (this.renderRequested.compareAndSet(false, true)) {
         this.glView.requestRender();
      }

   }

   @Override
   public void requestGlRender() {
      this.glView.requestRender();
   }

   /**
    * Setting the flag to true makes requestRender skip posting until resume or a draw resets it.
    */
   @Override
   public void pause() {
      if (this.frameRender != null) {
         this.frameRender.pause();
      }

      this.renderRequested.set(true);
   }

   @Override
   public void resume() {
      FrameRender render = this.currentFrameRender();
      if (render != null) {
         render.resume();
      }

      this.renderRequested.set(false);
   }

   /**
    * Destroys both frame renders, the cache, the cache and capture renders, the sink and the
    * reader. It then sets mStatus to 1, so later dispatches discard events. Since it frees GL
    * objects, it belongs on the render thread.
    */
   @Override
   public void release() {
      Logger.i("DisplayRender", "release all, tid: " + Thread.currentThread().getId());
      if (this.frameRender != null) {
         this.frameRender.detach();
         this.frameRender.destroy();
      }

      if (this.backFrameRender != null) {
         this.backFrameRender.detach();
         this.backFrameRender.destroy();
      }

      this.releaseDrawingCache();
      this.releaseCacheRender();
      this.releaseCaptureRender();
      this.releaseCacheTask();
      if (this.cacheReader != null) {
         this.cacheReader.release();
         this.cacheReader = null;
      }

      this.lastPixels = null;
      this.mStatus = 1;
   }

   @Override
   public Point getSurfaceSize() {
      return this.surfaceSize;
   }

   /**
    * A repeated value of 2 is ignored; every other value is stored. A value of 1 also queues a
    * delayed cache clear.
    */
   @Override
   public void setVisibility(int flags) {
      if (flags != 2 || this.visibilityFlags.get() != flags) {
         Logger.i("DisplayRender", "setVisibility pre: " + this.visibilityFlags + ", new: " + flags);
         this.visibilityFlags.set(flags);
         if (flags == 1) {
            // Clears the cache after the event has been dispatched twice.
            final AtomicInteger attach = new AtomicInteger(2);
            this.enqueueEvent(0, new Runnable() {
               public void run() {
                  // The first dispatch only counts down to 1 and re-enqueues this runnable.
                  // Because dispatch works on a snapshot, the second run happens in a later frame.
                  if (attach.decrementAndGet() == 0) {
                     // Checked again at run time, so if visibility changed during the two frames,
                     // the cache is kept.
                     if (1 == DisplayRender.this.visibilityFlags.get()) {
                        DisplayRender.this.clearDrawingCache();
                     }
                  } else {
                     DisplayRender.this.enqueueEvent(0, this);
                  }

               }
            });
         }

      }
   }

   /**
    * Rebuilds the cache at surface size from frameTexture, draws it to the screen as well, and
    * sets renderingBitmap so that live frames stop replacing it. The shared face data is reset.
    */
   @Override
   public void rebuildCache(int frameTexture) {
      this.createDrawingCache(this.surfaceWidth, this.surfaceHeight);
      this.renderCache(this.drawingCache.getFboId(), frameTexture);
      this.renderCache(0, frameTexture);
      this.renderingBitmap = true;
      this.faceResult.reset();
   }

   /**
    * Goes through pendingEvents without requesting a render. The clear still does nothing unless
    * visibility is exactly 1 when it runs.
    */
   @Override
   public void requestClearCache() {
      this.enqueueEvent(1, new Runnable() {
         public void run() {
            DisplayRender.this.clearDrawingCache();
         }
      });
   }

   /**
    * Ignored while a bitmap is already shown. Otherwise it queues a live-texture capture after the
    * next live draw and forces a render so that draw happens.
    */
   @Override
   public void queueRenderCache() {
      if (!this.renderingBitmap) {
         this.enqueueDrawEvent(1, new Runnable() {
            public void run() {
               DisplayRender.this.genRenderCache(new CaptureAction(0, null));
            }
         });
         this.requestGlRender();
      }

   }

   /**
    * Cleared at once, so the next draw renders live frames. It is cleared again after that live
    * draw, so any set in between is also undone.
    */
   @Override
   public void stopRenderingBitmap() {
      this.renderingBitmap = false;
      this.requestGlRender();
      this.enqueueDrawEvent(1, new Runnable() {
         public void run() {
            DisplayRender.this.renderingBitmap = false;
         }
      });
   }

   /**
    * Only caches created afterwards by createDrawingCache check this flag.
    */
   @Override
   public void setCacheEnabled(boolean enabled) {
      this.cacheEnabled = enabled;
   }

   @Override
   public void clearLastPixels() {
      this.lastPixels = null;
   }

   /**
    * Acts only when visibility is exactly 1. It ends bitmap display and frees the cache render,
    * drawingCache and its reader, the capture render and the output sink.
    */
   private void clearDrawingCache() {
      if (1 == this.visibilityFlags.get()) {
         this.renderingBitmap = false;
         if (this.drawingCache != null) {
            Logger.i("DisplayRender", "clearDrawingCache to remove: " + this.drawingCache);
         } else {
            Logger.i("DisplayRender", "clearDrawingCache to remove fid: null");
         }

         this.releaseCacheRender();
         this.releaseDrawingCache();
         this.releaseCaptureRender();
         this.releaseCacheTask();
      } else {
         Logger.w("DisplayRender", "clearDrawingCache in wrong state, skip!! mFlags: " + this.visibilityFlags);
      }

   }

   @Override
   public void onImageAvailable(ImageProvider provider) {
      this.requestRender();
   }

   /**
    * Same preallocation as newFaceResult, five faces and five hands, but stored in the shared live
    * field.
    */
   private void initFaceResult() {
      this.faceResult = new FaceFrame();
      this.faceResult.meta = new FaceMeta();
      this.faceResult.faceInfos = new FaceInfo[5];

      int i;
      for(i = 0; i < 5; ++i) {
         this.faceResult.faceInfos[i] = new FaceInfo();
      }

      this.faceResult.hands = new HandInfo[5];

      for(i = 0; i < 5; ++i) {
         this.faceResult.hands[i] = new HandInfo();
      }

   }

   /**
    * Uses the detector's result at the requested size, or the provider's result when there is no
    * detector or the wait was interrupted. If the live faceResult holds more faces, a resized copy
    * of it is returned instead.
    */
   private FaceFrame detectFaces(FaceDetector faceDetector, int preferredWidth, int preferredHeight) {
      FaceFrame contextResult;
      if (faceDetector != null) {
         contextResult = this.newFaceResult();

         try {
            faceDetector.fetchResult(contextResult, preferredWidth, preferredHeight);
         } catch (InterruptedException e) {
            Logger.w("DisplayRender", "getFaceFrame timeout~");
            contextResult = this.fetchFaceResult(preferredWidth, preferredHeight);
         }

         Logger.i("DisplayRender", "getFaceFrame result.faceCount: " + contextResult.faceCount);
      } else {
         contextResult = this.fetchFaceResult(preferredWidth, preferredHeight);
      }

      if (this.faceResult != null && this.faceResult.faceCount > contextResult.faceCount) {
         Logger.i("DisplayRender", "try fix high quality detect result");
         FaceFrame clonedResult = this.cloneAndResizeFaceResult(this.faceResult, preferredWidth, preferredHeight);
         contextResult = clonedResult;
      }

      return contextResult;
   }

   /**
    * Copies the scalar fields and shares the meta, pose, expression and gaze references. Points,
    * rects and score are scaled by width over surface width on both axes. For example, width 2160
    * on a 1080 surface gives 2, so a rect left of 100 becomes 200.
    */
   private FaceFrame cloneAndResizeFaceResult(FaceFrame result, int width, int height) {
      FaceFrame newResult = this.newFaceResult();
      newResult.meta = result.meta;
      newResult.timestamp = result.timestamp;
      newResult.faceCount = result.faceCount;
      // A zero handle keeps the copy detached from whatever handle the source frame holds.
      newResult.cvResultHandle = 0L;
      newResult.faceAction = result.faceAction;
      newResult.imageFormat = result.imageFormat;
      newResult.poseInfo = result.poseInfo;
      newResult.expressionInfo = result.expressionInfo;
      newResult.gazeInfo = result.gazeInfo;
      newResult.handCount = result.handCount;
      newResult.trackingId = result.trackingId;
      float resizeRatio = (float)width / (float)this.surfaceWidth;
      Logger.i("DisplayRender", "cloneAndResizeFaceResult, resizeRatio: " + resizeRatio);

      int i;
      for(i = 0; i < newResult.faceCount; ++i) {
         FaceInfo newFace = newResult.faceInfos[i];
         FaceInfo oldFace = result.faceInfos[i];
         this.resizePoints(oldFace.facePoints, newFace.facePoints, resizeRatio);
         this.resizePoints(oldFace.leftEye, newFace.leftEye, resizeRatio);
         this.resizePoints(oldFace.rightEye, newFace.rightEye, resizeRatio);
         this.resizePoints(oldFace.lipOuter, newFace.lipOuter, resizeRatio);
         this.resizePoints(oldFace.lipInner, newFace.lipInner, resizeRatio);
         this.resizePoints(oldFace.contourBase, newFace.contourBase, resizeRatio);
         newFace.setFaceId(oldFace.getFaceId());
         newFace.setScore(oldFace.getScore() * resizeRatio);
         Rect oldRect = oldFace.getRect();
         newFace.setRect((int)((float)oldRect.left * resizeRatio), (int)((float)oldRect.top * resizeRatio), (int)((float)oldRect.right * resizeRatio), (int)((float)oldRect.bottom * resizeRatio));
         newFace.setPose(oldFace.getYaw(), oldFace.getPitch(), oldFace.getRoll());
      }

      for(int handIndex = 0; handIndex < result.handCount; ++handIndex) {
         HandInfo newHand = newResult.hands[handIndex];
         HandInfo oldHand = result.hands[handIndex];
         newHand.handId = oldHand.handId;
         Rect oldRect = oldHand.rect;
         newHand.rect = new Rect((int)((float)oldRect.left * resizeRatio), (int)((float)oldRect.top * resizeRatio), (int)((float)oldRect.right * resizeRatio), (int)((float)oldRect.bottom * resizeRatio));
      }

      newResult.frameFlags = result.frameFlags;
      Rect boundingBox = result.boundingBox;
      newResult.boundingBox = new Rect((int)((float)boundingBox.left * resizeRatio), (int)((float)boundingBox.top * resizeRatio), (int)((float)boundingBox.right * resizeRatio), (int)((float)boundingBox.bottom * resizeRatio));
      return newResult;
   }

   /**
    * Iterates over the old array's length, so newPoints must be at least as long. Points are
    * scaled in place on the preallocated objects.
    */
   private void resizePoints(PointF[] oldPoints, PointF[] newPoints, float resizeRatio) {
      for(int i = 0; i < oldPoints.length; ++i) {
         PointF newPoint = newPoints[i];
         PointF oldPoint = oldPoints[i];
         newPoint.x = oldPoint.x * resizeRatio;
         newPoint.y = oldPoint.y * resizeRatio;
      }

   }

   /**
    * Fills a fresh frame from the provider at the given size, so the shared faceResult used by
    * live drawing is left untouched.
    */
   private FaceFrame fetchFaceResult(int width, int height) {
      FaceFrame newResult = this.newFaceResult();
      this.imageProvider.fillFaceResult(newResult, width, height);
      return newResult;
   }

   private FaceFrame newFaceResult() {
      FaceFrame newResult = new FaceFrame();
      newResult.meta = new FaceMeta();
      newResult.faceInfos = new FaceInfo[5];

      int i;
      for(i = 0; i < 5; ++i) {
         newResult.faceInfos[i] = new FaceInfo();
      }

      newResult.hands = new HandInfo[5];

      for(i = 0; i < 5; ++i) {
         newResult.hands[i] = new HandInfo();
      }

      return newResult;
   }

   /**
    * Created lazily at the surface size of that moment, and rebuilt only after releaseCacheRender
    * has set it to null.
    */
   private void ensureCacheRender() {
      if (this.cacheRender == null) {
         this.cacheRender = new TransformRender();
         this.cacheRender.init();
         this.cacheRender.setSize(this.surfaceWidth, this.surfaceHeight);
      }

   }

   private void releaseCacheRender() {
      if (this.cacheRender != null) {
         this.cacheRender.detach();
         this.cacheRender.destroy();
         this.cacheRender = null;
      }

   }

   private void releaseCaptureRender() {
      if (this.captureRender != null) {
         this.captureRender.detach();
         this.captureRender.destroy();
         this.captureRender = null;
      }

   }

   private void releaseCacheTask() {
      if (this.cacheTask != null) {
         this.cacheTask.destroy();
         this.cacheTask = null;
      }

   }

   /**
    * Always frees the existing cache and reader first. A reader is created only when it is not
    * disabled by the feature flag and caching is enabled.
    */
   private void createDrawingCache(int width, int height) {
      this.releaseDrawingCache();
      this.drawingCache = new FrameBuffer(width, height);
      this.drawingCache.allocate();
      if (!FeatureFlags.cacheReaderDisabled && this.cacheEnabled) {
         this.cacheReader = new CacheReader(width, height);
         this.cacheReader.init();
      }

   }

   /**
    * Destroys and clears both the framebuffer and the reader, so later null checks treat the cache
    * as gone.
    */
   private void releaseDrawingCache() {
      if (this.drawingCache != null) {
         this.drawingCache.destroy();
         this.drawingCache = null;
      }

      if (this.cacheReader != null) {
         this.cacheReader.release();
         this.cacheReader = null;
      }

   }
}
