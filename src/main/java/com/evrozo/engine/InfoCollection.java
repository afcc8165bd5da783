/*
 * Result record for one recognition pass: a code, a description and the full text, a quality
 * score, rotation, framing rectangle, image property, card side, JSON text, and one string slot
 * per engine field id. Field slots are read and written by id through bounds-checked accessors.
 * setNull resets the text slots to empty strings.
 */
package com.evrozo.engine;

import com.idcard.TFieldID;

import java.io.Serializable;

public class InfoCollection implements Serializable {
	public enum IDCardType implements Serializable{
		IDNONE(0x0), IDFRONT(0x1), IDBACK(0x2);

		int type;
		private IDCardType(int type) {
			this.type = type;
		}
	}
	
	private int code;
	private String desc;		// 解码结果文本
	private String allinfo;		// 解码结果所有文本
	private int evalueQuality;	//图像质量评估

	private int imageRotate;	//图像旋转
	private int[] framingRect;
	private int imageProperty;	//图像属性，TImageProperty

	private IDCardType idCardType;
	private String jsonInfo;	//json格式的所有字段值
	
	/**
	 * Sized by the TMAX id, so each id whose nValue lies in [0, TMAX) has its own slot.
	 */
	private String[] fieldStrings = new String[TFieldID.TMAX.nValue];
	
	/**
	 * The quality score starts at -1 instead of 0. The framing rectangle holds four zeros, and
	 * every field slot starts as an empty string.
	 */
	public InfoCollection(){
		framingRect = new int[4];
		evalueQuality = -1;
		setNull();
	}
	
	public String getAllinfo() {
		return allinfo;
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

	public int getEvalueQuality() {
		return evalueQuality;
	}

	//获取TFieldID字段的值
	public String getFieldString(TFieldID tFieldID){
		if(tFieldID == null){
			return "tFieldID is null";
		}else if(fieldStrings == null){
			return "fieldString is null";
		}else if(tFieldID.nValue >= fieldStrings.length || tFieldID.nValue < 0){
			return "ArrayIndexOutOfBoundsException:tFieldID.nValue";
		}
		return fieldStrings[tFieldID.nValue];
	}

	public int[] getFramingRectIntArr() {
		return framingRect;
	}

	//获取身份证类型
	public IDCardType getIdCardType() {
		return idCardType;
	}
	
	//获取图像属性
	public int getImageProperty() {
		return imageProperty;
	}
	
	public int getImageRotate() {
		return imageRotate;
	}
	
	public String getJsonInfo() {
		return jsonInfo;
	}

	public void setAllinfo(String allinfo) {
		this.allinfo = allinfo;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public void setEvalueQuality(int evalueQuality) {
		this.evalueQuality = evalueQuality;
	}

	//设置TFieldID字段的值
	public void setFieldString(TFieldID tFieldID, String info){
		if(tFieldID == null){
			return;
		}
		if (info == null) {
			info = "info is null";
		}
		if(fieldStrings == null){
			return;
		}else if(tFieldID.nValue >= fieldStrings.length || tFieldID.nValue < 0){
			return;
		}
		fieldStrings[tFieldID.nValue] = info;
	}
	
	public void setFramingRectIntArr(int[] framingRect) {
		this.framingRect = framingRect;
	}
	
	public void setIdCardType(IDCardType idCardType){
		this.idCardType = idCardType;
	}

	public void setImageProperty(int imageProperty) {
		this.imageProperty = imageProperty;
	}

	public void setImageRotate(int imageRotate) {
		this.imageRotate = imageRotate;
	}

	public void setJsonInfo(String jsonInfo) {
		this.jsonInfo = jsonInfo;
	}

	// 初始化
	public void setNull() {
		allinfo = "";

		for (int i = 0; i < TFieldID.TMAX.nValue; ++i) {
			fieldStrings[i] = "";
		}
	}//结束 setNull（）方法


}
