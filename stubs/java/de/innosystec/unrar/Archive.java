/*
 * Stand-in for the old de.innosystec.unrar library, which no package registry serves here. It
 * keeps the members the app calls and hands the work on to junrar, which reads RAR archives,
 * password-protected ones included.
 */
package de.innosystec.unrar;

import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class Archive {
  private final com.github.junrar.Archive archive;

  /**
   * Opens the archive; the password may be null. The flag of the old API is not needed by junrar.
   */
  public Archive(File file, String password, boolean unused) throws RarException, IOException {
    try {
      archive = new com.github.junrar.Archive(file, password);
    } catch (com.github.junrar.exception.RarException e) {
      throw new RarException(e);
    }
  }

  public FileHeader nextFileHeader() {
    com.github.junrar.rarfile.FileHeader header = archive.nextFileHeader();
    return header == null ? null : new FileHeader(header);
  }

  public void extractFile(FileHeader header, OutputStream out) throws RarException {
    try {
      archive.extractFile(header.getHeader(), out);
    } catch (com.github.junrar.exception.RarException e) {
      throw new RarException(e);
    }
  }

  public void close() throws IOException {
    archive.close();
  }
}
