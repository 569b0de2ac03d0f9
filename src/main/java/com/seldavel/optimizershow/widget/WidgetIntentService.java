/*
 * Runs the memory widget's background work on the IntentService worker thread, one intent at a
 * time, and the intent's action string picks the job. A refresh reads total and free memory,
 * animates the bar and label toward the used percentage, then shows the final figures. A clear
 * first shows a wait message. It then gathers running processes from ActivityManager and ps
 * output, filters out exceptions and this app, kills the rest, waits two seconds and broadcasts a
 * refresh back through the receiver. The static updating flag is raised during a run so the
 * receivers ignore new taps, and every run ends by rebinding the buttons and pushing the views.
 */
package com.seldavel.optimizershow.widget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.seldavel.optimizershow.R;
import com.seldavel.optimizershow.ExceptionDefaults;
import com.seldavel.optimizershow.ShellUtils;
import com.seldavel.optimizershow.MemoryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WidgetIntentService extends IntentService {
	/**
	 * Shared with the receivers, which start no new run while it is true; each action sets it and
	 * the finally blocks clear it.
	 */
	protected static boolean updating = false;
	private String memoryLabel;
	public WidgetIntentService() {
		super("WidgetIntentService");
	}

	@Override
	@SuppressLint("UseSparseArrays")
	protected void onHandleIntent(Intent intent) {
		RemoteViews views = null;
		HashMap<Integer, String> pidRemove = null;
		try {
			if (intent.getAction().equals(
					"com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH")) {
				memoryLabel = getString(R.string.memory);
				updating = true;
				// A theme extra of 0, or none, selects widget_layout and the white provider; any
				// other value selects widget_layout_2 and the dark provider, and every later push
				// repeats this test.
				if (intent.getExtras().getInt("theme", 0) == 0)
				views = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.widget_layout);
				else views = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.widget_layout_2);
				
				
					long totalMemory = MemoryUtils.totalMemory(this);
					long freeMemory = MemoryUtils.freeMemory(this);
					// Free memory as a rounded percentage of total, subtracted from 100: with
					// total 4000 and free 1000, 1000/4000 gives 25, so usedPercent is 75.
					int usedPercent = 100 - Math.round(((float) freeMemory / totalMemory) * 100.0F);
					
					// The animation loop never runs when usedPercent is 0, so the label is set here.
					if(usedPercent == 0){
						views.setTextViewText(R.id.textview1,
								memoryLabel
										+ ": 0 %");
					}
					
					// animate the progress bar up to the used percentage in steps of 5
					for (int i = 0; i < usedPercent; i = i + 5) try {
						// Each step pauses 20 ms, so usedPercent = 75 takes 15 steps, about 300 ms.
						Thread.sleep(20);
					}catch(Exception e){
					} finally{
						 views.setTextViewText(R.id.textview1,
								 memoryLabel + ": " + (i+5) + " %");
							views.setProgressBar(R.id.widgetProgressBar1, 100, i+5, false);
							if (intent.getExtras().getInt("theme", 0) == 0) WidgetWhiteProvider.pushUpdate(
									getApplicationContext(), views);
							else WidgetDarkProvider.pushUpdate(
									getApplicationContext(), views);
						  
					}
					
					// Overwrites the last animation step, which can go past usedPercent: with
					// usedPercent = 72 the loop ends showing 75.
					views.setTextViewText(R.id.textview1,
							memoryLabel
									+ ": " + usedPercent + " %");
					views.setProgressBar(R.id.widgetProgressBar1, 100, usedPercent, false);
					// Both figures are multiplied by 1024 * 1024 before formatSize, so the
					// MemoryUtils values are treated as megabytes here.
					views.setTextViewText(
							R.id.textview2,
							getString(R.string.total)
									+ ": "
									+ MemoryUtils
											.formatSize(totalMemory * 1024 * 1024,
													"#,##0.##"));
					views.setTextViewText(
							R.id.textview3,
							getString(R.string.free)
									+ ": "
									+ MemoryUtils
											.formatSize(freeMemory * 1024 * 1024,
													"#,##0.##"));
					
					if (intent.getExtras().getInt("theme", 0) == 0) WidgetWhiteProvider.pushUpdate(
							this, views);
					else WidgetDarkProvider.pushUpdate(
							this, views);
				
				
			}
			if (intent.getAction().equals(
					"com.seldavel.optimizershow.UPDATE_WIDGET_CLEAR")) {
				updating = true;
				pidRemove = new HashMap<Integer, String>();
				if (intent.getExtras().getInt("theme", 0) == 0)
				views = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.widget_layout);
				else views = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.widget_layout_2);
				// The empty bar and wait message are pushed before the slow process scan, as they
				// are all the user sees until the closing refresh.
				views.setProgressBar(R.id.widgetProgressBar1, 100, 0, false);
				views.setTextViewText(R.id.textview1,
						getString(R.string.please_wait));
				if (intent.getExtras().getInt("theme", 0) == 0) WidgetWhiteProvider.pushUpdate(this, views);
				else WidgetDarkProvider.pushUpdate(this, views);
				try {
					HashMap<String, String> map = MemoryUtils
							.loadMap(this, "exception_list");
					
					// With no saved exception list the built-in defaults are used; a process whose
					// name is a key in this map is never killed.
					if (map == null) {
						map = ExceptionDefaults.exceptionList;
					}
					
					HashMap<String, String> running_processes = new HashMap<String, String>();
					HashMap<String, Long> started_services = new HashMap<String, Long>();
					
					PackageManager packageManager = getPackageManager();
					ArrayList<String> list = ShellUtils
							.execute(new String[] { "ps" });
					if (list != null) list.remove(0);
					
					Map<Integer, String> pids = new TreeMap<Integer, String>();
					
					ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					// Asks for at most 200 services; started ones record their elapsed active time
					// by process, and above API level M their pid and process name also go into
					// pids.
					List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(200);
					for (int i = 0; i < serviceList.size(); i++) {
			            try {
			                ActivityManager.RunningServiceInfo service = serviceList.get(i);
			                if (service.started) started_services.put(service.process,
			                        (SystemClock.elapsedRealtime() - service.activeSince));
			                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) pids.put(service.pid, service.process);	
			            }
			            catch (Exception e) {}
			        }
					// Every running app process outside this package goes into pids, which the
					// TreeMap keeps in pid order; a pid already added from a service takes this
					// later name.
					for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
						if(!process.processName.startsWith("com.seldavel.optimizershow")) pids.put(process.pid, process.processName);
					}
					try {
					// Fallback when ActivityManager gave nothing: non-root ps rows are split on
					// whitespace, column 1 taken as pid and the last column as name, and only
					// names of installed packages are kept. A row with pid 1234 ending in
					// com.example.app adds 1234 -> com.example.app if that package is installed.
					if(pids.size() == 0) {
						ShellUtils.execute(new String[] { "ps" });
		  			
						HashMap<String, Integer> pidsByName = new HashMap<String, Integer>();
						for (String v : list) 
					  	 	try {
					  		if(!v.startsWith("root")) {
							String[] columns =  v.split("\\s+");
							pidsByName.put(columns[columns.length - 1], Integer.valueOf(columns[1]));
					  		}
					  	 	} catch(Exception x){}
					  	
					  	for(ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) 
					  		try{
					  		if(pidsByName.get(info.packageName) != null) pids.put(pidsByName.get(info.packageName), info.packageName); 
					  		}catch(Exception x){}
					}
					} catch (Exception e) {}
						try {
							for (String s : list) {
	                            if (!s.startsWith("root")) {
	                                String[] columns = s.split("\\s+");
	                                // A row counts as seen by ps only when its pid is in pids and
	                                // its last column equals the name stored for that pid; the map
	                                // goes from that name to the row's first column.
	                                if ((pids.get(Integer.valueOf(columns[1])) != null)&&(columns[columns.length - 1].contentEquals(pids.get(Integer.valueOf(columns[1])))))
	                                	running_processes.put(columns[columns.length - 1], columns[0]);
	                            }
	                        }
	                    } catch (Exception e) {
	                    }
					
					// A pid is skipped if its name is an exception key, if at API level M or lower
					// a non-empty ps result lacks its name, or if it belongs to this package;
					// anything else is queued.
					for (int pid : pids.keySet()) if((pids.get(pid) != null)&&(map != null)&&(map.get(pids.get(pid)) != null))
						continue;
					else if((pids.get(pid) != null)&&((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)&&(running_processes != null && running_processes.size() > 0 && running_processes.get(pids.get(pid)) == null)))
						continue;
					else if((pids.get(pid) != null)&&(pids.get(pid)).startsWith("com.seldavel.optimizershow"))
							continue;
					else {
							// A name that does not resolve as a package is still queued unless it
							// is exactly "system"; a null name makes contentEquals throw, which
							// skips the pid.
							try {
								packageManager.getPackageInfo(
										pids.get(pid), 0);
							}catch(Exception e) {
					      		try{
					      		if(pids.get(pid).contentEquals("system")) continue;
					      		}catch(Exception e1) {
					      			continue;
					      		}
							}
							try{
							pidRemove.put(pid,
									 pids.get(pid));
							}catch(Exception e2){}
						
					}
					if (running_processes != null)
						running_processes.clear();
					if (started_services != null)
						started_services.clear();
					if (list != null) list.clear();
				} catch (Exception e3) {
				} finally {
					// kill the collected processes, then ask the widget to refresh
					if (pidRemove != null) {
						try {
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

							// Each queued pid gets SIGKILL and its name goes to
							// killBackgroundProcesses; a failure on one pid is swallowed so the
							// rest are still tried.
							for(int pid : pidRemove.keySet()) {
								try {
									android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
									am.killBackgroundProcesses(pidRemove.get(pid));
								} catch (Exception e) {}
							}
							 pidRemove.clear();
							// The two-second wait lets the kills free memory before it is measured
							// again. The refresh goes to the theme's receiver, and because
							// updating is already false it starts this service with the refresh
							// action.
							Thread.sleep(2000);
							updating = false;
							Intent updateIntent;
							if (intent.getExtras().getInt("theme", 0) == 0) {
								updateIntent = new Intent(this,
										WidgetIntentWhiteReceiver.class);
							} else {
								updateIntent = new Intent(this,
										WidgetIntentDarkReceiver.class);
							}
							updateIntent
									.setAction("com.seldavel.optimizershow.UPDATE_WIDGET_REFRESH");
							updateIntent.setPackage("com.seldavel.optimizershow");
							this.sendBroadcast(updateIntent);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
				// updateAppWidget replaces the whole view set, so this last push must carry all
				// four click handlers again; the animation pushes carry none.
				updating = false;
				if (intent.getExtras().getInt("theme", 0) == 0){
				views.setOnClickPendingIntent(R.id.refresh_button,
						WidgetWhiteProvider.refreshPendingIntent(this));
				views.setOnClickPendingIntent(R.id.clear_button,
						WidgetWhiteProvider.clearPendingIntent(this));
				views.setOnClickPendingIntent(R.id.buttonContainer,
						WidgetWhiteProvider.launchAppPendingIntent(this));
				views.setOnClickPendingIntent(R.id.launch_app_button,
						WidgetWhiteProvider.launchAppPendingIntent(this));
				WidgetWhiteProvider.pushUpdate(this, views);
				}else{
					views.setOnClickPendingIntent(R.id.refresh_button,
							WidgetDarkProvider.refreshPendingIntent(this));
					views.setOnClickPendingIntent(R.id.clear_button,
							WidgetDarkProvider.clearPendingIntent(this));
					views.setOnClickPendingIntent(R.id.buttonContainer,
							WidgetDarkProvider.launchAppPendingIntent(this));
					views.setOnClickPendingIntent(R.id.launch_app_button,
							WidgetDarkProvider.launchAppPendingIntent(this));
					WidgetDarkProvider.pushUpdate(this, views);
					}
		}
	}

}
