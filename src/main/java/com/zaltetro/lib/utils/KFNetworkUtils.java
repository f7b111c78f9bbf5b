/*
 * Helpers for network status, file downloads and chat media uploads. isNetConnected and
 * downloadToFile are static, while downloadPictureVoice and its thread wrapper are instance
 * methods. The two upload tasks are inner AsyncTask classes, so they are built from an instance,
 * as in new KFNetworkUtils().new UploadImageTask(...). Each task posts one file as a multipart
 * POST on a background thread and reads the first line of the reply. Then, on the main thread, it
 * either sends that line as a chat message and stores it through KFMessageHelper, or shows a
 * failure toast; both paths update the sending notification.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class KFNetworkUtils{

    /** Whether the device has a connected network. */
    public static boolean isNetConnected(Context context) {
        // A missing connectivity service and a lack of any active network both yield false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A null argument is skipped and a close failure is only printed, so cleanup in finally blocks
     * never throws from here.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述：在新线程中下载网络文件.
     * 
     * @param context Android的上下文
     * @param filePath 文件保存路径
     * @param url 文件的网络地址
     */
    public void downloadPictureVoiceThread(final Context context, final String filePath, final String url) {
    	// The no-argument Handler constructor binds to the calling thread's Looper, so this method
    	// must be called from a thread that has one, such as the main thread; otherwise it throws
    	// RuntimeException.
    	final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case KFFileUtils.DOWNLOAD_FAIL:
                        break;

                    case KFFileUtils.DOWNLOAD_SUCCESS:
                        break;
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
            	downloadPictureVoice(context, filePath, url);
                // DOWNLOAD_SUCCESS is sent as soon as downloadPictureVoice returns, since that
                // method reports no outcome to its caller.
                handler.sendMessage(Message.obtain(handler, KFFileUtils.DOWNLOAD_SUCCESS));
            }
        }.start();
    }

    /**
     * 描述：从网络中下载文件.
     * 
     * @param url 文件的网络地址
     * @param filePath 文件保存路径
     * @param context Android的上下文
     */
    public void downloadPictureVoice(Context context, String filePath, String url) {

        final int BUFFER_SIZE = 4096; // 4K字节的缓存
        
        // An empty url or path shows a toast with an empty message and stops; a null one passes
        // this check, because "".equals(null) is false.
        if("".equals(url) || "".equals(filePath)){
        	String errMsg = "";
        	KFMainService.displayToast(errMsg, null, false);
        	return;
        }

        /* 判断SD卡是否存在 */
        if (!KFFileUtils.isSDCardExist()) {

        	String errMsg = "";
        	KFMainService.displayToast(errMsg, null, false);
        	
        	FileOutputStream fos = null;
        	HttpURLConnection conn = null;
        	InputStream is = null;
        	
        	try {
        		conn = (HttpURLConnection) (new URL(
                        url)).openConnection();
                is = conn.getInputStream();
	            // Without an SD card, filePath is used as a file name in the app's private files
	            // directory; openFileOutput throws IllegalArgumentException for a name that
	            // contains a path separator, which is why that exception is caught below.
	            fos = context.openFileOutput(filePath, Context.MODE_PRIVATE);
	
	            byte[] buffer = new byte[1024];
	            int len;
	            // read may return fewer bytes than the buffer holds, so only len bytes are written
	            // on each pass.
	            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
	                fos.write(buffer, 0, len);
	            }
                 
             } catch (MalformedURLException e) {
                 e.printStackTrace();
             } catch (FileNotFoundException e) {
                 e.printStackTrace();
             } catch (IOException e) {
                 e.printStackTrace();
             } catch (IllegalArgumentException e) {
                 e.printStackTrace();
             } finally {
                 try {
                	 if (fos != null) {
                		 fos.flush();
                		 fos.close();
                	 }
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
                 // The input stream and connection are released after the output whether or not
                 // the copy succeeded; every failure is printed and swallowed, so the caller gets
                 // no signal.
                 closeQuietly(is);
                 if (conn != null) {
                     conn.disconnect();
                 }
             }
        } else {

            OutputStream fos = null;
            HttpURLConnection conn = null;
            InputStream is = null;

            try {
            	
            	conn = (HttpURLConnection) (new URL(
                        url)).openConnection();
                is = conn.getInputStream();
            	// getInputStream above has already made the request, so a failed request throws
            	// before an existing file is deleted and leaves it untouched.
            	File resultFile = new File(filePath);
                if (resultFile.exists()) {
                	resultFile.delete();
                }
                // createNewFile needs the parent directory to exist; otherwise it throws
                // IOException, caught below, and nothing is written.
                resultFile.createNewFile();
                fos = new FileOutputStream(resultFile);
                
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                	if (fos != null) {
                		fos.flush();
                		fos.close();
                	}
                } catch (IOException e) {
                    e.printStackTrace();
                }
                closeQuietly(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Copies what the URL serves into the file, with 30 s connect and read timeouts. Returns false,
     * having logged why, when the download fails; the file may then hold a part of it.
     */
    public static boolean downloadToFile(String url, File file) {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are in milliseconds, so a stalled connect or read fails after 30 s
            // with an IOException and the method returns false.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            is = conn.getInputStream();
            // FileOutputStream truncates an existing file, so its earlier content is lost as soon
            // as the response starts.
            fos = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            // The finally block still runs after this return, closing both streams and
            // disconnecting.
            return true;
        } catch (IOException e) {
            KFLog.d("download failed: " + url + " " + e.toString());
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                KFLog.d(e.toString());
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public class UploadImageTask extends AsyncTask<String, Void, String> {

        private Context context;
        private String workgroupName;
        private String peerName;
        private String imagePath;
        private String smallImagePath;
        private String sessionId;

        public UploadImageTask  (final String workgroupName,
                             final String peerName,
                             final String sessionId,
                             final Context context) {
            this.sessionId = sessionId;
            this.workgroupName = workgroupName;
            this.peerName = peerName;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return uploadImage(params);
        }

        protected String uploadImage(String... params) {
            String serverResult = "";

            // params[0] is the only argument read; calling execute with no argument throws
            // ArrayIndexOutOfBoundsException on the background thread.
            String filepath = params[0];

            //客户端显示发送的图片
            KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_picture")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_sending_picture")), this.workgroupName);

            KFLog.d(":" + filepath);

            this.imagePath = filepath;

            //压缩后再发送
            File smallImageFile = new File(imagePath);
            // The compressed copy goes to the picture write path as "small_" plus the original
            // name, so /x/cat.jpg becomes small_cat.jpg there.
            smallImagePath = KFFileUtils.getPictureWritePath("small_"+smallImageFile.getName());
            try {
                android.graphics.Bitmap bitmap = KFPictureUtil.getSmallBitmap(imagePath);

                FileOutputStream out = new FileOutputStream(new File(smallImagePath));

                try {
                    // JPEG quality 20 out of 100 trades detail for a smaller upload; the original
                    // file is left as it is.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
                } finally {
                    closeQuietly(out);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            String RequestURL = KFConstants.UPLOAD_IMAGE;

            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "******";

            HttpURLConnection con = null;
            DataOutputStream ds = null;
            FileInputStream fStream = null;
            InputStream input = null;
            try {
                URL url = new URL(RequestURL);
                con = (HttpURLConnection) url
                        .openConnection();

                // Chunked streaming sends the body in 128 KB chunks, with no Content-Length and
                // without holding the whole file in memory.
                con.setChunkedStreamingMode(128 * 1024);// 128K
                // 允许输入输出流
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                // 使用POST方法
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                ds = new DataOutputStream(con
                        .getOutputStream());
                // The body is one multipart part. It has the "--******" line, then a
                // Content-Disposition line whose file name is the text after the last slash of the
                // original path, then a blank line, the JPEG bytes and finally
                // "\r\n--******--\r\n". The boundary must match the one in the Content-Type
                // header.
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; "
                        + "name=\"uploadedfile\"; filename=\"" +
                        filepath.substring(filepath.lastIndexOf("/") +1) + "\"" + end);
                ds.writeBytes(end);

                fStream = new FileInputStream(smallImagePath);
                /* 设置每次写入8192bytes */
                int bufferSize = 8192;
                byte[] buffer = new byte[bufferSize];

                int length = -1;
                /* 从文件读取数据至缓冲区 */
                while ((length = fStream.read(buffer)) != -1) {
                    /* 将资料写入DataOutputStream中 */
                    ds.write(buffer, 0, length);
                }
                fStream.close();

                ds.writeBytes(end);
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                ds.flush();

                // getInputStream completes the request and waits for the reply; only the first
                // line is kept, and readLine returns null for an empty body.
                input = con.getInputStream();
                InputStreamReader inread = new InputStreamReader(input, "utf-8");
                BufferedReader buffreader = new BufferedReader(inread);
                serverResult = buffreader.readLine();

                ds.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(fStream);
                closeQuietly(ds);
                closeQuietly(input);
                if (con != null) {
                    con.disconnect();
                }
            }

            return serverResult;
        }

        @Override
        protected void onPostExecute(String result) {
            handleImageResult(result);
        }

        protected void handleImageResult(String result){
            KFLog.d(result);
            // Success means the reply starts with "<img". A null reply from an empty body, or ""
            // after an exception, takes the failure branch. The database row gets imagePath, the
            // original file, not the compressed copy.
            if (result != null && result.startsWith("<img")){
                    //发送成功
                    KFTools.sendMessage(workgroupName, result.trim(), peerName, context);

                    //更新数据库
                    KFMessageHelper.getMessageHelper(context).addMessage(sessionId, workgroupName, peerName, imagePath, 1, 1, 2, "0");

                    //客户端显示发送的图片
                    KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_picture")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_picture_succeed")), workgroupName);

            }
            else{
                // 显示Toast消息
                KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_picture_failed")), null, false);

                //客户端显示发送的图片
                KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_picture")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_picture_failed")), workgroupName);
            }
        }
    }

    public class UploadFileTask extends AsyncTask<String, Void, String> {
        private Context context;
        private String workgroupName;
        private String peerName;
        private String voiceLength;
        private String voicePath;
        private String sessionId;

        public UploadFileTask  (final String workgroupName,
                                    final String peerName,
                                    final String voiceLength,
                                    final String voicePath,
                                    final String sessionId,
                                    final Context context) {
            this.sessionId = sessionId;
            this.workgroupName = workgroupName;
            this.peerName = peerName;
            this.voiceLength = voiceLength;
            this.voicePath = voicePath;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return uploadVoice(params);
        }

        protected String uploadVoice(String... params) {
            String serverResult = "";

            // params[0] is the recorded file's path; the voicePath passed to the constructor is
            // replaced below by the bare file name.
            String filepath = params[0];
            KFLog.d(":" + filepath + " m_workgroupName:" + workgroupName);
            File file = new File(filepath);

            String fileDir = filepath.substring(0, filepath.lastIndexOf("/") +1);
            String fileName = filepath.substring(filepath.lastIndexOf("/") +1);
            // The file name must contain a dot; otherwise lastIndexOf returns -1 and substring(0,
            // -1) throws StringIndexOutOfBoundsException, which no catch here covers.
            String fileNameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));

            KFLog.d(" fileDir:" + fileDir + " fileName:" + fileName +
                   " fileNameWithoutExt:" + fileNameWithoutExt + " length:" + voiceLength);

            // 文件名中带上语音时长, once: 002's chat has named the file so already
            if (!fileNameWithoutExt.endsWith("_" + voiceLength)) {
                fileNameWithoutExt += "_" + voiceLength;
            }
            // Example: /v/rec.amr with voiceLength "7" gives rec_7, so voicePath is rec_7.amr and
            // filepath is /v/rec_7.amr. A file already named rec_7 keeps its name. The extension
            // always becomes .amr.
            voicePath = fileNameWithoutExt + ".amr";
            filepath = fileDir + voicePath;
            KFLog.d(filepath);

            // If the rename fails, nothing exists at the new filepath, so opening it below throws
            // FileNotFoundException, the catch-all swallows it and the empty result is handled as
            // a failure.
            file.renameTo(new File(filepath));

            String RequestURL = KFConstants.UPLOAD_VOICE;
            DataOutputStream ds = null;
            FileInputStream fStream = null;
            InputStream input = null;

            KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_sending_voice")), workgroupName);

            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "******";

            try {
                URL url = new URL(RequestURL);
                HttpURLConnection con = (HttpURLConnection) url
                        .openConnection();

                con.setChunkedStreamingMode(128 * 1024);// 128K
                // 允许输入输出流
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                // 使用POST方法
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                ds = new DataOutputStream(con
                        .getOutputStream());
                // Same multipart layout as the image upload, with the renamed file's name in the
                // part header.
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; "
                        + "name=\"uploadedfile\"; filename=\"" +
                        filepath.substring(filepath.lastIndexOf("/") +1) + "\"" + end);
                ds.writeBytes(end);

                fStream = new FileInputStream(filepath);
                /* 设置每次写入8192bytes */
                int bufferSize = 8192;
                byte[] buffer = new byte[bufferSize];

                int length = -1;
                /* 从文件读取数据至缓冲区 */
                while ((length = fStream.read(buffer)) != -1) {
                    /* 将资料写入DataOutputStream中 */
                    ds.write(buffer, 0, length);
                }
                fStream.close();

                ds.writeBytes(end);
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                ds.flush();

                input = con.getInputStream();
                InputStreamReader inread = new InputStreamReader(input, "utf-8");
                BufferedReader buffreader = new BufferedReader(inread);
                serverResult = buffreader.readLine();

                ds.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(fStream);
                closeQuietly(ds);
                closeQuietly(input);
            }

            return serverResult;
        }

        @Override
        protected void onPostExecute(String result) {
            handleVoiceResult(result);
        }

        protected void handleVoiceResult(String result){
            KFLog.d(result);
            // Success means the reply starts with "http"; that line, trimmed, is sent as the
            // message, and the database stores the voice write path built from the renamed file
            // name, along with voiceLength.
            if (result != null && result.startsWith("http")){
                    //发送成功
                    KFTools.sendMessage(workgroupName, result.trim(), peerName, context);

                    //更新数据库
                    KFMessageHelper.getMessageHelper(context).addMessage(sessionId, workgroupName, peerName, KFFileUtils.getVoiceWritePath(voicePath), 1, 1, 2, voiceLength);

                    //客户端显示发送语音的通知
                    KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice_succeed")), workgroupName);

            }
            else{
                // 显示Toast消息
                KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice_failed")), null, false);

                //客户端显示发送语音的通知
                KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice_failed")), workgroupName);
            }
        }
    }
}
