/*
 * Exposes alert and confirm to Weex scripts, and both draw the same StandardDialog from an options
 * map. showModal sets the title and buttons, while setContent builds the message with coloured
 * clickable spans from links and bold spans from bolds. A link click reports its array index
 * through the callback and keeps the callback alive. A button or close event dismisses the dialog
 * and sends the final result ok, cancel or dismiss.
 */
package com.wellebex.extend.module;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.extend.view.StandardDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;

public class WXDialogModule extends WXModule {

    private static final String DIALOG_OK = "ok";
    private static final String DIALOG_CANCEL = "cancel";
    private static final String DIALOG_DISMISS = "dismiss";

    @JSMethod(uiThread = false)
    public void alert(Map options, JSCallback callback) {
        showModal(options, "alert", callback);
    }

    @JSMethod(uiThread = false)
    public void confirm(Map options, JSCallback callback) {
        showModal(options, "confirm", callback);
    }

    private void showModal(Map options, String type, JSCallback callback) {
        // Built on the Weex instance's context.
        StandardDialog standardDialog = new StandardDialog(mWXSDKInstance.getContext());
        standardDialog.setTitle(WXUtils.getString(options.get("title"),""));
        standardDialog.setTitleFontBold(WXUtils.getBoolean(options.get("titleFontBold"),true));
        setContent(options, standardDialog, callback);
        // Text is left-aligned unless alignLeft is passed as false.
        if(WXUtils.getBoolean(options.get("alignLeft"),true)){
            standardDialog.setTextLeft();
        }
        // Only confirm shows a cancel button.
        if("confirm".equals(type)) {
            standardDialog.setNoShow(true);
            standardDialog.setCancleTxt(WXUtils.getString(options.get("cancelText"),"取消"));
            standardDialog.setCancleTxtColor(WXResourceUtils.getColor(WXUtils.getString(options.get("cancelTextColor"),"#666666")));
            // Font sizes come as strings and are halved, so the default 34 becomes 17; a
            // non-integer string makes parseInt throw NumberFormatException.
            standardDialog.setCancleTxtSize(Integer.parseInt(WXUtils.getString(options.get("cancelFontSize"),"34"))/2);
        }
        standardDialog.setSubmitTxt(WXUtils.getString(options.get("okText"), "确定"));
        standardDialog.setSubmitTxtColor(WXResourceUtils.getColor(WXUtils.getString(options.get("okTextColor"),"#4A90E2")));
        standardDialog.setSubmitTxtSize(Integer.parseInt(WXUtils.getString(options.get("okTextFontSize"),"34"))/2);
        standardDialog.setListener(new StandardDialog.DialogListener() {
            @Override
            public void onDlgEvent(StandardDialog dlg, int nId, int nEvent, Object... params) {
                Map map = new HashMap();
                map.put("success",true);

                // 1: 取消, 2: 确定, 3: 关闭
                switch (nEvent) {
                    case 1:
                        map.put("result",DIALOG_CANCEL);
                        break;
                    case 2:
                        map.put("result",DIALOG_OK);
                        break;
                    case 3:
                        map.put("result",DIALOG_DISMISS);
                        break;
                }
                dlg.dismiss();
                if(callback != null){
                    // invoke sends the final reply, unlike the keep-alive calls from link clicks.
                    callback.invoke(map);
                }
            }
        });
        standardDialog.show();
    }

    private void setContent(Map options, StandardDialog standardDialog, JSCallback callback) {
        String message = WXUtils.getString(options.get("message"),"");
        // links and bolds must be fastjson JSONArray objects, or the cast throws
        // ClassCastException; a missing key gives null and no spans.
        JSONArray links = (JSONArray) options.get("links");
        JSONArray bolds = (JSONArray) options.get("bolds");
        //设置内容及其颜色、是否加粗
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(message);
        if (null != links) {
            // An error on one entry, for example a missing text that makes indexOf throw, ends the
            // loop; spans already set stay.
            try {
                for (int i = 0 ; i < links.size() ; i++) {
                    JSONObject link = links.getJSONObject(i);
                    String txt = link.getString("text");
                    // Only the first occurrence of each text is styled, and texts not in the
                    // message are skipped.
                    int start = message.indexOf(txt);
                    if(start < 0){
                        continue;
                    }
                    int color = WXResourceUtils.getColor(link.getString("color"));
                    // linkIndex is the position in the links array, skipped entries included, so
                    // the third link reports 2.
                    int linkIndex = i;
                    builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Map map = new HashMap();
                            map.put("success",true);
                            map.put("result","click");
                            map.put("data", linkIndex);
                            if(callback != null){
                                // Keeping the callback alive lets later clicks and the closing
                                // button still reply.
                                callback.invokeAndKeepAlive(map);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint paint) {
                            super.updateDrawState(paint);
                            paint.setColor(color);
                            // Links are drawn in their own colour without an underline.
                            paint.setUnderlineText(false);
                        }
                    }, start, start + txt.length(), 0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(null != bolds){
            try {
                for(int i = 0; i < bolds.size() ; i++){
                    JSONObject bold = bolds.getJSONObject(i);
                    String txt = bold.getString("text");
                    int start = message.indexOf(txt);
                    if(start < 0){
                        continue;
                    }
                    // Bold spans may overlap link spans, since both use the same first-occurrence
                    // lookup.
                    builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + txt.length(), 0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        standardDialog.setContent(builder);
    }

}
