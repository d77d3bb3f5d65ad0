/*
 * Downloads one URL into a ".tmp" file as four byte ranges on parallel threads, and keeps each
 * range's byte count in SharedPreferences so that a later start resumes when the last URL segment,
 * size and thread count are unchanged. DownloadAll reads the content length, loads or resets the
 * records and starts one DownloadOne per range. Each worker writes its range at matching file
 * offsets and saves its progress under the shared lock. The worker that finds every range finished
 * deletes the records, renames the temp file and sends DOWNLOAD_FINISH. A worker error clears
 * downloadLoop, which stops the others, and oneSendError reports it once they have all stopped.
 */
package com.evmemex.flash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class Download {
	private int mObject = 0;

	private Context mContext;

	/**
	 * Final path; the ".tmp" file is renamed to it once every range is done.
	 */
	private String realFileName;
	private int threadNum = 0;
	/**
	 * Static, so it is one monitor for every Download instance; it guards the finish flags and the
	 * per-chunk record and progress updates.
	 */
	private static Object lock = new Object();
	private Handler msgHandler = null;
	private boolean[] downloadFinish;
	/**
	 * Set true just before the workers start; stop() or the first reported error clears it, and
	 * workers check it between reads.
	 */
	private boolean downloadLoop;
	private boolean[] threadRunning;
	private int stateMessage;
	/**
	 * Time of the last progress message in milliseconds; DOWNLOAD_START sets it to 0 so the first
	 * chunk is reported at once.
	 */
	private long lastTime;

	private static final int DOWNLOAD_START = 300;
	private static final int DOWNLOAD_ERROR = 301;
	private static final int DOWNLOAD_PROGRESS = 302;
	private static final int DOWNLOAD_FINISH = 303;

	private static final String urlNameRecord = "DownloadUrlName";
	private static final String sizeRecord = "DownloadSize";
	private static final String numRecord = "DownloadNum";
	private static final String currentRecord = "DownloadCurrent";

	public Download(Context msgContext) {
		mContext = msgContext;
		DownloadInitJni();
	}

	protected void finalize() {
		DownloadUninitJni();
	}

	/**
	 * Always uses four ranges. Path and fileName are joined as given, so path needs its trailing
	 * '/'. Returns at once; the work runs on the DownloadAll thread.
	 */
	public void start(int object, String urlStr, String fileName, String path) {
		mObject = object;

		DownloadAll down = new DownloadAll(urlStr, 4, path + fileName);
		down.start();
	}

	public void stop() {
		// Workers leave their read loop after the current read. The records are kept, so a later
		// start resumes, and no error or finish message is sent.
		downloadLoop = false;
	}

	class DownloadOne extends Thread {
		private int mThreadID;
		private URL mUrl;
		private File mFile;
		private int curPosition;
		private int endPosition;

		public DownloadOne(int id, URL url, File file, int start, int end) {
			mThreadID = id;
			mUrl = url;
			mFile = file;
			curPosition = start;
			endPosition = end;
			downloadFinish[id] = false;
		}

		public void run() {
			InputStream mInput = null;
			RandomAccessFile mAccessFile = null;

			byte buf[] = new byte[1024 * 1024];
			
			boolean allFinish = false;
			boolean isReconn = true;

			Global.Printf.println("mThreadID:" + mThreadID + "Run");
			threadRunning[mThreadID] = true;

			// Runs again only when a connection-reset error sets isReconn; the retry starts at
			// curPosition, which advances only after a chunk is written.
			while (isReconn) {
				isReconn = false;

				try {
					// 如果下载到尾部了则退出
					if (curPosition <= endPosition) {
						Global.Printf.println("mThreadID:" + mThreadID + "start = " + curPosition + "; end = " + endPosition);

						URLConnection con = mUrl.openConnection();

						con.setConnectTimeout(15000);
						con.setAllowUserInteraction(true);

						// Range bounds are inclusive: with size 1000 the first worker asks for
						// bytes=0-249.
						con.setRequestProperty("Range", "bytes=" + curPosition +  "-" + endPosition);

						mAccessFile = new RandomAccessFile(mFile, "rw");

						mAccessFile.seek(curPosition);
						mInput = con.getInputStream();

						// Ends when the range is complete, when downloadLoop is cleared, or when
						// the stream ends early.
						while (curPosition <= endPosition && downloadLoop) {
							int len = mInput.read(buf);

							if (len < 0) {
								break;
							}
							mAccessFile.write(buf, 0, len);
							curPosition += len;

							updataRecord(mThreadID, len);
						}
					}

					// 本段下载完成则标记，并检查是否全部完成
					synchronized (lock) {
						// A range cut short by stop() or by an early end of stream leaves its flag
						// false, so no finish happens.
						if (curPosition > endPosition) {
							downloadFinish[mThreadID] = true;
						}

						// Only the worker that sets the last flag sees every flag set and does the
						// finishing steps below.
						int i;
						for (i = 0; i < threadNum; i++) {
							if (downloadFinish[i] == false) {
								break;
							}
						}

						if (i == threadNum) {
							allFinish = true;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();

					// Reset-style messages retry the same range. Other errors stop the whole
					// download with code 1 for no space, 2 for a timeout or unreachable network,
					// and 0 otherwise, including when there is no message.
					if (e.getMessage() != null) {
						if (e.getMessage().toUpperCase().contains("ECONNRESET") 
							|| e.getMessage().toLowerCase().contains("unexpected end of stream")
							|| e.getMessage().toLowerCase().contains("connection reset by peer")) {
							isReconn = true;
						} else {
							int msg = 0;

							if (e.getMessage().toUpperCase().contains("ENOSPC")
									|| e.getMessage().toLowerCase().contains("no space left on device")) {
								msg = 1;
							} else if (e.getMessage().toUpperCase().contains("ETIMEDOUT")
									|| e.getMessage().toLowerCase().contains("connection timed out")
									|| e.getMessage().toUpperCase().contains("ENETUNREACH")) {
								msg = 2;
							}
							oneSendError(mThreadID, msg);
						}
					} else {
						oneSendError(mThreadID, 0);
					}
				} finally {
					try {
						if (mInput != null) {
							mInput.close();
						}
						if (mAccessFile != null) {
							mAccessFile.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// 全部完成：删除记录，重命名临时文件并通知
			if (allFinish) {
				// The records are removed before the rename, so a later start of this URL finds no
				// match and begins anew.
				deleteRecord();

				mFile.renameTo(new File(realFileName));
				sendMessage(DOWNLOAD_FINISH, 0);
			}
			threadRunning[mThreadID] = false;
			Global.Printf.println("mThreadID:" + mThreadID + "Exit");
		}
	}

	class DownloadAll extends Thread {
		private String urlStr;
		private String fileName;

		public DownloadAll(String url, int num, String name) {
			urlStr = url;
			threadNum = num;
			realFileName = name;
			fileName = name + ".tmp";

			downloadFinish = new boolean[num];
			threadRunning = new boolean[num];
		}

		public void run() {
			try {
				int i = 0;

				stateMessage = 0;

				URL url = new URL(urlStr);

				// The parent folder is the text before the last '/'. A name without '/' throws and
				// is reported as DOWNLOAD_ERROR 0.
				File filePath = new File(fileName.substring(0, fileName.lastIndexOf("/")));
				if (!filePath.exists()) {
					filePath.mkdirs();
				}
				File file = new File(fileName);

				URLConnection con = url.openConnection();
				con.setConnectTimeout(15000);
				// The content length is -1 when the server gives none, which is reported as
				// DOWNLOAD_ERROR 2 below.
				int size = con.getContentLength();

				if (size > 0) {
					sendMessage(DOWNLOAD_START, size);
					
					int[] downloadIndex = checkRecord(urlStr, file, size, threadNum);				

					// 报告当前状态
					for (i = 0; i < threadNum; i++) {
						if (downloadIndex[i] > 0) {
							sendMessage(DOWNLOAD_PROGRESS, downloadIndex[i]);
						}
					}

					// Example: size 1003 with 4 threads gives part 250 and the ranges 0-249,
					// 250-499, 500-749 and 750-1002; the last range takes the remainder.
					int part = size / threadNum;

					DownloadOne[] mDownOnes = new DownloadOne[threadNum];

					downloadLoop = true;
					for (i = 0; i < threadNum; i++) {
						DownloadOne downOne;

						if (i == threadNum - 1) {
							// Each worker starts at its range start plus the bytes already saved
							// for it, e.g. 250 + 100 = 350 for range 1.
							downOne = new DownloadOne(i, url, file, part * i + downloadIndex[i], size - 1);
						} else {
							downOne = new DownloadOne(i, url, file, part * i + downloadIndex[i], part * (i + 1) - 1);
						}

						downOne.start();
						mDownOnes[i] = downOne;
					}
				} else {
					sendMessage(DOWNLOAD_ERROR, 2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(DOWNLOAD_ERROR, 0);
			}
		}
	}

	/**
	 * Builds a string payload and passes it with mObject to Global.gView.nativeMessage. Error and
	 * start carry their number, progress carries the batched byte count, and finish carries null
	 * after any pending progress is sent.
	 */
	private void sendMessage(int event, int msg) {
		String pData = null;
		
		switch (event) {
		case DOWNLOAD_ERROR: {
			Global.Printf.println("DOWNLOAD_ERROR");
			pData = String.valueOf(msg);
			}
			break;
		case DOWNLOAD_PROGRESS: {
			long nowTime = System.currentTimeMillis();
			stateMessage += msg;			

			// Chunks read 200 ms apart add up in stateMessage, and the sum is sent once 1000 ms
			// have passed since the last send. While gView.isRunning is false, the bytes keep
			// adding up.
			if (nowTime - lastTime >= 1000 && Global.gView.isRunning == true) {
				pData = String.valueOf(stateMessage);
				stateMessage = 0;
				lastTime = nowTime;
			}else{
				return;
			}
			}
			break;
		case DOWNLOAD_START:
			Global.Printf.println("DOWNLOAD_START");
			lastTime = 0;
			
			pData = String.valueOf(msg);
			break;
		case DOWNLOAD_FINISH:
			Global.Printf.println("DOWNLOAD_FINISH");
			
			// 结束时发送最后的下载进度
			if (stateMessage > 0) {
				Global.gView.nativeMessage(mObject, DOWNLOAD_PROGRESS, String.valueOf(stateMessage));				
			}
			break;
		}
		Global.gView.nativeMessage(mObject, event, pData);
	}

	/**
	 * Returns the bytes already saved per range. If the stored URL segment, size or count differs,
	 * or the temp file is missing, it deletes the file, stores the new values, clears the
	 * per-range counts and returns zeros.
	 */
	private int[] checkRecord(String urlName, File file, int size, int num) {
		int[] downloadIndex = null;
		
		SharedPreferences sp = mContext.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);

		// Only the text after the last '/' is stored, so URLs that differ before it share one
		// record.
		String url = urlName.substring(urlName.lastIndexOf("/") + 1);

		String urlNameTemp = sp.getString(urlNameRecord, "");
		int sizeTemp = sp.getInt(sizeRecord, 0);
		int numTemp = sp.getInt(numRecord, 0);

		// url、size、num一致则继续，否则重新开始
		if ( (urlNameTemp.compareTo(url) != 0) || (sizeTemp != size)
				|| (numTemp != num) || (file.exists() == false)) {			
			file.delete();

			SharedPreferences.Editor mEditor = sp.edit();

			mEditor.putString(urlNameRecord, url);
			mEditor.putInt(sizeRecord, size);
			mEditor.putInt(numRecord, num);

			downloadIndex = new int[num];
			for (int i = 0; i < num; i++){
				downloadIndex[i] = 0;	
				
				mEditor.remove(currentRecord + i);
			}

			mEditor.commit();
		} else {
			downloadIndex = new int[num];
			for (int i = 0; i < num; i++){
				downloadIndex[i] = sp.getInt(currentRecord + i, 0);
			}
		}
		return downloadIndex;
	}

	/**
	 * Holding the lock keeps the progress batching and the read-add-write of the saved count from
	 * interleaving between workers; e.g. a saved 1048576 plus a 4096-byte chunk stores 1052672.
	 */
	private void updataRecord(int threadID, int len) {
		synchronized (lock) {
			sendMessage(DOWNLOAD_PROGRESS, len);

			SharedPreferences sp = mContext.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);

			int currentSave = sp.getInt(currentRecord + threadID, 0);
			currentSave += len;

			SharedPreferences.Editor tempEditor = sp.edit();

			tempEditor.putInt(currentRecord + threadID, currentSave);

			tempEditor.commit();
		}
	}

	private void deleteRecord() {
		SharedPreferences sp = mContext.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);

		SharedPreferences.Editor mEditor = sp.edit();

		mEditor.remove(urlNameRecord);
		mEditor.remove(sizeRecord);
		mEditor.remove(numRecord);
		for (int i = 0; i < threadNum; i++) {
			mEditor.remove(currentRecord + i);	
		}

		mEditor.commit();
	}

	/**
	 * Marks this worker stopped. Only the first caller that finds downloadLoop true clears it and
	 * waits; later callers find it false and send nothing, so one error goes out per download.
	 */
	void oneSendError(int threadID, int msg) {
		threadRunning[threadID] = false;

		synchronized (lock) {
			if (downloadLoop == true) {
				downloadLoop = false;

				// 等待所有下载线程停止后再报告错误
				int num = 0;
				// Waits until every worker's running flag is false; the error is sent only after
				// that. The wait gives up the lock, so a worker saving its progress can go on.
				do {
					for (num = 0; num < threadNum; num++) {
						if (threadRunning[num] == false) {
							continue;
						} else {
							try {
								lock.wait(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				} while (num != threadNum);

				sendMessage(DOWNLOAD_ERROR, msg);
			}
		}
	}
	
    public native void DownloadInitJni();    
    
    public native void DownloadUninitJni();   
}
