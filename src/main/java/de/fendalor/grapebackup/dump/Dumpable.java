/*
 * Lets an object write its own text form, which Dumper uses instead of reflection.
 */
package de.fendalor.grapebackup.dump;

import java.io.Writer;

public interface Dumpable {
    public void dump(Writer w);
}
