/*
 * Runs one search word at a time: search switches the word, a background thread rebroadcasts a
 * PacketQuery for it to all ThreadLinks every 30 seconds, and the table shows the keys ManageKeys
 * returns for that word. An empty currentWord means no search is active; the thread's exit resets
 * it to empty and swaps in an empty key list.
 */
package velroza;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import pp4u.InfoKey;

import evdeza.PacketQuery;

/*******************************************************************************
 * 検索クエリとヒット結果を管理する。
 ******************************************************************************/
public class ManageSearch extends AbstractTableModel implements Runnable {

	private static ManageSearch instance = null;
	private volatile String currentWord = null;
	private volatile List<InfoKey> currentKeys = null;
	private volatile Thread thread = null;

	private ManageSearch(){
		currentKeys = new ArrayList<InfoKey>();
		currentWord = "";
	}
	public static synchronized ManageSearch getInstance(){
		if(instance == null){
			instance = new ManageSearch();
		}
		return instance;
	}

	public synchronized void start(String word){
		// A call while a thread is running is ignored, word included, so search has to stop the
		// old thread first.
		if(thread == null){
			currentWord = word;
			thread = new Thread(this);
			thread.start();
		}
	}
	public synchronized void stop(){
		Thread old = thread;
		if(old != null){
			old.interrupt();
			// 終わるのを待つ(直後のstartが新しいスレッドを作れるように)
			try{ old.join(); }catch(InterruptedException iex){}
		}
	}

	public void run(){
		try{
			while(!thread.isInterrupted()){

				ThreadLinks manager = ThreadLinks.getInstance();

				PacketQuery query = new PacketQuery(currentWord);

				try{
					if(currentWord.length() != 0){
						// The first query goes out at once; the sleep sits in finally so a failed
						// broadcast still waits 30 seconds, and an interrupt during the sleep
						// leaves the loop through the outer catch.
						manager.broadcast(query, null);
					}

				}catch(IOException iex){
				}finally{
					Thread.sleep(1000 * 30);
				}
			}
		}catch (Exception ex){
		}finally{
			thread = null;
			currentWord = "";
			// 画面が読んでいるリストは変えずに、空のリストに差し替える
			currentKeys = new ArrayList<InfoKey>();
		}
	}

	public void search(String word){
		// Example: going from "" to "abc" starts a thread; "abc" again only refreshes the keys;
		// going from "abc" to "" stops and joins, leaving currentWord empty so the table fires
		// over the empty list.
		if(!currentWord.equals(word)){
			if(currentWord.length() != 0){
				this.stop();
			}
			if(word.length() != 0){
				this.start(word);
			}
		}
		if(currentWord.length() != 0){
			ManageKeys manager = ManageKeys.getInstance();
			currentKeys = manager.searchAll(currentWord);
		}
		fireTableDataChanged();
	}
	public InfoKey getKey(int index){
		return currentKeys.get(index);
	}

	@Override
	public int getColumnCount() {
		return 5;
	}
	@Override
	public String getColumnName(int column) {
		String ret = null;
		switch(column){
		case 0:	ret = "ファイル名"; 			break;
		case 1:	ret = "サイズ";					break;
		case 2:	ret = "種別";					break;
		case 3:	ret = "送信元";					break;
		case 4:	ret = "ハッシュ";				break;
		}
		return ret;
	}

	@Override
	public int getRowCount() {
		return currentKeys.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object obj = null;
		InfoKey key = currentKeys.get(rowIndex);
		switch(columnIndex){
		case 0: obj = key.getFilename();							break;
		case 1: obj = key.getSize();								break;
		case 2: { if(key.isLocalKey())
					obj = "保持キー";
				  else obj = "仮想キー";
																	break;}
		case 3: obj = key.getNode();								break;
		case 4: obj = key.getDigest();								break;
		}

		return obj;
	}

}
