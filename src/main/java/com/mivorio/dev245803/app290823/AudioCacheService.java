/*
 * A background service that owns an in-memory audio cache map and exposes it through CacheStore,
 * passing every query and setter on to the map. It drives three worker services (a saver, a loader
 * and a file downloader) by starting them with intents, and handles their result broadcasts
 * through three receivers registered in onCreate. Those receivers write back into the
 * package-visible fields loadedFile, loadingFile, savingFile, pendingFile and cache. Switching
 * cache files takes two steps: save the current file, then load the pending one once the save
 * reports back. Outcomes are re-broadcast under this service's own action names.
 */
package com.mivorio.dev245803.app290823;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Audio cache
 */
public class AudioCacheService extends Service implements CacheStore
{
    CacheListener listener;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    /**
     * Name of the file whose contents are in cache; empty until a load succeeds. switchTo decides
     * from it whether a save must come first.
     */
    String loadedFile = "";
    /**
     * Name of the file with an outstanding save request, empty when idle. saveCache uses it to
     * drop a repeat request, and the saver receiver uses it to match replies. It is null until
     * onCreate sets it to empty.
     */
    String savingFile;
    /**
     * Same role as savingFile, for the loader and its receiver.
     */
    String loadingFile;
    /**
     * File that switchTo wants loaded after the current cache is saved; empty means nothing is
     * queued.
     */
    String pendingFile = "";
    boolean saving;
    boolean loading;

    /**
     * Replaced wholesale by the loader receiver and set to null in onDestroy, which is why every
     * delegating method checks for null.
     */
    CacheStore cache = new AudioCacheMap();

    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
        super();
    }

    /**
     * Sends the whole map to the saver as a parcelable extra. Null or empty names are dropped, and
     * so is a name that is already being saved. The cast holds for each value assigned to cache in
     * this document.
     */
    private void saveCache(String aFilename) {
        if (aFilename != null && aFilename.length() > 0 && cache != null && !aFilename.equals(savingFile)) {
            Intent svr = new Intent(this, AudioCacheSaver.class);
            svr.putExtra("com.mivorio.dev245803.app290823.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            svr.putExtra("com.mivorio.dev245803.app290823.extra.FILENAME", aFilename);
            saving = true;
            savingFile = aFilename;
            startService(svr);
        }
    }

    /**
     * Only records and starts the request. The map is swapped later, when the loader receiver gets
     * LOADED for the same name.
     */
    void loadCache(String aFilename) {
        if (aFilename != null && aFilename.length() > 0 && cache != null && !aFilename.equals(loadingFile)) {
            Intent ldr = new Intent(this, AudioCacheLoader.class);
            ldr.putExtra("com.mivorio.dev245803.app290823.extra.FILENAME", aFilename);
            loading = true;
            loadingFile = aFilename;
            startService(ldr);
            // Clearing a matching pendingFile keeps the saver receiver from starting this same
            // load a second time.
            if (aFilename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Example: with loadedFile "a.dat", switchTo("b.dat") sets pendingFile to "b.dat" and saves
     * a.dat, and the saver reply then calls loadCache("b.dat"). switchTo("a.dat") clears any
     * pending switch. With nothing loaded yet, the file is loaded directly, with no save.
     */
    public void switchTo(String newFile) {
        if (newFile!=null && newFile.length()>0) {
            if (loadedFile!=null && loadedFile.length()!=0) {
                if (!newFile.equals(loadedFile)) {
                    pendingFile = newFile;
                    saveCache(loadedFile);
                } else pendingFile = "";
            } else {
                loadCache(newFile);
            }
        }
    }

    /**
     * Only an item in DOWNLOADING status gets a CANCEL request, keyed by URI, sent to the
     * downloader; the CANCELLED broadcast that follows is what updates the item's status. Other
     * statuses send nothing.
     */
    public void cancelDownload(String id) {
        if (cache!=null && id!=null && id.length()>0) {
            CacheState status=cache.getStatus(id);
            if (status==CacheState.QUEUED) {
                // TODO dequeue
            } else if (status==CacheState.DOWNLOADING) {
                Intent msg=new Intent("com.mivorio.dev245803.app290823.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                msg.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI",id);
                startService(msg);
            }
        }
    }

    /**
     * Returns true when a cached copy is reused or a download is requested. It returns false for a
     * null or empty URL, a null cache, or no connectivity when no cached copy was used.
     */
    public boolean download(String URL,boolean bypassCache,boolean play) {
        boolean bOK = false;
        if (cache!=null && URL!=null && URL.length()>0) {
            boolean gotIt=false;
            // bypassCache skips reuse and is also sent as OVERWRITE. An item marked cached whose
            // file is gone falls through to a fresh download.
            if (bypassCache==false && cache.isCached(URL)) {
                String filename = cache.getFilePath(URL);
                File f = new File(filename);
                if (f.exists()) {
                    cache.setStatus(URL, CacheState.READY);
                    Intent alreadyGot = new Intent();
                    // ALREADY_IN_CACHE carries the same three extras as the DOWNLOADED broadcast,
                    // so a client can handle both the same way.
                    alreadyGot.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyGot.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyGot.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", URL);
                    alreadyGot.putExtra("com.mivorio.dev245803.app290823.extra.TO_PATH", filename);
                    alreadyGot.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", play);
                    sendBroadcast(alreadyGot);
                    gotIt=true;
                    bOK = true;
                }
            }

            if (gotIt==false && ConnectivityChecker.isAvailable()) {
                // declare it to be in queue - download may not start until later
                cache.setStatus(URL, CacheState.QUEUED);

                // create cache folder if needed
                File cacheDir = new File(cache.getCachePath());
                // The return value is ignored; mkdirs also returns false when the folder already
                // exists.
                cacheDir.mkdirs();


                // choose the local file path for this URL
                String filename = cache.createFilePath(URL);
                // The path is stored before the downloader starts, so the TO_PATH extra, read back
                // through getFilePath, matches what the cache records.
                cache.setPath(URL,filename);

                // start the downloader
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", URL);
                downloader.putExtra("com.mivorio.dev245803.app290823.extra.TO_PATH", cache.getFilePath(URL));
                downloader.putExtra("com.mivorio.dev245803.app290823.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", play);
                downloader.putExtra("com.mivorio.dev245803.app290823.extra.OVERWRITE", bypassCache);
                // Asks for audio content and lists text/html as an unacceptable MIME type for the
                // downloader to check against.
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev245803.app290823.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(downloader);
                bOK = true;
            }
        }
        return bOK;
    }


    // API for interrogating cache
    public final boolean hasItem(String name) { return (cache != null ? cache.hasItem(name) : false); }
    /**
     * Each delegate returns a neutral default while cache is null (after onDestroy): false,
     * CacheItem.empty(), CacheState.NONE or an empty string; setters do nothing.
     */
    public final CacheItem getItem(String item) { return (cache != null ? cache.getItem(item) : CacheItem.empty()); }
    public final boolean isCached(String filename) { return (cache != null ? cache.isCached(filename) : false); }
    public final CacheState getStatus(String filename) { return (cache != null ? cache.getStatus(filename) : CacheState.NONE); }
    public final String getFilePath(String filename) { return (cache != null ? cache.getFilePath(filename) : ""); }
    public final String getAlternatePath(String filename) { return (cache != null ? cache.getAlternatePath(filename) : ""); }
    public final String createFilePath(String filename) { return (cache != null ? cache.createFilePath(filename) : ""); }
    public final String getCachePath() { return (cache != null ? cache.getCachePath() : ""); }
    public final void setProgress(String filename, int progress) { if (cache != null) cache.setProgress(filename, progress); }
    public final void setStatus(String filename, CacheState status) { if (cache != null) cache.setStatus(filename, status); }
    public final void setProgressAndStatus(String filename, int progress, CacheState status) { if (cache != null) cache.setProgressAndStatus(filename, progress, status); }

    public final void setPath(String filename, String filepath) { if (cache != null) cache.setPath(filename,filepath); }
    public final void setCached(String filename, boolean bCached) { if (cache != null) cache.setCached(filename,bCached); }

    /**
     * Stored on the service only. The map's own listener is the ListenerAdapter set in onCreate
     * and by the loader receiver.
     */
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }



    /**
     * Needs connectivity, like download. It returns true whenever the item is marked cached, even
     * if its path is empty. An existing file is deleted asynchronously by FileDeleteTask, with
     * DeleteCallback told the name and path. A missing file only has its cached flag cleared and
     * its status set to READY right away.
     */
    public boolean deleteCached(String filename) {
        boolean bOK=false;
        if (cache!=null && filename!=null && filename.length()>0 && ConnectivityChecker.isAvailable()) {
            if (cache.isCached(filename)) {
                String path = cache.getFilePath(filename);
                if (path!=null && path.length()>0 ) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new DeleteCallback(this,filename,path)).execute(path);
                    } else {
                        cache.setCached(filename,false);
                        cache.setStatus(filename,CacheState.READY);
                    }
                }
                bOK = true;
            }
        }
        return bOK;
    }

    //
    // cache listener actions
    //

    void broadcastSaved(String filename) {
        // Each broadcast method below adds CATEGORY_DEFAULT and sends to any registered receiver
        // for its action; FILENAME, FROM_URI and FILE name the subject.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FILENAME",filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FILENAME",filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FILENAME",filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A plain error always carries an empty FILE; broadcastErrorMessage and broadcastFileError
        // use the same action but name the file.
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FILE","");
        sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.ERROR_MESSAGE",message);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FILE",filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastFileError(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FILE",filename);
        sendBroadcast(broadcastIntent);
    }

    void  broadcastStatusChange(String filename,CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes as its enum name, a string that receivers can turn back with
        // CacheState.valueOf.
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.STATUS",status.name());
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FILE",filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String url,String filename,boolean play) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI",url);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.TO_PATH",filename);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY",play);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String url,String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI",url);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.TO_PATH",filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String url, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app290823.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI",url);
        broadcastIntent.putExtra("com.mivorio.dev245803.app290823.extra.TO_PATH",filename);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new WeakLocalBinder(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate() {
        // Set up before any isAvailable check in download or deleteCached.
        ConnectivityChecker.init(this);
        // A null or EMPTY cache is replaced with a fresh map before the listener is attached.
        if (cache==null || cache==AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        cache.setListener(new ListenerAdapter(this));
        // Each receiver is created and registered only once, and its busy state is reset to idle
        // at registration.
        if (downloaderReceiver==null) {
            IntentFilter filter=new IntentFilter("com.mivorio.dev245803.app290823.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app290823.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app290823.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app290823.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver!=null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter filter=new IntentFilter("com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver= new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver!=null) {
                registerAppReceiver(saverReceiver,filter);
                saving=false;
                savingFile="";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter filter=new IntentFilter("com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver= new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver!=null) {
                registerAppReceiver(loaderReceiver, filter);
                loading=false;
                loadingFile="";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a runtime receiver can be flagged not exported, so only this app's own
        // broadcasts reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies to the final save below never reach this
        // instance.
        if (downloaderReceiver!=null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver=null;
            saving=false;
            savingFile="";
        }
        if (loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loading=false;
            loadingFile = "";
        }
        // savingFile was just cleared, so the name check passes. Nothing is saved when no file has
        // been loaded, because loadedFile is then empty.
        saveCache(loadedFile);
        // then unregister listener
        if (cache!=null) cache.setListener(null);
        // From here the delegating methods return their null-cache defaults.
        cache = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing. LOAD_CACHE and SAVE_CACHE fall
        // back to a default file name. DOWNLOAD and DELETE read the URI and flags from extras.
        String action=intent.getAction();
        if (action.equals("com.mivorio.dev245803.app290823.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev245803.app290823.AudioCache.action.LOAD_CACHE")) {
            String extra=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            // A missing or empty FILENAME falls back to the app's default cache file.
            if (extra==null || extra.length()==0) extra="com.mivorio.dev245803.app290823_cache.dat";
            loadCache(extra);
        } else if (action.equals("com.mivorio.dev245803.app290823.AudioCache.action.SAVE_CACHE")) {
            String extra=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            if (extra==null || extra.length()==0) extra="com.mivorio.dev245803.app290823_cache.dat";
            saveCache(extra);
        } else if (action.equals("com.mivorio.dev245803.app290823.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD")) {
            String extra=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FROM_URI");
            boolean bypass=intent.getBooleanExtra("com.mivorio.dev245803.app290823.extra.OVERWRITE",false);
            boolean play=intent.getBooleanExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY",false);
            download(extra,bypass,play);
        } else if (action.equals("com.mivorio.dev245803.app290823.AudioCache.action.DELETE")) {
            String extra=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FROM_URI");
            deleteCached(extra);
        }
        // not restarted automatically if the process is killed
        return START_NOT_STICKY;
    }
}
