/*
 * Accepts incoming connections on the local node's port and routes each one by the PacketPing it
 * sends first. Search pings become TaskLink entries in ThreadLinks, transfer pings become
 * TaskUpload entries in ManageTasks, and anything else is closed. start binds the socket and
 * launches the accept thread; stop only closes the socket, which makes accept throw and ends that
 * thread.
 */
package velroza;

import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import pp4u.AppMain;
import pp4u.InfoNode;
import pp4u.TaskLink;
import pp4u.TaskUpload;

import evdeza.Packet;
import evdeza.PacketPing;

/*******************************************************************************
 * リスナーを管理する。
 ******************************************************************************/
public class ManageListener implements Runnable{

	private static ManageListener instance = null;
	private volatile ServerSocket listener = null;
	private volatile Thread thread = null;

	private ManageListener(){

	}
	public static synchronized ManageListener getInstance(){
		if(instance == null){
			instance = new ManageListener();
		}
		return instance;
	}

	public synchronized void start() throws Exception{
		InfoNode localhost = AppMain.getLocalhost();
		try{
			listener = new ServerSocket();
			listener.bind(new InetSocketAddress(localhost.getPort()));
			thread = new Thread(this);
			thread.start();

			AppMain.debug("O 待ち受け開始 <" + localhost.getPort() + ">");

		}catch (Exception ex){
			AppMain.debug("X 待ち受け失敗 <" + localhost.getPort() + ">");
			AppMain.debug("@ " + ex);
			// A socket that was opened but failed to bind or start is closed before the exception
			// goes back to the caller.
			this.stop();
			throw ex;
		}
	}

	public synchronized void stop(){
		try{
			if(listener != null) listener.close();
		}catch(Exception ex){
		}
	}

	public void run(){
		try{
			while(!listener.isClosed()){
				Socket socket = listener.accept();
				callbacks(socket);
			}

		}catch (Exception ex){
		}finally {
			// すぐ再開されていれば、新しいリスナーはそのまま
			synchronized(this){
				// A start that ran after stop has already replaced thread, so only the thread that
				// still owns the fields clears them.
				if(thread == Thread.currentThread()){
					thread = null;
					listener = null;
				}
			}
			AppMain.debug("O 待ち受け停止");
		}
	}

	private void callbacks(Socket socket){
		ObjectInputStream in;
		PacketPing ping;

		try{
			in = new ObjectInputStream(socket.getInputStream());
			in.setObjectInputFilter(Packet.FILTER);
			// The first object is read on the accept thread, so the next connection waits until it
			// arrives; a cast failure or read error closes the socket.
			ping = (PacketPing)in.readObject();

			if(ping.getType() == PacketPing.SEARCH){
				ThreadLinks manager = ThreadLinks.getInstance();
				TaskLink node = new TaskLink(socket, in, ping);
				manager.add(node);

			}else if(ping.getType() == PacketPing.TRANSFER){
				ManageTasks manager = ManageTasks.getInstance();
				TaskUpload task = new TaskUpload(socket, in, ping);
				manager.add(task);
			}else{
				socket.close();
			}

		}catch(Exception ex){
			try{
				socket.close();
			}catch (Exception iex){
			}
		}
	}

}
