/*
 * Holds a node address as a host name and a port, written as host:port by toString and read back
 * by the string constructor. equals and hashCode use both parts, so the same host and port match
 * in list lookups and contains checks.
 */
package pp4u;

import java.io.Serializable;

/**
 * ノード(ホスト名とポート)用Class
 * 
 * 文字列では "host:port" の形で表す。
 */
public class InfoNode implements Serializable {

  private String hostname;
  private int    port;

  public InfoNode(String hostname, int port) {
    this.hostname = hostname;
    this.port     = port;
  }

  /**
   * toString() の "host:port" 形式から作る。
   * 
   * @exception IllegalArgumentException 形式が違う
   */
  public InfoNode(String line) {
    int colon = line.lastIndexOf(':');
    // Splits at the last colon, so "::1:7400" gives host ::1. A position of -1 (no colon) or 0
    // (empty host) is rejected, while a bad port throws NumberFormatException from parseInt.
    if (colon < 1) {
      throw new IllegalArgumentException("host:port ではありません <" + line + ">");
    }
    this.hostname = line.substring(0, colon);
    this.port     = Integer.parseInt(line.substring(colon + 1));
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return hostname + ":" + port;
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    final InfoNode other = (InfoNode) obj;
    return hostname.equals(other.hostname) && port == other.port;
  }

  @Override
  public int hashCode() {
    return 97 * hostname.hashCode() + port;
  }
}
