/*
 * Checks a server for a newer build of this app and, when the user agrees, downloads and installs
 * it. WbwkActivity constructs UpData on its own thread, and start() runs run() in the background.
 * run() checks connectivity, reads the server version and compares it with the installed
 * versionCode, then posts to MainHandler on the main looper, which shows a toast or a confirmation
 * dialog. Confirming creates pd and calls downFile. Its download thread passes control through
 * down() and handler to update(), which checks the APK's signing certificates before launching the
 * installer.
 */
package com.dorrivel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpData extends Thread{
	
	private String newVerName = "";  
    /**
     * Stays -1 until getServerVer parses a reply; run() only offers an update when this exceeds
     * the installed code.
     */
    private long newVerCode = -1;  
    /**
     * Created only when the user confirms the dialog; downFile, handler and the failure path all
     * dereference it, so downFile must not run before it is set.
     */
    private ProgressDialog pd=null;  
    /**
     * File name under the external storage root; downFile writes it, and update reads, verifies
     * and then installs or deletes that same file.
     */
    private String UPDATE_SERVERAPK = "dorrivel_Android.apk";   //安装.apk路径  
    private String downUrl="http://www.app-updates.example/download/dorrivel_Android.apk";
    /**
     * Replaced by a MainHandler on the main looper at the start of run(), so every later message
     * and post on it reaches the UI thread.
     */
    private Handler mHandler = new Handler();
    private String versionUrl="http://www.app-updates.example:8088/service/ajax?jsoncallback=?&classes=Version&method=getVersionNew&paperid=1486";
    private String paperName="发明与创新";
    private String packageName="com.dorrivel";
    private Context context=null;
    
    public UpData(Context context){
    	this.context=context;
    }  
	
    public void run() {  
        Looper mLooper = Looper.getMainLooper();
        // The worker thread cannot touch dialogs or toasts, so all results go through a handler
        // bound to the main looper.
        mHandler = new MainHandler(mLooper);
        
        //1。首先判断网络可用性
        if(!isNetworkAvailable(context)){
              Message subMessage = mHandler.obtainMessage(2,1, 1, "subtoMain");
              mHandler.sendMessage(subMessage);  
              System.out.println("网络连接不可用");
        }
        //2.网络可用,读取服务器发布的版本号  
        else if(getServerVer()){  
            //3.读取当前程序的版本号  
            long verCode = this.getVerCode(context);
            
            Log.d("UpData", "服务器本号:"+newVerCode+"--程序版本号："+verCode);
            
            //4.比较服务器和当前程序的版本号  
            if(newVerCode > verCode)  
            {     
            //5.是否有新的版本  
                Log.d("UpData", "有新版本,开始更新....");  
                // Called on the worker thread but only posts the dialog text; the dialog itself is
                // built on the main thread.
                doNewVersionUpdate(); 
            }
            
        }   
        
    }
    private boolean isNetworkAvailable(Context con){
        boolean ok=false;
        // Returns false when the service is missing, when there is no active network or when it is
        // not connected.
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm==null){
        }else{
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if(netinfo!=null&&netinfo.isConnected()){
                ok=true;
            }
        }
        return ok;
    }
    /**
	 *获取当前版本的版本号 
	 */ 
	public long getVerCode(Context context) {  
	     // Falls back to 1 if packageName is not installed, so any server code of 2 or more would
	     // still count as newer.
	     long verCode = 1;  
	     try {  
	          verCode =   context.getPackageManager().getPackageInfo(packageName, 0).versionCode;  
	          Log.v("wbwkActivity==>loac-ver", verCode+"");
	     } catch (PackageManager.NameNotFoundException e) {  
	           Log.e("版本号获取异常", e.getMessage());  
	     }  
	   return verCode;  
	}  
	/**
	 *获取当前版本的版本名称
	 */ 
	public String getVerName(Context context) {  
	     String verName = "";  
	     try {  
	          verName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;  
	          
	     } catch (PackageManager.NameNotFoundException e) {  
	           Log.e("版本名称获取异常", e.getMessage());  
	     }  
	   return verName;  
	}  
    
    /**
     * Treats the first response line as "code-name". Returns false on any network, split or number
     * error, and true otherwise. That includes a null or "v_error" reply, which leaves the fields
     * unchanged.
     */
    public boolean getServerVer() {
    	 try {
			URL url = new URL(versionUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			// 默认GET方式
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();

			InputStreamReader reader = new InputStreamReader(httpConnection
				.getInputStream());
			BufferedReader bReader = new BufferedReader(reader);
			//解析服务器数据
			String json = bReader.readLine();
			System.out.println("版本号数据:"+json);
			if(json!=null&&!json.equals("v_error")){
				// Example: "12-3.1" gives newVerCode 12 and newVerName "3.1版"; a line without "-"
				// throws at verData[1] and the method returns false.
				String verData[] = json.split("-");
				newVerCode = Long.parseLong(verData[0]);
				String newVerNameCode=verData[1];
				newVerName=newVerNameCode+"版";
		        System.out.println("newVerCode:"+newVerCode+"    newVerNameCode:"+newVerNameCode);
			}else{
				Log.v("wbwkActivity-server-ver==>", "版本数据获取异常");
			}
			
			reader.close();
			bReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
       
        return true; 
    }
    
    public void doNewVersionUpdate(){  
        String verName = this.getVerName(context);  
        
        StringBuffer sb = new StringBuffer();   
        sb.append("当前版本：");  
        sb.append(paperName);
        sb.append(verName);  
        sb.append(",发现新版本：");  
        sb.append(newVerName);  
        sb.append("。是否更新？");
        
        // what 3 makes MainHandler show this text in the update dialog; the arguments of 1 are not
        // read.
        Message subMessage = mHandler.obtainMessage(3,1, 1, sb.toString());
        mHandler.sendMessage(subMessage);  
              
        
        
       
    }  
    /**
     * Called on the main thread from the dialog's confirm button with pd already built. It shows
     * pd, then streams the response body into UPDATE_SERVERAPK in 1024-byte chunks on a new
     * thread.
     */
    public void downFile(final String url){  
         pd.show();
         new Thread() {  
              public void run() {  
                   HttpClient client = new DefaultHttpClient();   
                   HttpGet get = new HttpGet(url);   
                   HttpResponse response;   
                   try{   
                        response = client.execute(get);   
                        HttpEntity entity = response.getEntity();  
                        InputStream is = entity.getContent();   
                        FileOutputStream fileOutputStream = null;   
                        if (is!= null) {   
			                File file = new File(Environment.getExternalStorageDirectory(),UPDATE_SERVERAPK);   
			                 fileOutputStream = new FileOutputStream(file);   
			                         
			                 byte[] b = new byte[1024];    
			                 int charb = -1;   
			                 while ((charb =is.read(b)) != -1) {   
			                     fileOutputStream.write(b, 0, charb);   
			                 }   
                        }   
                        fileOutputStream.flush();   
	                   if (fileOutputStream != null) {   
	                            fileOutputStream.close();   
	                   }   
	                   // down() only hands off to handler, which cancels pd and calls update() on
	                   // its looper.
	                   down();   
	                   } 
                   catch (Exception e) {   
                  	 e.printStackTrace();   
                  	 // Any exception from the request, the stream or the file closes the spinner
                  	 // and reports failure on the main thread through mHandler.
                  	 mHandler.post(new Runnable() {
                  	      public void run() {
                  	           pd.cancel();
                  	           Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                  	      }
                  	 });
                   }   
              }   
         }.start();   
         
       }
    
    /**
     * Created when UpData is constructed, so it runs on the constructing thread's looper (the
     * activity's main thread here). Any message to it dismisses pd and starts update().
     */
    Handler handler = new Handler() {   
        public void handleMessage(Message msg) {   
             super.handleMessage(msg);   
             pd.cancel();  
             update();   
        }   
   };   
   
   
   public void down(){   
        new Thread() {   
             public void run() {   
                  Message message = handler.obtainMessage();  
                  handler.sendMessage(message);   
             }   
        }.start();   
   }   
   

   /**
    * The downloaded file reaches the system installer only if its signing certificates match the
    * installed app; otherwise it is deleted and the user sees nothing.
    */
   public void update(){   
        File apkFile = new File(Environment.getExternalStorageDirectory(), UPDATE_SERVERAPK);
        if (!isSignedLikeInstalled(apkFile)) {
             Log.e("UpData", "安装包签名校验失败");
             apkFile.delete();
             return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);   
        intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");  
        context.startActivity(intent);   
   }  

   /**
    * Requires the archive's package name to equal packageName and both certificate arrays to be
    * non-empty. It then compares the arrays as sets, so order and duplicates do not matter. Any
    * exception yields false.
    */
   private boolean isSignedLikeInstalled(File apkFile) {
        try {
             PackageManager pm = context.getPackageManager();
             PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
             if (archive == null || !packageName.equals(archive.packageName)) {
                  return false;
             }
             PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
             Signature[] a = archive.signatures;
             Signature[] b = installed.signatures;
             if (a == null || b == null || a.length == 0 || b.length == 0) {
                  return false;
             }
             // Example: archive {A,B} against installed {B,A} matches; {A} against {A,B} does not.
             return new HashSet<Signature>(Arrays.asList(a)).equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (Exception e) {
             e.printStackTrace();
             return false;
        }
   }
    
   /**
    * Dispatches on msg.what: 3 shows the update dialog with msg.obj as its text, 2 shows the
    * network toast, and other codes are ignored.
    */
   class MainHandler extends Handler{
   	public MainHandler(Looper looper) {
           super(looper);
       }
       public void handleMessage(Message msg) {
           super.handleMessage(msg);
           switch (msg.what) {
               case 3:{
            	   Log.d("UpData","收到信息-->"+msg.toString());
            	   Dialog dialog=new AlertDialog.Builder(context).setTitle("软件更新").setMessage(msg.obj.toString())
            			   .setPositiveButton("更新", new DialogInterface.OnClickListener() {  
	                       
                           // A fresh spinner is built on each confirmation before the download
                           // starts, so pd is non-null when downFile calls show().
                           public void onClick(DialogInterface dialog, int which) {
                                   pd = new ProgressDialog(context);  
                                   pd.setTitle("正在下载");  
                                   pd.setMessage("请稍后。。。");  
                                   pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
  
                                 // 开始下载  
                                   downFile(downUrl);   
                           }  
                            })  
                            .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog,int whichButton)  
                            {  
                            }  
                            })  
                            .create();
            		   dialog.show();
            	   break;
               }
               case 2:
                    Toast.makeText(context, "网络连接不可用，请您检查网络！",Toast.LENGTH_LONG).show();
                   break;
          }
       }
   }

}
