package com.zaltetro.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zaltetro.lib.service.KFMainService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class KFNetworkUtils{

    /**
     * 描述：在新线程中下载网络文件.
     * 
     * @param context Android的上下文
     * @param filePath 文件保存路径
     * @param url 文件的网络地址
     */
    public void downloadPictureVoiceThread(final Context context, final String filePath, final String url) {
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
        	
        	try {
        		HttpURLConnection conn = (HttpURLConnection) (new URL(
                        url)).openConnection();
                InputStream is = conn.getInputStream();
	            fos = context.openFileOutput(filePath, Context.MODE_PRIVATE);
	
	            byte[] buffer = new byte[1024];
	            int len;
	            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
	                fos.write(buffer, 0, len);
	            }
                 
             } catch (MalformedURLException e) {
                 e.printStackTrace();
             } catch (FileNotFoundException e) {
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
             }
        } else {

            OutputStream fos = null;

            try {
            	
            	HttpURLConnection conn = (HttpURLConnection) (new URL(
                        url)).openConnection();
                InputStream is = conn.getInputStream();
            	File resultFile = new File(filePath);
                if (resultFile.exists()) {
                	resultFile.delete();
                }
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
            }
        }
    }
}
