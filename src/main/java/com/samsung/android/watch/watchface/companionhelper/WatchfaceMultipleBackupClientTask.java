/*
 * Implements the storage library's multiple-data backup client for watchface packages. For a
 * "Backup" prepare, each installed app whose meta-data names a watchface class is bound on the
 * main thread at its package's BackupAndRestoreService and sent message 0. Each reply's XML and
 * copied background images are stored in watchfaceMap and in files/GalleryBackgrounds/U1/. prepare
 * blocks for up to 20 seconds until every asked package has answered. getKeyMap and getData then
 * build keys and datasets from watchfaceMap. setData sends each record back with message 2, and
 * complete clears the state and the image directory.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.samsung.android.scloud.lib.storage.api.IMultipleDataClient;
import com.samsung.android.scloud.lib.storage.data.MultipleDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchfaceMultipleBackupClientTask implements IMultipleDataClient {
	private static String TAG = "WatchfaceMultipleBackupClientTask";
	/**
	 * Relative to getFilesDir(), with leading and trailing separators so getFilesDir() +
	 * BASE_PREFIX + name forms a full path; File normalises the doubled separator that
	 * createDirectory adds.
	 */
	private static final String BASE_PREFIX = "/GalleryBackgrounds/U1/";
	/**
	 * Appended to a package name to form the service class name, e.g. package p.q binds
	 * p.q.BackupAndRestoreService.
	 */
	private static final String WATCHFACE_BACKUP_AND_RESTORE_CLASS_NAME = "BackupAndRestoreService";
	/**
	 * In milliseconds, passed to Timer.schedule as the longest time prepare waits.
	 */
	private static final Integer BACKUP_TIMEOUT = 20000; // 20 sec

	/**
	 * One package's backup reply. timestamp is the local receive time, used both as the key's
	 * value and as the dataset's timestamp, and backgroundImageFiles lists only image names whose
	 * copy into the base directory completed.
	 */
	private static class WatchfaceDTO {
		public String packageName;
		public String resultXml;
		public long timestamp;
		public ArrayList<String> backgroundImageFiles = new ArrayList<>();
	}
	// Replies fill these on the main thread while getKeyMap and getData read them on another.
	private final Map<String, WatchfaceDTO> watchfaceMap  = new ConcurrentHashMap<>();
	/**
	 * Packages asked but not yet answered. When it empties, the waiting prepare() is woken.
	 */
	private final List<String> watchfaceList = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Monitor that prepare waits on; it is notified by the last reply, by the last failed bind, or
	 * by the timer.
	 */
	private final Object mutex = new Object();

	@Override
	public int prepare(Context context, String type) {
		WFLog.d(TAG, "prepare : type = " + type);
		// Only the "Backup" type does work; any other type returns 1 at once, and a null type
		// throws from equals.
		if (type.equals("Backup")) {
			createDirectory(context, BASE_PREFIX);

			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo packageInfo : packages) {
				Bundle metaData = packageInfo.metaData;
				// Apps with no meta-data or without the watchface key are not asked.
				if (metaData == null) continue;

				String watchfaceClassName = metaData.getString("com.samsung.android.watch.watchface");
				if (watchfaceClassName == null || watchfaceClassName.isEmpty()) continue;

				Log.i(TAG, "packageName = " + packageInfo.packageName);

				// Binding and the reply listener run on the main looper. If prepare itself ran on
				// the main thread, these posts could not run until the wait ended, so it would
				// return only through the timeout.
				Handler handler = new Handler(Looper.getMainLooper());
				// Listed before the bind is posted, so prepare() waits only while a reply is due.
				watchfaceList.add(packageInfo.packageName);
				handler.postAtFrontOfQueue(() -> {
					IPCMessenger ipcMessenger = new IPCMessenger(context);
					// A failed bind counts as answered: the package is dropped from the pending
					// list, and the waiter is woken if it was the last one.
					if (ipcMessenger.doBindService(packageInfo.packageName, packageInfo.packageName + "." + WATCHFACE_BACKUP_AND_RESTORE_CLASS_NAME)) {
						ipcMessenger.sendMessage(0, new Bundle());
						ipcMessenger.setMessageListener(reply -> {
							if (reply != null) {
								String resultXml = reply.getString("resultXml");
								if (resultXml != null && !resultXml.isEmpty()) {
									WatchfaceDTO watchfaceDTO = new WatchfaceDTO();
									watchfaceDTO.packageName = packageInfo.packageName;
									watchfaceDTO.timestamp = System.currentTimeMillis();
									watchfaceDTO.resultXml = resultXml;
									// Reply layout: "backgroundImageFile" lists file names, and
									// each name is also a key whose string value is the content
									// URI to copy from.
									ArrayList<String> backgroundImageFiles = reply.getStringArrayList("backgroundImageFile");
									if (backgroundImageFiles != null) {
										backgroundImageFiles.forEach((f) -> {
											Uri uri = Uri.parse(reply.getString(f));
											try {
												// resolveInside throws for a name whose canonical
												// path leaves the base directory, so that image is
												// skipped through the catch and not listed.
												File targetFile = resolveInside(new File(context.getFilesDir() + BASE_PREFIX), f);
												InputStream inputStream = context.getContentResolver().openInputStream(uri);
												FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
												WatchfacePackageUtil.copy(inputStream, fileOutputStream);
												fileOutputStream.flush();
												fileOutputStream.close();
												inputStream.close();
												watchfaceDTO.backgroundImageFiles.add(f);
											} catch (IOException e) {
												e.printStackTrace();
											}
										});
									}
									// Only replies with non-empty XML are stored; an empty or
									// missing XML still counts as answered but leaves the package
									// out of the key map.
									watchfaceMap.put(packageInfo.packageName, watchfaceDTO);
									WFLog.d(TAG, packageInfo.packageName + " resultXml length() = " + resultXml.length());
								} else {
									WFLog.d(TAG, "backup skipped!");
								}
							}
							ipcMessenger.doUnbindService();
							// The contains check keeps a second reply from the same package from
							// counting again toward emptying the list.
							if (watchfaceList.contains(packageInfo.packageName)) {
								watchfaceList.remove(packageInfo.packageName);
								if (watchfaceList.size() == 0) {
									Log.i(TAG, "mutex.notifyAll()");
									synchronized (mutex) {
										mutex.notifyAll();
									}
								}
							}
						});
					} else if (watchfaceList.remove(packageInfo.packageName) && watchfaceList.isEmpty()) {
						synchronized (mutex) {
							mutex.notifyAll();
						}
					}
				});
			}

			// The timer wakes the waiter after 20000 ms whether or not replies are pending; later
			// replies still land in watchfaceMap.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (mutex) {
						Log.i(TAG, "timeout mutex.notifyAll()");
						mutex.notifyAll();
					}
				}
			}, BACKUP_TIMEOUT);
			synchronized (mutex) {
				try {
					// Replies that all came before this point have emptied the list already.
					if (!watchfaceList.isEmpty()) {
						Log.i(TAG, "mutex.wait()");
						mutex.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Stops the timer thread when the replies came first.
			timer.cancel();
		}
		Log.i(TAG, "terminate prepare()");
		// Returns 1 on every path, including after a timeout or an interrupted wait.
		return 1;
	}

	@Override
	public Map<String, String> getDownloadPathMap(Context context, List<MultipleDataSet> multipleDataSets) {
		// No download paths are supplied; null is returned for any input.
		return null;
	}

	@Override
	public Map<String, Long> getKeyMap(Context context) {
		Map<String, Long> keyMap = new HashMap<>();
		// Keys are package names mapped to their reply timestamps, so only packages stored by
		// prepare appear.
		for (WatchfaceDTO watchfaceDTO : watchfaceMap.values()) {
			Log.i(TAG, "PackageName = " + watchfaceDTO.packageName);
			keyMap.put(watchfaceDTO.packageName, watchfaceDTO.timestamp);
		}

		WFLog.d(TAG, "the number of keys is " + keyMap.size());
		return keyMap;
	}

	@Override
	public List<MultipleDataSet> getData(Context context, List<String> keyList) {
		WFLog.d(TAG, "getData, keyList = " + keyList.size());
		List<MultipleDataSet> multipleDataSets = new ArrayList<>();
		keyList.forEach((key) -> {
			WFLog.d(TAG, "key = " + key);
			JSONObject record = new JSONObject();
			// Each key is expected to come from getKeyMap; a key absent from watchfaceMap gives a
			// null DTO here.
			WatchfaceDTO watchfaceDTO = watchfaceMap.get(key);
			try {
				record.put("pkgid", watchfaceDTO.packageName);
				record.put("timestamp", watchfaceDTO.timestamp);
				record.put("result", watchfaceDTO.resultXml);
				List<File> fileList = new ArrayList<>();
				if (watchfaceDTO.backgroundImageFiles.size() > 0) {
					for (String backgroundImageFileName : watchfaceDTO.backgroundImageFiles) {
						// Images removed from disk since prepare are left out of the dataset.
						File imageFile = new File(context.getFilesDir() + BASE_PREFIX + backgroundImageFileName);
						if (imageFile.exists()) {
							WFLog.e(TAG, "name = " + imageFile.getName() + " size = " + imageFile.length());
							fileList.add(imageFile);
						}
					}
				}
				// The record's "pkgid" and "result" fields are the ones setData reads back on
				// restore.
				MultipleDataSet multipleDataSet = new MultipleDataSet(key, watchfaceDTO.timestamp, record, fileList);
				multipleDataSets.add(multipleDataSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		Log.i(TAG, "terminate getData()");
		return multipleDataSets;
	}

	@Override
	public boolean setData(Context context, List<MultipleDataSet> multipleDataSets) {
		WFLog.d(TAG, "setData, keyList = " + multipleDataSets.size());
		multipleDataSets.forEach((multipleDataSet) -> {
            WFLog.d(TAG, "multipleDataSet = " + multipleDataSet);
            JSONObject record = multipleDataSet.getRecord();
			try {
				// A record lacking either field throws JSONException, and only that dataset is
				// skipped.
				String packageName = record.getString("pkgid");
				String resultXml = record.getString("result");

                Handler handler = new Handler(Looper.getMainLooper());
                // Posted to the main thread, so setData returns true before any bind or message
                // happens and does not report whether a package received its data.
                handler.postAtFrontOfQueue(() -> {
					IPCMessenger ipcMessenger = new IPCMessenger(context);
					if (ipcMessenger.doBindService(packageName, packageName + "." + WATCHFACE_BACKUP_AND_RESTORE_CLASS_NAME)) {
						watchfaceList.add(packageName);
						Bundle bundle = new Bundle();
						bundle.putString("resultXml", resultXml);
						ArrayList<String> fileNameList = new ArrayList<>();
						for (File file : multipleDataSet.getFileList()) {
							// Each file gets a content URI from this app's ".fileprovider"
							// authority, with read access granted to the target package. The
							// bundle maps file name to URI and lists the names under
							// "backgroundImageFile", the same layout prepare reads from a reply.
							// Message 2 carries the restore.
							Uri uriForFd = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
							context.grantUriPermission(packageName, uriForFd, Intent.FLAG_GRANT_READ_URI_PERMISSION);
							bundle.putString(file.getName(), uriForFd.toString());
							fileNameList.add(file.getName());
						}
						bundle.putStringArrayList("backgroundImageFile", fileNameList);
						ipcMessenger.sendMessage(2, bundle);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});

		return true;
	}

	@Override
	public void complete(Context context, String type) {
		Log.i(TAG, "complete, type = " + type);
		// Clearing both collections lets a later prepare start from an empty state, and the copied
		// images are removed with their directory.
		watchfaceMap.clear();
		watchfaceList.clear();
		deleteDirectory(context, BASE_PREFIX);
	}

	private void createDirectory(Context context, String path) {
		File file = new File(context.getFilesDir() + File.separator + path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Appending the separator makes the prefix test exact. With base .../U1, "a.png" resolves to
	 * .../U1/a.png and passes, while "../x" resolves to .../GalleryBackgrounds/x, and a sibling
	 * such as .../U10/a fails the ".../U1/" prefix, so both throw.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	private void deleteDirectory(Context context, String path) {
		// No separator is inserted because BASE_PREFIX already starts with one.
		File file = new File(context.getFilesDir() + path);
		// A directory is deleted only once it is empty, so the copied images go first.
		File[] images = file.listFiles();
		if (images != null) {
			for (File image : images) image.delete();
		}
		file.delete();
	}
}
