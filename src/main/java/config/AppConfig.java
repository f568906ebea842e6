package config;

import android.content.Context;
import android.webkit.WebView;

/**
 * The chat library's shared state: set by VP53Manager, ChatSession and the socket, read everywhere.
 */
public final class AppConfig {
    public static Context context;
    /** The one chat WebView, created by ChatSession and moved into each chat screen. */
    public static WebView webView;
    /** Set when m_sdk.html has finished loading; scripts wait for it. */
    public static boolean pageLoaded;
    /** Logged in to the chat service. */
    public static boolean isLogin;
    /** The visitor id loginService was given, for a new login from the chat screen. */
    public static String loginInfo;
    public static String visitorId;
    public static String companyId;
    public static String appId;
    public static String appName;
    public static String sdkArg;
    public static String token;
    public static String pushType;
    /** The FileProvider authority: the package name plus ".fileprovider". */
    public static String authority;
    /** The chat service's HTTP address (login and long poll), from the manifest's kf53_server_url. */
    public static String serverUrl;
    /** The chat service's socket address, from the manifest's kf53_socket_url. */
    public static String socketUrl;
    public static boolean socketReady;

    private AppConfig() {
    }
}
