package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.widgets.KFResUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class KFNetworkUtils$UploadFileTask extends AsyncTask<String, Void, String> {
    private Context context;
    private String workgroupName;
    private String peerName;
    private String voiceLength;
    private String voicePath;
    final KFNetworkUtils networkUtils;

    public KFNetworkUtils$UploadFileTask (KFNetworkUtils networkUtils,
                                final String workgroupName,
                                final String peerName,
                                final String voiceLength,
                                final String voicePath,
                                final Context context) {
        this.networkUtils = networkUtils;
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

        String filepath = params[0];
        KFLog.d(":" + filepath + " m_workgroupName:" + workgroupName);
        File file = new File(filepath);

        String fileDir = filepath.substring(0, filepath.lastIndexOf("/") +1);
        String fileName = filepath.substring(filepath.lastIndexOf("/") +1);
        String fileNameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));

        KFLog.d(" fileDir:" + fileDir + " fileName:" + fileName +
               " fileNameWithoutExt:" + fileNameWithoutExt + " length:" + voiceLength);

        // 文件名中带上语音时长
        voicePath = fileNameWithoutExt + "_" + voiceLength + ".amr";
        filepath = fileDir + voicePath;
        KFLog.d(filepath);

        file.renameTo(new File(filepath));

        String RequestURL = "http://chat-service.example/Upload/androidUpload.php";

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

            DataOutputStream ds = new DataOutputStream(con
                    .getOutputStream());
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; "
                    + "name=\"uploadedfile\"; filename=\"" +
                    filepath.substring(filepath.lastIndexOf("/") +1) + "\"" + end);
            ds.writeBytes(end);

            FileInputStream fStream = new FileInputStream(filepath);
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

            InputStream input = con.getInputStream();
            InputStreamReader inread = new InputStreamReader(input, "utf-8");
            BufferedReader buffreader = new BufferedReader(inread);
            serverResult = buffreader.readLine();

            ds.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverResult;
    }

    @Override
    protected void onPostExecute(String result) {
        handleVoiceResult(result);
    }

    protected void handleVoiceResult(String result){
        KFLog.d(result);
        if (result != null && result.startsWith("http")){
                //发送成功
                KFTools.sendMessage(workgroupName, result.trim(), peerName, context);

                //更新数据库
                KFMessageHelper.getMessageHelper(context).addVoiceMessage(workgroupName, KFFileUtils.getVoiceWritePath(voicePath), voiceLength, 1);

                //客户端显示发送语音的通知
                KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice_succeed")), workgroupName);

             Intent msgIntent = new Intent("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
             msgIntent.putExtra("body",  KFFileUtils.getVoiceWritePath(voicePath));
             msgIntent.putExtra("from", KFSettingsManager.getSettingsManager(context).getUsername());
             msgIntent.putExtra("isSend", true);
             msgIntent.putExtra("voicelength", voiceLength);
             context.sendBroadcast(msgIntent);
        }
        else{
            // 显示Toast消息
            KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice_failed")), null, false);

            //客户端显示发送语音的通知
            KFTools.startSendingVoicePicture(context, context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice")), context.getString(KFResUtil.getResofR(context).getString("zaltetro_notification_send_voice_failed")), workgroupName);
        }
    }
}
