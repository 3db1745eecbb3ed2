/*
 * Presents live search links and idle nodes as one four-column Swing table, with ThreadLinks rows
 * first and ThreadNodes rows after them. Lifecycle calls are forwarded in pairs, links stopping
 * before nodes. ThreadLinks reports its own insertions and deletions through updateRowAdded and
 * updateRowRemoved, and those indexes match table rows because links occupy the leading rows.
 */
package velroza;

import javax.swing.table.AbstractTableModel;

import pp4u.InfoNode;
import pp4u.TaskLink;

/*******************************************************************************
 * ノードを管理する。
 ******************************************************************************/
public class ManageNodes extends AbstractTableModel{

	private static ManageNodes instance = null;
	private ThreadNodes threadNodes = null;
	private ThreadLinks threadLinks = null;

	private ManageNodes(){
		threadNodes = ThreadNodes.getInstance();
		threadLinks = ThreadLinks.getInstance();
	}

	public static synchronized ManageNodes getInstance(){
		if(instance == null){
			instance = new ManageNodes();
		}
		return instance;
	}

	public synchronized void load(){
		threadNodes.load();
	}

	public synchronized void dispose(){
		threadNodes.dispose();
	}

	public synchronized void start(){
		threadNodes.start();
		threadLinks.start();
	}

	public synchronized void stop(){
		threadLinks.stop();
		threadNodes.stop();
	}

	/**
	 * Maps a table row to its owner: with 2 links, index 1 is the second link and index 3 becomes
	 * node index 1.
	 */
	public Object getNode(int index){
		int numLinks = threadLinks.getSize();
		if(index < numLinks){
			return threadLinks.getLink(index);
		}

		index -= numLinks;
		return threadNodes.getNode(index);
	}
	public void remove(Object obj){
		// Dispatch uses the exact runtime class, so only TaskLink instances go to ThreadLinks;
		// everything else is cast to InfoNode.
		if(obj.getClass() == TaskLink.class){
			threadLinks.remove((TaskLink)obj);

		}else{
			threadNodes.remove((InfoNode)obj);
		}
	}

	public void updateRowRemoved(int index){
		fireTableRowsDeleted(index, index);
	}
	public void updateRowAdded(int index){
		fireTableRowsInserted(index, index);
	}

	public int getRowCount() {
		int numNodes = threadNodes.getSize();
		int numLinks = threadLinks.getSize();
		return numNodes + numLinks;
	}
	public int getColumnCount() {
		return 4;
	}
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object obj = null;
		// 表示中に別スレッドが増減させても、リンクの数と行は同じ写しから取る
		TaskLink links[] = threadLinks.getArray();
		int numLinks = links.length;

		// Nodes are copied only when the row lies past the links; a row past both copies returns
		// null instead of throwing.
		if(rowIndex >= numLinks){
			InfoNode array[] = threadNodes.getArray();
			if(rowIndex - numLinks >= array.length){
				return null;
			}
			InfoNode node = array[rowIndex - numLinks];
			switch (columnIndex){
			case 0: obj = "待機(´・ω・｀)";				break;
			case 1: obj = "未接続";						break;
			case 2: obj = node;							break;
			case 3: obj = "未接続";						break;
			}
		}else{
			TaskLink link = links[rowIndex];
			switch (columnIndex){
			case 0: obj = "検索リンク(ﾟ∀ﾟ)";				break;
			case 1: if(link.isBehind()){
						obj = "NAT";
					}else{
						obj = "Raw";
					}							break;
			case 2: obj = link.getGlobalAddr();				break;
			// Link rows show the priority value itself in column 3, while node rows show fixed
			// text there.
			case 3: obj = link.getPriority();				break;
			}
		}
		return obj;
	}

	public String getColumnName(int column){
		String str = null;
		switch(column){
		case 0:	str = "状態"; 					break;
		case 1: str = "種別";					break;
		case 2: str = "接続先"; 				break;
		case 3: str = "優先度"; 				break;
		}
		return str;
	}
}
