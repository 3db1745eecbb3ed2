/*
 * Holds every live search link with no size limit and forms the leading rows of the ManageNodes
 * table, reporting each insertion and deletion there by index. A monitor thread started by start
 * checks once a second and hands links whose priority is -1 back to ThreadNodes as plain
 * addresses. stop only interrupts it, and the thread itself moves all remaining links to
 * ThreadNodes on its way out.
 */
package velroza;

import java.io.IOException;
import java.util.ArrayList;

import pp4u.AppMain;
import pp4u.TaskLink;

import evdeza.Packet;

/*******************************************************************************
 * 接続リンクを管理する。
 ******************************************************************************/
public class ThreadLinks implements Runnable{

	private static ThreadLinks instance = null;
	private ArrayList<TaskLink> links = null;
	private volatile Thread thread = null;

	private ThreadLinks(){
		links = new ArrayList<TaskLink>();
	}

	public static synchronized ThreadLinks getInstance(){
		if(instance == null){
			instance = new ThreadLinks();
		}
		return instance;
	}

	public synchronized void start(){
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	public synchronized void stop(){
		if(thread != null){
			thread.interrupt();
		}
	}

	public void run(){
		try{
			while(!thread.isInterrupted()){
				callbacks();
				Thread.sleep(1000);
			}
		}catch (Exception ex){
		}finally{
			thread = null;
			TaskLink arrayLinks[] = this.getArray();
			// This runs on any exit from the loop, so stopping the thread empties the list.
			for(TaskLink link : arrayLinks){
				move(link);
			}
		}
	}

	private void callbacks(){
		TaskLink arrayLinks[] = this.getArray();
		for(TaskLink link :arrayLinks){
			if(link.getPriority() == -1){
			move(link);
			}
		}
	}

	public TaskLink search(String others){
		TaskLink arrayLinks[] = this.getArray();
		for(TaskLink link : arrayLinks){
			if(link.getNodeID().equals(others)){
				return link;
			}
		}
		return null;
	}

	public void broadcast(Packet packet, TaskLink except) throws IOException{
		TaskLink arrayLinks[] = this.getArray();
		for(TaskLink link : arrayLinks){
			// Unlike ManageLinks.broadcast there is no priority filter: every link except the
			// given one is tried.
			if(!link.equals(except)){
				// 送れないリンクがあっても残りのリンクには送る
				try{
					link.send(packet);
				}catch(IOException iex){
				}
			}
		}
		return;
	}

	public TaskLink[] getArray(){
		synchronized (links){
			return links.toArray(new TaskLink[0]);
		}
	}

	public int getSize(){
		synchronized (links){
			return links.size();
		}
	}
	public void move(TaskLink link){
		ThreadNodes manager = ThreadNodes.getInstance();

		this.remove(link);
		manager.add(link.getGlobalAddr());
	}
	public TaskLink getLink(int index){
		synchronized (links){
			return links.get(index);
		}
	}
	public void add(TaskLink link){

		// 同じノードが存在すれば、リンクIDが大きい方を残す
		TaskLink matched = this.search(link.getNodeID());
		if(matched != null){
			String s1 = link.getLinkID();
			String s2 = matched.getLinkID();
			// The rejected newcomer is stopped here; e.g. new ID "a" against kept "b" stops "a",
			// while new "c" replaces "b".
			if(s1.compareTo(s2) <= 0){
				link.stop();
				return;
			}
			this.remove(matched);
		}

		int addIndex = 0;

		synchronized (links){
			// The index is taken and the link appended under one lock, so the reported row is the
			// link's real position.
			addIndex = links.size();
			links.add(link);
		}

		ManageNodes.getInstance().updateRowAdded(addIndex);
		AppMain.debug("+ 検索リンク追加 <" + link.getGlobalAddr() + ">");
	}
	public void remove(TaskLink link){
		// link停止
		link.stop();
		int removeIndex = 0;

		synchronized (links){
			// The index is read under the same lock as the removal, giving the row the link held
			// just before it left.
			removeIndex = links.indexOf(link);
			links.remove(link);
		}
		ManageNodes.getInstance().updateRowRemoved(removeIndex);
		AppMain.debug("- 検索リンク削除 <" + link.getGlobalAddr() + ">");
	}
}
