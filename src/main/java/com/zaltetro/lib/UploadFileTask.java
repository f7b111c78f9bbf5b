/*
 * Uploads one local file as a multipart/form-data POST in the background and, when the server's
 * first response line starts with "http", sends that line as a chat message through the activity's
 * Chat. The file path is the only execute argument. Any exception is printed and leaves the result
 * empty, and an empty body gives null; onPostExecute logs both as a failed upload.
 */
package com.zaltetro.lib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jivesoftware.smack.XMPPException;

public class UploadFileTask extends AsyncTask<String, Void, String> {
	final ChatActivity activity;
	public UploadFileTask(ChatActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {

		String file = params[0];  
		String end = "\r\n";  
		String twoHyphens = "--";  
		// The boundary must match the Content-Type header and the delimiters in the body: the part
		// opens with "--******" and the body closes with "--******--".
		String boundary = "******"; 
		String b = "";
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		InputStream is = null;

		try {  
			URL url = new URL("http://upload-server.example/Upload/androidUpload.php");//upload endpoint
			con = (HttpURLConnection) url.openConnection();  

			// Chunked streaming sends the body in 128 KB chunks, so the file is never buffered
			// whole to compute a Content-Length.
			con.setChunkedStreamingMode(128 * 1024);// 128K    

			con.setDoInput(true);//allow inputs  
			con.setDoOutput(true);//allow Outputs  
			con.setUseCaches(false);//no cache  
			con.setRequestMethod("POST");//use post method to upload file  

			con.setRequestProperty("Connection", "Keep-Alive");  
			con.setRequestProperty("Charset", "UTF-8");//set request encoding  
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);  

			//start sending data
			ds = new DataOutputStream(con.getOutputStream());  
			ds.writeBytes(twoHyphens + boundary + end);  
			ds.writeBytes("Content-Disposition: form-data; " +  
					"name=\"uploadedfile\"; filename=\"" + file.substring(file.lastIndexOf("/") + 1) + "\"" + end);  
			// This blank line ends the part headers; the file bytes follow directly.
			ds.writeBytes(end);//end of http headers
			
			fStream = new FileInputStream(file);//open file input stream
			byte[] buffer = new byte[8192]; //8 KB buffer  
			int length = -1;  
			while ((length = fStream.read(buffer)) != -1) {  
				ds.write(buffer, 0, length);  
			}  
			fStream.close();//close file input stream.
			// The CRLF ends the file data before the closing delimiter.
			ds.writeBytes(end);  
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);  
			ds.flush();  

			is = con.getInputStream();  
			InputStreamReader reader = new InputStreamReader(is, "utf-8");
			BufferedReader bufferReader = new BufferedReader(reader);
			// Only the first response line is kept, and it becomes the task result.
			b = bufferReader.readLine();

			Log.d(ChatActivity.TAG, b);
			ds.close();
			is.close();			
		} catch (Exception e) {  
			e.printStackTrace();  
		} finally {
			Utils.closeQuietly(fStream);
			Utils.closeQuietly(ds);
			Utils.closeQuietly(is);
			if (con != null) {
				con.disconnect();
			}
		}
		return b;
	}

	@Override
	protected void onPostExecute(String url){
		// Null, empty and non-URL results are all treated as a failed upload, and nothing is sent.
		if(url != null && url.startsWith("http"))
		{
			Log.d(ChatActivity.TAG, "upload succeed: " + url);
			
			try {
				activity.chat.sendMessage(url);

			} catch (XMPPException e) {
				e.printStackTrace();
			}
	
		}
		else
		{
			Log.d(ChatActivity.TAG, "upload failed");
		}
	}
}
