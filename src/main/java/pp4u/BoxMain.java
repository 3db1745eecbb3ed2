/*
 * Builds and runs the single main window: a search bar, an upper tab pane holding the
 * search-result and node tables, a lower tab pane holding the task table and a log, a status line
 * and a menu bar. User actions go to static AppMain calls. Table and button handlers call them on
 * the event thread, while menu commands run them through a SwingWorker. Other code reports
 * progress through putMessage, and changes menu enabling by setting the online and scan flags and
 * then calling applyState. Table models are attached only after AppMain.load finishes on first
 * open, and closing asks for confirmation before AppMain.exit and dispose.
 */
package pp4u;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import velroza.ManageNodes;
import velroza.ManageSearch;
import velroza.ManageTasks;

// All Main GUI is in this class.
public class BoxMain extends JFrame {
    /**
     * Holds the one frame, created lazily by getInstance; the constructor is private, so every
     * caller shares this object.
     */
    private static BoxMain instance = null;
    private boolean stateOnline = false;	// set true in connecting
    private boolean stateScan = false;		// set true in scanning
    
    private BoxMain() {
	super();	// call super-class constructor
	// set SystemLookAndFeel to myself
	try {
	    // Setting the platform look and feel before any widget is built lets the widgets created
	    // in initComponents use it; updateComponentTreeUI then refreshes the frame itself.
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    SwingUtilities.updateComponentTreeUI(this);
	}
	catch (Exception e) { return; }	 // return without renewal
	finally {
	    // Because these calls sit in finally, the widgets are built and the menu state applied
	    // even when the look-and-feel switch throws and the catch returns; the frame then just
	    // keeps the default look.
	    initComponents();
	    // Both flags are still false here, so this enables Connect and Scan and disables
	    // Disconnect.
	    applyState();	// to gray-out menu items
	}
    }
    
    /**
     * The first call runs the constructor, which builds every widget; later calls return that same
     * frame.
     */
    public static BoxMain getInstance() {
	if (instance == null) {
	    instance = new BoxMain();
	}
	return instance;
    }
    
    /**
     * Showing the frame for the first time fires windowOpened, which starts loading the data and
     * installing the table models.
     */
    public static void showBox() {
	BoxMain.getInstance().setVisible(true);
    }
    
    /**
     * Only stores the flag; the menu items change when applyState is next called.
     */
    public void setOnline(boolean bool) {
	stateOnline = bool;
    }
    
    public void setScan(boolean bool) {
	stateScan = bool;
    }
    
    /**
     * Reads both flags on the event thread and sets enabling to match, so callers on worker
     * threads can use it. Connect and Disconnect are set to opposite states, and Scan is disabled
     * while a scan is flagged. Example: online true and scan false give Connect off, Disconnect on
     * and Scan on.
     */
    public void applyState() {
	EventQueue.invokeLater(new Runnable() {
            public void run() {
            	if (stateOnline) {
		    connectMenuItem.setEnabled(false);
		    disconnectMenuItem.setEnabled(true);
		} else {
		    connectMenuItem.setEnabled(true);
		    disconnectMenuItem.setEnabled(false);
		}
            	if (stateScan) {
		    scanMenuItem.setEnabled(false);
		} else {
		    scanMenuItem.setEnabled(true);
		}
            }
        });
    }
    
    /**
     * Can be called from any thread because the update is queued onto the event thread; the status
     * label shows only the latest message, while the log keeps each one on its own line.
     */
    public void putMessage(final String msg) {
	EventQueue.invokeLater(new Runnable() {
            public void run() {
		labelStatus.setText(msg);
		taOutput.append(msg+"\n");
		// Moving the caret to the end makes the log scroll to the newest line; after "ok" is
		// appended to an empty log the text is three characters long, so the caret goes to 3.
		int caret = taOutput.getText().length();
		taOutput.setCaretPosition(caret);
	    }
	});
    }
    
    /**
     * Every widget is created before any is configured, because the listeners and layout code
     * below refer to these fields. The content pane is a one-column grid with the search bar in
     * row 0, the split pane in row 1 and the status line in row 2.
     */
    private void initComponents() {
	panelSearchBox = new JPanel();
	labelSearchBox = new JLabel();
	txtSearchBox = new JTextField();
	btnSearchBox = new JButton();
	panelMain = new JPanel();
	splitPane = new JSplitPane();
	tabPaneUpper = new JTabbedPane();
	tabbedPaneSearch = new JPanel();
	scrollSearch = new JScrollPane();
	tableSearch = new JTable();
	tabbedPaneNodes = new JPanel();
	scrollNodes = new JScrollPane();
	tableNodes = new JTable();
	tabPaneLower = new JTabbedPane();
	tabbedPaneTasks = new JPanel();
	scrollTasks = new JScrollPane();
	tableTasks = new JTable();
	tabbedPaneLog = new JPanel();
	scrollLog = new JScrollPane();
	taOutput = new JTextArea();
	btnClear = new JButton();
	panelStatus = new JPanel();
	labelStatus = new JLabel();
	menuBar = new JMenuBar();
	fileMenu = new JMenu();
	scanMenuItem = new JMenuItem();
	quitMenuItem = new JMenuItem();
	networkMenu = new JMenu();
	connectMenuItem = new JMenuItem();
	disconnectMenuItem = new JMenuItem();
	nodeMenuItem = new JMenuItem();
	optionMenuItem = new JMenuItem();
	helpMenu = new JMenu();
	aboutMenuItem = new JMenuItem();
	
	// The close box does nothing by itself; the window listener below routes it to
	// formWindowClosing, so the user must confirm before the program exits.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	setTitle("Pure P4U");
	setMinimumSize(new Dimension(480, 360));
	setName("P4Uframe");
	addWindowListener(new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent evt) {
		    formWindowClosing(evt);
		}
		@Override
		public void windowOpened(WindowEvent evt) {
		    formWindowOpened(evt);
		}
	    });
	getContentPane().setLayout(new GridBagLayout());
	
	panelSearchBox.setMinimumSize(new Dimension(0, 0));
	// A zero preferred width lets the horizontal fill decide the width, while the bar keeps a
	// fixed height of 38 pixels.
	panelSearchBox.setPreferredSize(new Dimension(0, 38));
	panelSearchBox.setLayout(new GridBagLayout());
	
	labelSearchBox.setText("検索単語");
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.insets = new Insets(5, 5, 5, 5);
	panelSearchBox.add(labelSearchBox, gridBagConstraints);
	
	txtSearchBox.setFont(txtSearchBox.getFont().deriveFont(txtSearchBox.getFont().getSize() + 2.0f));
	txtSearchBox.setMargin(new Insets(3, 3, 3, 3));
	// Pressing Enter in the field starts a search, just as the button does.
	txtSearchBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    // btnSearchPressed(AWT_event) is same procedure.
		    btnSearchPressed(evt);
		}
	    });
	txtSearchBox.addFocusListener(new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent evt) {
		    txtSearchBoxFocusGained(evt);
		}
	    });
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	// Only the text field has horizontal weight, so extra width in the bar goes to it while the
	// label and the button keep their natural size.
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	gridBagConstraints.insets = new Insets(5, 0, 5, 5);
	panelSearchBox.add(txtSearchBox, gridBagConstraints);
	
	btnSearchBox.setMnemonic('S');
	btnSearchBox.setText("検索(S)");
	btnSearchBox.setHorizontalAlignment(SwingConstants.LEFT);
	btnSearchBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    btnSearchPressed(evt);
		}
	    });
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 2;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.insets = new Insets(5, 0, 5, 5);
	panelSearchBox.add(btnSearchBox, gridBagConstraints);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	getContentPane().add(panelSearchBox, gridBagConstraints);
	
	panelMain.setMinimumSize(new Dimension(0, 0));
	panelMain.setPreferredSize(new Dimension(0, 0));
	panelMain.setLayout(new GridBagLayout());

	// The upper tabs get the first 240 pixels of height and the lower tabs the rest; with zero
	// minimum sizes the divider can be dragged to either edge.
	splitPane.setDividerLocation(240);
	splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
	splitPane.setMinimumSize(new Dimension(0, 0));
	splitPane.setPreferredSize(new Dimension(400, 300));
	tabPaneUpper.setMinimumSize(new Dimension(0, 0));
	tabPaneUpper.setPreferredSize(new Dimension(200, 150));
	tabbedPaneSearch.setFont(tabbedPaneSearch.getFont().deriveFont(tabbedPaneSearch.getFont().getSize() + 1.0f));
	tabbedPaneSearch.setLayout(new GridBagLayout());
	tableSearch.setFont(tableSearch.getFont().deriveFont(tableSearch.getFont().getSize() + 1.0f));
	tableSearch.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
	// With single selection, getSelectedRow names the one row that a double-click or Enter
	// downloads.
	tableSearch.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	tableSearch.addMouseListener(new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent evt) {
		    tableSearchMouseClicked(evt);
		}
	    });
	tableSearch.addKeyListener(new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent evt) {
		    tableSearchKeyPressed(evt);
		}
	    });
	scrollSearch.setViewportView(tableSearch);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.gridwidth = 3;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	tabbedPaneSearch.add(scrollSearch, gridBagConstraints);
	
	tabPaneUpper.addTab(" 検索(S) ", tabbedPaneSearch);
	
	tabbedPaneNodes.setFont(tabbedPaneNodes.getFont().deriveFont(tabbedPaneNodes.getFont().getSize() + 1.0f));
	tabbedPaneNodes.setLayout(new GridBagLayout());
	tableNodes.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
	tableNodes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	tableNodes.addKeyListener(new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent evt) {
		    tableNodesKeyPressed(evt);
		}
	    });
	scrollNodes.setViewportView(tableNodes);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	tabbedPaneNodes.add(scrollNodes, gridBagConstraints);
	
	tabPaneUpper.addTab(" ノード(O) ", tabbedPaneNodes);
	
	// Mnemonics follow the tab order: index 0 is the search tab on S and index 1 the node tab on
	// O; btnSearchPressed relies on the search tab being index 0.
	tabPaneUpper.setMnemonicAt(0, KeyEvent.VK_S);
	tabPaneUpper.setMnemonicAt(1, KeyEvent.VK_O);
	splitPane.setTopComponent(tabPaneUpper);
	tabPaneUpper.getAccessibleContext().setAccessibleName("");
	tabPaneLower.setMinimumSize(new Dimension(0, 0));
	tabbedPaneTasks.setFont(tabbedPaneTasks.getFont().deriveFont(tabbedPaneTasks.getFont().getSize() + 1.0f));
	tabbedPaneTasks.setLayout(new GridBagLayout());
	tableTasks.setFont(tableTasks.getFont().deriveFont(tableTasks.getFont().getSize() + 1.0f));
	tableTasks.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
	tableTasks.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	tableTasks.addKeyListener(new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent evt) {
		    tableTasksKeyPressed(evt);
		}
	    });
	scrollTasks.setViewportView(tableTasks);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	tabbedPaneTasks.add(scrollTasks, gridBagConstraints);
	
	tabPaneLower.addTab(" タスク(T) ", tabbedPaneTasks);
	
	tabbedPaneLog.setFont(tabbedPaneLog.getFont().deriveFont(tabbedPaneLog.getFont().getSize() + 1.0f));
	tabbedPaneLog.setMinimumSize(new Dimension(150, 63));
	tabbedPaneLog.setLayout(new GridBagLayout());
	taOutput.setColumns(20);
	// The log is read-only, so it changes only through putMessage and the clear button.
	taOutput.setEditable(false);
	taOutput.setFont(taOutput.getFont());
	taOutput.setLineWrap(true);
	taOutput.setRows(5);
	scrollLog.setViewportView(taOutput);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	tabbedPaneLog.add(scrollLog, gridBagConstraints);
	
	btnClear.setMnemonic('C');
	btnClear.setText("ログをクリア(C)");
	btnClear.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    btnClearActionPerformed(evt);
		}
	    });
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	gridBagConstraints.insets = new Insets(5, 5, 5, 5);
	tabbedPaneLog.add(btnClear, gridBagConstraints);
	
	tabPaneLower.addTab(" ログ(L) ", tabbedPaneLog);
	
	// Index 0 of the lower pane is the task tab, which the download paths select after starting a
	// download.
	tabPaneLower.setMnemonicAt(0, KeyEvent.VK_T);
	tabPaneLower.setMnemonicAt(1, KeyEvent.VK_L);
	splitPane.setBottomComponent(tabPaneLower);
	tabPaneLower.getAccessibleContext().setAccessibleName("");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	panelMain.add(splitPane, gridBagConstraints);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	getContentPane().add(panelMain, gridBagConstraints);
	
	panelStatus.setFont(panelStatus.getFont().deriveFont(panelStatus.getFont().getSize() + 1.0f));
	panelStatus.setMinimumSize(new Dimension(0, 0));
	panelStatus.setPreferredSize(new Dimension(0, 25));
	panelStatus.setLayout(new GridBagLayout());
	
	labelStatus.setFont(labelStatus.getFont().deriveFont(labelStatus.getFont().getSize() + 1.0f));
	// This text stays until the first putMessage replaces it.
	labelStatus.setText("stand-by ready");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	gridBagConstraints.weightx = 0.5;
	gridBagConstraints.weighty = 0.5;
	gridBagConstraints.insets = new Insets(5, 5, 5, 5);
	panelStatus.add(labelStatus, gridBagConstraints);
	
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 2;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 0.5;
	getContentPane().add(panelStatus, gridBagConstraints);
	
	menuBar.setAlignmentY(0.5f);
	menuBar.setPreferredSize(new Dimension(0, 25));
	fileMenu.setMnemonic('F');
	fileMenu.setText("ファイル(F)");
	// Accelerators work without opening the menu: Ctrl+Shift+S scans, Ctrl+Q quits, Ctrl+Shift+C
	// and Ctrl+Shift+D connect and disconnect, Ctrl+Shift+N opens node settings, Ctrl+O opens
	// settings and Ctrl+Shift+A opens the about box.
	scanMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK));
	scanMenuItem.setMnemonic('S');
	// menuActionPerformed matches on this label, because a menu item with no explicit action
	// command reports its text; changing any label here means changing the matching string there.
	scanMenuItem.setText("スキャン(S)");
	scanMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    menuActionPerformed(evt);
		}
	    });
	fileMenu.add(scanMenuItem);
	
	quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
	quitMenuItem.setMnemonic('X');
	quitMenuItem.setText("終了(X)");
	quitMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    menuActionPerformed(evt);
		}
	    });
	fileMenu.add(quitMenuItem);
	
	menuBar.add(fileMenu);
	
	networkMenu.setMnemonic('N');
	networkMenu.setText("ネットワーク(N)");
	connectMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK));
	connectMenuItem.setFont(connectMenuItem.getFont());
	connectMenuItem.setMnemonic('C');
	connectMenuItem.setText("接続(C)");
	connectMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    menuActionPerformed(evt);
		}
	    });
	networkMenu.add(connectMenuItem);
	
	disconnectMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK));
	disconnectMenuItem.setFont(disconnectMenuItem.getFont());
	disconnectMenuItem.setMnemonic('D');
	disconnectMenuItem.setText("切断(D)");
	disconnectMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    menuActionPerformed(evt);
		}
	    });
	networkMenu.add(disconnectMenuItem);
	
	nodeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK));
	nodeMenuItem.setFont(nodeMenuItem.getFont());
	nodeMenuItem.setMnemonic('N');
	nodeMenuItem.setText("ノード設定(N)");
	nodeMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    menuActionPerformed(evt);
		}
	    });
	networkMenu.add(nodeMenuItem);
	
	optionMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
	optionMenuItem.setFont(optionMenuItem.getFont());
	optionMenuItem.setMnemonic('O');
	optionMenuItem.setText("設定(O)");
	optionMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    menuActionPerformed(evt);
		}
	    });
	networkMenu.add(optionMenuItem);
	
	menuBar.add(networkMenu);
	
	helpMenu.setMnemonic('H');
	helpMenu.setText("ヘルプ(H)");
	aboutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK));
	aboutMenuItem.setMnemonic('A');
	aboutMenuItem.setText("Pure P4Uについて(A)");
	aboutMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    menuActionPerformed(evt);
		}
	    });
	helpMenu.add(aboutMenuItem);
	
	menuBar.add(helpMenu);
	
	setJMenuBar(menuBar);
	// center the 800x600 window on the screen
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Example: on a 1920x1080 screen the frame goes to x 560, y 240; on a screen narrower than 800
	// pixels, x becomes negative.
	setBounds((screenSize.width-800)/2, (screenSize.height-600)/2, 800, 600);
    }
    
    // set action to menu-item
    private void menuActionPerformed(ActionEvent evt) {
	// The command is the item's label text, so each branch below compares it against the exact
	// labels set in initComponents; a label that matches no branch does nothing.
	final String action = evt.getActionCommand();
	// Every branch runs on a worker thread, so scan, connect and close do not block the window;
	// work that touches Swing is passed back with invokeLater.
	SwingWorker worker = new SwingWorker() {
            @Override
	    protected Object doInBackground() {
		if (action.equals("スキャン(S)")) {
		    AppMain.scan();
		} else if (action.equals("終了(X)")) {
		    // This passes null because the closing handler never reads its event; the confirmation
		    // dialog, like the dialogs below, is shown on the event thread, not on this worker.
		    EventQueue.invokeLater(() -> BoxMain.this.formWindowClosing(null));
		} else if (action.equals("接続(C)")) {
		    AppMain.connect();
		} else if (action.equals("切断(D)")) {
		    AppMain.close();
		} else if (action.equals("ノード設定(N)")) {
		    EventQueue.invokeLater(BoxNode::showBox);
		} else if (action.equals("設定(O)")) {
		    EventQueue.invokeLater(BoxConfigure::showBox);
		} else if (action.equals("Pure P4Uについて(A)")) {
		    EventQueue.invokeLater(BoxAbout::showBox);
		}
		return null;
	    }
	};
	// Each click starts its own worker, so commands do not wait for one another.
	worker.execute();
    }
    
    // when close the window
    private void formWindowClosing(WindowEvent evt) {
	// Runs on the event thread and blocks input until the user answers; it is reached both from
	// the close box and from the Quit menu item.
	int returned = JOptionPane.showConfirmDialog(this,
					"本当に終了しちゃいますよ？",
					"いいの？", JOptionPane.YES_NO_OPTION);
	// Any answer but Yes, including No or closing the dialog, leaves the program running.
	if (returned != JOptionPane.YES_OPTION) return;
	// AppMain.exit runs off the event thread so the window keeps repainting; done then disposes
	// the frame on the event thread, and only after exit has returned.
	SwingWorker worker = new SwingWorker() {
            @Override
	    protected Object doInBackground() {
		AppMain.exit();
		return null;
            }
            @Override
            protected void done() { // after the background work is done
		BoxMain.getInstance().dispose();
            }
	};
	worker.execute();
    }

    // after P4U-window is opened
    private void formWindowOpened(WindowEvent evt) {
	// set table-models
	SwingWorker worker = new SwingWorker() {
            @Override
	    protected Object doInBackground() {
		// Loading runs off the event thread; the tables have none of these models until done runs.
		AppMain.load();
		return null;
            }
            @Override
            protected void done() { // after the background work is done
		// The models are set in done, on the event thread and only after load has returned, so
		// each table is given its singleton after loading.
		tableTasks.setModel(ManageTasks.getInstance());
		tableNodes.setModel(ManageNodes.getInstance());
		tableSearch.setModel(ManageSearch.getInstance());
		// unbind the Enter key from the search table
		int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		InputMap imap = tableSearch.getInputMap(condition);
	        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
            }
	};
	worker.execute();
    }
    
    // routine when the node is deleted
    private void tableNodesKeyPressed(java.awt.event.KeyEvent evt) {
	// With no row selected, getSelectedRow returns -1, and that value is passed on unchanged.
	if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
	    int index = tableNodes.getSelectedRow();
	    AppMain.removeNode(index);
	} // other keys skip
    }
    private void btnSearchPressed(ActionEvent evt) {
	// The text goes to AppMain.search as typed, including an empty string, on the event thread;
	// the upper pane then switches to the search tab at index 0.
	String word = txtSearchBox.getText();
	AppMain.search(word);
	tabPaneUpper.setSelectedIndex(0);
    }
    // select all words in text box
    private void txtSearchBoxFocusGained(FocusEvent evt) {
	// Selecting the whole word on focus lets a newly typed word replace the previous search.
	JTextField textBox = (JTextField) evt.getSource();
	textBox.selectAll();
    }
    private void btnClearActionPerformed(ActionEvent evt) {
	// Clears only the log; the status label keeps the last message.
	taOutput.setText("");
    }
    private void tableSearchMouseClicked(MouseEvent evt) {
	// Only a count of exactly 2 downloads, so a third quick click does not start a second
	// download; the first click of the pair has already selected the row.
	if (evt.getClickCount() == 2) { // 2-click
	    int index = tableSearch.getSelectedRow();
	    // Called directly on the event thread; the lower pane then shows the task tab at index 0.
	    AppMain.download(index);
	    tabPaneLower.setSelectedIndex(0);
	}
    }
    // Enter key downloads the selected search result
    private void tableSearchKeyPressed(java.awt.event.KeyEvent evt) {
	if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
	    int index = tableSearch.getSelectedRow();
	    // Works like the double-click path; -1 is passed when nothing is selected.
	    AppMain.download(index);
	    tabPaneLower.setSelectedIndex(0);
	}
    }
    private void tableTasksKeyPressed(java.awt.event.KeyEvent evt) {
	// Delete cancels the selected task by its row index on the event thread; -1 is passed when no
	// row is selected.
	if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
	    int index = tableTasks.getSelectedRow();
	    AppMain.cancel(index);
	}
    }
    
    // accessors for the worker tasks
    JTabbedPane getTabPaneLower() {
	return tabPaneLower;
    }
    JTable getTableNodes() {
	return tableNodes;
    }
    JTable getTableSearch() {
	return tableSearch;
    }
    JTable getTableTasks() {
	return tableTasks;
    }
    
    // Variables declaration
    private JButton btnClear;
    private JButton btnSearchBox;
    private JMenuItem aboutMenuItem;
    /**
     * Enabled exactly when stateOnline is false, as set by applyState.
     */
    private JMenuItem connectMenuItem;
    private JMenuItem disconnectMenuItem;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JLabel labelSearchBox;
    /**
     * Shows only the most recent putMessage text.
     */
    private JLabel labelStatus;
    private JMenuBar menuBar;
    private JMenu networkMenu;
    private JMenuItem optionMenuItem;
    private JPanel panelMain;
    private JPanel panelSearchBox;
    private JPanel panelStatus;
    private JMenuItem quitMenuItem;
    /**
     * Disabled while stateScan is true, once applyState has run.
     */
    private JMenuItem scanMenuItem;
    private JMenuItem nodeMenuItem;
    private JScrollPane scrollLog;
    private JScrollPane scrollNodes;
    private JScrollPane scrollSearch;
    private JScrollPane scrollTasks;
    private JSplitPane splitPane;
    /**
     * Index 0 is the task tab and index 1 the log.
     */
    private JTabbedPane tabPaneLower;
    /**
     * Index 0 is the search results and index 1 the nodes.
     */
    private JTabbedPane tabPaneUpper;
    private JPanel tabbedPaneLog;
    private JPanel tabbedPaneNodes;
    private JPanel tabbedPaneSearch;
    private JPanel tabbedPaneTasks;
    private JTable tableNodes;
    /**
     * This field is package-private, unlike the other widgets; LoadTask reads the tables through
     * the accessors above.
     */
    JTable tableSearch;
    private JTable tableTasks;
    private JTextField txtSearchBox;
    /**
     * Keeps every putMessage line until the clear button empties it.
     */
    private JTextArea taOutput;
    // End of variables declaration
}
