package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallShowsConfiguredTechnicianAndWritesDefaults() {
        MainActivity main = AppHost.startMain(null).get();

        assertEquals("Konfigurationsmonteur", ((TextView) main.findViewById(R.id.textMonteur)).getText().toString());
        assertTrue(new File(main.getExternalFilesDir(null), "KonfigurationDataTab.txt").exists());
        assertEquals("Standard-20", main.Konfiguration.get("Betriebsart"));
    }
}
