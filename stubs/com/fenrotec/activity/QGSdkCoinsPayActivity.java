// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: its page asking for
// the coin-pay password. OK keeps the password for the current channel user in prefs file "pay"
// as "<password>&&<epoch millis>" (what PDUtils.coinsPay reads and checks for age), then returns
// RESULT_OK; Cancel or back returns RESULT_CANCELED.
package com.fenrotec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotec.QGManager;
import com.fenrotec.utils.SharedPreferencesUtils;

public class QGSdkCoinsPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView prompt = new TextView(this);
        prompt.setText("Enter your coin pay password");
        root.addView(prompt);

        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(password);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = password.getText().toString();
                if (pwd.isEmpty()) {
                    password.setError("Enter the password");
                    return;
                }
                SharedPreferencesUtils.saveValueToXML(QGSdkCoinsPayActivity.this, "pay", QGManager.getUID(),
                        pwd + "&&" + System.currentTimeMillis());
                setResult(RESULT_OK);
                finish();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }
}
