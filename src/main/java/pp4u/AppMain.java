/*
 * Starts the window and carries its actions to the shared manager singletons. load reads the
 * settings, keys, nodes and tasks in that order. connect starts the listener first, and only then
 * the node manager and the online state. close stops search, nodes, listener and key scan, then
 * goes offline. exit runs close, waits up to about five seconds for the links that were open to
 * reappear in the node list, then disposes tasks, nodes, keys and settings. The node ID is one
 * random UUID kept for the life of the process.
 */
package pp4u;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import velroza.ManageConfigure;
import velroza.ManageKeys;
import velroza.ManageListener;
import velroza.ManageNodes;
import velroza.ManageSearch;
import velroza.ManageTasks;
import velroza.ThreadLinks;
import velroza.ThreadNodes;

/**
 * 起動と、画面・タスク・リンクから各管理クラスへの橋渡し。
 */
public class AppMain {

    /** この実行中ずっと同じノードID */
    private static final String nodeID = UUID.randomUUID().toString();

    /**
     * invokeLater returns at once; the window is built later, on the event thread.
     */
    public static void main(String[] args) {
	EventQueue.invokeLater(new Runnable() {
	    public void run() {
		// 終了確認のあとで画面が破棄されたら、プロセスも終える
		BoxMain.getInstance().addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosed(WindowEvent evt) {
			System.exit(0);
		    }
		});
		BoxMain.showBox();
	    }
	});
    }

    public static void load() {
	ManageConfigure.getInstance().load();
	ManageKeys.getInstance().load();
	ManageNodes.getInstance().load();
	ManageTasks.getInstance().load();
    }

    public static String getNodeID() {
	return nodeID;
    }

    /**
     * 自ノードのアドレス。dynamic が設定されていればそのホスト名、なければこのマシンのアドレス。
     */
    public static InfoNode getLocalhost() {
	ManageConfigure config = ManageConfigure.getInstance();
	String host = config.getDynamic();
	if (host == null || host.length() == 0) {
	    try {
		host = InetAddress.getLocalHost().getHostAddress();
	    } catch (UnknownHostException ex) {
		host = InetAddress.getLoopbackAddress().getHostAddress();
	    }
	}
	return new InfoNode(host, config.getPort());
    }

    public static void scan() {
	ManageKeys.getInstance().start();
    }

    public static void search(String word) {
	ManageSearch.getInstance().search(word);
    }

    public static void connect() {
	try {
	    // If listening fails, the method returns before the node manager starts, so no links are
	    // made and the window stays offline.
	    ManageListener.getInstance().start();
	} catch (Exception ex) {
	    return;	// 待ち受け失敗はログ済み、オフラインのまま
	}
	ManageNodes.getInstance().start();
	BoxMain.getInstance().setOnline(true);
	BoxMain.getInstance().applyState();
    }

    public static void close() {
	ManageSearch.getInstance().stop();
	ManageNodes.getInstance().stop();
	ManageListener.getInstance().stop();
	ManageKeys.getInstance().stop();
	BoxMain.getInstance().setOnline(false);
	BoxMain.getInstance().applyState();
    }

    public static void exit() {
	// The snapshot is taken before close, so returned can still check each of these links after
	// the link list is stopped.
	TaskLink[] links = ThreadLinks.getInstance().getArray();
	close();
	// 切断したリンクがノードリストに戻ってから保存する(戻すのはThreadLinksのスレッド)
	for (int i = 0; i < 50 && !returned(links); i++) {
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException ex) {
		break;
	    }
	}
	ManageTasks.getInstance().dispose();
	ManageNodes.getInstance().dispose();
	ManageKeys.getInstance().dispose();
	ManageConfigure.getInstance().dispose();
    }

    /**
     * True once every link's global address is in the node list, compared by InfoNode.equals on
     * host and port; an empty array gives true at once.
     */
    private static boolean returned(TaskLink[] links) {
	List<InfoNode> nodes = Arrays.asList(ThreadNodes.getInstance().getArray());
	for (TaskLink link : links) {
	    if (!nodes.contains(link.getGlobalAddr())) return false;
	}
	return true;
    }

    /** index が -1 (選択なし) なら何もしない */
    public static void download(int index) {
	if (index < 0) return;
	InfoKey key = ManageSearch.getInstance().getKey(index);
	ManageTasks.getInstance().add(new TaskDownload(key));
    }

    public static void cancel(int index) {
	if (index < 0) return;
	ManageTasks tasks = ManageTasks.getInstance();
	tasks.remove(tasks.getTask(index));
    }

    public static void removeNode(int index) {
	if (index < 0) return;
	ManageNodes nodes = ManageNodes.getInstance();
	nodes.remove(nodes.getNode(index));
    }

    public static void addNodes(String text) {
	for (InfoNode node : parseNodes(text)) {
	    ThreadNodes.getInstance().add(node);
	}
    }

    public static void removeNodes(String text) {
	for (InfoNode node : parseNodes(text)) {
	    ThreadNodes.getInstance().remove(node);
	}
    }

    /** 1行に1つの host:port。空行は飛ばし、形式の違う行はログに出して飛ばす。 */
    private static List<InfoNode> parseNodes(String text) {
	List<InfoNode> list = new ArrayList<InfoNode>();
	// Splits on \n only; trim also removes a trailing \r. Any exception from InfoNode is caught,
	// so e.g. "host:80" is added while "host", ":80" and "host:x" are logged and skipped.
	for (String line : text.split("\n")) {
	    line = line.trim();
	    if (line.length() == 0) continue;
	    try {
		list.add(new InfoNode(line));
	    } catch (Exception ex) {
		debug("X ノード形式エラー <" + line + ">");
	    }
	}
	return list;
    }

    public static void debug(String msg) {
	BoxMain.getInstance().putMessage(msg);
    }
}
