/*
 * Opens the app's Cordova web view on a bundled HTML page. On older platforms the start page
 * carries a query built from a notification's extras or from the device id. onCreate may start an
 * UpData check, limited by a date that isUpDataTime keeps in private preferences. onStart launches
 * the push notification service when it is not already running.
 */
package com.dorrivel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.ixvevo.pushservices.ServiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.cordova.DroidGap;

public class WbwkActivity extends DroidGap {
	
	private String startUri="file:///android_asset/www/index.html";
	private String notificationId=null;
	private final String SHARED_PREFERENCE_NAME="SP";//存放配置信息表名
	private String serviceClassName="com.ixvevo.pushservices.NotificationService";
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStringProperty("loadingDialog", "正在加载...");
        super.setIntegerProperty("splashscreen", R.drawable.huangying);//全局进度条的背景图片名称
        
        Intent intent=getIntent();
        notificationId=intent.getStringExtra("NOTIFICATION_ID");
        
		// startUri is only rewritten below Ice Cream Sandwich; newer platforms always load the
		// plain index page.
		int sdkVersion=Integer.parseInt(Build.VERSION.SDK);
				
		if(sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        //如果存在id代表是通知栏点击推送过来的
	        if(notificationId!=null){
	        	String notificationTitle=intent.getStringExtra("NOTIFICATION_TITLE");
	        	String notificationUri=intent.getStringExtra("NOTIFICATION_URI");
	        	// Title and URI go through Uri.encode, so spaces or ampersands in them cannot
	        	// break the query string.
	        	startUri="file:///android_asset/www/news_push.html?newsId="+Uri.encode(notificationUri)+"&proTitle="+Uri.encode(notificationTitle);
	        }else{//显示主页
	        TelephonyManager tm = (TelephonyManager)this.getWindow().getContext()
	        .getSystemService(Context.TELEPHONY_SERVICE);
	           String  tel = tm.getDeviceId();
	           if(tel!=null){
	        	   startUri="file:///android_asset/www/index.html?telephonemanage="+tel+"&sdk=true";
	           }else{
	        	   // A null device id is replaced by a fixed run of zeros, so the page always
	        	   // receives the parameter.
	        	   tel="000000000000000";
	        	   startUri="file:///android_asset/www/index.html?telephonemanage="+tel+"&sdk=true";
	           }
	        }
			  
        }
        
      //检查更新
        if(notificationId==null&&isUpDataTime()){
            // Reached only when not opened from a notification; in that case the short-circuit
            // also skips isUpDataTime, leaving the stored date alone. UpData is built here on the
            // main thread, which its download handler relies on.
            UpData upData = new UpData(this);
            upData.start();
        }
        
        super.setIntegerProperty("loadUrlTimeoutValue", 10000000);//超时时间
        super.loadUrl(startUri);
    }
    
    @Override   
    protected void onStart() {   
        super.onStart();
        
		//启动信息服务
	    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Only the first 30 running services returned are searched for serviceClassName.
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);  
	    if(!this.ServiceIsStart(serviceList, serviceClassName)){
	    	ServiceManager serviceManager=new ServiceManager(this);
			serviceManager.setNotificationIcon(R.drawable.notification);
			serviceManager.startService();
	    }
	    
    }
    
    private boolean ServiceIsStart(List<ActivityManager.RunningServiceInfo> serviceList,String className){
    	boolean isStart=false;    	
    	for(int i=0;i<serviceList.size();i++){
  		  if(className.equals(serviceList.get(i).service.getClassName())){
  			 isStart=true;
  			 break;
  		  }
  	    }
    	return isStart;
    }
    
   public String getDateString(Date date){ 
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
            return format.format(date); 
    }

   
   /**
    * Builds today's key as year-month-day without zero padding in the GMT+8 zone. The first call
    * stores it and returns false. Later calls return true, and store today's key, when the year or
    * month number is larger or the day of month is the same. For example, with stored month 3 day
    * 7: month 3 day 9 gives false, while month 3 day 7 or month 4 day 1 gives true.
    */
   public boolean isUpDataTime(){
		Time now=new Time("GMT+8");
		StringBuffer sb=new StringBuffer();
		boolean upData=false;
		
		now.setToNow();
		int year=now.year;//年
		// Time.month counts from 0, so 1 is added to get calendar months.
		int month=now.month+1;//月
		int monthDay=now.monthDay;//月中第几天
		
		sb.append(year);
		sb.append("-");
		sb.append(month);
		sb.append("-");
		sb.append(monthDay);
		
		 //配置信息
        SharedPreferences sp=this.getSharedPreferences(SHARED_PREFERENCE_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
		String upDataTime=sp.getString("upDataTime", "NO_DATA");
		
		//如果是首次，写入当前时间，并返回false
		if(upDataTime.equals("NO_DATA")){
		    editor.putString("upDataTime",sb.toString());
		    editor.commit();
		    upData=false;
		    Log.d("WbwkActivity", "首次写入更新对比时间"+sb.toString());
		}else{
			//距上次更新时间
			String[] times=upDataTime.split("-");
			int lastYear=Integer.parseInt(times[0]);
			int lastMonth=Integer.parseInt(times[1]);
			int lastMonthDay=Integer.parseInt(times[2]);
			
			Log.d("WbwkActivity", "距上次更新时间:"+sb.toString()+" 已有年:"+(year-lastYear)+"月:"+(month-lastMonth)+"日:"+(monthDay-lastMonthDay));
			Log.d("WbwkActivity", "当前时间"+sb.toString());
			//年份变大,或者月份变大,或者与记录日期为月中同一天
			if(year-lastYear>0||month-lastMonth>0||(monthDay-lastMonthDay)==0){
			    editor.putString("upDataTime",sb.toString());
			    editor.commit();
			    upData=true;
			    Log.d("WbwkActivity", "已过5天,检测升级");
			}
		}
	
		return upData;	
   }
}
