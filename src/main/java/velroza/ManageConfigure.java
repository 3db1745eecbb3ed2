/*
 * Holds the application settings as one shared instance: a port, a dynamic value, and the upload
 * and download directories. load reads them from pp4u.properties in the working directory and
 * dispose writes them back. Keys missing from the file leave the current values alone, and a
 * failed read logs the error and keeps whatever was assigned before the failure. Fields are
 * volatile so getters and setters called from any thread see the latest value, while load and
 * dispose are synchronized against each other.
 */
package velroza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import pp4u.AppMain;

/**
 * ここではアプリケーションの設定値を管理します。
 * 各種イベント時に設定値を参照したり、情報を更新するだけです。
 */
public class ManageConfigure {
    
    // インスタンス
    private static ManageConfigure instance = null;

    /**
     * このクラスはコンストラクタをprivateにしときます。
     * つまり「このクラスを使いたいときはgetInstance()で取ってきてくれ」ってことです。
     */
    private ManageConfigure() {
    }

    /**
     * インスタンスですよ。
     * 全員でこれを共有してます。
     * @return ManageConfigureインスタンス
     */
    public static synchronized ManageConfigure getInstance() {
	// Synchronized so concurrent first calls still create only one instance.
	if (instance == null) {
	    instance = new ManageConfigure();
	}
	return instance;
    }
    
    /** ばっきんぐすとあ */
    private volatile File upload = null;
    private volatile File download = null;
    
    /** 通常設定値 */
    private volatile String dynamic;
    private volatile int port;

    /**
     * 設定をロードします。
     */
    public synchronized void load() {
	FileInputStream fst = null;
	Properties pr = null;
	try {
	    // 設定ファイル読み込み開始
	    fst = new FileInputStream("pp4u.properties");
	    pr = new Properties();
	    pr.load(fst);
	    if (pr.containsKey("port")) {
		// A non-numeric port throws NumberFormatException; port is read first, so the other keys
		// then stay unchanged.
		port = Integer.parseInt(pr.getProperty("port"));
	    }
	    if (pr.containsKey("dynamic")) {
		dynamic = pr.getProperty("dynamic");
	    }
	    if (pr.containsKey("upload")) {
		upload = new File(pr.getProperty("upload"));
	    }
	    if (pr.containsKey("download")) {
		download = new File(pr.getProperty("download"));
	    }
	    
	} catch (Exception ex) {
	    AppMain.debug("X 設定読込失敗");
	    AppMain.debug("@ " + ex);
	    return;
	} finally {
	    try {
		if (fst != null) {
		    fst.close();
		}
	    } catch (IOException iex) {
		return;
	    }
	}
    }

    /**
     * 設定を保存します。
     */
    public synchronized void dispose() {
	FileOutputStream fst = null;
	Properties pr = null;
	try {
	    // 設定ファイル書き込み開始
	    fst = new FileOutputStream("pp4u.properties");
	    pr = new Properties();
	    // A port of 0, the field's default, is treated as unset and not saved; null values are
	    // skipped too.
	    if (port != 0) {
		pr.setProperty("port", Integer.toString(port));
	    }
	    if (dynamic != null) {
		pr.setProperty("dynamic", dynamic);
	    }
	    if (upload != null) {
		pr.setProperty("upload", upload.getPath());
	    }
	    if (download != null) {
		pr.setProperty("download", download.getPath());
	    }
	    pr.store(fst, null);
	    
	} catch (Exception ex) {
	    AppMain.debug("X 設定書込失敗");
	    AppMain.debug("@ " + ex);
	    return;
	} finally {
	    try {
		if (fst != null) {
		    // Flushing before close pushes the written properties to disk.
		    fst.flush();
		    fst.close();
		}
	    } catch (IOException iex) {
		return;
	    }
	}
    }

    /**
     * get from here!
     * @return portの値
     */
    public int getPort() {
	return port;
    }

    /**
     * get from here!
     * @return dynamicの値
     */
    public String getDynamic() {
	return dynamic;
    }

    /**
     * get from here!
     * @return uploadの値
     */
    public File getUpload() {
	return upload;
    }

    /**
     * get from here!
     * @return downloadの値
     */
    public File getDownload() {
	return download;
    }
    
    /**
     * set to here!
     * @param port portの値
     */
    public void setPort(int port) {
	this.port = port;
    }
    
    /**
     * set to here!
     * @param ddns dynamicの値
     */
    public void setDynamic(String ddns) {
	this.dynamic = ddns;
    }
    
    /**
     * set to here!
     * @param upload uploadの値
     */
    public void setUpload(File upload) {
	this.upload = upload;
    }
    
    /**
     * set to here!
     * @param download downloadの値
     */
    public void setDownload(File download) {
	this.download = download;
    }
}
