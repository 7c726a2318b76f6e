/*
 * Static helpers for installed watchface packages. They find each package's watchface class name
 * in its manifest meta-data, bundle each package's "<class>.zip" asset into one zip in the app's
 * files directory, and read each package's resource_version.txt into a DataMap. The names built by
 * getWatchFaceClassNameList have the form "<package>.<value>"; makeResourceZip and
 * getResourceVersion cut them at the last dot to get the package back. Stream copying, directory
 * creation and extension stripping round out the helpers.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.wearable.DataMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WatchfacePackageUtil {
    private static String TAG = "WatchfacePackageUtil";
    private static final String RESOURCE_VERSION_FILENAME = "resource_version.txt";

    public static ArrayList<String> getWatchFaceClassNameList(Context context) {
        ArrayList<String> classNameList = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // A substring test, so any package whose name contains this text is checked. Package
            // p.q with meta-data value C yields "p.q.C".
            if (packageInfo.packageName.contains("com.samsung.android.watch.watchface")){
                try {
                    String value = packageInfo.metaData.getString("com.samsung.android.watch.watchface");
                    if (value != null) {
                        classNameList.add(packageInfo.packageName + "." + value);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return classNameList;
    }

    /**
     * Synchronized on the class so two threads cannot write the same zip at once. An existing file
     * of that name is returned as-is without checking its entries, so it must be deleted to
     * rebuild.
     */
    public static synchronized void makeResourceZip(Context context, ArrayList<String> watchfaceClassNameList, String fileName) {
        try {
            File zipFile = new File(context.getFilesDir() + File.separator + fileName);
            if (zipFile.exists()) {
                WFLog.d(TAG, "resource zip file already exists = " + zipFile.getPath() + ", size = " + zipFile.length());
                return;
            }
            FileOutputStream outputStream = new FileOutputStream(context.getFilesDir() + File.separator + fileName);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
            try {
                for (String componentName : watchfaceClassNameList) {
                    // For "p.q.C" the asset is "p.q.C.zip", read from package "p.q". Each name
                    // must contain a dot, or substring gets an end index of -1 and throws.
                    String assetFileName = componentName + ".zip";
                    String packageName = componentName.substring(0, componentName.lastIndexOf("."));

                    InputStream inputStream;
                    try {
                        // CONTEXT_IGNORE_SECURITY lets another package's context be created to
                        // read its assets. A package without the asset is skipped by the continue
                        // below.
                        inputStream = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getAssets().open(assetFileName);
                        WFLog.d(TAG, "adding " + assetFileName);
                    } catch (FileNotFoundException fe) {
                        WFLog.e(TAG, "file not found " + assetFileName);

                        continue;
                    }

                    InputStream bufferedInputStream = new BufferedInputStream(inputStream, 1024*8);

                    try {
                        // Each asset becomes one zip entry named after the asset file. A copy
                        // failure is logged, and the loop moves on to the next package.
                        zipOutputStream.putNextEntry(new ZipEntry(assetFileName));
                        copy(bufferedInputStream, zipOutputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        inputStream.close();
                        bufferedInputStream.close();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closing the zip stream writes the zip's central directory and closes the wrapped
                // streams; the second close then does nothing more.
                zipOutputStream.close();
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        WFLog.e(TAG, "zip done!!");
    }

    /**
     * Maps each class name to the integer in its package's resource_version.txt, read without
     * surrounding whitespace such as a trailing newline; empty files are left out.
     */
    public static DataMap getResourceVersion(Context context, ArrayList<String> watchfaceClassNameList) {
        DataMap dataMap = new DataMap();
        for (String className : watchfaceClassNameList) {
            try {
                String packageName = className.substring(0, className.lastIndexOf("."));
                InputStream inputStream = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getAssets().open(RESOURCE_VERSION_FILENAME);
                // A file containing "3\n" gives size 2, trims to "3" and stores 3 under the class
                // name. Content that is not an integer throws NumberFormatException, which is not
                // caught here.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                if (size > 0) {
                    // Decoded with the platform default charset, which on Android is UTF-8.
                    String contentsAsString = new String(buffer);
                    WFLog.d(TAG, "packageName = " + packageName + ", version = " + contentsAsString);
                    dataMap.putInt(className, Integer.parseInt(contentsAsString.trim()));
                }
            } catch (IOException ex) {
                String packageName = className.substring(0, className.lastIndexOf("."));
                WFLog.e(TAG, "packageName = " + packageName);

                ex.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return dataMap;
    }

    /**
     * Copies in chunks of up to 8 KiB until read returns -1 and leaves both streams open, so
     * callers close them.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException
    {
        byte[] buf = new byte[1024*8];

        for (;;) {
            int rd = is.read(buf);
            if (rd < 0)
                break;
            os.write(buf, 0, rd);
        }
    }

    public static void createDirectory(Context context, String path) {
        File file = new File(context.getFilesDir() + File.separator + path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * The lookbehind needs a character before the dot, and [^.]+ needs one after it, so only a
     * final suffix is removed. "a.b.png" becomes "a.b"; ".hidden" and "name." stay unchanged.
     */
    private static final Pattern ext = Pattern.compile("(?<=.)\\.[^.]+$");

    public static String getFileNameWithoutExtension(File file) {
        // Uses only the last path element, so parent directory names never lose a dotted part.
        return getFileNameWithoutExtension(file.getName());
    }

    public static String getFileNameWithoutExtension(String name) {
        return ext.matcher(name).replaceAll("");
    }
}
