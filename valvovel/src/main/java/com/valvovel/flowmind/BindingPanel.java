/*
 * Builds the binding controls into a given LinearLayout and accepts a code either from a scan,
 * delivered through onActivityResult, or from typed text. Either path ends in bind, which runs
 * BindingFlow as a host task, saves the binding and marks the identity bound. attach must run
 * before a scan result arrives, because it creates the text field that onActivityResult focuses.
 * show ignores calls made before the status label exists.
 */
package com.valvovel.flowmind;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Surfaces the shared binding core for this shell. */
final class BindingPanel {

    /**
     * Lets onActivityResult claim only its own scan result and return false for every other
     * request code.
     */
    static final int REQUEST_SCAN = 42;

    private final Activity activity;
    private final PanelHost host;
    /**
     * Read once per panel and shared by the flow, the resolver and the dev fallback lookup.
     */
    private final EntryConfig entry = EntryConfig.fromBuild();
    private EditText textCode;
    private TextView state;

    BindingPanel(Activity activity, PanelHost host) {
        this.activity = activity;
        this.host = host;
    }

    void attach(LinearLayout panel) {
        panel.addView(label("绑定手机", 16));
        panel.addView(label("在电脑上登录 VALVOVEL，打开“绑定手机”页面，再用这里扫描页面上的二维码。"
                + "不需要在手机上登录账号。扫不了时，输入页面上二维码下方的文字码。", 13));
        // The scan button appears only when a scanner is available; text entry is always offered.
        if (Capabilities.scanAvailable()) {
            Button scan = button("扫码绑定");
            scan.setOnClickListener(view ->
                    Capabilities.startScan(activity, REQUEST_SCAN));
            panel.addView(scan);
        }
        textCode = new EditText(activity);
        textCode.setHint("文字码，例如 CN-ABCD-EFGH-7");
        textCode.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        panel.addView(textCode);
        Button text = button("用文字码绑定");
        text.setOnClickListener(view -> submitText());
        panel.addView(text);
        // Non-dev builds whose entry is still a placeholder warn up front, though the inputs
        // remain usable.
        state = label(entry.dev || !entry.isPlaceholder()
                        ? "尚未开始绑定。"
                        : "此版本尚未配置正式入口域名，暂时无法绑定。",
                14);
        state.setTextColor(0xFF444444);
        panel.addView(state);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN) {
            return false;
        }
        // The scanned code is taken whatever the result code; binding starts only when the result
        // is OK and a code exists, and otherwise focus moves to the text field as the fallback.
        BindingCode code = Capabilities.takeScanned();
        if (resultCode == Activity.RESULT_OK && code != null) {
            bind(code);
        } else {
            show(Capabilities.scanFailure(data));
            textCode.requestFocus();
        }
        return true;
    }

    private void submitText() {
        String raw = textCode.getText().toString();
        // Cleared before parsing, so rejected input is not left in the field for editing.
        textCode.setText("");
        try {
            bind(BindingCode.parseText(raw));
        } catch (BindingCode.Rejected rejected) {
            show(rejected.getMessage());
        }
    }

    private void bind(BindingCode code) {
        show("正在绑定…");
        host.runTask("绑定手机", () -> {
            DeviceIdentity identity = DeviceIdentity.loadOrCreate(activity);
            // The resolver and the poster each get their own HttpJson instance.
            BindingFlow flow = new BindingFlow(entry,
                    new RegionResolver(entry, new HttpJson()), new HttpJson());
            BindingFlow.Result result;
            try {
                result = flow.bind(code,
                        identity.publicKeyBase64(), "valvovel-android/0.2.1-alpha.15",
                        savedDevServiceUrl(), Build.MODEL,
                        Build.VERSION.RELEASE);
            } catch (BindingFlow.Failure failure) {
                // The message is shown on the UI thread, then the Failure is rethrown so the host
                // task ends as failed.
                activity.runOnUiThread(() -> show(failure.getMessage()));
                throw failure;
            }
            // The binding is saved before the identity is marked bound, and both happen only after
            // the flow succeeded.
            ConnectionConfig.saveBinding(activity, result.region,
                    result.deviceId, result.deviceToken);
            identity.markBound(activity, Build.MODEL);
            activity.runOnUiThread(() -> show("绑定成功。请回到电脑上的页面核对设备名称“"
                    + Build.MODEL + "”。"));
            return "绑定成功，正在建立通道";
        }, host::bindingCompleted);
    }

    /**
     * Only dev builds supply a saved service URL as the NOT_CONFIGURED fallback; a load error
     * yields empty, which makes locate reject.
     */
    private String savedDevServiceUrl() {
        if (!entry.dev) {
            return "";
        }
        try {
            return ConnectionConfig.load(activity).serviceUrl;
        } catch (Exception ignored) {
            return "";
        }
    }

    private void show(String text) {
        if (state != null) {
            state.setText(text);
        }
    }

    private Button button(String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        return button;
    }

    private TextView label(String text, int size) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(size);
        // Converts 8 dp to pixels with rounding, e.g. density 2.75 gives 22 + 0.5, truncated to
        // 22.
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density + 0.5f);
        label.setPadding(0, pad, 0, pad);
        return label;
    }
}
