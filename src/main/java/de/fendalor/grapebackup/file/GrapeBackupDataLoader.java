/*
 * Registers the .gbp extension under the text/x-grapebackup MIME type. For each file of that type
 * it creates a GrapeBackupDataObject, whose node and cookies handle opening and saving.
 */
package de.fendalor.grapebackup.file;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

/**
 * The leading # makes the display name a key in the package's resource bundle.
 */
@MIMEResolver.ExtensionRegistration(displayName = "#GrapeBackupResolver", mimeType = GrapeBackupDataLoader.REQUIRED_MIME, extension = "gbp", position = 1000)
public class GrapeBackupDataLoader extends UniFileLoader {

    public static final String REQUIRED_MIME = "text/x-grapebackup";
    private static final long serialVersionUID = 1L;

    public GrapeBackupDataLoader() {
        super("de.fendalor.grapebackup.file.GrapeBackupDataObject");
    }

    protected String defaultDisplayName() {
        return NbBundle.getMessage(GrapeBackupDataLoader.class, "LBL_GrapeBackup_loader_name");
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Makes the loader accept files that the registration above resolves to this MIME type.
        getExtensions().addMimeType(REQUIRED_MIME);
    }

    protected MultiDataObject createMultiObject(FileObject primaryFile) throws DataObjectExistsException, IOException {
        return new GrapeBackupDataObject(primaryFile, this);
    }

    protected String actionsContext() {
        // Context actions for these files are looked up under this folder, i.e.
        // Loaders/text/x-grapebackup/Actions.
        return "Loaders/" + REQUIRED_MIME + "/Actions";
    }

}
