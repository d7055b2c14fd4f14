package ru.jalnenor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.jalnenor.helper.Services;
import ru.jalnenor.supporttool.R;
import ru.jalnenor.ui.Main;
import ru.jalnenor.utils.SMSTools;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

public class WebService extends Service {
	private NanoHTTPD _server;
	public static final String RESTART = "Restart";
	public static boolean STARTED;
	private int _prevOrientation;
	public static final int NOTIFICATION_ID = 9000;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this._prevOrientation = this.getResources().getConfiguration().orientation;
		STARTED = true;
		Services.getInstance();
		startNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(this._server == null || (intent != null && intent.hasExtra(RESTART))){
			new Thread(){
				@Override
				public void run() {
					if(WebService.this._server != null){
						WebService.this._server.stop();
					}
					WebService.this._server = null;
					if(Perferences.getInstance().AllowWebServer())
					{
						WebService.this._server = new NanoHTTPD(Perferences.getInstance().AllowWebOnNetwork() ? null:"localhost", 8090){
							@Override
							public Response serve(IHTTPSession session) {
								ValueArray<ValueMap> returns = new ValueArray<>();
								ValueMap result = new ValueMap();
								result.put("Result", ServiceHelper.E_INVALID_PARAMS);
								try{
									XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
									byte[] BUFFER = new byte[session.getInputStream().available()];
									if(BUFFER.length == 0){
										returns.add(result);
										return new Response(Response.Status.OK, "text/plain", XmlSerializer.store(returns));
									}
									session.getInputStream().read(BUFFER);
									int offset = 0;
									// skip a UTF-8 byte order mark
									if ((BUFFER[0] & 0xef) == 0xef
											&&  (BUFFER[1] & 0xbb) == 0xbb
											&&  (BUFFER[2] & 0xbf) == 0xbf)
									{
										offset = 3;
									}
									String post = new String(BUFFER,offset,BUFFER.length - offset);
									int i = post.indexOf("<");
									if(i > -1){
										post = post.substring(i);
									}
									parser.setInput( new InputStreamReader( new ByteArrayInputStream( post.getBytes()),Charset.forName("UTF-8") ) );
									ValueArray<ValueMap> services = new ValueArray<>();
									XmlSerializer.load(services, parser);									
									if(!session.isLocalCall()){
										// remote callers must pass the device ID as the first entry
										result.put("Result", ServiceHelper.E_AUTH_REQUIRED);
										ValueMap call = services.get(0);
										String s = call.getString("Key",null);
										if(s == null){
											returns.add(result);
											return new Response(Response.Status.OK, "text/plain", XmlSerializer.store(returns));
										}
										int id = Integer.parseInt(s);
										if(id != Core.getInstance().getID()){
											returns.add(result);
											return new Response(Response.Status.OK, "text/plain", XmlSerializer.store(returns));
										}
										services.remove(0);										
									}
									result.put("Result", ServiceHelper.E_INVALID_SERVICE);
									if(services.size() > 0){
										for(ValueMap call : services){
											String s = call.getString("Service");
											ValueMap invokeResult = Services.getInstance().invoke(WebService.this,s, call, true); 
											returns.add(invokeResult);
											if(invokeResult ==  null || invokeResult.getInt("Result",-1) != ServiceHelper.E_OK){
												System.out.println(s + " " + XmlSerializer.store(call));
												break;
											}
										}
									} else {
										System.out.println("No service called");
									}
								} catch (Exception e){
									e.printStackTrace();
									result = new ValueMap();
									result.put("Result", ServiceHelper.E_NETWORK_ERROR);
									result.put("Log", e.getMessage());
									returns.add(result);								
								}
								return new Response(Response.Status.OK, "text/plain", XmlSerializer.store(returns));
							}
						};
						try {
							WebService.this._server.start();	
						} catch (IOException e) {
							WebService.this._server = null;
						}	
					}
				}
			}.start();
			File dir = new File(Environment.getExternalStorageDirectory(),"/ACode/1CSupport");
			dir.mkdirs();
			File startupFile = new File(dir, "startup.xml");
			if(startupFile.exists()){
				try {
					FileInputStream input = new FileInputStream(startupFile);
					byte[] buff = new byte[input.available()];
					input.read(buff);
					input.close();
					String xml = new String(buff,Charset.forName("UTF-8"));
					startActivity(new Intent("ru.jalnenor.1c.tools")
						.putExtra("Data",xml)
						.setAction("ru.jalnenor.1c.tools")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		if(this._server != null){
			// The server is taken now: a restart thread may still change the field.
			final NanoHTTPD server = this._server;
			new Thread(){
				@Override
				public void run() {
					server.stop();
					WebService.this._server = null;
				}
			}.start();
		}
		STARTED = false;
		stopSelf();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(this._prevOrientation != newConfig.orientation)
		{
			this._prevOrientation = newConfig.orientation;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				SMSTools.sendFakeSms(this, "11", String.valueOf(this._prevOrientation), false);
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void startNotification(){
		((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		if(!Perferences.getInstance().ShowNotification()) return;
		
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher_);
		builder.setWhen(0);
		builder.setContentTitle("Утилиты 1C");
		builder.setContentText("Нажмите для настройки");
		builder.setOngoing(true);
		PendingIntent pintent = PendingIntent.getActivity(this, 900, new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		builder.setContentIntent(pintent);
		((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,builder.getNotification());
	}

}
