/*
 * Holds the transfer tasks shown in a four-column Swing table and prunes them in the background.
 * load starts a monitor thread that once a second removes tasks whose isAlive is false and then
 * signals the rows as updated; dispose interrupts it and stops and removes all tasks. The list is
 * read through copies from getArray, and each add or remove fires the row event for the index the
 * task had under the lock.
 */
package velroza;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pp4u.AppMain;
import pp4u.TaskAbstract;

/*******************************************************************************
 * タスクを管理する。
 ******************************************************************************/
public class ManageTasks extends AbstractTableModel implements Runnable{

	static ManageTasks instance = null;
	private ArrayList<TaskAbstract> tasks = null;
	private volatile Thread thread = null;

	private ManageTasks(){
		tasks = new ArrayList<TaskAbstract>();
	}
	public static synchronized ManageTasks getInstance(){
		if(instance == null){
			instance = new ManageTasks();
		}
		return instance;
	}

	public synchronized void load(){
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	public synchronized void dispose(){
		if(thread != null){
			thread.interrupt();
		}
		// 各TASKを停止して削除
		TaskAbstract arrayTasks[] = this.getArray();
		for(TaskAbstract task : arrayTasks){
			remove(task);
		}
	}

	public void run(){
		try{
			while(!thread.isInterrupted()){
				callbacks();
				Thread.sleep(1000 * 1);
			}
		}catch (Exception ex){
		}finally{
			thread = null;
		}
	}

	private void callbacks(){
		// 全TASKを検索し、死んでいればリストから削除
		TaskAbstract arrayTasks[] = this.getArray();
		for(TaskAbstract task : arrayTasks){
			if(!task.isAlive()){
				this.remove(task);
			}
		}

		// ステータスの更新を通知
		int lastIndex = arrayTasks.length -1;
		this.fireTableRowsUpdated(0, lastIndex);
	}

	public TaskAbstract getTask(int index){
		synchronized (tasks){
			return tasks.get(index);
		}
	}
	public TaskAbstract[] getArray(){
		synchronized (tasks){
			return tasks.toArray(new TaskAbstract[0]);
		}
	}
	public void add(TaskAbstract task){

		int addIndex = 0;

		synchronized (tasks){
			// A task equal to one already listed is stopped and dropped without a table event.
			if(tasks.contains(task)){
				task.stop();
				return;
			}

			addIndex = tasks.size();
			tasks.add(task);
		}

		fireTableRowsInserted(addIndex, addIndex);
		AppMain.debug("O タスク追加 <" + task.getFilename() + ">");
	}
	public void remove(TaskAbstract task){
		// The task is stopped first, even when it is no longer listed, so a second removal only
		// stops it again.
		task.stop();
		int removeIndex = 0;

		synchronized (tasks){
			removeIndex = tasks.indexOf(task);
			tasks.remove(task);
		}
		if(removeIndex < 0){
			return;	// 取消と監視が重なって、もう削除済み
		}
		fireTableRowsDeleted(removeIndex, removeIndex);
		AppMain.debug("X タスク削除 <" + task.getFilename() + ">");
	}
	@Override
	public int getColumnCount() {
		return 4;
	}
	@Override
	public String getColumnName(int column) {
		String ret = null;

		switch(column){
		case 0: ret = "種別";						break;
		case 1: ret = "ファイル名";					break;
		case 2: ret = "接続先";						break;
		case 3: ret = "ステータス";					break;
		}
		return ret;
	}
	@Override
	public int getRowCount() {
		synchronized (tasks){
			return tasks.size();
		}
	}
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object obj = null;
		TaskAbstract task = null;

		synchronized (tasks){
			// Entering the tasks lock again in getTask works because Java monitors are reentrant;
			// a row past the end reads as null.
			if(rowIndex >= tasks.size()){
				return null;
			}
			task = this.getTask(rowIndex);
		}

		switch(columnIndex){
		case 0: obj = task.getType();	break;
		case 1: obj = task.getFilename();	break;
		case 2: obj = task.getNode(); break;
		case 3: obj = task.getStatus(); break;
		}

		return obj;
	}
}
