/*
 * Receives progress messages, such as those DirNode.copy sends while copying.
 */
package de.fendalor.safe;

public interface MessageListener {
    public void message(String message);
}
