/*
 * Builds a non-cancelable dialog from a JSON argument object with a title, up to two content texts
 * and up to two buttons, each of them optional. Taps are reported through the JS callback as an
 * object whose only key is "event". Style values have defaults, and an unparseable color or size
 * falls back to black or to 16. The close icon always dismisses the dialog. Each button's "close"
 * flag decides both whether it dismisses and whether the callback stays alive for later taps.
 */
package io.jf.stp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.jf.stp.util.JsonHelper;
import io.jf.stp.util.Util;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 自定义弹窗
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, JSONObject args, UniJSCallback callback) {
        super(context);

        // 设置布局
        setContentView(R.layout.dialog_custom);

        // 无法取消
        setCancelable(false);

        // 设置透明背景
        Window window = getWindow();
        // A missing or zero width becomes 84% of the screen; for example, 1080 pixels gives (int)
        // 907.2 = 907.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置宽度
            int width = args.getIntValue("width");
            // 默认84%屏幕宽度
            width = width == 0 ? (int) (context.getResources().getDisplayMetrics().widthPixels * 84.0 / 100.0) : width;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView dialogTitle = findViewById(R.id.dialogTitle);
        TextView dialogContent = findViewById(R.id.dialogContent);
        TextView dialogContent2 = findViewById(R.id.dialogContent2);
        Button dialogButton1 = findViewById(R.id.dialogButton1);
        Button dialogButton2 = findViewById(R.id.dialogButton2);

        // The close icon ends the exchange with a plain invoke, so the callback is not kept alive
        // after it.
        findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();
            if (callback != null) {
                callback.invoke(genCallBackObj("close"));
            }
        });

        dialogTitle.setText(JsonHelper.getString(args, "title", ""));

        // A plain string is wrapped as {"text": ...} so both forms share the styling below. Any
        // other type leaves the layout's text untouched.
        Object content = args.get("content");
        JSONObject contentObj = null;
        if (content instanceof String) {
            contentObj = new JSONObject();
            contentObj.put("text", content);
        } else if (content instanceof JSONObject) {
            contentObj = (JSONObject) content;
        }
        if (contentObj != null) {
            dialogContent.setText(JsonHelper.getString(contentObj, "text", ""));
            dialogContent.setTextColor(parseColor(JsonHelper.getString(contentObj, "textColor", "#ffaddbff")));
            dialogContent.setTextSize(getSafeFloat(JsonHelper.getString(contentObj, "textSize", "16")));
            // The default is a fully transparent color. Only an explicit empty string skips the
            // rounded background; the padding of 10 is in raw pixels.
            String background = JsonHelper.getString(contentObj, "background", "#00000000");
            if (!background.isEmpty()) {
                View view = (View) dialogContent.getParent();
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(parseColor(background));
                gradientDrawable.setCornerRadius(Util.dpToPx(8));
                view.setBackground(gradientDrawable);
                view.setPadding(10,10,10,10);
            }
        }

        Object content2 = args.get("content2");
        JSONObject content2Obj = null;
        if (content2 instanceof String) {
            content2Obj = new JSONObject();
            content2Obj.put("text", content2);
        } else if (content2 instanceof JSONObject) {
            content2Obj = (JSONObject) content2;
        }
        // The second text is made visible only when content2 is given.
        if (content2Obj != null) {
            dialogContent2.setVisibility(View.VISIBLE);
            dialogContent2.setText(JsonHelper.getString(content2Obj, "text", ""));
            dialogContent2.setTextColor(parseColor(JsonHelper.getString(content2Obj, "textColor", "#fffd7753")));
            dialogContent2.setTextSize(getSafeFloat(JsonHelper.getString(content2Obj, "textSize", "12")));
        }

        JSONObject button = args.getJSONObject("button");
        if (button != null) {
            dialogButton1.setVisibility(View.VISIBLE);
            dialogButton1.setText(JsonHelper.getString(button, "text", "确定"));
            String style = JsonHelper.getString(button, "style", "1");
            // Only styles "2" and "3" replace button1's background, so "1" or any other value
            // keeps the layout's own background; button2 instead sets dialog_btn_1 for "1". Style
            // "3" also widens the button to 267 dp.
            if (style.equals("2")) {
                dialogButton1.setBackground(context.getDrawable(R.mipmap.dialog_btn_2));
            } else if (style.equals("3")) {
                dialogButton1.setBackground(context.getDrawable(R.mipmap.dialog_btn_3));
                ViewGroup.LayoutParams layoutParams = dialogButton1.getLayoutParams();
                layoutParams.width = (int) Util.dpToPx(267);
                dialogButton1.setLayoutParams(layoutParams);
            }
            // Any value other than "0" closes the dialog. With "close":"0", a tap leaves the
            // dialog open and keeps the callback alive for repeated taps.
            boolean close = !"0".equals(JsonHelper.getString(button, "close", "1"));
            dialogButton1.setOnClickListener(v -> {
                if (close) {
                    dismiss();
                }
                if (callback != null) {
                    answer(callback, close, "btn1");
                }
            });
        }

        JSONObject button2 = args.getJSONObject("button2");
        if (button2 != null) {
            dialogButton2.setVisibility(View.VISIBLE);
            dialogButton2.setText(JsonHelper.getString(button2, "text", "取消"));
            String style = JsonHelper.getString(button2, "style", "1");
            switch (style) {
                case "1":
                    dialogButton2.setBackground(context.getDrawable(R.mipmap.dialog_btn_1));
                    break;
                case "2":
                    dialogButton2.setBackground(context.getDrawable(R.mipmap.dialog_btn_2));
                    break;
                case "3":
                    // Style "3" removes the left margin and widens the button to 267 dp, which
                    // relies on the layout giving this button margin parameters. An unknown style
                    // leaves the layout's background.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dialogButton2.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    layoutParams.width = (int) Util.dpToPx(267);
                    dialogButton2.setLayoutParams(layoutParams);
                    dialogButton2.setBackground(context.getDrawable(R.mipmap.dialog_btn_3));
                    break;
            }
            boolean close = !"0".equals(JsonHelper.getString(button2, "close", "1"));
            dialogButton2.setOnClickListener(v -> {
                if (close) {
                    dismiss();
                }
                if (callback != null) {
                    answer(callback, close, "btn2");
                }
            });
        }
    }

    /**
     * A missing '#' is added, so "ff0000" parses like "#ff0000". Text that Color.parseColor
     * rejects becomes black.
     */
    private int parseColor(String color) {
        try {
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * Falls back to 16 whatever the caller's default was; for example, "abc" for content2 gives
     * 16, not 12.
     */
    private float getSafeFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return 16;
        }
    }

    /**
     * A button that closes the dialog answers once. One that keeps it open keeps the callback for
     * later taps.
     */
    private void answer(UniJSCallback callback, boolean close, String event) {
        if (close) {
            callback.invoke(genCallBackObj(event));
        } else {
            callback.invokeAndKeepAlive(genCallBackObj(event));
        }
    }

    private Object genCallBackObj(String event) {
        JSONObject object = new JSONObject();
        object.put("event", event);
        return object;
    }
}
