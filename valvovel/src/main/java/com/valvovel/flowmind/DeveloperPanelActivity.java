package com.valvovel.flowmind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvovel.flowmind.ui.MainActivity;

/**
 * The developer panel (debug builds): hosts BindingPanel and runs its work on a background thread.
 */
public final class DeveloperPanelActivity extends Activity implements PanelHost {
    private BindingPanel panel;
    private TextView task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, rounded to the nearest pixel; at density 2.0 this is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        layout.setPadding(pad, pad, pad, pad);
        panel = new BindingPanel(this, this);
        panel.attach(layout);
        task = new TextView(this);
        layout.addView(task);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    /** Shows the label while the work runs, then its result or error; done follows a result only. */
    @Override
    public void runTask(String label, Work work, Runnable done) {
        task.setText(label + "…");
        // Each call starts its own thread. Results are posted back because views may be touched
        // only on the UI thread. When two tasks overlap, whichever finishes last sets the text.
        new Thread(() -> {
            try {
                String result = work.run();
                runOnUiThread(() -> ended(label + "：" + result, done));
            } catch (Exception failure) {
                String reason = failure.getMessage() == null
                        ? failure.toString() : failure.getMessage();
                runOnUiThread(() -> ended(label + "失败：" + reason, null));
            }
        }, "valvovel-panel").start();
    }

    private void ended(String text, Runnable done) {
        // A result that arrives after the activity is destroyed is dropped, and done is not run.
        if (isDestroyed()) {
            return;
        }
        task.setText(text);
        if (done != null) {
            done.run();
        }
    }

    /** A fresh task: the launcher activity is single-task, and only a new one opens the start route. */
    @Override
    public void bindingCompleted() {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BindingPanel sees every result first; false means the request was not one of its own.
        if (!panel.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
