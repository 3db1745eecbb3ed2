/*
 * Shows a one-button information dialog over the main window, using the window's title both as the
 * message and in the dialog's title.
 */
package pp4u;

import javax.swing.JOptionPane;

/**
 * バージョン情報画面
 * 
 * メイン画面のタイトルでプログラム名を示す。
 */
public class BoxAbout {

  public static void showBox() {
    BoxMain parent = BoxMain.getInstance();
    String name = parent.getTitle();
    Object[] options = { "閉じる(C)" };

    JOptionPane.showOptionDialog(parent, name, name + "について",
        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
  }
}
