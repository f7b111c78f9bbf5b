/*
 * Static helpers for an Android app: screen size and density read from the default display,
 * parsing of compact timestamps into relative-time labels, string checks, lenient number and
 * boolean parsing, and a multipart file upload over HTTP POST. The date helpers share two
 * per-thread SimpleDateFormat instances. One parses yyyyMMddHHmmss strings. The other renders
 * yyyy-MM-dd, which friendly_time and isToday use to compare calendar days. toInt, toLong and
 * toBool swallow failures and return a default, 0 or false. uploadFile streams one file to a fixed
 * endpoint and returns the first response line, or an empty string if a step throws before it is
 * read.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class KFUtils {
	
    //Log标签
    static final String logTag = KFUtils.class.getSimpleName();

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Width in pixels of the default display.
        int screenWidth = display.getWidth();

        return screenWidth;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenHeight = display.getHeight();

        return screenHeight;

    }
    //获取屏幕的像素密度因子，失败时返回1.0
    public static float getScreenDensity(Context context) {
    	// Stays the result if any step below throws, for example when the service lookup yields no
    	// WindowManager.
    	float density = 1.0f;
    	
    	try {
        	DisplayMetrics dm = new DisplayMetrics(); 
        	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        	Display display  = wm.getDefaultDisplay();
        	display.getMetrics(dm);
        	// Scale factor relative to the 160 dpi baseline, e.g. 2.0 on a 320 dpi screen.
        	density = dm.density;
    	}
    	catch (Exception e) {
    		//do nothing
    	}
    	
    	return density;

    }


    /**
     * 获取简略的时间，格式为 yy-MM-dd HH:mm
     * */
    public static String getDate() {
        // A new formatter is built on each call, so it uses the default time zone and locale at
        // call time.
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        return date;
    }

    // 每个线程各自的解析格式
    private static final ThreadLocal parseFormat = new ThreadLocal() {
        protected Object initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmmss");
        }
    };
    
    /**
     * Change value to date.
     * 
     * @param value
     * @return java.util.Date，解析失败时返回 null
     */
    public static Date toDate(String value) {
        try {
            // parse(String) reads from the start of the text and may ignore trailing characters;
            // only ParseException is caught, so a null value is not turned into null here.
            return ((SimpleDateFormat) parseFormat.get()).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
    
    // 日期显示格式
    private static final ThreadLocal displayFormat = new ThreadLocal() {
        protected Object initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * 综合判断某个时间与当前时间的差距
     * 
     * @return 同一天内返回（*分钟前）或（*小时前）；昨天返回（昨天）；前天返回（前天）；
     *         3到10天前返回（*天前）；更早返回日期字符串；无法解析时返回 Unknown；其余返回空串
     */
    public static String friendly_time(String sdate) {
        String ftime = "";

        // 获取Date
        Date time = toDate(sdate);

        if (time == null) {
            return "Unknown";
        }

        final Calendar now = Calendar.getInstance();
        // 判断是否是同一天
        String curDate = ((SimpleDateFormat) displayFormat.get()).format(now.getTime());
        String paramDate = ((SimpleDateFormat) displayFormat.get()).format(time);

        if (curDate.equals(paramDate))// 日期相同，需分小时间隔、精确到分钟
        {
            // Integer division truncates, e.g. 150 minutes elapsed is 9,000,000 ms / 3,600,000 =
            // 2, giving "2小时前"; under an hour, Math.max turns 20 seconds into "1分钟前" rather than
            // 0.
            int hour = (int) ((now.getTimeInMillis() - time.getTime()) / 3600000);
            if (hour == 0)
                ftime = Math.max((now.getTimeInMillis() - time.getTime()) / 60000, 1) + "分钟前";
            else
                ftime = hour + "小时前";
            return ftime;
        }

        // Adding the local zone offset before dividing by 86,400,000 makes each day number change
        // at local midnight, e.g. 23:30 yesterday and 00:10 today are 40 minutes apart but land on
        // consecutive numbers, so days = 1 and the result is "昨天".
        long lt = (time.getTime() + TimeZone.getDefault().getOffset(time.getTime())) / 86400000;
        long ct = (now.getTimeInMillis() + TimeZone.getDefault().getOffset(now.getTimeInMillis())) / 86400000;
        int days = (int) (ct - lt);

        // 进行间隔小时判断
        if (days == 0) // 0天，今天
        {
            int hour = (int) ((now.getTimeInMillis() - time.getTime()) / 3600000);
            if (hour == 0)
                ftime = Math.max((now.getTimeInMillis() - time.getTime()) / 60000, 1) + "分钟前";
            else
                ftime = hour + "小时前";
        } else if (days == 1)
            ftime = "昨天";
        else if (days == 2)
            ftime = "前天";
        else if (days > 2 && days <= 10)
            ftime = days + "天前";
        else if (days > 10)
            ftime = ((SimpleDateFormat) displayFormat.get()).format(time);

        return ftime;

    }    
    
    /**
     * 判断给定字符串时间是否为今日
     * 
     * @param sdate
     * @return boolean
     */
    public static boolean isToday(String sdate) {
        boolean b = false;
        // An unparsable string yields null from toDate and leaves the result false.
        Date time = toDate(sdate);
        Date today = new Date();
        if (time != null) {
            String nowDate = ((SimpleDateFormat) displayFormat.get()).format(today);
            String timeDate = ((SimpleDateFormat) displayFormat.get()).format(time);
            // Calendar days are compared in local time, so the result flips at local midnight, not
            // 24 hours after sdate.
            if (nowDate.equals(timeDate)) {
                b = true;
            }
        }
        return b;
    }

    /*
     * 判断字符串是否为null、空串或只含空白字符（空格、制表符、回车、换行）
     */
    public static boolean isEmpty(String input) {
        if (input == null || "".equals(input))
            return true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Only these four ASCII characters count as blank; other whitespace such as a
            // non-breaking space counts as content.
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    private static final Pattern emailPattern = Pattern.compile(
            "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    public static boolean isEmail(String email) {
        if (email == null || email.trim().length() == 0)
            return false;
        return emailPattern.matcher(email).matches();
    }

    /*
     * 把字符串转化为整型 参数说明 str 字符串 def 转化异常时默认值 return 返回字符串转化后的值 若转化异常，返回默认值
     */
    public static int toInt(String str, int def) {
        try {
            // parseInt rejects null, surrounding spaces and out-of-range values, e.g. "3000000000"
            // returns def.
            return Integer.parseInt(str);
        } catch (Exception e) {
        }
        return def;
    }

    public static int toInt(Object obj) {
        if (obj == null)
            return 0;
        // Goes through toString, so Integer 5 gives 5 but Double 5.0 becomes "5.0", fails to parse
        // and gives 0.
        return toInt(obj.toString(), 0);
    }
    
    public static long toLong(String obj) {
        try {
            // Null or unparsable input gives 0, which cannot be told apart from a real "0".
            return Long.parseLong(obj);
        } catch (Exception e) {
        }
        return 0;
    }
    
    //把字符串转化为bool值
    public static boolean toBool(String boolString) {
        try {
            // parseBoolean does not throw; it is true only for "true" in any case, and null or any
            // other text gives false.
            return Boolean.parseBoolean(boolString);
        } catch (Exception e) {
        }
        return false;
    }
    
    /*
    * Android 上传文件到服务器
    * @param files 需要上传的文件的路径
    * @return 服务器返回的第一行内容
    */
    public static String uploadFile(String files){
    	
    	Log.d(logTag, files);
    	
    	String lineEnd = "\r\n";
    	String twoHyphens = "--";
    	// Delimiter lines are "--" plus this value, and the closing line adds another "--".
    	String boundary =  "******";
    	String result = "";//返回的结果
    	HttpURLConnection con = null;
    	DataOutputStream ds = null;
    	FileInputStream fStream = null;
    	
    	try {
    	    URL url =new URL("http://chat-service.example/Upload/androidUpload.php");
    	    con=(HttpURLConnection)url.openConnection();
    	   // Chunked mode streams the body instead of buffering it in memory; it must be set
    	   // before getOutputStream opens the connection.
    	   con.setChunkedStreamingMode(128 * 1024);//128K
    	    /* 允许Input、Output，不使用Cache */
    	    con.setDoInput(true);
    	    con.setDoOutput(true);
    	    con.setUseCaches(false);
    	    /* 设置传送的method=POST */
    	    con.setRequestMethod("POST");
    	    /* setRequestProperty */
    	    con.setRequestProperty("Connection", "Keep-Alive");
    	    con.setRequestProperty("Charset", "UTF-8");
    	    con.setRequestProperty("Content-Type",
    	     "multipart/form-data;boundary="+boundary);
    	    /* 设置DataOutputStream */
    	    ds = new DataOutputStream(con.getOutputStream());
    	    // Opening delimiter of the single form-data part.
    	    ds.writeBytes(twoHyphens + boundary + lineEnd);
    	    // Field "uploadedfile" with the name after the last '/', e.g. "/sdcard/a/b.amr" gives
    	    // "b.amr"; a path with no '/' makes lastIndexOf return -1, so the whole string is
    	    // used.
    	    ds.writeBytes("Content-Disposition: form-data; "
    	       + "name=\"uploadedfile\"; filename=\""
    	       + files.substring(files.lastIndexOf("/") + 1) + "\"" + lineEnd);
    	    		// A blank line ends the part headers; no per-part Content-Type is sent.
    	    		ds.writeBytes(lineEnd);
    	 
    	    // The file is opened only after the headers are written, so a missing file throws into
    	    // the catch and the result stays "".
    	    fStream = new FileInputStream(files);
    	    /* 设置每次写入8K */
    	    int bufferSize = 8*1024;//8k
    	    byte[] buffer = new byte[bufferSize];
    	    int length = -1;
    	    /* 从文件读取数据至缓冲区 */
    	    while ((length = fStream.read(buffer)) != -1) {
    	     /* 将资料写入DataOutputStream中 */
    	     ds.write(buffer, 0, length);
    	    }
    	    fStream.close();
    	    // CRLF ends the file bytes before the closing delimiter.
    	    ds.writeBytes(lineEnd);
    	 
    	    ds.writeBytes(twoHyphens + boundary + twoHyphens
    	      + lineEnd);
    	 
    	    ds.flush();
    	 
    	    // Reading the response completes the request; an HTTP error status makes
    	    // getInputStream throw, leaving the result "".
    	    InputStream is = con.getInputStream();

            InputStreamReader isr=new InputStreamReader(is,"utf-8");
            BufferedReader br=new BufferedReader(isr);
            // Only the first line is kept; an empty body makes readLine return null.
            result = br.readLine();
            
            Log.d(logTag, result);

    	    ds.close();
    	    is.close();
    	} catch (Exception e) {
    	   // Failures are only printed; the caller sees whatever result held when the exception
    	   // hit.
    	   e.printStackTrace();
    	} finally {
    	    // The streams are closed again here so they are released on the failure path; a second
    	    // close is harmless, and its errors are ignored.
    	    if (fStream != null) {
    	        try { fStream.close(); } catch (Exception e) { }
    	    }
    	    if (ds != null) {
    	        try { ds.close(); } catch (Exception e) { }
    	    }
    	    if (con != null) {
    	        con.disconnect();
    	    }
    	}
    	return result;  
    	}
}
