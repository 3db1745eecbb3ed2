package pp4u;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

/**
 * Test helper: the program as a second node, run in its own process and folder. It scans and
 * connects through the menus, prints "ready", and quits through the menu (answering Yes) when a
 * line arrives on its input.
 */
public class NodeDriver {

    public static void main(String[] args) throws Exception {
	Gui.start();
	Gui.click("scanMenuItem");
	Gui.waitLog("O スキャン成功");
	Gui.click("connectMenuItem");
	Gui.waitLog("O 待ち受け開始");
	System.out.println("ready");
	// Blocks until a line or end of input arrives. Answering Yes then closes the window, and
	// System.exit ends the process.
	new BufferedReader(new InputStreamReader(System.in)).readLine();
	Gui.quit(JOptionPane.YES_OPTION);
    }
}
