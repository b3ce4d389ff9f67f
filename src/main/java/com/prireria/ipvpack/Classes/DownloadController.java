/*
 * Downloads an Android package through the system DownloadManager into the app's external
 * Downloads folder and then opens the package installer on it. The constructor only stores the
 * context, URL and file name after checking that none is null. startDownload removes any old copy,
 * registers a one-shot completion receiver through showInstallOption, and enqueues the request,
 * keeping its id in downloadId so the receiver can pick out its own broadcast.
 */
package com.prireria.ipvpack.Classes;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.prireria.ipvpack.R;

import java.io.File;

public class DownloadController {

    private final String FILE_BASE_PATH = "file://";
    private final String MIME_TYPE = "application/vnd.android.package-archive";
    private final String PROVIDER_PATH = ".provider";

    private Context context;
    private String url, FILE_NAME;
    private long downloadId;

    public DownloadController(Context context, String url, String FILE_NAME) throws Exception{
        try{
            // All three arguments are required; when context is null the error text cannot be
            // localized, so a fixed English message is used.
            if (context != null && url != null && FILE_NAME != null) {
                this.context = context;
                this.url = url;
                this.FILE_NAME = FILE_NAME;


            } else {
                if (context != null)
                    throw new Exception(context.getString(R.string.mandatory_data));
                else
                    throw new Exception("Mandatory data missing!");
            }
        }catch(Exception e){
            throw e;
        }
    }

    public void startDownload() throws Exception {

        // Path inside the app's own external files Downloads folder; the same string is handed to
        // the receiver to find the finished file.
        String destination = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + FILE_NAME;

        File destinationFile = new File(destination);
        // Any earlier copy is removed so the file the receiver opens comes from this download.
        if(destinationFile.exists())
            destinationFile.delete();

        DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        Uri idownloadedpath = Uri.parse(FILE_BASE_PATH + destination);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setMimeType(MIME_TYPE);
        request.setDescription(context.getString(R.string.downloading));
        request.setDestinationUri(idownloadedpath);
        // The receiver is registered before enqueue so it is already listening; it reads
        // downloadId only when a broadcast arrives, after the assignment below.
        showInstallOption(destination);
        downloadId = downloadmanager.enqueue(request);
        Toast.makeText(context, context.getString(R.string.downloading), Toast.LENGTH_LONG).show();
    }

    // Opens the package installer once this download has completed successfully
    private void showInstallOption(final String destination) {
        try {
            final Context mContext = context;
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts come for every download; any other id is ignored and
                    // the receiver stays registered.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
                        return;
                    // Unregisters on its own first matching broadcast, so each download needs a
                    // new receiver.
                    mContext.unregisterReceiver(this);
                    Cursor download = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadId));
                    // Only STATUS_SUCCESSFUL goes on to install; a failed or missing entry just
                    // returns.
                    boolean successful = download.moveToFirst() && download.getInt(download.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    download.close();
                    if (!successful)
                        return;

                    File file = new File(destination);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (file.exists()) {
                            Uri apkUri = FileProvider.getUriForFile(context, "com.prireria.ipvpack" + PROVIDER_PATH, file);
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

                            install.setData(apkUri);
                            mContext.startActivity(install);
                        }
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {


                        // Before N the plain file URI with the package MIME type is enough.
                        Uri apkUri = Uri.fromFile(file);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(apkUri, MIME_TYPE);
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(install);
                    }
                }
            };
            context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
