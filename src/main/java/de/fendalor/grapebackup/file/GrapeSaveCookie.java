/*
 * Save cookie handed out by GrapeBackupDataObject while it is modified; saving delegates to the
 * data object.
 */
package de.fendalor.grapebackup.file;

import org.openide.cookies.SaveCookie;

public class GrapeSaveCookie implements SaveCookie {
    private GrapeBackupDataObject dataObject;

    public GrapeSaveCookie(GrapeBackupDataObject dataObject) {
        this.dataObject = dataObject;
    }

    public void save() {
        dataObject.save();
    }
}
