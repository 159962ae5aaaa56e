/*
 * Drives a legacy android.hardware.Camera for a scanning preview. openCamera opens the camera,
 * binds it to surfaceHolder, reads the maximum zoom and the preview size, passes the parameters to
 * scanRectMapper, rotates the display 90 degrees and starts the preview with frameProcessor
 * receiving each frame. Zoom and flash requests pass a computed level, or 1 and 0, to ZoomTask and
 * FlashTask. surfaceHolder, scanRectMapper and frameProcessor must be set before openCamera, and
 * the zoom and torch methods depend on the maxZoom and parameters it fills in.
 */
package unnamed;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.sql.Date;

public class CameraController {
   public ScanRectMapper scanRectMapper;
   public boolean previewing = false;
   public SurfaceHolder surfaceHolder;
   public Camera.Parameters parameters;
   public ScanFrameProcessor frameProcessor;
   /**
    * Static, so it is shared by every instance; release clears it only when switching the torch
    * off succeeds.
    */
   public static boolean isTorchOn = false;
   public Camera camera;
   /**
    * Measured in the camera's own zoom steps, from 0 to maxZoom.
    */
   private int zoomLevel = 0;
   private int maxZoom;
   public int previewWidth;
   public int previewHeight;

   public double zoomPercent = 100;

   private Date lastFocusTime = new Date(System.currentTimeMillis());

   /**
    * Steps down by 10 and stops at 0, so 15 becomes 5 and 5 becomes 0; with maxZoom 60 and level
    * 30, zoomPercent is 50.0.
    */
   public boolean zoomOut() {
      if (zoomLevel >= 10) {
         zoomLevel -= 10;
      } else {
         zoomLevel = 0;
      }

      new ZoomTask(this).execute(zoomLevel);
      zoomPercent = (double) (zoomLevel) / maxZoom * 100;
      return true;
   }

   public boolean zoomIn() {
      if (zoomLevel <= maxZoom) {

         // Within 10 of the top it jumps straight to maxZoom, so with maxZoom 60 a level of 55
         // becomes 60 rather than 65.
         if (zoomLevel < maxZoom - 10) {
            zoomLevel += 10;
         } else {
            zoomLevel = maxZoom;
         }

         new ZoomTask(this).execute(zoomLevel);
         zoomPercent = (double) (zoomLevel) / maxZoom * 100;
         return true;
      }
      return false;
   }

   public void turnOnFlash()  // 开
   {
      new FlashTask(this).execute(1);
   }

   /**
    * The preview callback is cleared before the preview stops so the frame processor gets no more
    * frames, and camera is nulled so autoFocus skips it afterwards.
    */
   public void release() {
      previewing = false;
      try {
         if (camera != null) {
            if (setTorch(false)) {
               isTorchOn = false;
            }
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.lock();
            camera.release();
            camera = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void turnOffFlash() // 关
   {
      new FlashTask(this).execute(0);
   }

   public void openCamera() { //开启相机
      try {
         camera = null;
         // Camera.open() with no argument opens the first back-facing camera.
         camera = Camera.open();

         //预览显示城
         camera.setPreviewDisplay(surfaceHolder);
         //取消自动对焦
         camera.cancelAutoFocus();

         //获取相机参数配置对象
         parameters = camera.getParameters();

         //获取镜头支持的最大缩放级
         maxZoom = parameters.getMaxZoom();

         //获取预览的值
         previewWidth = parameters.getPreviewSize().width;
         previewHeight = parameters.getPreviewSize().height;
         //预览分辨率自适应
         scanRectMapper.updatePreviewSize(parameters);
         //预览旋转90度
         camera.setDisplayOrientation(90);
         //将参数设置给相机
         camera.setParameters(parameters);
         camera.startPreview();
         camera.setPreviewCallback(
                 this.frameProcessor);
         camera.autoFocus(null);
         lastFocusTime = new Date(System.currentTimeMillis());
         previewing = true;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void setZoom(int range) { // 设置缩放

      // The percentage is multiplied before dividing so integer division keeps precision; maxZoom
      // 60 and range 50 give level 30.
      zoomLevel = maxZoom * range / 100;
      new ZoomTask(this).execute(zoomLevel);

   }


   public void autoFocus() {   //自动聚焦
      Date now = new Date(System.currentTimeMillis());

      // Requests within 2.5 seconds of the last one are ignored, and a failing request is silently
      // dropped.
      if ((now.getTime() - lastFocusTime.getTime()) > 2500) {
         try {
            if (camera != null) {
               camera.autoFocus(null);  //自动对焦
               lastFocusTime = now;
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Changes the shared parameters object and reapplies it with the display and orientation; any
    * exception, such as a null camera, yields false.
    */
   public boolean setTorch(boolean newSetting) {
      try {
         if (newSetting) {
            this.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.startPreview();
         } else {
            this.parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
         }
         camera.setPreviewDisplay(surfaceHolder);
         camera.setDisplayOrientation(90);
         camera.setParameters(this.parameters);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
