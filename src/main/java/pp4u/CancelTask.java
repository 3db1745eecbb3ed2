package pp4u;

import javax.swing.SwingWorker;

// sub-thread routine when a task is cancelled
class CancelTask extends SwingWorker {
    final int index;
    final BoxMain boxMain;
    CancelTask(BoxMain main, int i) {
	super();
	boxMain = main;
	index = i;
    }
    @Override
    protected Object doInBackground() {
	AppMain.cancel(index);
	return null;
    }
}
