/*
 * An IntentService that downloads one URL per queued intent to a file or directory. It reports
 * DOWNLOADING, DOWNLOADED, ERROR and CANCELLED as broadcasts, and broadcastProgress builds
 * PROGRESS broadcasts. onHandleIntent runs on the service's worker thread and calls downloadFile,
 * which streams the data through DownloadHelper with a DownloadTask. onStartCommand runs on the
 * main thread and sees cancel intents before they are queued. Cancel intents and onDestroy set the
 * volatile cancelled flags that the worker reads, and fromUri tells onStartCommand which download
 * is running.
 */
package com.mivorio.dev245803.app290823;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
   /**
    * Every broadcast carries EXTRA_FROM_URI, so receivers can match it to the download it
    * concerns.
    */
   public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app290823.FileDownloader.broadcast.DOWNLOADED";
   public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app290823.FileDownloader.broadcast.DOWNLOADING";
   public final static String BROADCAST_ERROR = "com.mivorio.dev245803.app290823.FileDownloader.broadcast.ERROR";
   public final static String BROADCAST_CANCELLED = "com.mivorio.dev245803.app290823.FileDownloader.broadcast.CANCELLED";
   public final static String BROADCAST_PROGRESS = "com.mivorio.dev245803.app290823.FileDownloader.broadcast.PROGRESS";
   public final static String EXTRA_FROM_URI = "com.mivorio.dev245803.app290823.extra.FROM_URI";
   public final static String EXTRA_TO_PATH = "com.mivorio.dev245803.app290823.extra.TO_PATH";
   public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app290823.extra.ERROR_MESSAGE";
   public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app290823.extra.ACCEPT_HEADER";
   public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app290823.extra.UNACCEPTABLE_MIME_TYPES";
   public final static String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app290823.extra.AUTOPLAY";
   public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app290823.extra.PROGRESS_BYTES";
   public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app290823.extra.TOTAL_BYTES";
   public final static String EXTRA_OVERWRITE = "com.mivorio.dev245803.app290823.extra.OVERWRITE";
   public final static String ACTION_CANCEL = "com.mivorio.dev245803.app290823.FileDownloader.action.CANCEL";
   
   /**
    * Written on the worker thread and read by onStartCommand on the main thread to match cancel
    * requests. Being volatile makes the latest value visible across both threads.
    */
   private volatile String fromUri;
   /**
    * Checked after downloadFile returns, so that a cancelled run is reported as CANCELLED rather
    * than DOWNLOADED.
    */
   private volatile boolean cancelled;
   /**
    * Its cancelled field is set from the main thread, while the same task is being used by
    * DownloadHelper.download.
    */
   volatile DownloadTask downloadTask;
   
	public FileDownloader()
	{
		super("FileDownloader");
	}

   /**
    * Returns the destination file on success, or when an existing file is kept because overwrite
    * is false. Returns null when from or path is null, when the connection is null, or after an
    * IOException has been broadcast as an error. An IllegalArgumentException about the filename is
    * not caught here.
    */
   private File downloadFile(final String from, final String path, final String accept, final Collection unacceptableTypes, final boolean overwrite)
   {
      File result = null;
      
      if ((from != null) && (path != null))
      {
         File file = new File(path);

         // A directory path gets a filename guessed from the URL appended. For example,
         // "/sdcard/dl" with a URL ending in "song.mp3" becomes "/sdcard/dl/song.mp3".
         if (file.isDirectory())
         {
            final String filename = URLUtil.guessFileName(from, null, null);
            if (filename == null)
            {
               throw new IllegalArgumentException("Could not determine filename.");
            }
            file = new File(file, filename);
         }
         
         // With overwrite false and the file already present, the existing file is returned
         // without any connection or broadcast.
         if (overwrite || !file.exists())
         {
            final WifiManager mgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the Wi-Fi radio active while the download runs.
            final WifiManager.WifiLock wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            
            try
            {
               if (wifiLock != null) 
               {
                  // a single release() frees the lock however often it was acquired
                  wifiLock.setReferenceCounted(false);

                  try
                  { 
                     wifiLock.acquire();
                  } 
                  catch (UnsupportedOperationException ex) 
                  {
                     ex.printStackTrace();
                  }     
               }
               
               final String destination = file.getAbsolutePath();

               Intent intent = new Intent();
               intent.setAction(BROADCAST_DOWNLOADING);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FROM_URI, from);
               intent.putExtra(EXTRA_TO_PATH, destination);
               // DOWNLOADING is announced before the connection opens, so it is sent even when
               // opening fails.
               sendBroadcast(intent);

               // A fresh task is created for each download and assigned before the transfer
               // starts, so a cancel arriving from now on can flag it.
               downloadTask = new DownloadTask(this, from);

               if (from == null)
               {
                  throw new IllegalArgumentException("spec cannot be null");
               }
               final HttpURLConnection connection = DownloadHelper.openConnection(from, accept, null, 30000, 60000);
               if (connection != null)
               {
                  // A response whose content type matches any unacceptable type is disconnected.
                  // The FileNotFoundException thrown here is an IOException, so the catch below
                  // broadcasts it as an error and null is returned.
                  if ((unacceptableTypes == null) || !DownloadHelper.hasContentType(connection, unacceptableTypes))
                  {
                     DownloadHelper.download(connection, file, downloadTask);
                  }
                  else
                  {
                     connection.disconnect();
                     throw new FileNotFoundException("Unacceptable content-type.");                
                  }
                  result = file;
               }
            }
            catch (IOException ex)
            {
               ex.printStackTrace();
               broadcastError(from, ex.getMessage());
            }
            finally
            {
               // isHeld guards the release, so a lock whose acquire failed is not released.
               if ((wifiLock != null) && wifiLock.isHeld())
               {
                  wifiLock.release();
               }
            }
         }
         else
         {
            result = file;
         }
      }

      return result;
   }  
   
   private void broadcastCancelled(final String from)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_CANCELLED);
      intent.putExtra(EXTRA_FROM_URI, from);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(intent);
   }
   
   private void broadcastError(final String from, final String message)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, from);
      intent.putExtra(EXTRA_ERROR_MESSAGE, message);
      sendBroadcast(intent);
   }
   
   /**
    * Package-private so other classes in the package can report progress. Both byte counts travel
    * as longs.
    */
   final void broadcastProgress(final String from, final long progress, final long total)
   {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PROGRESS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, from);
      intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
      intent.putExtra(EXTRA_TOTAL_BYTES, total);
      sendBroadcast(intent);
   }

   /**
    * Flags both the service and any running task, so a download in flight can stop when the
    * service is destroyed.
    */
   @Override
	public void onDestroy()
	{
      cancelled = true;
      if (downloadTask != null)
      {
         downloadTask.cancelled = true;
      }         
		super.onDestroy();
	}
   
   /**
    * Intents are handled one at a time. overwrite defaults to true when the extra is absent.
    */
   @Override
	protected void onHandleIntent(final Intent intent)
	{      
      fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      final String dstPath = intent.getStringExtra(EXTRA_TO_PATH);
      final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
      
      if ((fromUri != null) && (dstPath != null))
      {
         File destFile = downloadFile(fromUri, dstPath, accept, unacceptableTypes, overwrite);
        
         // Cancellation is checked first, so it is reported even if downloadFile returned a file.
         if (cancelled)
         {
            broadcastCancelled(fromUri);
         }
         else if (destFile != null)
         {
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);      
            final String destPath = destFile.getAbsolutePath();

            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_DOWNLOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
            resultIntent.putExtra(EXTRA_TO_PATH, destPath);
            resultIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(resultIntent);
         }
      }
      else if (!ACTION_CANCEL.equals(intent.getAction()))
      {
         broadcastError(fromUri, "Invalid Parameters");
      }
   }
   
   /**
    * Runs on the main thread while onHandleIntent may still be busy, so a cancel takes effect at
    * once instead of waiting in the queue.
    */
   @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null)
      {
        final String action = intent.getAction();
        if ((action != null) && action.equals(ACTION_CANCEL))
        {
           String from = intent.getStringExtra(EXTRA_FROM_URI);
           // A cancel without FROM_URI stops whatever is running. An empty string matches nothing.
           // Any other value must equal the URI currently being downloaded.
           if ((from == null) || ((from.length() > 0) && from.equals(fromUri)))
           {
              cancelled = true;
              if (downloadTask != null)
              {
                 downloadTask.cancelled = true;
              }
              broadcastCancelled(fromUri);
              stopSelf();
           }
        }
      }
      
      // The superclass queues every intent, cancel intents included, for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
