/*
 * Describes a shared file for search: its name, size, modification time, owning node and a SHA-1
 * hex digest of its contents. Keys are Serializable so they can travel inside search result
 * packets. They are matched against query words by substring. Upload and download paths reduce the
 * name to its last component under the configured folders. Identity is the name, digest and node
 * together.
 */
package pp4u;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Objects;

import velroza.ManageConfigure;

/**
 * Key用Class
 */
public class InfoKey implements Serializable {

  private String        filename;
  /**
   * Stays null when the file cannot be read, because getDigest returns null on any failure.
   */
  private String        digest; //SHA-1
  private long          modified;
  private long          size;
  private InfoNode      node;
  /**
   * True for keys built from local files. LinkSearch sets it to false for keys that arrive in
   * search results.
   */
  private boolean       isLocalKey = true;
  
  /**
   * A path that is not a regular file returns at once and leaves every field unset. Exceptions are
   * swallowed, so fields assigned before a failure keep their values.
   */
  public InfoKey(File file) {
    if (!file.isFile()) {
      return;
    }
    
    try {
      this.filename = file.getName();
      this.size     = file.length();
      this.modified = file.lastModified();
      this.node     = AppMain.getLocalhost();
      this.digest   = getDigest(file);
    } catch (Exception ex) {
    }
  }
  
  public String getUploadPath() {
    // 相手から来た名前でも、フォルダの外を指さないように名前の部分だけ使う
    return ManageConfigure.getInstance().getUpload() + File.separator + new File(filename).getName();
  }
  
  public String getDownloadPath() {
    // Uses the same last-component rule as getUploadPath, so a received name cannot place the
    // download outside the download folder.
    return ManageConfigure.getInstance().getDownload() + File.separator + new File(filename).getName();
  }
  
  public boolean matches(String word) {
    // A plain case-sensitive substring test on the file name.
    if (filename.indexOf(word) == -1) {
      return false;
    }
    return true;
  }
  
  public boolean matches(String[] words) {
    /*--
     * 検索条件
     * 1. 単語を全て含む
     * 2. 先頭文字が'-'の場合はその単語を含まない
     */
    for (String word:words) {
      // For example, with name "song_live.mp3", the words ["song", "-live"] give false: "song" is
      // present, but "live" is present and excluded. An empty word array gives true.
      boolean exclude = word.charAt(0) == '-';
      String  term    = exclude ? word.substring(1) : word;
      if (filename.indexOf(term) == -1) {
        if (!exclude) {
          return false;
        }
      } else {
        if (exclude) {
          return false;
        }
      }
    }
    return true;
  }
  
  private static final String getDigest(File file) {
    FileInputStream in = null;
    MessageDigest   sha = null;

    try {
      in = new FileInputStream(file);
      sha = MessageDigest.getInstance("SHA-1");
      // Streams the file in 64 KiB chunks so large files are never held in memory whole.
      byte[] buff = new byte[65536];
      int len = in.read(buff);

      // read returns -1 at end of stream, which ends the loop.
      while (len > 0) {
        sha.update(buff, 0, len);
        len = in.read(buff);
      }
    } catch (Exception ex) {
      return null; // 読めないファイルに途中までのダイジェストは付けない
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException iex) {
      }
    }

    // A 20-byte SHA-1 result becomes 40 lowercase hex characters.
    return toHexString(sha.digest());
  }
  
  private static String toHexString(byte[] bytes) {
    StringBuffer buff = new StringBuffer();
    
    for(byte b:bytes) {
      // For a byte argument, Formatter adds 256 to negative values, so each byte gives exactly two
      // digits. For example, -1 becomes "ff".
      buff.append(String.format("%1$02x", b));
    }
    
    return buff.toString();
  }
  
  public boolean isLocalKey() {
    return isLocalKey;
  }
  
  public void setLocalKey(boolean isLocalKey) {
    this.isLocalKey = isLocalKey;
  }
  
  public String getFilename() {
    return filename;
  }
  
  public long getSize() {
    return size;
  }
  
  public String getDigest() {
    return digest;
  }
  
  public long getModified() {
    return modified;
  }
  
  public InfoNode getNode() {
    return node;
  }
  
  public void setNode(InfoNode node) {
    this.node = node;
  }

  @Override
  public boolean equals(Object obj) {
    // Two keys are equal when filename, digest and node all match. Size, modified time and
    // isLocalKey are ignored, so the same file held by two nodes gives two distinct keys.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    final InfoKey other = (InfoKey) obj;
    if (!this.filename.equals(other.filename)) {
      return false;
    }
    if (!Objects.equals(this.digest, other.digest)) {
      return false;
    }
    if (!this.node.equals(other.node)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, which keeps the two consistent for
    // hash-based collections.
    int hash = 3;
    hash = 97 * hash + this.filename.hashCode();
    hash = 97 * hash + Objects.hashCode(this.digest);
    hash = 97 * hash + this.node.hashCode();
    return hash;
  }
}
