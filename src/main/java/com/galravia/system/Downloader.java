/*
 * Downloads a URL into a local file on a background thread, continuing from the file's current
 * length, and reports to a Unity object through UnitySendMessage. Download first asks
 * GetURLFileSize for the total with a separate GET, then requests the remaining byte range and
 * writes it from the matching file offset. Each message goes to the method func on the object uObj
 * and reads "progress:done+total", "complete:done+total" or "failed:reason".
 */
package com.galravia.system;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {  
    public static void Download(final Activity activity, final String urlPath,final String localPath, final String uObj, final String func){
    	new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					File file = new File(localPath);
					// The existing file length is where writing resumes; a missing file gives 0,
					// so the request starts at the first byte.
					long lastDownloadedNum = file.length();
			    	int filelength = GetURLFileSize(urlPath);
					UnityPlayer.UnitySendMessage(uObj, func, "progress:"+lastDownloadedNum+"+"+filelength);
					URL url = new URL(urlPath);
					URLConnection urlConnection = url.openConnection();
					urlConnection.setConnectTimeout(6*1000);
					urlConnection.setReadTimeout(6*1000);
					urlConnection.setAllowUserInteraction(true);
					// Example: 300 bytes already on disk and a 1000-byte total give
					// "bytes=300-1000", and the first report is "progress:300+1000".
					urlConnection.setRequestProperty("Range", "bytes="+lastDownloadedNum +"-"+filelength);
					urlConnection.connect();
					if(urlConnection.getHeaderField("Content-Range") == null){ lastDownloadedNum = 0; } // range ignored: the whole file comes again
					InputStream bis = new BufferedInputStream(urlConnection.getInputStream());
					// Mode "rwd" writes each buffer's content to storage synchronously, and the
					// seek places new bytes right after the ones kept.
					RandomAccessFile raf = new RandomAccessFile(file, "rwd");
					raf.seek(lastDownloadedNum);
					int count = 0;
				    byte[] buffer = new byte[1024*1024];  
				    long downloadedLen = lastDownloadedNum;
				    while ((count = bis.read(buffer)) != -1)  
				    {  
				    	downloadedLen += count;
						UnityPlayer.UnitySendMessage(uObj, func, "progress:"+downloadedLen+"+"+filelength);
				    	raf.write(buffer, 0, count);  
				    }  
				    raf.close();  
				    bis.close();
					UnityPlayer.UnitySendMessage(uObj, func, "complete:"+downloadedLen+"+"+filelength);
				} catch (IOException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage(uObj, func, "failed:"+e.getMessage());
				}
			}
    	}).start();
    }
    
    /**
     * Returns the Content-Length of a GET response, or -1 when the header is absent or any
     * exception occurs; the body is never read before disconnecting.
     */
    public static int GetURLFileSize(String path){
    	int  size = -1; 
	    try{ 
	    	URL url = new URL(path);
	    	HttpURLConnection urlCon =(HttpURLConnection)url.openConnection(); 
		    urlCon.setRequestMethod("GET"); 
		    urlCon.setConnectTimeout(6*1000);
		    urlCon.connect();         
		    size = urlCon.getContentLength();
		    urlCon.disconnect();   
	    } catch (Exception e) { 
	    	e.printStackTrace(); 
	    } 
	    return size ; 
	}
}
