package de.fendalor.safe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest {
    @Test
    public void unreadableSettingsNameTheFile() {
        try {
            Settings.read(new ByteArrayInputStream("directory=/tmp\nformat=zip\n".getBytes()), "/somewhere/p.gbp");
            fail("settings without a backup file and with a bad format are read");
        } catch (IOException ex) {
            assertEquals("Cannot read the settings file /somewhere/p.gbp.", ex.getMessage());
        }
    }
}
