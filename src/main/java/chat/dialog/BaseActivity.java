package chat.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.weblibrary.Bean.TitleTheme;
import com.example.weblibrary.Manager.ChatConfigManager;
import com.example.weblibrary.Manager.VP53Manager;

/**
 * 三个页面的基类：读取启动参数，按标题栏主题加载布局，设置标题栏，再绑定控件与监听。
 * The chat screen names the same steps differently (initIntent, getLayoutBlack, ...): the default
 * of each step here calls that second name, so a screen overrides whichever set it uses.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The title TextView (id tv_title) inside the toolbar, or null when the layout has none.
     */
    public TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        ChatConfigManager config = VP53Manager.getInstance().getChatConfigManager();
        if (config.titleTheme == TitleTheme.white) {
            setContentView(getWhiteLayoutId());
        } else {
            setContentView(getBlackLayoutId());
        }
        initToolbar(config);
        bindViews();
        bindListeners();
        initView();
    }

    private void initToolbar(ChatConfigManager config) {
        Toolbar toolbar = findViewById(getResources().getIdentifier("toolbar", "id", getPackageName()));
        if (config.statusBarColor != 0) {
            getWindow().setStatusBarColor(config.statusBarColor);
        }
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        titleView = toolbar.findViewById(getResources().getIdentifier("tv_title", "id", getPackageName()));
        if (titleView != null) {
            titleView.setText(getTitleText());
        }
        if (config.titleBackgroundColor != 0) {
            toolbar.setBackgroundColor(config.titleBackgroundColor);
        }
        // 阴影高度以 dp 配置
        toolbar.setElevation(config.titleElevationHeight * getResources().getDisplayMetrics().density);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The screen's own icon wins; without one the configured back image is used, and without
        // that the theme's up arrow stays.
        int iconId = getNavigationIconId();
        if (iconId == 0) {
            iconId = config.titleBackImage;
        }
        if (iconId != 0) {
            actionBar.setHomeAsUpIndicator(iconId);
        }
        if (!config.toolbarVisible) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void readIntentExtras() {
        initIntent();
    }

    public int getBlackLayoutId() {
        return getLayoutBlack();
    }

    public int getWhiteLayoutId() {
        return getLayoutWhite();
    }

    public String getTitleText() {
        return getChatTitle();
    }

    public int getNavigationIconId() {
        return getStyleId();
    }

    public void bindViews() {
        attachWebView();
    }

    public void bindListeners() {
        initCallback();
    }

    public void initView() {
        afterInit();
    }

    public void initIntent() {
    }

    public int getLayoutBlack() {
        return 0;
    }

    public int getLayoutWhite() {
        return 0;
    }

    public String getChatTitle() {
        return null;
    }

    public int getStyleId() {
        return 0;
    }

    public void attachWebView() {
    }

    public void initCallback() {
    }

    public void afterInit() {
    }

    /**
     * Called by the chat page's ChatChromeClient; the screen must answer filePathCallback.
     */
    public void openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    }
}
