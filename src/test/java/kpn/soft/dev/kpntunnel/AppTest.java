package kpn.soft.dev.kpntunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.*;
import android.view.ViewGroup;
import android.widget.TextView;
import kpn.soft.dev.kpntunnel.util.*;
import kpn.soft.dev.kpntunnel.views.BrandLogView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // starts MainActivity; gives the texts of its start button and of its log window
    private String[] start() {
        var layout = (ViewGroup) ((ViewGroup) Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        return new String[] {((TextView) layout.getChildAt(0)).getText() + "", ((TextView) ((ViewGroup) layout.getChildAt(2)).getChildAt(0)).getText() + ""};
    }

    @Test
    public void startShowsLogHeaderAndStartButton() {
        new BrandLogView(Robolectric.setupActivity(MainActivity.class)).resetLog();
        String header = "+ BRAND VPN +\r\nVersion: TOKEN-VERSION (Build TOKEN-BUILD)\r\nBRAND VPN Developers\r\n\r\n";
        assertArrayEquals(new String[] {"Start", header}, start());
        for (int i = 0; i < 500; i++)
            Logger.log("tag", "entry " + i);
        String text = start()[1];
        assertTrue(text.length() < 5000 && text.matches(header.replace("+", "\\+").replace("(", "\\(").replace(")", "\\)") + "(tag: entry \\d+\r\n\r\n)+"));
        assertTrue(text.endsWith("entry 499\r\n\r\n"));
        new BrandLogView(Robolectric.setupActivity(MainActivity.class)).resetLog();
        assertEquals(header, start()[1]);
    }

    @Test
    public void settingsScreenSetsWhatAppReads() {
        PreferenceScreen screen = Robolectric.setupActivity(SettingsActivity.class).getPreferenceScreen();
        assertEquals(20, screen.getPreferenceCount());
        ((EditTextPreference) screen.findPreference("socks_port")).setText("2222");
        ((CheckBoxPreference) screen.findPreference("vpn_service")).setChecked(true);
        assertTrue(App.getSocksPort() == 2222 && App.isVpnServiceEnabled() && App.getSshPort() == 22 && App.getPortForwarding().isEmpty());
    }

    @Test
    public void passwordCipherDecryptsOnlyWithItsKey() throws Exception {
        String encrypted = new PasswordCipher("key").encrypt("secret");
        assertEquals("secret", new PasswordCipher("key").decrypt(encrypted));
        assertThrows(javax.crypto.BadPaddingException.class, () -> new PasswordCipher("other").decrypt(encrypted));
    }
}
