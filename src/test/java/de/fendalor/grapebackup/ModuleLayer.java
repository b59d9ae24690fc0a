package de.fendalor.grapebackup;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.jar.Manifest;

import org.openide.filesystems.Repository;

/**
 * Test helper: adds the layer that the module's manifest names to the system filesystem, as the
 * module system does when it enables the module.
 */
public class ModuleLayer extends Repository.LayerProvider {
    static Manifest manifest() throws Exception {
        URL classes = Installer.class.getProtectionDomain().getCodeSource().getLocation();
        try (InputStream is = new URL(classes, "META-INF/MANIFEST.MF").openStream()) {
            return new Manifest(is);
        }
    }

    @Override
    protected void registerLayers(Collection<? super URL> context) {
        try {
            context.add(Installer.class.getClassLoader().getResource(manifest().getMainAttributes().getValue("OpenIDE-Module-Layer")));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
