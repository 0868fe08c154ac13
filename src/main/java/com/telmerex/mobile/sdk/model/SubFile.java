package com.telmerex.mobile.sdk.model;

/**
 * Class that identifies a Sub File on the LC File System.
 * <p>
 *  The class consists of a <b>FileName file</b>.
 *  <p>
 */
public final class SubFile {
  private FileName file;

  /**
   * file may be null. toString then prints "Unknown", two null files are equal, and hashCode uses
   * 0.
   */
  public SubFile(FileName fileName) { this.file = fileName; }

  public FileName getFile() { return this.file; }

  @Override
  public String toString() {
    String temp = "Unknown";
    if (this.file != null) {
      temp = this.file.toString();
    }

    return "SDK Sub File with id  " + temp;
  }

  /** Object comparison based on the following fields:
      <ul>
      <li>Embedded field: {@link #file}</li>
      </ul>
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    SubFile that = (SubFile) obj;

    // Equality delegates to FileName.equals, which compares the project id and the file id
    // content.
    return !(this.file != null ? !this.file.equals(that.file) : that.file != null);
  }

  @Override
  public int hashCode() {
    int result = 419;
    result = 31 * result + (this.file != null ? this.file.hashCode() : 0);
    return result;
  }


}
