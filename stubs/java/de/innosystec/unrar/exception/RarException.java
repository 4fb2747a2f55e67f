/*
 * Stand-in for the old de.innosystec.unrar library, which no package registry serves here: the
 * error it reports for an archive it cannot read.
 */
package de.innosystec.unrar.exception;

public class RarException extends Exception {
  private static final long serialVersionUID = 1L;

  public RarException(Throwable cause) {
    super(cause);
  }
}
