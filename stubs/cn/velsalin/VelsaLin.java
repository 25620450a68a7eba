package cn.velsalin;

/**
 * Stand-in for the VelsaLin payment SDK's settings (the real SDK and its billing server can't be had):
 * keeps what init gives it, for BCPay to read.
 */
public class VelsaLin {

    static boolean sandbox;

    static String appId;

    static String appSecret;

    public static void setSandbox(boolean sandbox) {
        VelsaLin.sandbox = sandbox;
    }

    public static void setAppIdAndSecret(String appId, String appSecret) {
        VelsaLin.appId = appId;
        VelsaLin.appSecret = appSecret;
    }
}
