/*
 * Dumps a default Settings and checks that the text begins with the class name and a bracket,
 * lists the instance fields directory and bandwidth, and leaves out the static bundle.
 */
package de.fendalor.grapebackup.dump;

import de.fendalor.safe.Settings;

import java.io.StringWriter;

import org.junit.Test;

import static org.junit.Assert.*;

public class DumperTest {
    @Test
    public void settingsDumpTheirInstanceFieldsAndEnd() throws Exception {
        StringWriter w = new StringWriter();
        Dumper.dump(new Settings(), w);
        String dump = w.toString();
        assertTrue(dump, dump.startsWith("de.fendalor.safe.Settings["));
        assertTrue(dump, dump.contains("directory=") && dump.contains("bandwidth="));
        assertFalse(dump, dump.contains("bundle="));
    }
}
