/*
 * Collects two kinds of chat look settings. The bar fields are public and are read directly by the
 * screens. The page settings build up in a JSONObject that apply() freezes into a string.
 * sendPageConfig posts that string through VP53Manager.sendScript with code 16. Setters chain, and
 * a page setter called after apply() takes effect only at the next apply().
 */
package com.example.weblibrary.Manager;

import com.example.weblibrary.Bean.TitleTheme;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.util.Logger;

/**
 * The chat look. The bar's settings are read by the chat screens; apply() keeps the page's settings
 * and hands them to the chat page (chatConfig), again each time loginService has made the page.
 */
public final class ChatConfigManager {
    /**
     * Zero means the status bar color is left alone.
     */
    public int statusBarColor;
    public boolean toolbarVisible = true;
    /**
     * A drawable id for the back icon, used only when the screen has no icon of its own; zero
     * means none.
     */
    public int titleBackImage;
    public int titleBackgroundColor;
    public TitleTheme titleTheme = TitleTheme.black;
    /**
     * Given in dp; the screens multiply it by the display density.
     */
    public int titleElevationHeight;

    /**
     * Page settings collected so far; each key holds only its latest value.
     */
    private final JSONObject page = new JSONObject();
    /**
     * Null until apply() is first called, so sendPageConfig sends nothing before then.
     */
    private String applied;

    /**
     * Package-private, so outside code reaches it only through VP53Manager.getChatConfigManager.
     */
    ChatConfigManager() {
    }

    public ChatConfigManager setStatusBarColor(int value) {
        statusBarColor = value;
        return this;
    }

    public ChatConfigManager setToolbarVisible(boolean value) {
        toolbarVisible = value;
        return this;
    }

    public ChatConfigManager setTitleBackImage(int value) {
        titleBackImage = value;
        return this;
    }

    public ChatConfigManager setTitleBackgroundColor(int value) {
        titleBackgroundColor = value;
        return this;
    }

    public ChatConfigManager setTitleTheme(TitleTheme value) {
        titleTheme = value;
        return this;
    }

    public ChatConfigManager setTitleElevationHeight(int value) {
        titleElevationHeight = value;
        return this;
    }

    public ChatConfigManager setSystemTipsBackgroundColor(int value) {
        // Masking to 24 bits drops the alpha byte: 0x80336699 gives "#336699".
        return put("systemTipsBackgroundColor", String.format("#%06X", value & 0xFFFFFF));
    }

    public ChatConfigManager setSystemTipsTextColor(int value) {
        return put("systemTipsTextColor", String.format("#%06X", value & 0xFFFFFF));
    }

    public ChatConfigManager setRightChatBubbleBackgroundColor(int value) {
        return put("rightChatBubbleBackgroundColor", String.format("#%06X", value & 0xFFFFFF));
    }

    public ChatConfigManager setRightChatTextColor(int value) {
        return put("rightChatTextColor", String.format("#%06X", value & 0xFFFFFF));
    }

    public ChatConfigManager setRightChatBubbleRadius(double value) {
        // org.json rejects NaN and infinite doubles; put logs that and leaves the key unset.
        return put("rightChatBubbleRadius", value);
    }

    public ChatConfigManager setLeftChatBubbleBackgroundColor(int value) {
        return put("leftChatBubbleBackgroundColor", String.format("#%06X", value & 0xFFFFFF));
    }

    public ChatConfigManager setLeftChatTextColor(int value) {
        return put("leftChatTextColor", String.format("#%06X", value & 0xFFFFFF));
    }

    public ChatConfigManager setLeftChatBubbleRadius(double value) {
        return put("leftChatBubbleRadius", value);
    }

    public ChatConfigManager setRefreshingHeaderText(String value) {
        return put("refreshingHeaderText", value);
    }

    public ChatConfigManager setRefreshingNoMoreHeaderText(String value) {
        return put("refreshingNoMoreHeaderText", value);
    }

    public ChatConfigManager setWelcomeText(String value) {
        return put("welcomeText", value);
    }

    public ChatConfigManager setShowTimeInterval(int value) {
        return put("showTimeInterval", value);
    }

    public ChatConfigManager setRefreshingHeaderTextColor(int value) {
        return put("refreshingHeaderTextColor", String.format("#%06X", value & 0xFFFFFF));
    }

    public void apply() {
        // Freezes the current page settings; settings changed later are not sent until the next
        // apply().
        applied = page.toString();
        sendPageConfig();
    }

    /**
     * Does nothing before apply(); the page drops it while no chat page exists.
     */
    void sendPageConfig() {
        if (applied != null) {
            // Posts the frozen string to the JsBridge handler with code 16.
            VP53Manager.sendScript(16, applied);
        }
    }

    private ChatConfigManager put(String key, Object value) {
        try {
            // For string setters, a null value removes the key instead of storing null.
            page.put(key, value);
        } catch (JSONException e) {
            Logger.e(e.getLocalizedMessage());
        }
        return this;
    }
}
