/*
 * Wraps a native logging, debug-mode and notify-id library behind static Java methods. The first
 * use of any member runs the static block, which checks the package name, loads the native
 * library, ends the process with status 1 on failure, and then logs an init line. Each log wrapper
 * passes a level char ('I', 'E' or 'D') to SpecLog or SpecLogWithReqId. Those methods take the
 * file and line from the caller's stack frame and join the arguments with commas before calling
 * the native method.
 */
package com.tencent.wework;

/**
 * @brief
 * 
 * JNI接口，SpecSDK相关接口
 */
public final class SpecUtil {
	/// ----------------------Spec SDK规范要求返回值----------------------
    /// [常量].[获取SDK的版本]
    public static String GetSDKVersion() { return SDK_VERSION; }

    /// [常量].[获取SDK要求的标准包名]
    public static String GetExpectedPackageName() { return EXPECTED_PACKAGE_NAME; }

    /// --------------------SpecSDK日志相关接口---------------------------
    /// [JNI输出 Info 日志]
    public static void WWSpecLogInfo(String... args) { SpecLog('I', args); }

    /// [JNI输出 Error 日志]
    public static void WWSpecLogError(String... args) { SpecLog('E', args); }

    /// [JNI输出 Debug 日志]
    public static void WWSpecLogDebug(String... args) { SpecLog('D', args); }

    /// [JNI输出 Info 日志 携带ReqId]
    public static void WWSpecLogInfoWithReqId(String reqId, String... args) { SpecLogWithReqId(reqId, 'I', args); }

    /// [JNI输出 Error 日志 携带ReqId]
    public static void WWSpecLogErrorWithReqId(String reqId, String... args) { SpecLogWithReqId(reqId, 'E', args); }

    /// [JNI输出 Debug 日志 携带ReqId]
    public static void WWSpecLogDebugWithReqId(String reqId, String... args) { SpecLogWithReqId(reqId, 'D', args); }

    /**
     * Callers can reach this only after the static block has loaded the library, because class
     * initialisation runs before any static method.
     */
    public static native void SpecLogNative(char logLevel, String fileName, int lineNum, String message);

    public static native void SpecLogNativeWithReqId(String reqId, char logLevel, String fileName, int lineNum, String message);

    public static void SpecLog(char logLevel, String... args) {
        // Frame 0 is getStackTrace, 1 is SpecLog and 2 is the WWSpecLog* wrapper, so frame 3 is
        // the code that called the wrapper. A direct call to SpecLog therefore reports its
        // caller's caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        // With args ("a", "b\nc") and "\n" as the platform separator, the message becomes "a,b c".
        // Only the exact platform separator string is replaced.
        SpecLogNative(logLevel, caller.getFileName(), caller.getLineNumber(), String.join(",", args).replace(SpecUtil.LINE_SEPERATOR, " "));
    }

    public static void SpecLogWithReqId(String reqId, char logLevel, String... args) {
        // Uses the same frame-3 rule as SpecLog, so it must also be reached through one wrapper
        // such as WWSpecLogInfoWithReqId.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        SpecLogNativeWithReqId(reqId, logLevel, caller.getFileName(), caller.getLineNumber(), String.join(",", args).replace(SpecUtil.LINE_SEPERATOR, " "));
    }

    //----------------------开启JNI调试模式接口----------------------
    /// [JNI接口 开启调试模式]
    public static boolean SpecOpenDebugMode(String debugToken, String accessToken) {
        return SpecOpenDebugModeNative(debugToken, accessToken);
    }

    private static native boolean SpecOpenDebugModeNative(String debugToken, String accessToken);


    //----------------------JNI生成NotifyId----------------------
    /// [JNI接口 生成NotifyId 仅做演示]
    public static String GenerateNotifyId() {
        return GenerateNotifyIdNative();
    }

    private static native String GenerateNotifyIdNative();


    private static final String SDK_VERSION = "1.4.0";

    private static final String EXPECTED_PACKAGE_NAME = "com.tencent.wework";

    /**
     * Static fields and blocks initialise in textual order, and this value is not a compile-time
     * constant. It has to stay above the static block, because the block's WWSpecLogInfo call
     * reads it.
     */
    private static final String LINE_SEPERATOR = System.getProperty("line.separator");

    static {
        //校验包名
        String packageName = SpecUtil.class.getPackage().getName();
        // System.exit stops the whole JVM, not just this class's initialisation.
        if (!EXPECTED_PACKAGE_NAME.equals(packageName)) {
            System.out.println("SpecUtil class must be in package com.tencent.wework");
            System.exit(1);
        }
        //加载so文件
        try {
            // The name is mapped to the platform file name, for example libWeWorkSpecSDK.so on
            // Linux. UnsatisfiedLinkError is an Error rather than an Exception, so it needs its
            // own catch.
            System.loadLibrary("WeWorkSpecSDK");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("libWeWorkSpecSDK.so not found in java.library.path");
            e.printStackTrace();
            System.exit(1);
        } catch (Exception e) {
            System.out.println("unexpected exception: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        //验证日志
        WWSpecLogInfo("SDK init done", "packageName=" + packageName, "SDK_VERSION=" + SDK_VERSION);
    }
}
