/*
 * Runs AppMain.download for one row index off the event thread, then, on the event thread,
 * switches the main window's lower pane to the task tab at index 0.
 */
package pp4u;

import javax.swing.SwingWorker;

// sub-thread routine when table_value is double-clicked
class DownloadTask extends SwingWorker {
    final int index;
    final BoxMain boxMain;
    DownloadTask(BoxMain main, int i) {
	super();
	boxMain = main;
	index = i;
    }
    @Override
    protected Object doInBackground() {
	AppMain.download(index);
	return null;
    }
    @Override
    protected void done() {
	boxMain.getTabPaneLower().setSelectedIndex(0);
    }
}
