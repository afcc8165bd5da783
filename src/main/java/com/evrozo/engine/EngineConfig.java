/*
 * Mutable settings object for the recognition engine and the screens that drive it. It holds the
 * engine instance and its id, directories for saved images and logs, switches for on-screen aids,
 * capture mode, screen orientation, size limits, and parameter/value pairs. Everything is written
 * through setters and read through getters with no validation. The exception is the two save-path
 * setters, which ignore a null or empty path. The constructor sets the mode-related defaults;
 * every other field keeps its initializer value until a setter runs.
 */
package com.evrozo.engine;

import android.graphics.Color;

import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TengineID;

import java.io.Serializable;

public class EngineConfig implements Serializable {
	// 截取图像标识
	public static final String TAKE_BITMAP_PNG = "takeBitmap.png";
	// 转小图标识
	public static final String SMALL_BITMAP_PNG = "smallBitmap.png";
	public static final String OCRLIB_VERSION = "2.3.07-20230404";

	/**
	 * Set by the constructor and replaceable later through setEngine.
	 */
	private TRECAPI engine = null;

	private TengineID tengineID;
	private String engineSavePath;//--引擎保存的目录，一些截取图像或小图都放到这里
	private String logSaveToFilePath;//--日志保存文件路径
	
	private ScreenOrientationType screenOrientationType;

	/**
	 * Defaults to true, unlike most switches here, which start false.
	 */
	private boolean openSmallPicture = true;//--可能不需要图像则不输出
	private boolean openImageRotateCheck = false;//--开启图像方向检测
	private boolean engineSaveBitmap = false;//--是否保存引擎图像
	private boolean saveToData = false;

	private boolean showAboutInfo = false;//--显示关于信息
	private boolean showScanLine = false;//--显示扫描线
	private boolean showCropImage = false;//--显示裁剪图像
	private boolean makeMeasureSpec = false;
	private boolean logcatEnable = false;//打开日志功能
	private boolean logcatSaveToFile = false;//--保存日志到文件
	private boolean hideVersionTip = false;//--隐藏版本提示
	private boolean detectMode = false;
	private boolean scanDetectMode = false;
	/**
	 * Defaults to true, so Camera1 is used unless this is explicitly cleared.
	 */
	private boolean forceCamera1 = true;//是否强制使用Camera1，可选择启用Camera2
	private boolean evalueQuality = false;//是否评估身份证或银行卡返回的Bitmap的图像质量
	private boolean takeOnAutofocus = true;//是否开启聚焦才拍

	/**
	 * Both size limits stay 0 until set.
	 */
	private int maximumWidth = 0;
	private int maximumPreviewWidth = 0;

	private int scanLineColor = Color.GREEN;
	
	/**
	 * These two arrays are written only together, through setParamValues, and start empty.
	 */
	private TParam[] tParams = {};
	private int[] paramValues = {};
	
	private TipBitmapType tipBitmapType = TipBitmapType.NONE;
	private boolean decodeInRectOfTakeMode;//--是否取景框解码或全屏解码，默认为全屏解码
	private boolean checkCopyOfIdcard;//--检测身份证复印件
	private boolean bMattingOfIdcard;//--身份证抠边处理
	private EngingModeType engingModeType;//--引擎模式类型
	private boolean showModeChange;//--是否显示模式切换按钮，默认不显示
	private int resultCode;

	/**
	 * A public, mutable field that starts as the full-image field id value. It is overwritten with
	 * an extension width by the two-argument setbMattingOfIdcard.
	 */
	public int FULL_IMAGE_OUTSIDE = TFieldID.TR_FULL_IMAGE.nValue;

	/**
	 * Defaults: full-screen decoding, copy check and matting off, SCAN mode, mode switch hidden,
	 * result code 601. Orientation and both save paths stay null until set.
	 */
	public EngineConfig(TRECAPI engine, TengineID tengineID){
		this.engine = engine;
		this.tengineID = tengineID;
		this.decodeInRectOfTakeMode = false;
		this.checkCopyOfIdcard = false;
		this.bMattingOfIdcard = false;
		this.engingModeType = EngingModeType.SCAN;
		this.showModeChange = false;
		this.resultCode = 601;
	}
	
	public TRECAPI getEngine() {
		return engine;
	}

	public String getEngineSavePath(){
		return engineSavePath;
	}

	public EngingModeType getEngingModeType() {
		return engingModeType;
	}

	public String getLogSaveToFilePath() {
		return logSaveToFilePath;
	}

	public int getMaximumPreviewWidth() {
		return maximumPreviewWidth;
	}

	public int getMaximumWidth() {
		return maximumWidth;
	}

	public int[] getParamValues() {
		return paramValues;
	}

	public int getResultCode() {
		return resultCode;
	}

	public int getScanLineColor() {
		return scanLineColor;
	}
	
	public ScreenOrientationType getScreenOrientationType() {
		return screenOrientationType;
	}

    public TengineID getTengineID() {
        return tengineID;
    }

    public TipBitmapType getTipBitmapType(){
		return tipBitmapType;
	}

	public TParam[] gettParams() {
		return tParams;
	}

	public boolean isCheckCopyOfIdcard() {
		return checkCopyOfIdcard;
	}

	public boolean isDecodeInRectOfTakeMode() {
		return decodeInRectOfTakeMode;
	}

	public boolean isDetectMode() {
		return detectMode;
	}

	public boolean isEngineSaveBitmap() {
		return engineSaveBitmap;
	}

	public boolean isEvalueQuality() {
		return evalueQuality;
	}

	public boolean isForceCamera1() {
		return forceCamera1;
	}

    public boolean isHideVersionTip() {
        return hideVersionTip;
    }

    public boolean isLogcatEnable() {
		return logcatEnable;
	}

    public boolean isLogcatSaveToFile() {
        return logcatSaveToFile;
    }

    public boolean isMakeMeasureSpec() {
		return makeMeasureSpec;
	}
	
	public boolean isOpenImageRotateCheck() {
		return openImageRotateCheck;
	}

	public boolean isOpenSmallPicture() {
		return openSmallPicture;
	}

	public boolean isSaveToData() {
		return saveToData;
	}

	public boolean isScanDetectMode() {
		return scanDetectMode;
	}

	public boolean isShowAboutInfo() {
		return showAboutInfo;
	}

	public boolean isShowCropImage() {
		return showCropImage;
	}

	public boolean isShowModeChange() {
		return showModeChange;
	}

	public boolean isShowScanLine() {
		return showScanLine;
	}

	public boolean isTakeOnAutofocus() {
		return takeOnAutofocus;
	}

	public boolean isbMattingOfIdcard() {
		return bMattingOfIdcard;
	}

	public void setCheckCopyOfIdcard(boolean checkCopyOfIdcard) {
		this.checkCopyOfIdcard = checkCopyOfIdcard;
	}

	public void setDecodeInRectOfTakeMode(boolean decodeInRectOfTakeMode) {
		this.decodeInRectOfTakeMode = decodeInRectOfTakeMode;
	}

	public void setDetectMode(boolean detectMode) {
		this.detectMode = detectMode;
	}
	public void setEngine(TRECAPI engine) {
		this.engine = engine;
	}

	/**
	 * Protected, so code outside the package can call it only from a subclass; the one-argument
	 * save-path setter also turns this flag on.
	 */
	protected void setEngineSaveBitmap(boolean engineSaveBitmap) {
		this.engineSaveBitmap = engineSaveBitmap;
	}

	/**
	 * A non-empty path also forces engineSaveBitmap to true. A null or empty path is silently
	 * ignored and keeps the previous path and flag, so this method cannot clear a stored path.
	 */
	public void setEngineSavePath(String engineSavePath){
		if(engineSavePath != null && engineSavePath.length() > 0){
			engineSaveBitmap = true;	//先保证 图像能被保存成功
			this.engineSavePath = engineSavePath;
		}
	}

	public void setEngingModeType(EngingModeType engingModeType) {
		this.engingModeType = engingModeType;
	}

	//是否评估身份证或银行卡返回的Bitmap的图像质量
	public void setEvalueQuality(boolean evalueQuality) {
		this.evalueQuality = evalueQuality;
	}

	public void setForceCamera1(boolean forceCamera1) {
		this.forceCamera1 = forceCamera1;
	}

    public void setHideVersionTip(boolean hideVersionTip) {
        this.hideVersionTip = hideVersionTip;
    }

    public void setLogSaveToFilePath(String logSaveToFilePath) {
        this.logSaveToFilePath = logSaveToFilePath;
    }

    public void setLogcatEnable(boolean logcatEnable) {
		this.logcatEnable = logcatEnable;
	}

    public void setLogcatSaveToFile(boolean logcatSaveToFile) {
        this.logcatSaveToFile = logcatSaveToFile;
    }

    public void setMakeMeasureSpec(boolean makeMeasureSpec) {
		this.makeMeasureSpec = makeMeasureSpec;
	}

    public void setMaximumPreviewWidth(int maximumPreviewWidth) {
        this.maximumPreviewWidth = maximumPreviewWidth;
    }

    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
    }

    public void setOpenImageRotateCheck(boolean openImageRotateCheck) {
        this.openImageRotateCheck = openImageRotateCheck;
    }

	public void setOpenSmallPicture(boolean openSmallPicture) {
		this.openSmallPicture = openSmallPicture;
	}
	
	/**
	 * The arrays are stored as given, without copying or comparing their lengths.
	 */
	public void setParamValues(TParam[] tParams, int[] paramValues) {
		this.tParams = tParams;
		this.paramValues = paramValues;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
    public void setSaveToData(boolean saveToData) {
        this.saveToData = saveToData;
    }

    public void setScanDetectMode(boolean scanDetectMode) {
        this.scanDetectMode = scanDetectMode;
    }

    public void setScanLineColor(int scanLineColor) {
		this.scanLineColor = scanLineColor;
	}
    public void setScreenOrientationType(ScreenOrientationType screenOrientationType) {
		this.screenOrientationType = screenOrientationType;
	}

    public void setShowAboutInfo(boolean showAboutInfo) {
        this.showAboutInfo = showAboutInfo;
    }

    public void setShowCropImage(boolean showCropImage) {
        this.showCropImage = showCropImage;
    }

    public void setShowModeChange(boolean showModeChange) {
        this.showModeChange = showModeChange;
    }

	public void setShowScanLine(boolean showScanLine) {
		this.showScanLine = showScanLine;
	}

	public void setTakeOnAutofocus(boolean takeOnAutofocus) {
		this.takeOnAutofocus = takeOnAutofocus;
	}

	public void setTengineID(TengineID tengineID) {
        this.tengineID = tengineID;
    }

	public void setTipBitmapType(TipBitmapType tipBitmapType) {
		this.tipBitmapType = tipBitmapType;
	}

	public void setbMattingOfIdcard(boolean bMattingOfIdcard) {
		this.bMattingOfIdcard = bMattingOfIdcard;
	}

	/**
	 * Besides setting the flag, replaces FULL_IMAGE_OUTSIDE with extWidth.
	 */
	public void setbMattingOfIdcard(boolean bMattingOfIdcard, int extWidth) {
		this.bMattingOfIdcard = bMattingOfIdcard;
		this.FULL_IMAGE_OUTSIDE = extWidth;
	}

	/**
	 * Unlike the one-argument form, this stores the caller's flag, which may be false, alongside
	 * the path. An empty or null path leaves both untouched.
	 */
	public void setEngineSavePath(boolean engineSaveBitmap, String engineSavePath) {
		if(engineSavePath != null && engineSavePath.length() > 0){
			this.engineSaveBitmap = engineSaveBitmap;
			this.engineSavePath = engineSavePath;
		}
	}

	/**
	 * Each constant carries a numeric code, 1 to 3, in a package-private field that this class
	 * never reads.
	 */
	public enum EngingModeType implements Serializable{
		SCAN(0x1), TAKE(0x2), ONLY_TAKE_NO_DECODE(0x3);

		int type;
		private EngingModeType(int type) {
			this.type = type;
		}
	}

	/**
	 * Codes 0 and 1, held the same way as in the mode enum.
	 */
	public enum ScreenOrientationType implements Serializable{
		LANDSCAPE(0x0), PORTRAIT(0x1);
		int type;
		private ScreenOrientationType(int type) {
			this.type = type;
		}
	}

	/**
	 * Codes 1 to 3, held the same way as in the other enums.
	 */
	public enum TipBitmapType implements Serializable{
		NONE(0x1), IDCARD_PORTRAIT(0x2), IDCARD_EMBLEM(0x3);
		int type;
		private TipBitmapType(int type) {
			this.type = type;
		}
	}

}
