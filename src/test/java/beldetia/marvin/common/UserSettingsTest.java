package beldetia.marvin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserSettingsTest {
    @TempDir
    Path home;
    private String oldHome;

    @BeforeEach
    void setHome() {
        oldHome = System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void defaultsWithoutFile() {
        UserSettings s = new UserSettings();
        s.tryToLoad();
        assertEquals("mrv", s.getDefaultSaveFormat());
        String myTemplates = new File(home.toFile(), ".beldetia/mytemplates.mrv").getPath();
        assertEquals("|My Templates|" + myTemplates, s.getMyTemplatesValue());
        assertEquals("\"My Templates\" \"" + myTemplates + "\"", UserSettings.getDefaultMyTemplatesValue());
    }

    @Test
    void putIsSavedAndReloaded() throws Exception {
        UserSettings first = new UserSettings();
        first.put(UserSettings.getMyTemplatesKey(), "|Mine|/tmp/mine.mrv");
        first.put("saveGUIPropertiesInMRV", "true");
        assertTrue(new File(home.toFile(), ".beldetia/marvin.ini").isFile());

        UserSettings other = new UserSettings();
        other.tryToLoadTemplates();
        assertEquals("|Mine|/tmp/mine.mrv", other.getMyTemplatesValue());
        assertEquals(false, other.getSaveGUIPropertiesInMRV());
        other.tryToLoad();
        assertEquals(true, other.getSaveGUIPropertiesInMRV());
    }
}
