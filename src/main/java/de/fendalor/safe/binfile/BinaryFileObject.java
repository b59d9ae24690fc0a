package de.fendalor.safe.binfile;

import java.io.IOException;

/**
 * An object that is to save it's state in BinaryFile extends this class. 
 * After the object is modified, it should be notified that there is a
 * modified version that resides in memory, not on disk. 
 * <br>When the object is persisted, it takes
 * the current image of the object and makes a representation of the object in
 * file.
 * 
 */
public abstract class BinaryFileObject<T extends BinaryFileObject> {
  /**
   * Each object is paired with exactly one reference that holds its offset and state.
   */
  private BinaryFileRef reference;

  public BinaryFileObject(BinaryFile file) {
    assert file!=null;
    // A new object starts with offset -1 (never written) and is held strongly by its reference
    // until persisted.
    reference = new BinaryFileRef(file, this);
  }

  /**
   * Notifies the reference that its entity has been modified (and has been
   * referenced from there). If the whole object had not replaced the image of 
   * object, there would be no need to update the reference object, as other
   * objects referencing the entity still have reference to the object, and thus
   * reference to the most recent update of the entity.
   */
  protected void modified() {
    // Makes the reference hold this object strongly again, so the change survives until persist(),
    // and marks every dependent as modified too.
    reference.markModified(this);
  }
  
  /**
   * Flushes changes to the file if the object was modified or was never written.
   * Objects that do not modify their state (read-only objects)
   * are written only once.
   *
   */
  public final void persist() {
    getReference().persist();
  }
  
  /**
   * This method is called before object is written to the file. 
   * Should be overriden to perform special operations such as saving
   * objects that are referenced by this object.
   */
  public void prePersist() {
  }
  
  /**
   * This method should write object representation to the current RandomAccessFile pointer.
   * 
   * @throws IOException
   */
  public abstract void write() throws IOException;

  /**
   * This method should read object representation from the current RandomAccessFile pointer,
   * and update this object state.
   * @throws IOException
   */
  public abstract void read() throws IOException;  

  /**
   * BinaryFile getter method.
   *  
   * @return file
   */
  public final BinaryFile getFile() {
    return reference.getFile();
  }
  
  /**
   * Returns true if the object's representation in memory differs from the one in file,
   * and therefore the entity needs flushing.
   * 
   * @return
   */
  public final boolean isModified() {
    return getReference().isModified();
  }
  
  /**
   * Used to make a copy of the object in other file.
   * This method can be overriden by subclasses to instantiate correct object class.
   * The default implementation does not support copying.
   * 
   * @param f BinaryFile to copy reference to.
   * @return
   */
  public T copy(BinaryFile f) throws IOException {
    // InternalError is an Error, so callers catching IOException will not see it.
    throw new InternalError("Operation not supported");
  }
  
  /**
   * Getter for reference.
   * @return
   */
  public final BinaryFileRef getReference() {
    return reference;
  }

  /**
   * Setter method for reference
   * @param binaryFileRef
   */
  final void setReference(BinaryFileRef binaryFileRef) {
    // Used when an object is rebuilt from the file, so it shares the reference that located it
    // instead of the fresh one its constructor made.
    reference = binaryFileRef;
  }  
}
