/*
 * Serves one file to a peer that asked for it. The constructor answers the peer's Ping with a
 * Pong, reads a Get naming the key, start offset and block length, then starts a thread. run()
 * reads the file from that offset and sends each block as a Put carrying the new offset, waiting
 * for a Get after each one as acknowledgement. The transfer ends when the peer closes the stream
 * or on any error, after which the file and socket are closed and isAlive turns false. Two uploads
 * count as equal when their keys are equal.
 */
package pp4u;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import evdeza.Packet;
import evdeza.PacketGet;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketPut;

/**
 * 送信タスククラス。
 * 
 */
public class TaskUpload extends TaskAbstract implements Runnable {

    private Socket socket = null;
    private ObjectInputStream in = null;
    private ObjectOutputStream out = null;
    private InfoNode gaddr = null;
    private InfoNode paddr = null;
    private volatile Thread thread = null;
    private InfoKey key = null;
    private long current = 0;
    private long length = 0;
    private int blockLength;

    /**
     * リクエスト受理
     * 
     * @param socs ソケット
     * @param in ストリーム
     * @param ping Pingパケット
     * @exception Exception 受理失敗
     */
    public TaskUpload(Socket socs, ObjectInputStream in, PacketPing ping) throws Exception {
	this.socket = socs;
	this.in = in;
	
	try {
	    this.out = new ObjectOutputStream(socs.getOutputStream());
	    
	    // Pong
	    PacketPong pong = new PacketPong(PacketPong.OK);
	    send(pong);
	    
	    // リモートノード情報
	    String ghost = socs.getInetAddress().getHostAddress();
	    int gport = ping.getAddress().getPort();
	    
	    gaddr = new InfoNode(ghost, gport);
	    paddr = pong.getAddress();
	    
	    // リクエスト情報
	    PacketGet get = (PacketGet) recv();
	    key = get.getKey();
	    length = key.getSize();
	    current = get.getIndex();
	    // ブロック長は受信側の 2Mbyte まで(相手の言う長さのまま確保しない)
	    blockLength = Math.max(0, Math.min(get.getLength(), TaskDownload.BLOCK_LENGTH));
	    
	    thread = new Thread(this);
	    thread.start();
	    
	} catch (Exception ex) {
	    stop();
	    throw ex;
	}
    }

    /*
     * (Non Java-doc)
     * @see pp4u.TaskAbstract#stop()
     */
    public void stop() {
	// Clearing thread makes isAlive report false; stop runs both on setup failure and at the end
	// of run().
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

    /**
     * 送信処理
     */
    public void run() {
	FileInputStream fst = null;
	BufferedInputStream ist = null;
	// One buffer is reused for every block; see send for why that needs the stream reset.
	byte[] bs = new byte[blockLength];
	try {
	    
	    File file = new File(key.getUploadPath());
	    fst = new FileInputStream(file);
	    ist = new BufferedInputStream(fst);
	    // Moves to the requested offset so a transfer can resume partway through the file.
	    ist.skip(current);
	    while (socket.isConnected()) {
		
		// The last block is shorter: with length 5,000,000, current 4,194,304 and a block of
		// 2,097,152, len is 805,696.
		int len = (int) Math.min(length - current, blockLength);
		// Fewer bytes than the key's recorded size promises means the file shrank since it was
		// scanned.
		if (ist.readNBytes(bs, 0, len) < len) {
		    throw new IOException("ファイルが短い <" + file + ">");
		}
		
		// current is advanced first, so each Put carries the offset just past its block.
		current += len;
		PacketPut put = new PacketPut(key, current, bs);
		send(put);
		
		// 確認のみ
		PacketGet get = (PacketGet) recv();
		
	    }
	} catch (EOFException eex) {
	    // 送信完了
	} catch (Exception ex) {
	    AppMain.debug("# 送信タスクエラー");
	    AppMain.debug("@ " + ex);
	} finally {
	    try {
		if (ist != null) {
		    ist.close();
		}
	    } catch (IOException iex) {
	    } finally {
		stop();
	    }
	}
    }

    /**
     * 送信する。
     * 
     * @param pac 送信パケット
     * @exception IOException 送信エラー
     */
    private void send(Packet pac) throws IOException {
	out.writeObject(pac);
	// Without reset the reused buffer would be written as a back-reference, and the peer would get
	// the first block's bytes again each time.
	out.reset();
    }

    /**
     * 受信する。
     * 
     * @return 受信パケット
     * @exception IOException 受信エラー
     * @exception ClassNotFoundException 復元エラー
     */
    private Packet recv() throws IOException, ClassNotFoundException {
	return (Packet) in.readObject();
    }

    /*
     * (Non Java-doc)
     * @see pp4u.TaskAbstract#isAlive()
     */
    public boolean isAlive() {
	if (thread == null) {
	    return false;
	}
	return true;
    }

    /*
     * (Non Java-doc)
     * @see pp4u.TaskAbstract#getType()
     */
    public String getType() {
	return "送信タスク";
    }

    /*
     * (Non Java-doc)
     * @see pp4u.TaskAbstract#getFilename()
     */
    public String getFilename() {
	if (key == null) {
	    return null;
	}
	return key.getFilename();
    }

    /*
     * (Non Java-doc)
     * @see pp4u.TaskAbstract#getNode()
     */
    public InfoNode getNode() {
	return gaddr;
    }

    /*
     * (Non Java-doc)
     * @see pp4u.TaskAbstract#getStatus()
     */
    public String getStatus() {
	// Example: 1,048,576 of 4,194,304 gives 25; with length 0 the division yields NaN, which casts
	// to 0.
	int per = (int) (100.0 * current / length);
	return per + "% @ " + current + "/" + length;
    }

    /*
     * (non-Javadoc)
     * @see pp4u.TaskAbstract#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
	if (obj == null || getClass() != obj.getClass()) {
	    return false;
	}

	TaskUpload other = (TaskUpload) obj;

	if (!key.equals(other.key)) {
	    return false;
	}

	return true;
    }

    /*
     * (non-Javadoc)
     * @see pp4u.TaskAbstract#hashCode()
     */
    public int hashCode() {
	return key.hashCode();
    }

}
