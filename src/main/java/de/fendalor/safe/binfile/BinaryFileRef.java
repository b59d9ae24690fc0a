package de.fendalor.safe.binfile;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import lombok.SneakyThrows;

/**
 * Every BinaryFileObject is managed by a wrapper object - BinaryFileRef.
 * BinaryFileRef holds the offset of the object's data in the file and
 * {<br>either the object itself, while it is modified and not yet persisted,
 * <br>or <b>SoftReference</b> to the object, which is re-read from the file when cleared.
 * 
 *
 */
public final class BinaryFileRef<T extends BinaryFileObject> {
  private BinaryFile file;
  /**
   * A strong object while unwritten or modified, a SoftReference after a write or read, and null
   * once persist() finds the soft reference cleared.
   */
  private Object /*SoftReference | BinaryFileObject*/ target;
  private BinaryFileObject[] dependents;
  private Class<T> objectClass;
  private boolean modified;
  private long offset;
    
  BinaryFileRef(BinaryFile file, T obj) {
    this.file = file;
    // -1 means the object has never been written.
    offset = -1;
    objectClass = (Class<T>) obj.getClass();
    this.target = obj;
  }

  public BinaryFileRef(BinaryFileObject anyObject, long offset, Class<T> clazz) {
    this(anyObject.getFile(), offset, clazz);
    register(anyObject);
  }

  public BinaryFileRef(BinaryFileRef anyRef, long offset, Class<T> clazz) {
    this(anyRef.getFile(), offset, clazz);
    register(anyRef.getObj());
  }
  
  public BinaryFileRef(BinaryFile file, long offset, Class<T> clazz) {
    assert file!=null;
    assert clazz!=null;
    // -1 is reserved for "not yet written", so a stored reference must carry a real offset.
    assert offset != -1 : "offset == -1";
    this.file = file;
    this.offset = offset;
    this.objectClass = clazz;
  }

  /**
   * Saves the object referenced by this ref into the file.
   * After saving this, the object can be garbage collected immediately.
   * 
   * If there is already an offset of the entity, do nothing, if the entity is not modified, 
   * since it is already saved to the file.
   */
  @SneakyThrows
  public final void persist() {
    BinaryFileObject obj = null;
      if (target instanceof BinaryFileObject) {
        obj = (BinaryFileObject) target;
      }
      else if (target instanceof SoftReference) {
        obj = (BinaryFileObject) ((SoftReference) target).get();
        if (obj == null) {
          // Cleared means the image on disk is current; getObj() reloads it from the offset.
          target = null;
        }
      }

      // Images are only appended, never overwritten, so each write of a modified object gives it a
      // new offset.
      if (obj !=null && (offset == -1 || obj.isModified())) {
        // Runs before the free offset is read, since persisting referenced objects moves the free
        // offset.
        obj.prePersist();
        
        long newOffset = file.getFreeOffset();
        file.getFile().seek(newOffset);
        obj.write();
        // Only a complete image moves the offset and downgrades the object to a soft reference, so
        // it can be collected; after a failed write the object stays held and the old offset stays.
        offset = newOffset;
        target = new SoftReference(obj);
        // The free offset now points just past the bytes write() produced.
        file.setFreeOffset(file.getFilePointer());
        // Dependents store this object's offset, which just changed, so they must be written
        // again.
        notifyDependents();
        modified=false;
      }
  }

  /**
   * If offset of the entity is not set, it is returned as -1
   * @return
   */
  public final long getOffset() {
    return offset;
  }

  /**
   * Registers an object that is notified as modified whenever this reference changes.
   * @param dep
   */
  public final void register(BinaryFileObject dep) {
    // Each call grows the array by one; duplicates are kept and notified once per registration.
    if (dependents == null) {
      dependents = new BinaryFileObject[1];
      dependents[0] = dep;
    }
    else {
      BinaryFileObject[] nd = new BinaryFileObject[dependents.length+1];
      System.arraycopy(dependents, 0, nd, 0, dependents.length);
      nd[nd.length-1] = dep;
      dependents = nd;
    }
  }

  @SneakyThrows
  public final T getObj() {
    BinaryFileObject obj = null;
    if (target instanceof BinaryFileObject) {
      obj = (BinaryFileObject)target;
    }
    else if (target instanceof SoftReference) {
      obj = (BinaryFileObject)((SoftReference)target).get();
      if (obj == null) {
        // The soft reference was cleared: rebuild the object from its image.
        obj = instantiate();
        // With offset -1 there is no image, and read() starts at the current file pointer.
        if (offset != -1) {
          file.getFile().seek(offset);
        }
        obj.read();

        target = new SoftReference(obj);
      }
    }
    else {
      // A null target is reloaded the same way.
      obj = instantiate();
      if (offset != -1) {
        file.getFile().seek(offset);
      }
      obj.read();
      target = new SoftReference(obj);      
    }
    return (T) obj;
  }

  /**
   * Creates a new instance of class <code>clazz</code>. 
   * Fails if clazz has no public constructor taking a BinaryFile.
   * 
   * @return
   */
  private T instantiate() throws IOException {
    Constructor constructor = null;
    BinaryFileObject instance;
    
    try {
      // getConstructor finds only public constructors, so the class needs a public (BinaryFile)
      // constructor.
      constructor = objectClass.getConstructor(new Class[] {BinaryFile.class}); 
      instance = (BinaryFileObject)constructor.newInstance(new Object[] { file });
      // Replaces the reference made by the constructor, keeping this reference and the object
      // paired.
      instance.setReference(this);
      return (T) instance;
    } catch (NoSuchMethodException e) {
      // Only the message is kept; the original exception is not chained.
      throw new IOException( e.getMessage() ); 
    } catch (InvocationTargetException e) {
      throw new IOException( e.getMessage() );
    } catch (InstantiationException e) {
      throw new IOException( e.getMessage() );
    } catch (IllegalAccessException e) {
      throw new IOException( e.getMessage() );
    } 
  }

  public final String toString() {
    return super.toString() + " " + (target==null?"null":target.toString());
  }

  final void markModified(BinaryFileObject o) {
    modified = true;
    // Holds the object strongly so the unsaved change is not lost if the soft reference is
    // cleared.
    target = o;
    notifyDependents();    
  }

  private void notifyDependents() {
    if (dependents != null) {
      for (int i = 0; i < dependents.length; ++i) {
        dependents[i].modified();
      }
    }
  }

  public final BinaryFile getFile() {
    return file;
  }

  public final boolean isModified() {
    return modified;
  }

  public final BinaryFileRef<T> copy(BinaryFile f) throws IOException {
    // Loads the object if needed; the result belongs to the other file.
    return getObj().copy(f).getReference();
  }
}
