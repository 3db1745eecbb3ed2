/*
 * Keeps the shared list of file keys: local ones for files in the upload directory, and remote
 * ones learned from searches and marked non-local. The list is capped at 1000 entries, dropping
 * the oldest first. load fills it from pp4ukey.db and dispose saves only local keys there, while
 * start runs a background scan that brings local keys in line with the upload directory. Every
 * access to the list locks on it, and readers work on array copies from getArray so they never
 * iterate while holding the lock. stop interrupts the scan and drops all remote keys.
 */
package velroza;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import pp4u.AppMain;
import pp4u.BoxMain;
import pp4u.InfoKey;
import pp4u.InfoNode;

/**
 * ここではKey管理を行います。 基本的にここに触るときはkeys\collectionが絡んでる時です。
 */
public class ManageKeys implements Runnable {
    
    // インスタンス
    private static ManageKeys instance = null;

    /**
     * このクラスはコンストラクタをprivateにしときます。
     * つまり「このクラスを使いたいときはgetInstance()で取ってきてくれ」ってことです。
     */
    private ManageKeys() {
	keys = new ArrayList<InfoKey>();
    }

    /**
     * インスタンスですよ。
     * 全員でこれを共有してます。
     * @return ManageKeysインスタンス
     */
    public static synchronized ManageKeys getInstance() {
	if (instance == null) {
	    instance = new ManageKeys();
	}
	return instance;
    }
    
    /** すとってじゃ */
    private ArrayList<InfoKey> keys;

    /** スレッド！ */
    private volatile Thread thread = null;

    /**
     * databaseをloadするよ！
     */
    public synchronized void load() {
	FileInputStream fst = null;
	ObjectInputStream ist = null;
	try {
	    
	    // ファイル読み込み開始
	    fst = new FileInputStream("pp4ukey.db");
	    ist = new ObjectInputStream(fst);
	    
	    Object obj = null;
	    // Reading normally ends with EOFException at the end of the file; a null object also ends
	    // the loop.
	    while ((obj = ist.readObject()) != null) {
		add((InfoKey) obj);
	    }
	} catch (EOFException eex) {
	    // EOF==読み込み終了
	    return;
	} catch (Exception ex) {
	    AppMain.debug("X キーリスト読込失敗");
	    AppMain.debug("@ " + ex);
	    // A damaged database clears every key, including those already loaded from it.
	    InfoKey[] ks = getArray();
	    for (InfoKey i : ks) {
		remove(i);
	    }
	    return;
	} finally {
	    try {
		if (ist != null) {
		    // Closing the object stream also closes the file stream under it, so the file stream
		    // is closed directly only when the object stream was never built.
		    ist.close();
		} else if (fst != null) {
		    fst.close();
		}
	    } catch (IOException iex) {
		return;
	    }
	}
    }

    /**
     * databaseをdisposeするよ！
     */
    public synchronized void dispose() {
	FileOutputStream fst = null;
	ObjectOutputStream ost = null;
	try {
	    fst = new FileOutputStream("pp4ukey.db");
	    ost = new ObjectOutputStream(fst);
	    InfoKey[] keys = getArray();
	    for (InfoKey i : keys) {
		// Remote keys are not saved, so they do not survive a restart.
		if (i.isLocalKey()) {
		    ost.writeObject(i);
		}
	    }
	    
	} catch (Exception ex) {
	    AppMain.debug("X キーリスト書込失敗");
	    AppMain.debug("@ " + ex);
	    return;
	} finally {
	    try {
		if (ost != null) {
		    ost.flush();
		    ost.close();
		}
	    } catch (IOException iex) {
		return;
	    }
	}
    }

    /**
     * スレッドを生成・スレッドのスタートです。
     * keyをスキャンするスレッドです。
     */
    public synchronized void start() {
	if (thread == null) {
	    thread = new Thread(this);
	    thread.start();
	}
    }

    /**
     * スレッドを終了。ついでにkeyのキャッシュ消去。
     */
    public synchronized void stop() {
	if (thread != null) {
	    thread.interrupt();
	}
	// Only local keys remain after this, so a later save or search sees just this node's files.
	InfoKey[] keys2 = getArray();
	for (InfoKey i : keys2) {
	    if (!i.isLocalKey()) {
		remove(i);
	    }
	}
    }

    /**
     * run部分
     */
    public void run() {
	// スキャン開始通知
	BoxMain.getInstance().setScan(true);
	BoxMain.getInstance().applyState();
	
	// スキャン
	List<InfoKey> list = null;
	try {
	    File dir = ManageConfigure.getInstance().getUpload();
	    // Directories are filtered out; only regular files get keys.
	    File[] files = dir.listFiles(new FilenameFilter() {
		public boolean accept(File path, String name) {
		    return new File(path + File.separator + name).isFile();
		}
	    });
	    
	    // First pass: a file whose name matches no local key's filename gets a new key.
	    list = searchLocal("");
	    for (File i : files) {
		boolean flag = true;
		for (InfoKey j : list) {
		    if (j.getFilename().equals(i.getName())) {
			flag = false;
		    }
		}
		if (flag) {
		    add(new InfoKey(i));
		}
	    }
	    
	    // Second pass: a local key whose filename no longer appears among the files is removed.
	    list = searchLocal("");
	    for (InfoKey j : list) {
		boolean flag = true;
		for (File i : files) {
		    if (i.getName().equals(j.getFilename())) {
			flag = false;
		    }
		}
		if (flag) {
		    remove(j);
		}
	    }
	    
	    // Third pass: a key whose stored modified time differs from the file's is replaced in
	    // place with a fresh key, and an unchanged one has its node set to the current local
	    // address.
	    list = searchLocal("");
	    InfoNode localhost = AppMain.getLocalhost();
	    for (InfoKey j : list) {
		File file = new File(j.getUploadPath());
		if (j.getModified() != file.lastModified()) {
		    synchronized (keys) {
			int k = keys.indexOf(j);
			keys.set(k, new InfoKey(file));
		    }
		} else {
		    if (!j.getNode().equals(localhost)) {
			j.setNode(localhost);
		    }
		}
	    }
	    
	    AppMain.debug("O スキャン成功");
	} catch (Exception ex) {
	    AppMain.debug("X スキャン失敗");
	    AppMain.debug("@ " + ex);
	    InfoKey[] keys2 = getArray();
	    for (InfoKey i : keys2) {
		remove(i);
	    }
	    return;
	} finally {
	    // Cleared even on failure so start() can launch another scan.
	    thread = null;
	    
	    // スキャン停止通知
	    BoxMain.getInstance().setScan(false);
	    BoxMain.getInstance().applyState();
	}
    }

    /**
     * ローカルだけを対象に検索！
     * @param word 探したいワード
     * @return 一致したローカルキーのリスト
     */
    public List<InfoKey> searchLocal(String word) {
	InfoKey[] keys = getArray();
	ArrayList<InfoKey> list = new ArrayList<InfoKey>();
	for (InfoKey i : keys) {
	    if (i.isLocalKey() && i.matches(word)) {
		list.add(i);
	    }
	}
	return list;
    }

    /**
     * 全部の中から検索！
     * @param word 探したいワード
     * @return 一致したキーのリスト
     */
    public List<InfoKey> searchAll(String word) {
	InfoKey[] keys = getArray();
	ArrayList<InfoKey> list = new ArrayList<InfoKey>();
	for (InfoKey i : keys) {
	    if (i.matches(word)) {
		list.add(i);
	    }
	}
	return list;
    }

    /**
     * キー一覧を配列にコピーします。
     * @return キーの配列
     */
    private InfoKey[] getArray() {
	synchronized (keys) {
	    // The copy lets callers loop and call add or remove without holding the lock.
	    return keys.toArray(new InfoKey[0]);
	}
    }

    /**
     * 保持しているキーの数を得ます。
     * @return size
     */
    public int getSize() {
	synchronized (keys) {
	    return keys.size();
	}
    }

    /**
     * 引数のkeyを追加します。
     * @param key 追加したいキー
     */
    public void add(InfoKey key) {
	synchronized (keys) {
	    // Duplicates are found with equals, so adding a key already present does nothing.
	    if (keys.contains(key)) {
		return;
	    }
	}
	// Index 0 is the oldest entry, so the earliest added keys are evicted until there is room
	// below 1000.
	while (getSize() >= 1000) {
	    InfoKey tmp = getArray()[0];
	    remove(tmp);
	}
	synchronized (keys) {
	    keys.add(key);
	}
	AppMain.debug("+ キー追加 <" + key.getFilename() + ">");
    }

    /**
     * 引数を元にkey削除します。
     * @param key 削除したいキー
     */
    public void remove(InfoKey key) {
	synchronized (keys) {
	    keys.remove(key);
	}
	// Logged even when the key was not in the list.
	AppMain.debug("- キー削除 <" + key.getFilename() + ">");
    }

}
