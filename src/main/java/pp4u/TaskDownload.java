/*
 * Downloads one file from the node named in an InfoKey on its own thread, started as soon as the
 * task is built. It connects with a five-second timeout, exchanges a TRANSFER ping and pong, and
 * opens the download path in append mode. It then resumes from the current file length, asking for
 * 2 MiB blocks until the key's size is reached. stop closes the socket, which also unblocks a
 * pending read, and isAlive reports whether the socket is still set.
 */
package pp4u;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import evdeza.Packet;
import evdeza.PacketGet;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketPut;

/**
 * ダウンロードタスク
 */
public class TaskDownload extends TaskAbstract implements Runnable {
  
  private Socket             socket = null;
  private ObjectInputStream  in     = null;
  private ObjectOutputStream out    = null;

  private InfoNode  gaddr = null;
  private InfoNode  paddr = null;
  private Thread    thread = null;
  private InfoKey   key   = null;
  /**
   * Written by the transfer thread and read by getStatus from other threads, hence volatile.
   */
  private volatile long  current = 0;
  private volatile long  length  = 0;
  static final int BLOCK_LENGTH = 2*1024*1024; //2Mbyte
  
  /**
   * Work begins immediately, so the key must be complete before construction.
   */
  public TaskDownload(InfoKey key) {
    this.key = key;
    thread = new Thread(this);
    thread.start();
  }
  
  /**
   * Closing the socket makes a blocked recv in run throw, which ends the transfer loop. Clearing
   * socket makes isAlive false.
   */
  @Override
  public void stop() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException iex) {
    } finally {
      socket = null;
      thread = null;
    }
  }
  
  @Override
  public void run() {
    FileOutputStream      fileStream = null;
    BufferedOutputStream  bufferedStream = null;
    
    try {
      String hostname = key.getNode().getHostname();
      int    port     = key.getNode().getPort();
      InetSocketAddress address = new InetSocketAddress(hostname, port);
      socket = new Socket();
      socket.connect(address, 5000); //5秒で接続タイムアウト
      this.out = new ObjectOutputStream(socket.getOutputStream());
      // The TRANSFER kind tells the peer this connection carries file blocks, not search traffic.
      PacketPing ping = new PacketPing(PacketPing.TRANSFER);
      send(ping);
      this.in  = new ObjectInputStream(socket.getInputStream());
      this.in.setObjectInputFilter(Packet.FILTER);
      PacketPong pong = (PacketPong)recv();
      
      String ghost = socket.getInetAddress().getHostAddress();
      int    gport = pong.getAddress().getPort();
      this.paddr  = pong.getAddress();
      this.gaddr  = new InfoNode(ghost, gport);
      
      File fs = new File(key.getDownloadPath());
      // Append mode plus the existing file length makes an interrupted download continue where it
      // stopped rather than restart.
      fileStream = new FileOutputStream(fs, true);
      bufferedStream = new BufferedOutputStream(fileStream);
      this.length = key.getSize();
      this.current = fs.length();
      
      // 既存ファイルの続きからブロック単位で取得して追記する
      while ((this.length - this.current) > 0) {
        PacketGet packetGet = new PacketGet(key, this.current, BLOCK_LENGTH);
        send(packetGet);
        PacketPut packetPut = (PacketPut)recv();
        // Writes only up to the key's size. For example, a 5 MiB file with 3 MiB already on disk
        // makes one request at offset 3 MiB and writes 2 MiB. From empty, the same file takes
        // blocks of 2, 2 and 1 MiB.
        int loaded = (int)Math.min((this.length - this.current), BLOCK_LENGTH);
        bufferedStream.write(packetPut.getBytes(), 0, loaded);
        this.current += loaded;
      }
    } catch (Exception ex) {
      AppMain.debug("# 受信タスクエラー");
      AppMain.debug("@ " + ex);
    } finally {
      try {
        if (bufferedStream != null) {
          bufferedStream.close();
        }
      } catch (IOException iex) {
      } finally {
        // Runs even after a failure, so the task always ends with its socket cleared and isAlive
        // false.
        stop();
      }
    }
  }
  
  private void send(Packet packet) throws IOException {
    out.writeObject(packet);
    out.reset();
  }

  private Packet recv() throws IOException, ClassNotFoundException {
    return (Packet)in.readObject();
  }
  
  @Override
  public boolean isAlive() {
    if (socket == null) {
      return false;
    }
    return true;
  }
  
  @Override
  public String getType() {
    return "受信タスク";
  }
  
  @Override
  public String getFilename() {
    if (key == null) {
      return null;
    }
    return key.getFilename();
  }
  
  @Override
  public InfoNode getNode() {
    if (key == null) {
      return null;
    }
    return key.getNode();
  }
  
  @Override
  public String getStatus() {
    // The percent is truncated. For example, 1,500,000 of 2,000,000 gives "75% @ 1500000/2000000".
    // When length is 0, the double division gives NaN, which casts to 0.
    int per = (int)(100.0 * current/length);
    return per + "% @ " + current + '/' + length;
  }
  
  @Override
  public boolean equals(Object obj) {
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    final TaskDownload other = (TaskDownload) obj;
    // Tasks are equal when their keys are equal, so one file from one node maps to one task.
    if (!this.key.equals(other.key)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }
}
