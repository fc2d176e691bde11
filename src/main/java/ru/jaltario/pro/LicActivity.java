/*
 * The licence screen, which starts the module. It shows the message of Lic.evaluate with the
 * device code under it, and a field holding the saved key. «Активировать» sends a WEB key to
 * Lic.activateOnline on a background thread and any other key to Lic.activate. When evaluate asks
 * for a server check, Lic.recheck runs in the background and a message it returns is shown.
 */
package ru.jaltario.pro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Supplier;

/** Экран лицензии: состояние, код устройства, ввод ключа и кнопка «Активировать». */
public class LicActivity extends Activity {
    TextView info;
    EditText key;
    Button go;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        info = new TextView(this);
        key = new EditText(this);
        go = new Button(this);
        go.setText("Активировать");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(info); box.addView(key); box.addView(go);
        setContentView(box);

        Lic.Result r = Lic.evaluate(this);
        show(r.message);
        key.setText(Lic.storedKey(this));
        go.setOnClickListener(v -> activate(key.getText().toString()));
        if (r.needsCheck) background(() -> Lic.recheck(this));
    }

    /** WEB-ключ идёт на сервер (в фоне), остальные проверяются на месте. */
    private void activate(String k) {
        if (Lic.isWebKey(k)) background(() -> Lic.activateOnline(this, k).message);
        else show(Lic.activate(this, k).message);
    }

    /** Сеть — только в фоновом потоке; непустой ответ показываем в UI-потоке. */
    private void background(Supplier<String> job) {
        new Thread(() -> {
            String m = job.get();
            if (m != null) runOnUiThread(() -> show(m));
        }).start();
    }

    private void show(String message) { info.setText(message + "\nКод устройства: " + Lic.deviceId(this)); }
}
