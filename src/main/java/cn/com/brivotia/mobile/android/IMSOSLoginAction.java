/*
 * Prepares request parameters and reads server replies for pairing this phone with PCs: device
 * registration, PC binding, PC and login-log lists, PC password retrieval and push ID lookup. Each
 * *Begin method checks its required arguments. On failure it records IE1013 through
 * setLatestResult and returns null; otherwise it returns a map that includes this device's UDID as
 * "imei". The *Final methods other than bindFinal first run checkResponseData and return its
 * result unless it is 000000, then read their fields, turning a JSONException into IE1008 with the
 * raw reply. getPasswdBegin must run before getPasswdFinal, because the SM2 private key passes
 * between them through the cache.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电脑授权设备的标准Action
 */
public class IMSOSLoginAction extends IMSAction {



    public IMSOSLoginAction(Context context) {
        super(context);
    }

    /**
     * 生成设备注册的请求参数.
     * @param username 用户名
     * @param oldIMEI 原设备标识
     * @param pcID 作为val提交的值
     * @param pushID 设备推送ID
     * @return 请求参数，参数不合法时返回null
     */
    public Map<String, String> deviceRegisteBegin(String username, String oldIMEI, String pcID,String pushID) {
        // An empty string counts as missing, just like null.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(oldIMEI) || TextUtils.isEmpty(pcID)
                || TextUtils.isEmpty(pushID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:参数不合法", new String[]{username, oldIMEI, pcID,pushID});
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        // This device's UDID is sent as "imei", while the caller's oldIMEI goes separately as
        // "oldimei".
        String imei = Util.extractUDID(IMSSdk.mContext);
        params.put("username", username);
        params.put("imei", imei);
        params.put("oldimei", oldIMEI);
        params.put("val", pcID);
        params.put("pushid", pushID);
        if(isCollaborative()){
            InfosecOTP otp = new InfosecOTP();
            // The key format must match the one in deviceRegisteFinal: user "u1" gives
            // "u1_COLLABORATIVE_OTP_SEED", so the public key sent here and the seed stored later
            // share one key.
            String key = username.concat("_").concat("COLLABORATIVE_OTP_SEED");
            String pubKey = otp.getPubKey(key);
            params.put("sm2pubkey", pubKey);
        }
        params.put("devicename", Build.DEVICE);
        params.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        params.put("devicetype", Build.MODEL);
        return params;
    }
    
    /**
     * 处理设备注册的响应数据
     * @param phoneNo 用户名
     * @param responseData 服务器响应数据
     */
    public Result deviceRegisteFinal(String phoneNo,JSONObject responseData) {
        try {
            Result result = checkResponseData(responseData);
            if(!TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())){
                return result;
            }
            SharedPreferences.Editor userInfoEditor = getUserSP(phoneNo).edit();
            userInfoEditor.putString("userName", phoneNo);
            // optString returns "" for a missing field, so an absent mobile or realname is stored
            // as an empty string rather than failing.
            userInfoEditor.putString("mobileNo", responseData.optString("mobile"));
            userInfoEditor.putString("realName", responseData.optString("realname"));
            // These user values are applied before the seed is read, so a reply without "seed"
            // still leaves them written while the method returns IE1008.
            userInfoEditor.apply();
            
            if(isCollaborative()){
                // getString throws JSONException when "seed" is absent, which lands in the IE1008
                // branch.
                String seed = responseData.getString("seed");
                //将seed保存在本地
                InfosecOTP otp = new InfosecOTP();
                String key = phoneNo.concat("_").concat("COLLABORATIVE_OTP_SEED");
                otp.writeSeed(key, seed, phoneNo);
            }
            
            SharedPreferences globalPreferences = getGlobalSP();
            Set<String> registedUsers = globalPreferences.getStringSet("REGISTED_USERS", null);
            // The stored set is copied into a new one instead of being edited in place, since
            // Android requires sets from getStringSet to stay unmodified. Registering the same
            // user twice leaves one entry.
            Set<String> newRegistedUsers = new HashSet<String>();
            if(registedUsers != null && registedUsers.size() > 0){
                newRegistedUsers.addAll(registedUsers);
            }
            newRegistedUsers.add(phoneNo);
            globalPreferences.edit().putStringSet("REGISTED_USERS", newRegistedUsers).apply();
            
            // Returns the server's resultcode with no data payload.
            return new Result(responseData.getString("resultcode"));
        }
        catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            return new Result(Constants.LOCAL_ERROR_CODE_IE1008, responseData.toString());
        }
    }

    
    /**
     * 绑定PC应用
     * @param phoneNo 用户名
     * @param pcName PC名称
     * @param pcIMEI PC imei
     * @param pcBindCode 绑定码
     */
    public Map<String, String> bindBegin(String phoneNo,String pcName,String pcIMEI,String pcBindCode){
        if (TextUtils.isEmpty(phoneNo) || TextUtils.isEmpty(pcName)|| TextUtils.isEmpty(pcIMEI)
                || TextUtils.isEmpty(pcBindCode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:参数不合法", new String[]{phoneNo, pcName, pcIMEI,pcBindCode});
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String imei = Util.extractUDID(IMSSdk.mContext);
        params.put("username", phoneNo);
        params.put("imei", imei);
        params.put("pcname", pcName);
        params.put("pcimei", pcIMEI);
        params.put("bindcode", pcBindCode);
        params.put("devicename", Build.DEVICE);
        params.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        params.put("devicetype", Build.MODEL);
        return params;
    }
    
    public Result bindFinal(JSONObject responseData){
        // Leaves the whole check to commonFinal; no fields are read here.
        return commonFinal(responseData);
    }

    /**
     * 根据用户密码派生复杂密码
     * @param originalPasswd 用户密码
     * @param lenOfComplexPasswd 复杂密码的长度
     */
    public String deriveComplexPasswd(String originalPasswd,int lenOfComplexPasswd){
        // getBytes uses the platform default charset. The derived bytes are Base64-encoded without
        // line breaks, so n bytes give 4*ceil(n/3) characters, for example 24 characters from 16
        // bytes.
        byte[] derivateKey = InfosecUtils.deriveKeyFromPlainNative(originalPasswd.getBytes(), lenOfComplexPasswd);
        return Base64.encodeToString(derivateKey, Base64.NO_WRAP);
    }
    
    /**
     * 获取电脑绑定的身份列表
     * @param username 用户名
     */
    public Map<String, String> getPCListBegin(String username){
        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:参数不合法", new String[]{username});
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return null;
        }
        Map<String,String> params = new HashMap<String, String>();
        String imei = Util.extractUDID(IMSSdk.mContext);
        params.put("username", username);
        params.put("imei", imei);
        return params;
    }
    
    public Result getPCListFinal(JSONObject responseData) {
        try {
            Result result = checkResponseData(responseData);
            if(!TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())){
                return result;
            }
            // getJSONArray throws for a missing or non-array "pcList", which gives IE1008; the
            // array is returned as its JSON text.
            JSONArray pcList = responseData.getJSONArray("pcList");
            return new Result(responseData.getString("resultcode"),pcList.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:JSON异常", e);
            return new Result(Constants.LOCAL_ERROR_CODE_IE1008, responseData.toString());
        }
    
    }

    /**
     * 获取登录记录
     * @param username 用户名
     * @param pcIMEI PC imei
     */
    public Map<String,String> getLoginLogBegin(String username, String pcIMEI){
        // Only the username is checked; pcIMEI may be empty or null and goes into the map as
        // given.
        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:参数不合法", new String[]{username});
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return null;
        }
        Map<String,String> params = new HashMap<String, String>();
        String imei = Util.extractUDID(IMSSdk.mContext);
        params.put("username", username);
        params.put("pcimei", pcIMEI);
        params.put("imei", imei);
        return params;
    }
    
    public Result getLoginLogFinal(JSONObject responseData){
        try {
            Result result = checkResponseData(responseData);
            if(!TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())){
                return result;
            }
            JSONArray logList = responseData.getJSONArray("logList");
            return new Result(responseData.getString("resultcode"),logList.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            return new Result(Constants.LOCAL_ERROR_CODE_IE1008, responseData.toString());
        }
    }

    /**
     * 获取PC密码
     * @param username 用户名
     * @param pcIMEI PC专用标识码
     */
    public Map<String,String> getPasswdBegin(String username, String pcIMEI){
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pcIMEI)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取密码失败:参数不合法", new String[]{username,pcIMEI});
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return null;
        }
        // A fresh SM2 key pair is made on each call: index 1 holds the public key sent to the
        // server, and index 0 holds the private key kept for getPasswdFinal.
        SparseArray<byte[]> kpSparseArray = new SM2().genKeyPair(null);
        byte[] pubKey = kpSparseArray.get(1);
        String pubKeyBase64 = Base64.encodeToString(pubKey,Base64.NO_WRAP);
        byte[] priKey = kpSparseArray.get(0);
        // The key is cached under a fixed name, so a second getPasswdBegin overwrites it and only
        // the reply to the latest request can be decrypted.
        writeCacheData("PC_PASSWD_DECODE_KEY", priKey);
        Map<String,String> params = new HashMap<String, String>();
        String imei = Util.extractUDID(IMSSdk.mContext);
        params.put("username", username);
        // The PC identifier is sent under "pcId" here, unlike "pcimei" in the bind and log
        // requests.
        params.put("pcId", pcIMEI);
        params.put("imei", imei);
        params.put("sm2pubkey", pubKeyBase64);
        return params;
    }
    
    public Result getPasswdFinal(JSONObject responseData){
        try {
            Result result = checkResponseData(responseData);
            if(!TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())){
                return result;
            }
            // "mdata" and "mdata2" must both be present, since getString throws otherwise, but
            // either may be empty, in which case its part of the result stays empty.
            String mdata = responseData.getString("mdata");
            
            //读取缓存的SM2私钥
            byte[] sessionKey = readCacheData("PC_PASSWD_DECODE_KEY");
            //解码mdata
            String fixedPasswd = "";
            if(!TextUtils.isEmpty(mdata)){
                byte[] fixedPasswdBytes = Base64.decode(mdata, Base64.NO_WRAP);
                fixedPasswdBytes = new SM2().decodeNative(fixedPasswdBytes, sessionKey);
                // The decrypted bytes become text through the platform default charset.
                fixedPasswd = new String(fixedPasswdBytes);
            }
            String mdata2 = responseData.getString("mdata2");
            String timelyPasswd = "";
            if(!TextUtils.isEmpty(mdata2)){
                byte[] timelyPasswdBytes = Base64.decode(mdata2, Base64.NO_WRAP);
                timelyPasswdBytes = new SM2().decodeNative(timelyPasswdBytes, sessionKey);
                timelyPasswd = new String(timelyPasswdBytes);
            }
            
            // The data holds the fixed and timely passwords joined by ':', for example "F:T"; with
            // only mdata2 non-empty it is ":T".
            return new Result(responseData.getString("resultcode"),fixedPasswd.concat(":").concat(timelyPasswd));
        }
        catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取密码失败:JSON异常", e);
            return new Result(Constants.LOCAL_ERROR_CODE_IE1008, responseData.toString());
        }
    }
    
    /**
     * 获取PushID
     * @param username 用户名
     * @param pushID 设备推送ID
     */
    public Map<String,String> getPushIDBegin(String username, String pushID){
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pushID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:参数不合法", new String[]{username,pushID});
            setLatestResult(new Result(Constants.LOCAL_ERROR_CODE_IE1013));
            return null;
        }
        Map<String,String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("pushid", pushID);
        params.put("imei", Util.extractUDID(IMSSdk.mContext));
        return params;
    }
    
    public Result getPushIDFinal(JSONObject responseData) {
        try {
            Result result = checkResponseData(responseData);
            if(!TextUtils.equals(Constants.LOCAL_ERROR_CODE_000000, result.getResultID())){
                return result;
            }
            // The reply field is read as "pushId", while the request sent "pushid"; a missing
            // field gives IE1008.
            String pushID = responseData.getString("pushId");
            return new Result(responseData.getString("resultcode"),pushID);
        }
        catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:JSON异常", e);
            return new Result(Constants.LOCAL_ERROR_CODE_IE1008, responseData.toString());
        }
    }

}
