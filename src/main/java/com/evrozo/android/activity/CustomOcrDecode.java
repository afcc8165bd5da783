/*
 * Runs one recognition pass of the TRECAPI engine over a bitmap and packs the outcome into an
 * InfoCollection. decode first selects the engine and sets its parameters, then loads the bitmap,
 * then calls parseResult, which runs recognition and reads the fields for the chosen engine; setup
 * failures return early with code 801 or 802. Result codes and their texts come from
 * resultMessages. For TIDBANK and TIDCARD2, cropped images go into the static
 * CameraActivity.smallBitmap and takeBitmap fields, which are shared with that activity.
 */
package com.evrozo.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.util.HashMap;
import java.util.Map;

public class CustomOcrDecode {

    /**
     * Result codes paired with their description strings: 801 and 802 are set by decode for setup
     * failures, while 200, 400 and 800 are set by parseResult after recognition.
     */
    private static final Map<Integer, String> resultMessages = new HashMap<Integer, String>() {{
        put(200, "TR_RECOCR OK");
        put(400, "HTTP_RECEIVE Fail(信息检验失败)");
        put(800, "TR_RECOCR Fail");
        put(801, "engineParam() Fail");
        put(802, "TR_LoadImage Fail");
        put(803, "File type not support");
    }};

    /**
     * The order matters, since the engine must be selected before its parameters are set and the
     * image must be loaded before recognition runs.
     */
    public static InfoCollection decode(EngineConfig config, Bitmap bitmap, TRECAPI api, TengineID selectedEngine) {
        InfoCollection infoCollection = new InfoCollection();

        // 配置引擎参数
        TStatus engineParamStatus = configureEngine(config, api, selectedEngine, bitmap);
        // configureEngine reports only the TR_SetSupportEngine status, so 801 here means the
        // engine could not be selected.
        if (engineParamStatus != TStatus.TR_OK) {
            infoCollection.setCode(801);
            infoCollection.setDesc(resultMessages.get(801));
            return infoCollection;
        }

        // 加载位图图像
        TStatus loadImageStatus = api.TR_LoadMemBitMap(bitmap);
        // Recognition is skipped when loading fails, and the result carries code 802 with no
        // fields.
        if (loadImageStatus != TStatus.TR_OK) {
            infoCollection.setCode(802);
            infoCollection.setDesc(resultMessages.get(802));
            return infoCollection;
        }

        // 解析结果并释放资源
        InfoCollection result = parseResult(config, api, selectedEngine);
        // The loaded image is freed whatever code parseResult set, including 400 and 800.
        api.TR_FreeImage();
        return result;
    }

    /**
     * The return values of every TR_SetParam call below are ignored, so a rejected parameter does
     * not stop decoding.
     */
    private static TStatus configureEngine(EngineConfig config, TRECAPI api, TengineID selectedEngine, Bitmap bitmap) {
        TStatus status = api.TR_SetSupportEngine(selectedEngine);
        if (status != TStatus.TR_OK) {
            return status;
        }
        // 设置识别模式
        if (selectedEngine == TengineID.TIDBANK) {
            api.TR_SetParam(TParam.T_SET_RECMODE, 1);
        } else {
            api.TR_SetParam(TParam.T_SET_RECMODE, 0);
        }

        // 获取人像图
        api.TR_SetParam(TParam.T_SET_HEADIMG, 1);

        // 设置银行卡扫描模式
        api.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 1);

        // 180度倒置拍摄
        api.TR_SetParam(TParam.T_SET_ROTATE_180, 0);

        // 是否评价图像质量
        api.TR_SetParam(TParam.T_SET_EVALUE_QUALITY, 0);

        // 检测模式
        api.TR_SetParam(TParam.T_SET_DETECT_MODE, 0);

        // Scan mode is fixed at 0 for every engine.
        api.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);

        // 传入图像宽高
        if (selectedEngine == TengineID.TIDBQLABLE) {
            if (bitmap != null) {
                api.TR_SetParam(TParam.T_SET_BQ_WIDTH, bitmap.getWidth());
                api.TR_SetParam(TParam.T_SET_BQ_HEIGHT, bitmap.getHeight());
            }
        }
        return status;
    }

    /**
     * On ERR_HTTP_RECEIVE_400 the result gets code 400, and on any other non-OK status it gets
     * 800; in both cases no fields are filled. Code 200 is set before any field is read, so a
     * success can still carry empty or null fields.
     */
    public static InfoCollection parseResult(EngineConfig config, TRECAPI api, TengineID selectedEngine) {
        InfoCollection infoCollection = new InfoCollection();
        TStatus ocrStatus = api.TR_RECOCR();

        if (ocrStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            infoCollection.setCode(400);
            infoCollection.setDesc(resultMessages.get(400));
            return infoCollection;
        } else if (ocrStatus != TStatus.TR_OK) {
            infoCollection.setCode(800);
            infoCollection.setDesc(resultMessages.get(800));
            return infoCollection;
        }

        infoCollection.setCode(200);
        infoCollection.setDesc(resultMessages.get(200));

        // allInfo is built here from labelled lines; through string concatenation a null field
        // shows up as the text "null".
        if (selectedEngine == TengineID.TIDBANK) {
            String bankCardNo = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
            String bank = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
            String org_code = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
            String card_type = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
            String card_name = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
            String allInfo = "银行卡号: " + bankCardNo + "\n" +
                    "发卡行    : " + bank + "\n" +
                    "机构代码: " + org_code + "\n" +
                    "卡种         : " + card_type + "\n" +
                    "卡名         : " + card_name + "\n";
            String jsonInfo = api.TR_GetJsonStringBuffer();

            infoCollection.setFieldString(TFieldID.TBANK_NUM, bankCardNo);
            infoCollection.setFieldString(TFieldID.TBANK_NAME, bank);
            infoCollection.setFieldString(TFieldID.TBANK_ORGCODE, org_code);
            infoCollection.setFieldString(TFieldID.TBANK_CLASS, card_type);
            infoCollection.setFieldString(TFieldID.TBANK_CARD_NAME, card_name);
            infoCollection.setAllinfo(allInfo);
            infoCollection.setJsonInfo(jsonInfo);

            // TR_GetFieldImageSize is read right after TR_GetFieldImage, so it gives the size of
            // that image. If decoding fails, decodeByteArray returns null and smallBitmap becomes
            // null, while the TIDCARD2 branch keeps the old value.
            if (card_name != null && !card_name.equals("")) {
                byte[] imgBytes = api.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                int nSize = api.TR_GetFieldImageSize();

                if (nSize > 0 && imgBytes != null && imgBytes.length > 0) {
                    CameraActivity.smallBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, nSize);
                }
            }
        } else if (selectedEngine == TengineID.TIDCARD2) {
            String identity_id_num = api.TR_GetOCRFieldStringBuf(TFieldID.NUM);
            String name = api.TR_GetOCRFieldStringBuf(TFieldID.NAME);
            String birthday_info = api.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
            String address = api.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
            String folk = api.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
            String sex = api.TR_GetOCRFieldStringBuf(TFieldID.SEX);
            String trPassportNum = api.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
            String validityPeriod = api.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
            String issued = api.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);

            String allInfo = api.TR_GetOCRStringBuf();
            String jsonInfo = api.TR_GetJsonStringBuffer();

            api.TR_GetCardType();  //获取扫描的证件类型
            api.TR_GetParam(TParam.T_SET_ROTATE_180);

            infoCollection.setFieldString(TFieldID.NAME, name);
            infoCollection.setFieldString(TFieldID.SEX, sex);
            infoCollection.setFieldString(TFieldID.FOLK, folk);
            infoCollection.setFieldString(TFieldID.BIRTHDAY, birthday_info);
            infoCollection.setFieldString(TFieldID.ADDRESS, address);
            infoCollection.setFieldString(TFieldID.NUM, identity_id_num);

            infoCollection.setFieldString(TFieldID.IDC_PASS_NUM, trPassportNum);
            infoCollection.setFieldString(TFieldID.PERIOD, validityPeriod);
            infoCollection.setFieldString(TFieldID.ISSUE, issued);
            infoCollection.setAllinfo(allInfo);
            infoCollection.setJsonInfo(jsonInfo);

            // The head image is taken only when the config flag is on and a name was read. It is
            // copied as an immutable RGB_565 bitmap.
            if ((config.isOpenSmallPicture()) && name != null && !"".equals(name)) {
                byte[] imgBytes = api.TR_GetHeadImgBuf();
                int nSize = api.TR_GetHeadImgBufSize();

                if (nSize > 0 && imgBytes != null && imgBytes.length > 0) {
                    Bitmap smallBmp = BitmapFactory.decodeByteArray(imgBytes, 0, nSize);

                    if (smallBmp != null) {
                        CameraActivity.smallBitmap = smallBmp.copy(Bitmap.Config.RGB_565, false);
                    }
                }
            }

            // Because && binds tighter than ||, this reads as flag && (name non-empty || issued
            // non-empty). For example, flag true, name "" and issued "X" gives true.
            if (config.isbMattingOfIdcard() && (name != null && !"".equals(name) || issued != null && !"".equals(issued))) {
                byte[] imgBytes = api.TR_GetFieldImage(TFieldID.TR_FULL_IMAGE);
                int nSize = api.TR_GetFieldImageSize();

                if (nSize > 0 && imgBytes != null && imgBytes.length > 0) {
                    // Any exception from decoding or copying is printed, and takeBitmap keeps its
                    // previous value.
                    try {
                        Bitmap Bmp = BitmapFactory.decodeByteArray(imgBytes, 0, nSize);

                        if (Bmp != null) {
                            CameraActivity.takeBitmap = Bmp.copy(Bitmap.Config.RGB_565, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Any other engine gets only the whole text and the JSON, with no per-field values and
            // no images.
            String allInfo = api.TR_GetOCRStringBuf();
            String jsonInfo = api.TR_GetJsonStringBuffer();
            infoCollection.setAllinfo(allInfo);
            infoCollection.setJsonInfo(jsonInfo);
        }

        return infoCollection;
    }
}
