/*
 * Turns each java.util.logging record into one line of JSON. The line carries a local timestamp,
 * device and app details read through IMSSdk.mContext, an optional user identity, record metadata,
 * unformatted parameters and the stack trace of any attached throwable. appendISO8601 and
 * appendTwoDigits build the timestamp text, and format assembles everything else. IMSSdk.mContext
 * must be set before any record is formatted, since format reads it on every call.
 */
package cn.com.brivotia.mobile.android.log;

import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatter extends Formatter {
    /**
     * Pads values below 10 with a leading zero, so 7 becomes 07 while 12 stays 12.
     */
    private void appendTwoDigits(StringBuilder sb, int value) {
        if (value < 10) {
            sb.append('0');
        }

        sb.append(value);
    }

    /**
     * Writes YYYY-MM-DDTHH:MM:SS in the device's default time zone with no offset or fraction; 1
     * is added to the month because Calendar months start at 0.
     */
    private void appendISO8601(StringBuilder sb, long millis) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        sb.append(calendar.get(Calendar.YEAR));
        sb.append('-');
        this.appendTwoDigits(sb, calendar.get(Calendar.MONTH) + 1);
        sb.append('-');
        this.appendTwoDigits(sb, calendar.get(Calendar.DAY_OF_MONTH));
        sb.append('T');
        this.appendTwoDigits(sb, calendar.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        this.appendTwoDigits(sb, calendar.get(Calendar.MINUTE));
        sb.append(':');
        this.appendTwoDigits(sb, calendar.get(Calendar.SECOND));
    }

    public String format(LogRecord record) {
        JSONObject jsonObject = new JSONObject();

        try {
            StringBuilder buf = new StringBuilder();
            this.appendISO8601(buf, record.getMillis());
            jsonObject.put("date", buf.toString());
            jsonObject.put("millis", record.getMillis());
            JSONObject device = new JSONObject();
            device.put("identifier", Util.extractUDID(IMSSdk.mContext));
            device.put("brand", Build.BRAND);
            device.put("model", Build.MODEL);
            device.put("network_type", Util.getNetWorkType(IMSSdk.mContext));
            device.put("platform", "Android");
            device.put("sys_version", Build.VERSION.SDK_INT);
            jsonObject.put("device", device);
            JSONObject app = new JSONObject();
            PackageManager packageManager = IMSSdk.mContext.getPackageManager();
            String appPackageName = IMSSdk.mContext.getPackageName();
            app.put("app_version", packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES).versionName);
            app.put("packageName", appPackageName);
            app.put("sdk_version", "3.0.0.3");
            app.put("core_sdk_version", IMSSdk.version());
            jsonObject.put("app", app);
            String userName = null;
            Object[] parameters = record.getParameters();
            if (parameters != null && parameters.length > 0) {
                for(int index = 0; index < parameters.length; ++index) {
                    Object p = parameters[index];
                    // A parameter such as userName:u1 sets the user block. split takes the text
                    // between the first and second colon, so userName:a:b yields a. Any string
                    // starting with userName qualifies, and when several match, the last one's
                    // block is kept.
                    if (p instanceof String && ((String)p).startsWith("userName")) {
                        String[] split = ((String)p).split(":");
                        if (split.length >= 2) {
                            userName = split[1];
                            JSONObject identity = new JSONObject();
                            identity.put("user_name", userName);
                            CertManager certManager = new CertManager(IMSSdk.mContext);
                            // A CertManager is created for each matching parameter and asked for
                            // field 0 of that user's certificate, which is stored as cert_dn.
                            String certDN = certManager.getCertField(userName, 0);
                            identity.put("cert_dn", certDN);
                            jsonObject.put("user", identity);
                        }
                    }
                }
            }

            jsonObject.put("sequence", record.getSequenceNumber());
            String name = record.getLoggerName();
            if (name != null) {
                jsonObject.put("mLogger", record.getLoggerName());
            }

            jsonObject.put("level", record.getLevel().toString());
            if (record.getSourceClassName() != null) {
                jsonObject.put("class", record.getSourceClassName());
            }

            if (record.getSourceMethodName() != null) {
                jsonObject.put("method", record.getSourceMethodName());
            }

            jsonObject.put("thread", record.getThreadID());
            if (record.getMessage() != null) {
                // formatMessage localizes through the record's bundle and fills numbered
                // placeholders from the parameters.
                jsonObject.put("message", this.formatMessage(record));
            }

            ResourceBundle bundle = record.getResourceBundle();
            if (bundle != null) {
                try {
                    // A message that is not a bundle key throws and is ignored, so key and catalog
                    // appear only for bundle-backed messages.
                    if (bundle.getString(record.getMessage()) != null) {
                        jsonObject.put("key", record.getMessage());
                        jsonObject.put("catalog", record.getResourceBundleName());
                    }
                } catch (Exception ignored) {
                }
            }

            Object[] params = record.getParameters();
            // Parameters are listed as param_0, param_1 and so on only when the message has no
            // brace, since otherwise formatMessage has already substituted them.
            if (params != null && params.length != 0 && record.getMessage().indexOf("{") == -1) {
                for(int i = 0; i < params.length; ++i) {
                    jsonObject.put("param_" + i, String.valueOf(params[i]));
                }
            }

            // The throwable's toString replaces any message set above. Each frame i adds class_i
            // and method_i, plus line_i when the line number is non-negative.
            if (record.getThrown() != null) {
                Throwable thrown = record.getThrown();
                jsonObject.put("message", thrown.toString());

                for(int frame = 0; frame < thrown.getStackTrace().length; ++frame) {
                    StackTraceElement element = thrown.getStackTrace()[frame];
                    jsonObject.put("class_" + frame, element.getClassName());
                    jsonObject.put("method_" + frame, element.getMethodName());
                    if (element.getLineNumber() >= 0) {
                        jsonObject.put("line_" + frame, element.getLineNumber());
                    }
                }
            }

            StringBuilder logBuilder = new StringBuilder();
            // The trailing newline keeps each record on its own line in the handler's output.
            logBuilder.append(jsonObject.toString()).append("\n");
            return logBuilder.toString();
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
