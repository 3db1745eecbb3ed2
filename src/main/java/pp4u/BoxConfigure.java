/*
 * Modal settings dialog, built once and reused. Each showBox call refills the four fields from the
 * current settings before showing the dialog, and OK writes them back before disposing it. Cancel,
 * Escape and closing the window only dispose the dialog, so any edits are dropped and the next
 * open shows the stored values again. Each setting takes one grid row, with the label in column 0
 * and the field in column 1; the buttons sit on row 4, spanning both columns.
 */
package pp4u;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import velroza.ManageConfigure;

/**
 * 設定画面
 * 
 * ポート、公開ホスト名、共有フォルダ、保存フォルダを編集する。
 */
public class BoxConfigure extends JDialog {

  private JTextField txtPort;
  private JTextField txtDynamic;
  private JTextField txtUpload;
  private JTextField txtDownload;
  /**
   * Single shared dialog, created on the first showBox call with the main window as its owner.
   */
  private static BoxConfigure instance = null;

  public BoxConfigure(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();

    // Escape is bound for the whole dialog, so it closes the dialog from whichever field has
    // focus, without applying anything.
    int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
    InputMap imap = getRootPane().getInputMap(condition);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
  }

  /**
   * The dialog is modal, so setVisible blocks until the dialog is disposed; fill runs before each
   * showing so that text left from a cancelled edit does not reappear.
   */
  public static void showBox() {
    if (instance == null) {
      instance = new BoxConfigure(BoxMain.getInstance(), true);
    }
    instance.fill();
    instance.setVisible(true);
  }

  private void initComponents() {
    setTitle("設定");
    setResizable(false);
    getContentPane().setLayout(new GridBagLayout());

    // Rows 0 to 3; the character is the label's mnemonic, which moves focus to its field through
    // setLabelFor.
    txtPort     = addField("ポート(P)", 'P', 0);
    txtDynamic  = addField("公開ホスト名(H)", 'H', 1);
    txtUpload   = addField("共有フォルダ(U)", 'U', 2);
    txtDownload = addField("保存フォルダ(D)", 'D', 3);

    JPanel panelButtons = new JPanel(new GridBagLayout());
    JButton btnOk = new JButton("OK");
    btnOk.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        apply();
        dispose();
      }
    });
    panelButtons.add(btnOk, new GridBagConstraints());

    JButton btnCancel = new JButton("キャンセル(C)");
    btnCancel.setMnemonic('C');
    btnCancel.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(0, 5, 0, 0);
    panelButtons.add(btnCancel, gridBagConstraints);
    // Enter in any field presses OK.
    getRootPane().setDefaultButton(btnOk);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    getContentPane().add(panelButtons, gridBagConstraints);

    pack();
    setLocationRelativeTo(getParent());
  }

  /**
   * Puts the label in column 0, anchored left, and the field in column 1, stretched horizontally,
   * both on the given row; the field is returned so the caller keeps it.
   */
  private JTextField addField(String text, char mnemonic, int row) {
    JLabel label = new JLabel(text);
    JTextField field = new JTextField(24);
    label.setDisplayedMnemonic(mnemonic);
    label.setLabelFor(field);

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = row;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    getContentPane().add(label, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = row;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 0.5;
    gridBagConstraints.insets = new Insets(5, 0, 5, 5);
    getContentPane().add(field, gridBagConstraints);
    return field;
  }

  /**
   * 開くたびに今の設定値を入れる
   */
  private void fill() {
    ManageConfigure config = ManageConfigure.getInstance();
    txtPort.setText(Integer.toString(config.getPort()));
    // Null settings show as empty text, and apply turns empty text back into null, so an unset
    // value stays unset across OK.
    txtDynamic.setText(config.getDynamic() == null ? "" : config.getDynamic());
    txtUpload.setText(config.getUpload() == null ? "" : config.getUpload().getPath());
    txtDownload.setText(config.getDownload() == null ? "" : config.getDownload().getPath());
  }

  /**
   * OK で設定値に反映する。数字でないポートはログに出して元の値のまま。空欄は未設定。
   */
  private void apply() {
    ManageConfigure config = ManageConfigure.getInstance();
    try {
      // A bad port skips only the port; the other three fields are still applied. e.g. " 80 "
      // becomes 80 after trim, while "eighty" is logged and the old port stays.
      config.setPort(Integer.parseInt(txtPort.getText().trim()));
    } catch (NumberFormatException ex) {
      AppMain.debug("X ポート設定失敗 <" + txtPort.getText() + ">");
    }
    String dynamic = txtDynamic.getText().trim();
    config.setDynamic(dynamic.length() == 0 ? null : dynamic);
    config.setUpload(toFile(txtUpload.getText()));
    config.setDownload(toFile(txtDownload.getText()));
  }

  /**
   * A blank or all-space path means unset and gives null.
   */
  private static File toFile(String path) {
    path = path.trim();
    return path.length() == 0 ? null : new File(path);
  }
}
