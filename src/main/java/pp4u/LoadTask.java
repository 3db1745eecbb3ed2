/*
 * Runs AppMain.load off the event thread. Afterwards, done installs the three singleton table
 * models into the main window's task, node and search tables on the event thread, so the tables
 * get their models only after loading has returned.
 */
package pp4u;

import javax.swing.SwingWorker;

import velroza.ManageNodes;
import velroza.ManageSearch;
import velroza.ManageTasks;

// sub-thread routine when program started by window-opened
class LoadTask extends SwingWorker {
    final BoxMain boxMain;
    LoadTask(BoxMain main) {
	super();
	boxMain = main;
    }
    @Override
    protected Object doInBackground() {
	AppMain.load();
	return null;
    }
    @Override
    protected void done() {
	boxMain.getTableTasks().setModel(ManageTasks.getInstance());
	boxMain.getTableNodes().setModel(ManageNodes.getInstance());
	boxMain.getTableSearch().setModel(ManageSearch.getInstance());
    }
}
