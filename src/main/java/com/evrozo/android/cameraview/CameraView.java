/*
 * A camera preview widget that reads its settings from layout attributes, chooses one of three
 * camera back ends from the platform level and a static flag, and stacks a scan-frame overlay
 * above the preview. Most public getters and setters forward to the back end held in
 * cameraViewImpl, so that object must exist before they are called, and in edit mode it is never
 * created. Once the camera is open, layout sizes the view from the back end's aspect ratio. Touch
 * input becomes pinch zoom or tap-to-focus. start() retries with a Camera1 back end and a
 * SurfaceView preview when the first open fails, carrying the settings across through the
 * saved-state methods, and calculationRect maps the overlay's frame into preview or picture
 * pixels.
 */
package com.evrozo.android.cameraview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Set;

public class CameraView extends FrameLayout {

  
  /** The camera device faces the opposite direction as the device's screen. */
  public static final int FACING_BACK = 0;

  /** The camera device faces the same direction as the device's screen. */
  public static final int FACING_FRONT = 1;

  /** Flash will not be fired. */
  public static final int FLASH_OFF = 0;

  /** Flash will always be fired during snapshot. */
  public static final int FLASH_ON = 1;

  /** Constant emission of light during preview, auto-focus and snapshot. */
  public static final int FLASH_TORCH = 2;

  /** Flash will be fired automatically when required. */
  public static final int FLASH_AUTO = 3;

  /** Flash will be fired in red-eye reduction mode. */
  public static final int FLASH_RED_EYE = 4;

  /**
   * Read by onTouchEvent on every two-finger event. The constructor overwrites this initial true
   * with the enableZoom attribute, which defaults to false.
   */
  private boolean mZoomEnabled = true;
  /**
   * Largest picture width handed to the back end. The constructor replaces this 0 with the
   * attribute value before the back end is created, and that value also decides the default of
   * useHighResPicture.
   */
  private int maximumWidth = 0;//2500
  private int maximumPreviewWidth = 0;//2000

  /**
   * Created in the constructor and replaced only by start() after a failed open. It is
   * package-visible, so other classes in the package can read it directly.
   */
  CameraViewImpl cameraViewImpl;
  protected FinderView finderView;//外部需要能拿到它的属性以做更改
  /**
   * When true, onMeasure sizes the preview view itself so it covers the whole view at the camera
   * ratio. When false, the preview keeps the size the frame layout measured for it.
   */
  protected boolean makeMeasureSpec = false;
  /**
   * This class only stores and returns this value, through getOrientemp and setOrientemp.
   */
  public int orientemp = -1;//保存orientation的临时变量

  //region 冗余的属性,这里用于取finderView的属性后再传给finderView,因为xml中设置属性时没有cameraview属性;另外方便些
  private boolean mAdjustViewBounds;
  private int rectCenterXPercent;//中心点的 x y 百分比
  private int rectCenterYPercent;
  private int rectPortraitWidthPercent;//竖屏下矩形的百分比
  private int rectPortraitHeightPercentByWidth;//按比例，非百分比，3:4
  private int rectLandscapeWidthPercent;//横屏下矩形的百分比
  private int rectLandscapeHeightPercentByWidth;//按比例，非百分比，3:4
  private int mCornerColor;//扫描框的颜色
  private int mCornerLength;
  private int mCornerSize;
  private int mAlignmentColor;
  private int mAlignmentWidth;
  private int mMaskColor;//背景色
  private boolean showScanLine;
  private int scanLineColor;
  //endregion

  public CameraView(Context context) {
    this(context, null);
  }

  public CameraView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Attributes are read before the back end is built because the two maximum widths and
   * useHighResPicture feed into that choice. The setters come after it because each one forwards
   * to cameraViewImpl.
   */
  public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Inside the layout editor no back end and no orientation detector are built, so
    // cameraViewImpl stays null and the attach and detach methods skip the detector.
    if (isInEditMode()){
      DebugLog.debug("isInEditMode");
      mDisplayOrientationDetector = null;
      return;
    }

    // Attributes
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr,
        R.style.WidgetCameraView);
    mAdjustViewBounds = true;
    String aspectRatio = a.getString(R.styleable.CameraView_tr_cameraAspectRatio);
    maximumPreviewWidth = a.getInt(R.styleable.CameraView_tr_maximumPreviewWidth, 2000);
    maximumWidth = a.getInt(R.styleable.CameraView_tr_maximumWidth, 2500);
    // The default depends on maximumWidth, read just before. With its default of 2500 this comes
    // out false, and only a maximumWidth of 0 makes it default to true.
    boolean useHighResPicture = a.getBoolean(R.styleable.CameraView_tr_useHighResPicture,maximumWidth==0);
    int facing = a.getInt(R.styleable.CameraView_tr_facing, FACING_BACK);
    boolean autoFocus = a.getBoolean(R.styleable.CameraView_tr_autoFocus, true);
    int flash = a.getInt(R.styleable.CameraView_tr_flash, FLASH_AUTO);
    boolean enableZoom = a.getBoolean(R.styleable.CameraView_tr_enableZoom, false);
    rectCenterXPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterXPercent, 50);
    rectCenterYPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterYPercent, 45);
    rectPortraitWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectPortraitWidthPercent, 85);
    rectPortraitHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectPortraitHeightPercentByWidth, 63);
    rectLandscapeWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectLandscapeWidthPercent, 65);
    rectLandscapeHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectLandscapeHeightPercentByWidth, 63);
    mCornerColor = a.getColor(R.styleable.CameraView_tr_cornerColor, 0xffffff00);
    mCornerLength = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerLength, 50);
    mCornerSize = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerSize, 8);
    mAlignmentColor = a.getColor(R.styleable.CameraView_tr_alignmentColor, Color.GREEN);
    mAlignmentWidth = a.getDimensionPixelSize(R.styleable.CameraView_tr_alignmentWidth, 5);
    mMaskColor = a.getColor(R.styleable.CameraView_tr_maskColor,Color.parseColor("#88888888"));
    showScanLine = a.getBoolean(R.styleable.CameraView_tr_showScanLine,false);
    scanLineColor = a.getColor(R.styleable.CameraView_tr_scanLineColor,Color.GREEN);
    a.recycle();

    //the prepare the preview
    Preview preview = createPreviewImpl(context,false);

    // Create the back-end
    if (CameraConfig.useCamera1 || Build.VERSION.SDK_INT < CameraConfig.camera2MinSdkVersion) {
      DebugLog.debug("============== use Camera1");
      cameraViewImpl = new Camera1Impl(preview, context);
      CameraConfig.useCamera1 = true;
    } else {
      if (Build.VERSION.SDK_INT >= 23 && useHighResPicture) {
        DebugLog.debug("============== use Camera2Api23");
        cameraViewImpl = new Camera2SizeImpl(preview, context);
        CameraConfig.useCamera1 = false;
      } else {
        DebugLog.debug("============== use Camera2");
        cameraViewImpl = new Camera2Impl(preview, context);
        CameraConfig.useCamera1 = false;
      }
    }
    cameraViewImpl.setMaximumPictureWidth(maximumWidth);//用构造函数的2个属性初始化底层
    cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);//用构造函数的2个属性初始化底层

    // Set initial states
    setFacing(facing);
    setAutoFocus(autoFocus);
    setFlash(flash);
    setZoomEnabled(enableZoom);
    // Without an aspect-ratio attribute the library default is used. Both branches pass force as
    // true, as onRestoreInstanceState does.
    if (aspectRatio != null) {
      setAspectRatio(AspectRatio.parse(aspectRatio),true);
    } else {
      setAspectRatio(CameraDefaults.DEFAULT_ASPECT_RATIO,true);
    }

    // Display orientation detector,监听屏幕旋转，用于变更摄像机参数。
    mDisplayOrientationDetector = new DisplayOrientation(context) {
      @Override
      public void onDisplayOrientationChanged(int displayOrientation) {
        DebugLog.debug("onDisplayOrientationChanged:"+displayOrientation);
        cameraViewImpl.setDisplayOrientation(displayOrientation);
      }
    };
    // Only the Camera1 path hands the detector to the back end. The Camera2 back ends still get
    // setDisplayOrientation calls through the callback once onAttachedToWindow starts the
    // detector.
    if (CameraConfig.useCamera1 || Build.VERSION.SDK_INT < CameraConfig.camera2MinSdkVersion){
      cameraViewImpl.setDisplayOrientationDetector(mDisplayOrientationDetector);
    }

    //add finderView扫描框
    finderView = new FinderView(context);
    finderView.setRectCenterXPercent(rectCenterXPercent);
    finderView.setRectCenterYPercent(rectCenterYPercent);
    finderView.setRectPortraitWidthPercent(rectPortraitWidthPercent);
    finderView.setRectPortraitHeightPercentByWidth(rectPortraitHeightPercentByWidth);
    finderView.setRectLandscapeWidthPercent(rectLandscapeWidthPercent);
    finderView.setRectLandscapeHeightPercentByWidth(rectLandscapeHeightPercentByWidth);
    finderView.setmCornerColor(mCornerColor);
    finderView.setmCornerLength(mCornerLength);
    finderView.setmCornerSize(mCornerSize);
    finderView.setmAlignmentColor(mAlignmentColor);
    finderView.setmAlignmentWidth(mAlignmentWidth);
    finderView.setmMaskColor(mMaskColor);
    finderView.setmIsShowScanLine(showScanLine);
    finderView.setmScanLineColor(scanLineColor);
    // The label reflects the static flag as the back-end choice above has just set it.
    finderView.setUseCameraType(CameraConfig.useCamera1?"Camera1":"Camera2");
    addView(finderView);
  }

  /**
   * Returns a SurfaceViewPreview below API 21, when the Camera1 flag is set, or when forced, and a
   * TextureViewPreview otherwise. The forced case comes from start()'s fallback. It calls
   * finderView.bringToFront, so finderView must already exist, which is why the constructor passes
   * false.
   */
  private Preview createPreviewImpl(Context context,boolean forceSurfaceView) {
    Preview preview;
    if (Build.VERSION.SDK_INT < 21 || CameraConfig.useCamera1 || forceSurfaceView) {
      DebugLog.debug("SurfaceViewPreview");
      preview = new SurfaceViewPreview(context, this);
      if (forceSurfaceView){
        DebugLog.debug("bringToFront");
        // Moves the overlay to the end of the child order so it is drawn over the preview built in
        // the fallback.
        finderView.bringToFront();
      }
    }else {
      DebugLog.debug("TextureViewPreview");
      preview = new TextureViewPreview(context, this);
    }
    return preview;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!isInEditMode()) {
      DebugLog.debug("onAttachedToWindow !isInEditMode");
      // The context must be an Activity, since the cast fails for any other context. Starting the
      // detector here and stopping it in onDetachedFromWindow ties its lifetime to the view being
      // attached to a window.
      mDisplayOrientationDetector.start(((Activity)getContext()).getWindowManager().getDefaultDisplay());
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (!isInEditMode()) {
      DebugLog.debug("onDetachedFromWindow !isInEditMode");
      mDisplayOrientationDetector.stop();
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // The saved orientation field holds cameraViewImpl.previewRotation, and onRestoreInstanceState
    // puts it back.
    SavedState state = new SavedState(super.onSaveInstanceState());
    state.facing = getFacing();
    state.aspectRatio = getAspectRatio();
    state.autoFocus = getAutoFocus();
    state.flash = getFlash();
    state.zoomEnabled = isZoomEnabled();
    state.orientation = cameraViewImpl.previewRotation;
    DebugLog.debug("保存相机方向:"+cameraViewImpl.previewRotation);
    return state;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // A state this class did not produce goes straight to the superclass and none of the camera
    // settings change.
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    SavedState ss = (SavedState) state;
    super.onRestoreInstanceState(ss.getSuperState());
    // Each value is restored through the public setters, so it reaches whichever back end is
    // current at that moment. The preview rotation is written directly into the back end's field.
    setFacing(ss.facing);
    setAspectRatio(ss.aspectRatio,true);
    setAutoFocus(ss.autoFocus);
    setFlash(ss.flash);
    setZoomEnabled(ss.zoomEnabled);
    cameraViewImpl.previewRotation = ss.orientation;
    DebugLog.debug("恢复相机方向:"+cameraViewImpl.previewRotation);
  }

  private final DisplayOrientation mDisplayOrientationDetector;

  /**
   * Measures the overlay and the frame layout with the same specs, so the overlay always spans the
   * whole view. When makeMeasureSpec is set, the preview view is then re-measured to the camera
   * ratio.
   */
  @Override
  protected void onMeasure(int    widthMeasureSpec,int heightMeasureSpec) {
    DebugLog.debug("CameraView onMeasure:"+widthMeasureSpec+", "+heightMeasureSpec);
    if (mAdjustViewBounds) {
      DebugLog.debug("mAdjustViewBounds:true");
      // Until the camera is open the incoming specs are used unchanged.
      if (!isCameraOpened()) {
        DebugLog.debug("isCameraOpened:false");
        finderView.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      // When exactly one side is fixed, the other side is derived from the ratio. For example, an
      // exact width of 1080 with a ratio whose toFloat is 0.75 gives a height of 810. An AT_MOST
      // limit of 700 would cap that at 700.
      if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
        final AspectRatio ratio = getAspectRatio();
        assert ratio != null;
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
        if (heightMode == MeasureSpec.AT_MOST) {
          height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        finderView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));//换个高度
      } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
        final AspectRatio ratio = getAspectRatio();
        assert ratio != null;
        int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
        if (widthMode == MeasureSpec.AT_MOST) {
          width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        finderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);//换个宽度
      } else {
        finderView.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      finderView.measure(widthMeasureSpec, heightMeasureSpec);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Every path reaches this point except the early return for a closed camera. The sizes are
    // those just set by super.onMeasure.
    final int width = getMeasuredWidth();
    final int height = getMeasuredHeight();
    AspectRatio ratio = getAspectRatio();
    if (ratio==null){
      DebugLog.warn("ratio is null");
      ratio = CameraDefaults.DEFAULT_ASPECT_RATIO;
    }
    int displayOrientation = mDisplayOrientationDetector.getOrientation();
    DebugLog.debug("displayOrientation:"+displayOrientation+" "+width+"x"+height);
    // At display orientations 0 and 180 the ratio is inverted before it is used to size the
    // preview.
    if ((displayOrientation % 180) == 0) {
      DebugLog.debug("ration.inverse()");
      ratio = ratio.inverse();
    }
    //将前面求出的双向长度，和比例对应的长度，一组展示出来，让屏幕显示表面TextureView，按照比例来显示
    DebugLog.debug("previewImpl measure");
    // The integer expressions multiply before they divide. Take a 1080x1920 view with a ratio x:y
    // of 3:4 after any inversion. 1080*4/3 gives 1440, and 1920 is not less than that, so the
    // preview is measured 1920*3/4 = 1440 wide by 1920 tall. It is wider than the view, so it
    // overflows sideways and covers the whole area.
    if (makeMeasureSpec){
      DebugLog.debug("makeMeasureSpec On");
      if (height < width * ratio.getY() / ratio.getX()) {
        cameraViewImpl.getPreviewView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                MeasureSpec.EXACTLY));
      } else {
        cameraViewImpl.getPreviewView().measure(MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
            MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The superclass's return value is ignored; this method returns its own result.
    super.onTouchEvent(event);
    // The back end is null in edit mode, and then no event is consumed.
    if (cameraViewImpl == null) {
      return false;
    }
    int action = event.getActionMasked();
    // Exactly two pointers means a pinch. Lifting a finger ends the pinch. It returns true
    // even with zoom off, so two-finger events never reach the tap handling below.
    if (event.getPointerCount() == 2) {
      if (mZoomEnabled) {
        if(action == MotionEvent.ACTION_POINTER_UP || action ==  MotionEvent.ACTION_UP) {
          cameraViewImpl.endPinch();
        } else {
          cameraViewImpl.handlePinch(event);
        }
      }
      return true;
    }

    // Only a one-finger lift triggers focus. Down and move events still return true at the end, so
    // the view keeps getting the rest of the gesture up to the lift.
    if (event.getAction()== MotionEvent.ACTION_UP) {
      int tapX,tapY;
      try{
        tapX = (int) event.getX();
        tapY = (int) event.getY();
        // Taps at or beyond the left or top edge, where a coordinate is zero or negative, are
        // dropped without focusing.
        if (tapX <=0 || tapY <=0){
          return true;
        }
      }catch (Exception ex){
        ex.printStackTrace();
        return true;
      }
      Point tapPoint = new Point(tapX, tapY);
      cameraViewImpl.focusAt(tapPoint);
    }
    return true;
  }

  public void setFacing(int facing) {
    cameraViewImpl.setFacing(facing);
  }

  public void setOnFrameBytesListener(CameraViewImpl.FrameCallback cb){
    if (cameraViewImpl != null) {
      cameraViewImpl.setFrameCallback(cb);
    }
  }

  public void setOnPictureBytesAvailableListener(CameraViewImpl.DataCallback cb){
    if (cameraViewImpl != null) {
      cameraViewImpl.setDataCallback(cb);
    }
  }

  public void setOnPictureTakenListener(CameraViewImpl.BitmapCallback cb){
    if (cameraViewImpl != null) {
      cameraViewImpl.setBitmapCallback(cb);
    }
  }

  public void changeCameraZoom(float touchZoom) {
      cameraViewImpl.setZoom(touchZoom);
  }

  /**
   * Gets all the aspect ratios supported by the current camera.
   */
  public Set<AspectRatio> getSupportedAspectRatios() {
    return cameraViewImpl.getSupportedAspectRatios();
  }

  /**
   * Take a picture.
   */
  public void takePicture() {
    cameraViewImpl.takePicture();
  }

  /**
   * @return {@code true} if the aspect ratio is adjusted.
   */
  public boolean getAdjustViewBounds() {
    return mAdjustViewBounds;
  }

  /**
   * @return {@code true} if the camera is opened.
   */
  public boolean isCameraOpened(){
    return cameraViewImpl.isCameraOpened();
  }


  /**
   * Gets the direction that the current camera faces.
   *
   * @return The camera facing.
   */
  public int getFacing() {
    return cameraViewImpl.getFacing();
  }

  /**
   * Gets the current aspect ratio of camera.
   */
  public AspectRatio getAspectRatio() {
    return cameraViewImpl.getAspectRatio();
  }

  /**
   * Sets the aspect ratio of camera.
   *
   * @param ratio The {@link AspectRatio} to be set.
   */
  public void setAspectRatio(AspectRatio ratio,boolean force) {
    // The back end reports whether the ratio was applied, and only then is a layout pass requested
    // so onMeasure recomputes the sizes.
    if (cameraViewImpl.setAspectRatio(ratio,force)) {
      requestLayout();
    }
  }

  /**
   * Whether auto focus is enabled.
   */
  public boolean getAutoFocus() {
    return cameraViewImpl.getAutoFocus();
  }

  /**
   * Enables or disables auto focus.
   */
  public void setAutoFocus(boolean autoFocus) {
    cameraViewImpl.setAutoFocus(autoFocus);
  }

  /**
   * Sets the flash mode.
   *
   * @param flash The desired flash mode.
   */
  public void setFlash(int flash) {
    cameraViewImpl.setFlash(flash);
  }

  /**
   * Enables or disables pinch zoom.
   */
  public void setZoomEnabled(boolean zoomEnabled) {
    // Only the flag changes. onTouchEvent checks it on the next two-finger event.
    mZoomEnabled = zoomEnabled;
  }

  /**
   * Sets how many pixels of pinch movement make one zoom level.
   */
  public void setPixelsPerOneZoomLevel(int pixelsPerOneZoomLevel) {
    if (cameraViewImpl != null) {
      cameraViewImpl.setJpegQuality(pixelsPerOneZoomLevel);
    }
  }

  /**
   * @param callback error listener, or {@code null} to clear
   */
  public void setOnCameraErrorListener(CameraViewImpl.ErrorCallback callback){
    if (cameraViewImpl != null) {
      cameraViewImpl.setErrorCallback(callback);
    }
  }

  /**
   * @param  callback focus locked listener, or {@code null} to clear
   */
  public void setOnFocusLockedListener(CameraViewImpl.StartCallback callback){
    if (cameraViewImpl != null) {
      cameraViewImpl.setStartCallback(callback);
    }
  }

  /**
   * @param callback turn camera failure listener, or {@code null} to clear
   */
  public void setOnTurnCameraFailListener(CameraViewImpl.ExceptionCallback callback){
    if (cameraViewImpl != null) {
      cameraViewImpl.setExceptionCallback(callback);
    }
  }

  public boolean isZoomEnabled() {
    return mZoomEnabled;
  }

  /**
   * Requests a view bounds to the aspect ratio specified by {@link #setAspectRatio(AspectRatio,boolean)}
   * to adjust automatically.
   *
   * <p>The default value is {@code true}.</p>
   *
   * @param adjustViewBounds {@code true} to request the size of view bounds, {@code false} not to
   *                         request.
   * @see #getAdjustViewBounds()
   */
  public void setAdjustViewBounds(boolean adjustViewBounds) {
    // A layout pass is requested only when the value actually changes.
    if (mAdjustViewBounds != adjustViewBounds) {
      mAdjustViewBounds = adjustViewBounds;
      requestLayout();
    }
  }

  public CameraViewImpl getCameraViewImpl() {
    return cameraViewImpl;
  }

  public int getMaximumPreviewWidth() {
    return maximumPreviewWidth;
  }

  /**
   * Stored for the getter and passed on to the current back end right away. The fallback back end
   * in start() also receives it.
   */
  public void setMaximumPreviewWidth(int maximumPreviewWidth) {
    this.maximumPreviewWidth = maximumPreviewWidth;
    cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);
  }

  public int getMaximumWidth() {
    return maximumWidth;
  }

  public void setMaximumWidth(int maximumWidth) {
    this.maximumWidth = maximumWidth;
    cameraViewImpl.setMaximumPictureWidth(maximumWidth);
  }

  public int getOrientemp() {
    return orientemp;
  }

  public void setOrientemp(int orientemp) {
    this.orientemp = orientemp;
  }

  /**
   * Starts camera preview. Typically this is invoked in the activity's lifecycle callback,
   * see {@link Activity#onResume()}.
   */
  public void start() {
    DebugLog.debug("start");
    // When the back end fails to start the camera, start() rebuilds it as a Camera1Impl with a
    // SurfaceView preview. The state is saved from the old instance first, then restored into the
    // new one, so the order of these steps must stay. The saved state is handed over directly and
    // never parceled.
    if (!cameraViewImpl.start()) {
      DebugLog.debug("!start");
      //region 重新设置cameraViewImpl
      Parcelable savedState = onSaveInstanceState();
      cameraViewImpl = new Camera1Impl(createPreviewImpl(getContext(),true), getContext());
      cameraViewImpl.setMaximumPictureWidth(maximumWidth);
      cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);
      onRestoreInstanceState(savedState);
      //endregion
      CameraConfig.useCamera1 = true;
      if (finderView!=null) { finderView.setUseCameraType("Camera1");}
      // If the second attempt also fails, the error is reported only through the error callback
      // when one is set. Execution then continues to the overlay size updates below.
      if (!cameraViewImpl.start()) {
        DebugLog.warn("camera open error");
        if (cameraViewImpl!=null && cameraViewImpl.errorCallback!=null) {
          cameraViewImpl.errorCallback.onError(new Exception("camera open error"),"摄像头打开失败");
        }
      }

    }
    // Runs after either path and passes the back end's current preview and picture sizes to the
    // overlay.
    getFinderView().setScanPhotoSize(getPreviewSize());
    getFinderView().setTakePhotoSize(getPictureSize());
  }

  /**
   * Stops camera preview. Typically this is invoked in the activity's lifecycle callback,
   * see {@link Activity#onPause()}.
   */
  public void stop() {
    cameraViewImpl.stop();
  }

  public void switchCamera() {
    // Any facing other than FACING_BACK, not only FACING_FRONT, switches to the back camera.
    if (getFacing() == FACING_BACK) {
      setFacing(FACING_FRONT);
    } else {
      setFacing(FACING_BACK);
    }
  }

  public boolean isMakeMeasureSpec() {
    return makeMeasureSpec;
  }

  public void setMakeMeasureSpec(boolean makeMeasureSpec) {
    this.makeMeasureSpec = makeMeasureSpec;
  }

  public int getDefaultOrientation() {
    // Returns 0 when there is no back end, as in edit mode.
    if (cameraViewImpl!=null){
      return cameraViewImpl.getSensorOrientation();
    }
    return 0;
  }

  public FinderView getFinderView() {
    return finderView;
  }

  public int getFlash() {
    return cameraViewImpl.getFlash();
  }

  /**
   * Holds the camera settings across instance-state saves. start() also uses it directly as a
   * hand-over between back ends.
   */
  protected static class SavedState extends BaseSavedState {

    AspectRatio aspectRatio;
    boolean autoFocus;
    int flash;
    boolean zoomEnabled;
    int orientation;

    public SavedState(Parcelable superState) {
      super(superState);
    }

    /**
     * Fields must be read in the same order writeToParcel writes them. Changing one order without
     * the other shifts every later field.
     */
    SavedState(Parcel source, ClassLoader loader) {
      super(source);
      facing = source.readInt();
      aspectRatio = source.readParcelable(loader);
      autoFocus = source.readByte() != 0;
      flash = source.readInt();
      orientation = source.readInt();
      zoomEnabled = source.readByte() != 0;
    }

    /**
     * The loader-aware variant receives the loader from the platform and uses it to read the
     * aspect ratio parcelable. The plain variant falls back to this class's own loader.
     */
    public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel source, ClassLoader loader) {
        return new SavedState(source, loader);
      }

      @Override
      public SavedState createFromParcel(Parcel source) {
        return new SavedState(source, SavedState.class.getClassLoader());
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    /**
     * Declared apart from the other fields, but written and read first in the parcel.
     */
    int facing;

    /**
     * Fields are written in the order facing, aspect ratio, auto focus, flash, orientation, zoom
     * enabled. The parcel constructor reads them in the same order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(facing);
      out.writeParcelable(aspectRatio, 0);
      out.writeByte((byte) (autoFocus ? 1 : 0));
      out.writeInt(flash);
      out.writeInt(orientation);
      out.writeByte((byte) (zoomEnabled ? 1 : 0));
    }

  }

  /**
   * Maps the finder rectangle of this view onto the visible part of the preview or picture.
   */
  public FrameInfo calculationRect(boolean calculationPicture, boolean isReverse) {
    int preOrPicW =  (calculationPicture)?getPictureSize().getWidth():getPreviewSize().getWidth();
    int preOrPicH = (calculationPicture)?getPictureSize().getHeight():getPreviewSize().getHeight();
    DebugLog.debug("preOrPicW:"+preOrPicW+" preOrPicH:"+preOrPicH);

    int cvWidth = getWidth();
    int cvHeight = getHeight();
    DebugLog.debug("cvWidth:"+cvWidth+" cvHeight:"+cvHeight);
    Rect fragmentRect = getFinderView().getmFramingRect();
    DebugLog.debug("fragmentRect:"+fragmentRect);
    FrameInfo  frameInfo = new FrameInfo();


    // Before layout the width and height are 0, and the float division yields NaN or infinity
    // rather than throwing.
    float cvRatio = (cvWidth*1f)/(cvHeight*1f);
    DebugLog.debug("cvRatio:"+cvRatio);

    float preOrPicRatio = (preOrPicW*1f)/(preOrPicH*1f);
    int realPreOrPicWidth;
    int realPreOrPicHeight;
    // Landscape puts the longer sensor side across and portrait puts the shorter side across. Any
    // other configuration keeps the raw sizes and the raw ratio.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏宽大
      DebugLog.warn("landscape");
      realPreOrPicWidth = Math.max(preOrPicW,preOrPicH);
      realPreOrPicHeight = Math.min(preOrPicW,preOrPicH);
      preOrPicRatio = (realPreOrPicWidth*1f)/(realPreOrPicHeight*1f);
    }else  if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏，宽小
      DebugLog.warn("portrait");
      realPreOrPicWidth = Math.min(preOrPicW,preOrPicH);
      realPreOrPicHeight = Math.max(preOrPicW,preOrPicH);
      preOrPicRatio = (realPreOrPicWidth*1f)/(realPreOrPicHeight*1f);
    }else {
      DebugLog.warn("exception");
      realPreOrPicWidth = preOrPicW;
      realPreOrPicHeight = preOrPicH;
    }
    DebugLog.debug("preOrPicRatio:"+preOrPicRatio);

    // keep the part of the preview or picture that has the view's aspect ratio
    if (cvRatio>preOrPicRatio){
      realPreOrPicHeight = (int) (realPreOrPicWidth/cvRatio);
    }else if (cvRatio<preOrPicRatio){
      realPreOrPicWidth = (int) (realPreOrPicHeight*cvRatio);
    }
    DebugLog.debug("realPreOrPicWidth:"+realPreOrPicWidth+" realPreOrPicHeight:"+realPreOrPicHeight);

    //子view扫描框按preRect放大后的真实的扫描位置是
    int previewRectLeft = fragmentRect.left;
    int previewRectRight = fragmentRect.right;
    int previewRectTop = fragmentRect.top;
    int previewRectBottom = fragmentRect.bottom;

    int rectCenterX = getFinderView().getRectCenterXPercent();
    int rectCenterY = getFinderView().getRectCenterYPercent();

    // Continuing the example, take centre X at 50 and a finder 918 px wide in the 1080 px view.
    // The left edge is 1125 - 2250*918/2/1080 = 1125 - 956.25, truncated to 168. The right edge is
    // 1125 + 956.25, truncated to 2081. In the other three edges the centre is truncated to an int
    // before the half-extent is added.
    int realLeft = (int) (rectCenterX/100f * realPreOrPicWidth - realPreOrPicWidth * ((previewRectRight-previewRectLeft)/2f/cvWidth));
    int realRight = (int) ((int) (rectCenterX/100f * realPreOrPicWidth) + realPreOrPicWidth * ((previewRectRight-previewRectLeft)/2f/cvWidth));
    int realTop = (int) ((int) (rectCenterY/100f * realPreOrPicHeight) - realPreOrPicHeight * ((previewRectBottom-previewRectTop)/2f/cvHeight));
    int realBottom = (int) ((int) (rectCenterY/100f * realPreOrPicHeight) + realPreOrPicHeight * ((previewRectBottom-previewRectTop)/2f/cvHeight));

    Rect rect = new Rect(realLeft,realTop,realRight,realBottom);
    CameraSize realBitmapSize = new CameraSize(realPreOrPicWidth,realPreOrPicHeight);

    // When a picture is calculated, two device models matched by matchesDevice get different
    // results; preview calculations and all other devices keep the general rectangle and size. On
    // both models the size uses the raw picture height instead of the cropped one. Outside the
    // reverse case, the first model takes its bottom edge from the overlay in view pixels. The
    // second takes its top as half the distance between the overlay's top and the computed top.
    if (calculationPicture){
      if (cameraViewImpl.matchesDevice("HONOR","CDY-AN90")){
        if (isReverse){
          rect  = new Rect(realLeft,realTop,realRight,realBottom);
          realBitmapSize = new CameraSize(realPreOrPicWidth,preOrPicH);
        }else {
          rect = new Rect(realLeft,realTop,realRight,fragmentRect.bottom);
          realBitmapSize = new CameraSize(realPreOrPicWidth,preOrPicH);
        }
      }else if (cameraViewImpl.matchesDevice("OPPO","PBBM30")){
        if (isReverse){
          rect  = new Rect(realLeft,realTop,realRight,realBottom);
          realBitmapSize = new CameraSize(realPreOrPicWidth,preOrPicH);
        }else {
          rect = new Rect(realLeft,Math.abs(fragmentRect.top-realTop)/2,realRight,realBottom);
          realBitmapSize = new CameraSize(realPreOrPicWidth,realPreOrPicHeight);
        }
      }
    }


    // The rectangle and the size are returned together, so callers can tell which area the bounds
    // refer to.
    frameInfo.setBounds(rect);
    frameInfo.setSize(realBitmapSize);
    DebugLog.info("fragment rect:"+rect);
    DebugLog.info("realBitmap size:"+realBitmapSize);
    return frameInfo;
  }

  /**
   * The size of the camera preview.
   *
   * @return The size of the camera preview.
   */
  public CameraSize getPreviewSize() {
    return cameraViewImpl.getPreviewSize();
  }

  /**
   * The size of the captured still image.
   *
   * @return The size of the captured still picture.
   */
  public CameraSize getPictureSize() {
    return cameraViewImpl.getPictureSize();
  }

}
