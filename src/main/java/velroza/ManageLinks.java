/*
 * Keeps a shared list of at most five search links and retires any whose priority is -1 by handing
 * its global address back to ThreadNodes. start launches a monitor thread that checks once a
 * second and then asks ManageNodes to refresh its table; stop interrupts it and retires every
 * remaining link. Readers copy the list under its lock through getArray and work on that copy, so
 * sending to or stopping a link never happens while the lock is held.
 */
package velroza;

import java.io.IOException;
import java.util.ArrayList;

import pp4u.AppMain;
import pp4u.LinkSearch;

import evdeza.Packet;

/*******************************************************************************
 * 検索リンクを管理する。
 * リンクは最大5本まで保持する。
 ******************************************************************************/
public class ManageLinks implements Runnable{

	private static ManageLinks instance = null;
	private ArrayList<LinkSearch> links = null;
	private volatile Thread thread = null;

	private ManageLinks(){
		links = new ArrayList<LinkSearch>();
	}

	public static synchronized ManageLinks getInstance(){
		if(instance == null){
			instance = new ManageLinks();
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
		if(thread == null){
			return;
		}

		thread.interrupt();
		LinkSearch arrayLinks[] = this.getArray();
		for(LinkSearch link : arrayLinks){
			move(link);
		}
	}

	public void run(){
		try{
			// The loop ends on interrupt, including the one thrown out of sleep; the finally
			// clears thread so a later start can launch a new monitor.
			while(!thread.isInterrupted()){

				LinkSearch arrayLinks[] = this.getArray();
				for(LinkSearch link : arrayLinks){
					if(link.getPriority() == -1){
						move(link);
					}
				}
				ManageNodes.getInstance().fireTableDataChanged();
				Thread.sleep(1000);
			}
		}catch (Exception ex){
		}finally{
			this.thread = null;
		}
	}

	public LinkSearch search(String others){
		LinkSearch arrayLinks[] = this.getArray();
		for(LinkSearch link : arrayLinks){
			// Links already marked -1 are skipped, so a dying link to the same node does not count
			// as a match in add.
			if(link.getPriority() != -1){
				if(link.getNodeID().equals(others)){
					return link;
				}
			}
		}
		return null;
	}

	public void broadcast(Packet packet, LinkSearch except) throws IOException{
		LinkSearch arrayLinks[] = this.getArray();
		for(LinkSearch link : arrayLinks){
			// Links at priority -1 get nothing; except is compared with equals, so a null except
			// leaves every link eligible.
			if(!link.equals(except) && link.getPriority() != -1){
				// 送れないリンクがあっても残りのリンクには送る
				try{
					link.send(packet);
				}catch(IOException iex){
				}
			}
		}
		return;
	}

	public LinkSearch[] getArray(){
		synchronized (links){
			return links.toArray(new LinkSearch[0]);
		}
	}

	public int getSize(){
		synchronized (links){
			return links.size();
		}
	}

	public void move(LinkSearch link){
		ThreadNodes manager = ThreadNodes.getInstance();

		// The link is stopped and removed before its address goes back to ThreadNodes as a plain
		// node.
		this.remove(link);
		manager.add(link.getGlobalAddr());
	}

	public boolean add(LinkSearch link){
		// A full list rejects the link with false; every other path returns true, even when the
		// new link is dropped as a duplicate.
		if(this.getSize() >= 5){
			return false;
		}

		// 同じノードが存在すれば、リンクIDが大きい方を残す
		LinkSearch matched = this.search(link.getNodeID());
		if(matched != null){
			String s1 = link.getLinkID();
			String s2 = matched.getLinkID();
			// Example: existing link ID "b" and new "a" gives "a".compareTo("b") < 0, so the
			// method returns without adding; new "c" instead removes "b" and is added.
			if(s1.compareTo(s2) <= 0){
				return true;
			}
			this.remove(matched);
		}

		synchronized (links){
			links.add(link);
		}

		AppMain.debug("O 検索リンク追加 <" + link.getGlobalAddr() + ">");
		return true;
	}

	public void remove(LinkSearch link){
		// link停止
		link.stop();
		synchronized (links){
			links.remove(link);
		}

		AppMain.debug("X 検索リンク削除 <" + link.getGlobalAddr() + ">");
	}

	public int getRowCount() {
		return this.getSize();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Object obj = null;
		LinkSearch node = null;

		synchronized (links){
			// A row past the end reads as null, since the list can shrink between getRowCount and
			// this call.
			if(rowIndex >= links.size()){
				return null;
			}
			node = links.get(rowIndex);
		}

		switch (columnIndex){
		case 0: obj = "検索リンク(ﾟ∀ﾟ)";				break;
		case 1: if(node.isBehind()){
					obj = "NAT経由";
				}else{
					obj = "直接接続";
				}							break;
		case 2: obj = node.getGlobalAddr();				break;
		}

		return obj;
	}

}
