package de.fendalor.safe.binfile;

import java.io.IOException;

/**
 * Simple file that can store string.
 *
 */
public class StringBFO extends BinaryFileObject {
  private String data;
  
  public StringBFO(BinaryFile f) {
    super(f);
    // Stays empty until read() fills it from the file.
    data = "";
  }

  /**
   * Constructs a new StringBFO from String <code>data</code> in file <code>f</code>.
   * 
   * @param f file to write data to
   * @param data String to write
   */
  public StringBFO(BinaryFile f, String data) {
    super(f);
    this.data = data;
  }

  public void write() throws IOException {
    // writeUTF writes a 2-byte length and modified UTF-8, so the encoded form is limited to 65535
    // bytes.
    getFile().getFile().writeUTF(data);
  }
  
  public void read() throws IOException {
    data = getFile().getFile().readUTF();
  }

  public String getData() {
    return data;
  }
  
  public void setData(String data) {
    this.data = data;
    // Flags the object so the next persist() appends a new image.
    modified();
  }
  
  public String toString() {
    return super.toString() + " " + data;
  }

  public BinaryFileObject copy(BinaryFile f) {
    return new StringBFO(f, data);
  }
}
