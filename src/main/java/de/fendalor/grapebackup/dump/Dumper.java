/*
 * Writes a text form of any object to a Writer. A null value becomes "null" and a Dumpable writes
 * itself. Anything else is written as its class name followed by its non-static declared fields as
 * name=value pairs in brackets, with each value dumped recursively.
 */
package de.fendalor.grapebackup.dump;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Dumper {
    private Dumper() {        
    }
    
    public static void dump(Object value, Writer w) throws IOException {
        if (value == null) {
            w.write("null");
            return;
        }
        
        if (value instanceof Dumpable) {
            ((Dumpable)value).dump(w);
            return;
        }
        
        Class cls = value.getClass();
        w.write(cls.getName());
        w.write("[");
        // Only fields declared by the value's own class are listed; inherited fields are left out.
        Field[] fields = cls.getDeclaredFields();
        boolean first = true;
        for (int i=0; i<fields.length; i++) {
            // Static fields belong to no instance, and a constant such as Integer.MIN_VALUE holds
            // its own class again, so following them would never end.
            if (Modifier.isStatic(fields[i].getModifiers()))
                continue;
            // The separator goes before every field after the first, so none trails.
            if (!first)
                w.write(", ");
            first = false;
            w.write(fields[i].getName());
            w.write("=");
            // A field that Field.get refuses shows that exception's message as its value.
            try {
                dump(fields[i].get(value),w);
            } catch (IllegalArgumentException ex) {
                w.write(ex.getMessage());
            } catch (IOException ex) {
                w.write(ex.getMessage());
            } catch (IllegalAccessException ex) {
                w.write(ex.getMessage());
            }
        }
        w.write("]");
        
    }
}
