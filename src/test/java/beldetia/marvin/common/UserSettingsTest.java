/*
 * Points user.home at a temporary directory for each test and restores it afterwards, so
 * UserSettings reads a marvin.ini written there under .beldetia instead of the real home.
 */
package beldetia.marvin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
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
        // setProperty returns the previous value, which restoreHome puts back.
        oldHome = System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void theUsersSettingsFileIsRead() throws Exception {
        Files.writeString(Files.createDirectories(home.resolve(".beldetia")).resolve("marvin.ini"),
                "copyOpts=text,emf\ncopyFormat=smiles\n");
        UserSettings s = new UserSettings();
        s.tryToLoad();
        assertEquals("text,emf", s.getCopyOpts());
        assertEquals("smiles", s.getCopyFormat());
    }
}
