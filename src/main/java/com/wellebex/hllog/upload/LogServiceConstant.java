/*
 * Negative error codes, each paired with a message string, matching the int-and-string shape of
 * LogServiceCallback.onError. Upload and file problems use -100 to -102, missing parameters -50,
 * setup problems -10 and -11.
 */
package com.wellebex.hllog.upload;

public class LogServiceConstant {

    public static final int ERROR_CODE_UPLOAD_FAIL = -100;
    public static final String ERROR_CODE_UPLOAD_FAIL_MSG = "上传日志失败";

    public static final int ERROR_CODE_NO_FILE = -101;
    public static final String ERROR_CODE_NO_FILE_MSG = "没有符合条件的数据";

    public static final int ERROR_CODE_NO_TASK = -102;
    public static final String ERROR_CODE_NO_TASK_MSG = "没有日志拉取任务";


    public static final int ERROR_CODE_PARAMS_LOSE = -50;
    /**
     * Contains a %s placeholder to be filled, for example with String.format, with the missing
     * parameter's name.
     */
    public static final String ERROR_CODE_PARAMS_LOSE_MSG = "参数缺失【%s】";

    public static final int ERROR_CODE_NOT_INIT = -10;
    public static final String ERROR_CODE_NOT_INIT_MSG = "日志组件未初始化";


    public static final int ERROR_CODE_UN_KNOW = -11;
    public static final String ERROR_CODE_UN_KNOW_MSG = "内部错误";

}
