/*
 * Shows a modal dialog where the user types node entries into a text area and either adds them or
 * closes without adding. One dialog instance is created lazily and reused. The Add button, the
 * Close button and the Escape key all clear the text area and dispose the dialog. Only the Add
 * path passes the raw text to AppMain.addNodes. NodeActionWorker offers a background variant that
 * adds or removes nodes from the same text area.
 */
package pp4u;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/**
 * ノード設定画面
 * 
 * 入力されたノードを追加する。
 */
public class BoxNode extends JDialog {
  
  private JButton   btnAdd;
  private JButton   btnClose;
  private JScrollPane scrollInput;
  private JPanel panelNode;
  private JPanel panelButtons;
  private JTextArea taInput;
  /**
   * The single shared dialog. It is built on the first showBox call and shown again after later
   * calls, because dispose only releases it and does not clear this reference.
   */
  private static BoxNode instance = null;

  public BoxNode(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();
    
    // The root pane's WHEN_IN_FOCUSED_WINDOW map makes Escape fire whichever child holds focus,
    // including the text area.
    int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
    InputMap imap = getRootPane().getInputMap(condition);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Escape acts like the Close button: the input is dropped so the next opening starts
        // empty, and nothing is added.
        taInput.setText("");
        dispose();
      }
    });
  }
  
  /**
   * The dialog is modal, so setVisible(true) blocks the caller until one of the dispose paths
   * runs. It is parented to BoxMain's instance so it stays in front of that window.
   */
  public static void showBox() {
    if (instance == null) {
      instance = new BoxNode(BoxMain.getInstance(), true);
    }
    
    instance.setVisible(true);
  }

  private void initComponents() {
    panelNode = new javax.swing.JPanel();
    scrollInput = new javax.swing.JScrollPane();
    taInput = new javax.swing.JTextArea();
    panelButtons = new javax.swing.JPanel();
    btnAdd = new javax.swing.JButton();
    btnClose = new javax.swing.JButton();

    setTitle("\u30ce\u30fc\u30c9\u8a2d\u5b9a");
    setResizable(false);
    getContentPane().setLayout(new java.awt.GridBagLayout());

    panelNode.setBorder(javax.swing.BorderFactory.createTitledBorder("\u30ce\u30fc\u30c9\u8ffd\u52a0"));
    panelNode.setLayout(new java.awt.GridBagLayout());

    // The text area sits in the top cell with fill BOTH and non-zero weights, so it takes any
    // extra space the panel gets.
    taInput.setColumns(20);
    taInput.setFont(taInput.getFont());
    taInput.setRows(5);
    scrollInput.setViewportView(taInput);

    GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.weighty = 0.5;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelNode.add(scrollInput, gridBagConstraints);

    panelButtons.setLayout(new java.awt.GridBagLayout());

    btnAdd.setMnemonic('A');
    btnAdd.setText("\u8ffd\u52a0(A)");
    // Both buttons forward to the same private handler, which tells them apart by action command.
    btnAdd.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        BoxNode.this.actionPerformed(evt);
      }
    });

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.weighty = 0.5;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelButtons.add(btnAdd, gridBagConstraints);

    btnClose.setMnemonic('C');
    btnClose.setText("\u9589\u3058\u308b(C)");
    btnClose.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        BoxNode.this.actionPerformed(evt);
      }
    });

    // With default constraints gridx is RELATIVE, so the Close button lands in the column to the
    // right of the Add button.
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
    panelButtons.add(btnClose, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
    panelNode.add(panelButtons, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.weighty = 0.5;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    getContentPane().add(panelNode, gridBagConstraints);

    // Centres a fixed 347x287 window on the screen. For a 1920x1080 screen the top-left corner is
    // (786, 396).
    java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    setBounds((screenSize.width-347)/2, (screenSize.height-287)/2, 347, 287);
  }

  /**
   * No action command is set on the buttons, so Swing reports each button's text. Changing the Add
   * label's text therefore also requires changing this comparison, or adding will silently stop.
   */
  private void actionPerformed(java.awt.event.ActionEvent evt) {
    if (evt.getActionCommand().equals("\u8ffd\u52a0(A)")) {
      AppMain.addNodes(taInput.getText());
    }

    // This runs for both buttons, so a closed or added dialog always reopens empty.
    taInput.setText("");
    dispose();
  }

  /**
   * ノードの追加・削除をバックグラウンドで実行する
   */
  static class NodeActionWorker extends SwingWorker {
    
    final String    action;
    final BoxNode   owner;
    
    NodeActionWorker(BoxNode owner, String action) {
      super();
      
      this.owner  = owner;
      this.action = action;
    }

    @Override
    protected Object doInBackground() {
      if (action.equals("\u8ffd\u52a0(A)")) {
        AppMain.addNodes(owner.taInput.getText());
      } else if (action.equals("\u524a\u9664(R)")) {
        AppMain.removeNodes(owner.taInput.getText());
      }
      
      return null;
    }
    
    @Override
    protected void done() {
      owner.taInput.setText("");
      if (action.equals("\u9589\u3058\u308b(C)")) {
        owner.dispose();
      }
    }
  }
}
