package mytype.mycom.mygroup;

import com.alibaba.fastjson2.JSON;
import com.tencent.wework.SpecUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class CommonUtils {
    /// -----------------------通用方法接口-------------------------------
    /// [通用方法 返回模板]
    public static String getErrorResponse(String errMsg) {
        // Frame 0 is getStackTrace and 1 is this method, so frame 2 is the method that called
        // getErrorResponse: the reported file and line are where the error was raised.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        // Unlike SpecLog, this passes errMsg to the native log without replacing line separators.
        SpecUtil.SpecLogNative('E', caller.getFileName(), caller.getLineNumber(), errMsg);
        // For example: {"errcode":710660,"errmsg":"DemoCallProgramHandler.java,154,unknown
        // abilityId: x"}. The errmsg is written as a JSON string, so quotes in errMsg are escaped.
        return String.format(ERROR_RESPONSE_FORMAT, DEMO_INTERNAL_ERRORCODE,
                JSON.toJSONString(caller.getFileName() + "," + caller.getLineNumber() + "," + errMsg));
    }

    public static void displayJvmCharsetConfig() {
        StringBuffer sb = new StringBuffer();
        sb.append("Default Charset: " + Charset.defaultCharset())
                .append(", System Charset: " + System.getProperty("file.encoding"))
                .append(", Default Charset in Use: " + (new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding()))
                .append(", Default OS Charset: " + System.getProperty("sun.jnu.encoding"))
                .append(", Default Locale Charset: " + Charset.defaultCharset());
        SpecUtil.WWSpecLogInfo(sb.toString());
    }

    private static final int DEMO_INTERNAL_ERRORCODE = 710660;

    private static final String ERROR_RESPONSE_FORMAT = "{\"errcode\":%d,\"errmsg\":%s}";

    private CommonUtils() {}
}
