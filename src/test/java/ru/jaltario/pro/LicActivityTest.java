/*
 * Test of the start: LicActivity under Robolectric shows the licence state and the device code,
 * and its button sends offline keys to Lic.activate and WEB keys to Lic.activateOnline.
 */
package ru.jaltario.pro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicActivityTest {
    @Test public void screenShowsStateAndActivatesKeys() throws Exception {
        LicActivity a = Robolectric.buildActivity(LicActivity.class).setup().get();
        String code = Lic.deviceId(a);
        assertTrue(shows(a, "Приложение не активировано.") && shows(a, code));

        a.key.setText("");
        a.go.performClick();
        assertTrue(shows(a, "Введите ключ активации.") && shows(a, code));

        a.key.setText(LicTest.forged(code + "|4102444800"));
        a.go.performClick();
        assertTrue(shows(a, LicTest.SIGNATURE));

        a.info.setText("");
        a.key.setText(LicTest.webKey());
        a.go.performClick();
        assertFalse(shows(a, LicTest.SIGNATURE));                          // ответ придёт из фона
        for (int i = 0; i < 500 && !shows(a, LicTest.SIGNATURE); i++) {   // фоновый поток, затем главный цикл
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shows(a, LicTest.SIGNATURE));
    }

    private static boolean shows(LicActivity a, String text) { return a.info.getText().toString().contains(text); }
}
