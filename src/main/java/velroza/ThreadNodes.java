/*
 * Singleton list of up to 100 unlinked nodes, loaded from and saved to pp4unode.txt with one node
 * per line. The thread begun by start runs callbacks every 30 seconds, moving nodes into
 * ThreadLinks until it holds five. The add and remove methods report each row change to
 * ManageNodes by index. List access locks on the list object.
 */
package velroza;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import pp4u.AppMain;
import pp4u.InfoNode;
import pp4u.TaskLink;

public class ThreadNodes implements Runnable
{
	private static ThreadNodes instance = null;
	private ArrayList<InfoNode> nodes = null;
	/**
	 * Volatile so that stop and run see the same reference. run sets it back to null on exit,
	 * which lets start launch a new thread.
	 */
	private volatile Thread thread = null;


	/**
	 *	コンストラクタ
	 */
	private ThreadNodes()
	{
		nodes = new ArrayList<InfoNode>();
	}

	/**
	 *	管理クラスの生成
	 */
	public static synchronized ThreadNodes getInstance()
	{
		if( instance == null ) instance = new ThreadNodes();
		return instance;
	}

	/**
	 *	履歴の読み込み
	 */
	public synchronized void load()
	{
		FileReader fileReader = null;
		BufferedReader reader = null;

		// 履歴を読み込む
		try
		{
			fileReader = new FileReader("pp4unode.txt");
			reader = new BufferedReader(fileReader);

			String line = null;
			while( (line=reader.readLine()) != null )
			{
				InfoNode info = new InfoNode(line);
				// Going through add skips duplicates and applies the 100-node cap while loading.
				add(info);
			}

		}
		catch( IOException ex )
		{
			AppMain.debug("X ノードリスト読込失敗");
			AppMain.debug("@ "+ex);
		}
		finally
		{
			// Closing the BufferedReader also closes the FileReader beneath it.
			try { if( reader != null ) reader.close(); } catch(IOException ex) {}
		}
	}

	/**
	 *	履歴の保存
	 */
	public synchronized void dispose()
	{
		FileWriter fileWriter = null;
		PrintWriter writer = null;

		// 履歴を保存する
		try
		{
			fileWriter = new FileWriter("pp4unode.txt");
			writer = new PrintWriter(fileWriter);

			InfoNode[] arrayNodes = getArray();
			for( InfoNode node: arrayNodes )
			{
				String line = node.toString();
				writer.println(line);
			}

		}
		catch( Exception ex )
		{
			AppMain.debug("X ノードリスト書込失敗");
			AppMain.debug("@ "+ex);
		}
		finally
		{
			if( writer != null )
			{
				writer.flush();
				writer.close();
			}
		}
	}


	// スレッド関係
	//--------------------------------------------------------------------------

	/**
	 *	スレッドの開始
	 */
	public synchronized void start()
	{
		if( thread == null )
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 *	スレッドの終了
	 */
	public synchronized void stop()
	{
		if( thread != null )
		{
			thread.interrupt();
		}
	}

	/**
	 *	スレッドの実行
	 */
	@Override
	public void run()
	{
		try
		{
			// The loop ends when stop interrupts the thread. An interrupt during sleep throws
			// InterruptedException, which the catch below absorbs.
			while( !thread.isInterrupted() )
			{
				// コールバックの実行
				callbacks();

				// 30秒待機
				Thread.sleep(30 * 1000);
			}
		}
		catch( Exception ex ) {}
		finally
		{
			thread = null;
		}
	}

	/**
	 *	コールバック
	 */
	private void callbacks()
	{
		// インスタンスの取得
		ThreadLinks manager = ThreadLinks.getInstance();

		// 接続されていないノードを、接続済みノードに追加
		InfoNode[] arrayNodes = getArray();
		// Iterates over a copy because move removes entries from the live list.
		for( InfoNode node: arrayNodes )
		{
			// 5ノードになったら終了
			if( manager.getSize()>=5 ) break;

			// 接続済みノードに移動
			move(node);
		}
	}


	// リストの操作
	//--------------------------------------------------------------------------

	/**
	 *	ノードリストの取得
	 */
	public InfoNode[] getArray()
	{
		synchronized( nodes )
		{
			return nodes.toArray( new InfoNode[0] );
		}
	}

	/**
	 *	ノードの取得
	 */
	public InfoNode getNode(int index)
	{
		synchronized( nodes )
		{
			return nodes.get(index);
		}
	}

	/**
	 *	ノード数の取得
	 */
	public int getSize()
	{
		synchronized( nodes )
		{
			return nodes.size();
		}
	}

	/**
	 *	接続されていないノードを、接続済みノードに追加
	 */
	public void move(InfoNode node)
	{
		// インスタンスの取得
		ThreadLinks manager = ThreadLinks.getInstance();

		try
		{
			// 新規の接続情報を追加
			TaskLink link = new TaskLink(node);
			// If this throws, remove is skipped and the node stays listed for the next pass.
			manager.add(link);

			// ノードリストから削除
			remove(node);
		}
		catch( Exception ex ) {}
	}

	/**
	 *	ノードリストの追加
	 */
	public void add(InfoNode node)
	{
		// 既に存在すれば無視
		synchronized( nodes )
		{
			if( nodes.contains(node) ) { return; }
		}

		// 100件以上なら一番古いものを削除
		while( getSize() >= 100 )
		{
			remove(getNode(0));
		}

		// テーブルを更新
		int addIndex;
		synchronized( nodes )
		{
			// The index is taken under the same lock as the add, so the row reported matches the
			// node's position.
			addIndex = nodes.size();
			nodes.add(node);
		}
		ManageNodes.getInstance().updateRowAdded(addIndex);

		AppMain.debug("+ ノード追加 <"+node+">");
	}

	/**
	 *	ノードリストの削除
	 */
	public void remove(InfoNode node)
	{
		// テーブルを更新
		int removeIndex;
		synchronized( nodes )
		{
			// The index is taken before removal, so it names the row the node held. If the node is
			// absent it is -1.
			removeIndex = nodes.indexOf(node);
			nodes.remove(node);
		}
		ManageNodes.getInstance().updateRowRemoved(removeIndex);

		AppMain.debug("- ノード削除 <"+node+">");
	}
}
