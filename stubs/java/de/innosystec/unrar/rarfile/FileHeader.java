/*
 * Stand-in for the old de.innosystec.unrar library, which no package registry serves here: one
 * entry of a RAR archive, read by junrar.
 */
package de.innosystec.unrar.rarfile;

public class FileHeader {
  private final com.github.junrar.rarfile.FileHeader header;

  public FileHeader(com.github.junrar.rarfile.FileHeader header) {
    this.header = header;
  }

  public com.github.junrar.rarfile.FileHeader getHeader() {
    return header;
  }

  public boolean isDirectory() {
    return header.isDirectory();
  }

  public String getFileNameW() {
    return header.getFileNameW();
  }

  public String getFileNameString() {
    return header.getFileNameString();
  }
}
