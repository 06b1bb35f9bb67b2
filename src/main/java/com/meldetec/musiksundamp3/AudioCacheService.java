/*
 * Keeps an in-memory store of download state for audio sources and coordinates three helper
 * services around it: a file downloader, a saver that writes the store to a named file and a
 * loader that reads one back. Callers reach it by binding or through start intents. The store
 * methods pass through to the current map and fall back to empty values, NONE or false once that
 * map has been dropped. Work goes out as start intents, and results come back as broadcasts to
 * three receivers registered in onCreate. Those receivers update item status and re-broadcast
 * under this service's own actions. Switching files is ordered: the loaded store is saved first,
 * and the requested one is loaded only after the saver replies.
 */
package com.meldetec.musiksundamp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.meldetec.musiksundamp3.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The map is replaced when a load completes and set to null in onDestroy, which is why every
     * delegating method checks it for null.
     */
    private AudioCacheStore cache=new AudioCacheMap();
    private final Handler handler=new Handler();
    /**
     * True from the moment a save or load intent is sent until a matching reply arrives or
     * onCreate or onDestroy resets it.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Names the file the current store came from. It stays empty until the first LOADED reply, so
     * queueLoad then loads directly without saving first.
     */
    private String loadedFileName="";
    /**
     * Holds the file to load once the outstanding save replies, whatever the outcome. It is empty
     * when nothing is waiting.
     */
    private String pendingLoadName="";
    /**
     * Holds the name of the save in flight. A second save of the same name is ignored until a
     * SAVED, CANCELLED or ERROR reply for it clears this field.
     */
    private String pendingSaveName;
    private String loadingFileName;
    /**
     * Optional outside listener. Each store status change is forwarded to it right after the
     * status broadcast is sent.
     */
    private StatusListener statusListener;

    /**
     * Each store method below passes through to the current map. After onDestroy, when the map is
     * null, reads give empty strings, an empty item, NONE or false, and writes are dropped.
     */
    @Override
    public final CacheItem getItem(String downloadTag){
        return(cache != null) ? cache.getItem(downloadTag) : CacheItem.empty();}

    @Override
    public final String getCachePath(){
        return(cache != null) ? cache.getCachePath() : "";}

    @Override
    public final void setListener(StatusListener listener){
        this.statusListener=listener;
    }

    @Override
    public final void setProgress(String downloadTag,int progress){
        if(cache!=null)
            cache.setProgress(downloadTag, progress);
    }

    @Override
    public final void setProgressAndStatus(String downloadTag,int progress,DownloadStatus status){
        if(cache!=null)
            cache.setProgressAndStatus(downloadTag, progress, status);
    }

    @Override
    public final void setStatus(String downloadTag,DownloadStatus status){
        if(cache!=null)
            cache.setStatus(downloadTag, status);
    }

    @Override
    public final void setFilePath(String downloadTag,String path){
        if(cache!=null)
            cache.setFilePath(downloadTag, path);
    }

    @Override
    public final void setDownloaded(String downloadTag,boolean downloaded){
        if(cache!=null)
            cache.setDownloaded(downloadTag, downloaded);
    }

    /**
     * Returns true when the item is already on disk or a download was queued. Returns false when
     * the store is gone, the source is null or empty, or caching is disabled.
     */
    public final boolean download(final String source,boolean overWrite,boolean autoPlay){
        if(cache!=null){
            if((source != null) && (source.length() > 0)){
                if(!overWrite && cache.isCached(source)){
                    final String filePath=cache.getFilePath(source);
                    // A cached entry whose file has vanished is fetched again. With overWrite
                    // false and isCached true but no file at the path, control falls through to
                    // the queue branch.
                    if(new File(filePath).exists()){
                        cache.setStatus(source,DownloadStatus.READY);
                        Intent intent=new Intent();
                        // Nothing is fetched in this case; listeners receive the existing path and
                        // the autoplay flag.
                        intent.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI",source);
                        intent.putExtra("com.meldetec.musiksundamp3.extra.TO_PATH",filePath);
                        intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY",autoPlay);
                        sendBroadcast(intent);
                        return true;}}
                // The item is marked QUEUED here, and the downloader's DOWNLOADING broadcast later
                // moves it on.
                if(CacheSettings.isCacheEnabled()){
                    cache.setStatus(source,DownloadStatus.QUEUED);
                    // Creates the cache directory and any missing parents before a path inside it
                    // is handed out.
                    new File(cache.getCachePath()).mkdirs();
                    // The new path is stored on the item before the intent reads it back, so the
                    // downloader and the store name the same target.
                    final String filePath=cache.createFilePath(source);
                    cache.setFilePath(source,filePath);
                    Intent intent=new Intent(this,FileDownloader.class);
                    intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI",source);
                    intent.putExtra("com.meldetec.musiksundamp3.extra.TO_PATH",cache.getFilePath(source));
                    intent.putExtra("com.meldetec.musiksundamp3.extra.ACCEPT_HEADER","audio/*");
                    intent.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY",autoPlay);
                    intent.putExtra("com.meldetec.musiksundamp3.extra.OVERWRITE",false);
                    ArrayList<String> unacceptableTypes=new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.meldetec.musiksundamp3.extra.UNACCEPTABLE_MIME_TYPES",unacceptableTypes);
                    startService(intent);
                    return true;}}}
        return false;}

    /**
     * Sends this service's CANCELLED action with the file name. Both the saver and loader
     * receivers use it.
     */
    final void broadcastCancelled(final String fileName){
        Intent intent=new Intent();
        intent.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musiksundamp3.extra.FILENAME",fileName);
        sendBroadcast(intent);
    }

    /**
     * A generic error broadcast with an empty FILE extra, used when no detail is at hand.
     */
    final void broadcastError(){
        Intent intent=new Intent();
        intent.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musiksundamp3.extra.FILE","");
        sendBroadcast(intent);
    }

    /**
     * Called through the store listener on each item status change. The status travels as the enum
     * constant's name.
     */
    final void broadcastStatus(final String downloadTag,final DownloadStatus downloadStatus){
        Intent intent=new Intent();
        intent.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.musiksundamp3.extra.STATUS",downloadStatus.name());
        intent.putExtra("com.meldetec.musiksundamp3.extra.FILE",downloadTag);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String downloadTag){
        return(cache != null) ? cache.contains(downloadTag) : false;}

    @Override
    public final boolean isCached(final String downloadTag){
        return(cache != null) ? cache.isCached(downloadTag) : false;}

    @Override
    public final DownloadStatus getStatus(final String downloadTag){
        return(cache != null) ? cache.getStatus(downloadTag) : DownloadStatus.NONE;}

    @Override
    public final String getFilePath(final String downloadTag){
        return(cache != null) ? cache.getFilePath(downloadTag) : "";}

    @Override
    public final String getTempPath(final String fileName){
        return(cache != null) ? cache.getTempPath(fileName) : "";}

    @Override
    public final String createFilePath(final String actualLink){
        return(cache != null) ? cache.createFilePath(actualLink) : "";}

    final void loadCache(String fileName){
        // A load for the name already in flight is ignored. loadingFileName holds that name until
        // a LOADED, CANCELLED or ERROR reply for it arrives.
        if(fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(loadingFileName)){
            Intent intent=new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.meldetec.musiksundamp3.extra.FILENAME",fileName);
            loading=true;
            loadingFileName=fileName;
            startService(intent);
            // A direct load of the queued name satisfies the queue, so the queued request is
            // cleared to avoid loading the same file twice.
            if(fileName.equals(pendingLoadName))
                pendingLoadName="";}}

    // Saves the currently loaded cache first when a different file is requested.
    public final void queueLoad(String fileName){
        // fileName must not be null here. For example, with a.dat loaded, queueLoad("b.dat")
        // records b.dat as pending and saves a.dat, and the saver's reply then starts the load of
        // b.dat. Asking for a.dat again only clears any pending name.
        if(fileName.length()> 0){
            // Nothing is loaded yet, so there is no store to save first.
            if(loadedFileName == null || loadedFileName.length() == 0)
                loadCache(fileName);
            else if(!fileName.equals(loadedFileName)){
                pendingLoadName=fileName;
                saveCache(loadedFileName);}
            else
                pendingLoadName="";}}

    /**
     * Only an item in DOWNLOADING state gets a CANCEL intent; a QUEUED item or one in any other
     * state is left alone. The downloader's CANCELLED broadcast later sets the item's status.
     */
    public final void cancelDownload(final String fileToCancel){
        if(cache != null && (fileToCancel != null) && fileToCancel.length() > 0){
            DownloadStatus status=cache.getStatus(fileToCancel);
            if(status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING){
                Intent intent=new Intent("com.meldetec.musiksundamp3.FileDownloader.action.CANCEL",null,this.getApplicationContext(),FileDownloader.class);
                intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI",fileToCancel);
                startService(intent);}}}

    /**
     * Returns true whenever caching is enabled and the item is cached, even if the path is empty
     * or the delete later fails. The outcome arrives as a DELETED or ERROR broadcast from the
     * callback.
     */
    public final boolean deleteCachedFile(final String downloadTag){
        boolean accepted=false;
        if(cache != null && (downloadTag != null) && downloadTag.length() > 0){
            if(CacheSettings.isCacheEnabled() && cache.isCached(downloadTag)){
                final String filePath=cache.getFilePath(downloadTag);
                if((filePath != null) && filePath.length() > 0){
                    File f=new File(filePath);
                    if(f.exists()){
                        // The file is deleted by FileDeleteTask, and the callback updates the
                        // store afterwards. The entry itself stays, marked not downloaded and
                        // READY, so it can be fetched again.
                        FileDeleteTask deleteTask=new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                            @Override
                            public final void onResult(boolean result){
                                if(result){
                                    cache.setDownloaded(downloadTag,false);
                                    cache.setStatus(downloadTag,DownloadStatus.READY);
                                    Intent intent=new Intent();
                                    intent.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI",downloadTag);
                                    intent.putExtra("com.meldetec.musiksundamp3.extra.TO_PATH",filePath);
                                    sendBroadcast(intent);}
                                else{
                                    // The error text is a localized string formatted with the file
                                    // path, and the item's tag goes in the FILE extra.
                                    String message=getString(R.string.unable_to_delete_file,filePath);
                                    Intent intent=new Intent();
                                    intent.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE",message);
                                    intent.putExtra("com.meldetec.musiksundamp3.extra.FILE",downloadTag);
                                    sendBroadcast(intent);}}});
                        deleteTask.execute(filePath);}
                    else{
                        // The file is already gone, so the entry is reset straight away and no
                        // DELETED broadcast is sent.
                        cache.setDownloaded(downloadTag,false);
                        cache.setStatus(downloadTag,DownloadStatus.READY);}}
                accepted=true;}}
        return accepted;
    }

    /**
     * Sends the whole map to the saver as a parcelable extra, so cache must be an AudioCacheMap
     * for the cast to succeed. The saving flag and pendingSaveName stay set until the saver
     * replies.
     */
    private void saveCache(String fileName){
        if(fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(pendingSaveName)){
            Intent intent=new Intent(this,AudioCacheSaver.class);
            intent.putExtra("com.meldetec.musiksundamp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.meldetec.musiksundamp3.extra.FILENAME",fileName);
            saving=true;
            pendingSaveName=fileName;
            startService(intent);}}

    @Override
    public IBinder onBind(Intent intent){
        // Binding hands out a ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate(){
        // Creates a fresh map if none is set or if it is the shared EMPTY instance. Then it hooks
        // the listener that turns each status change into a broadcast and forwards it.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }
        cache.setListener(new AudioCacheStore.StatusListener(){
            @Override
            public final void onItemStatusChanged(String downloadTag,DownloadStatus status){
                broadcastStatus(downloadTag,status);
                if(statusListener != null){
                    statusListener.onItemStatusChanged(downloadTag,status);}}});
        // Each receiver is registered only if it is not already present. The save and load state
        // is reset at the same time, so no stale in-flight name blocks a new request.
        if(downloaderReceiver == null){
            IntentFilter intentFilter=new IntentFilter("com.meldetec.musiksundamp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.meldetec.musiksundamp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.meldetec.musiksundamp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.meldetec.musiksundamp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if(downloaderReceiver != null){
                registerAppReceiver(downloaderReceiver,intentFilter);}}
        if(saverReceiver == null){
            IntentFilter intentFilter=new IntentFilter("com.meldetec.musiksundamp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.meldetec.musiksundamp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.meldetec.musiksundamp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                registerAppReceiver(saverReceiver,intentFilter);
                saving=false;
                pendingSaveName="";}}
        if(loaderReceiver == null){
            IntentFilter intentFilter=new IntentFilter("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                registerAppReceiver(loaderReceiver,intentFilter);
                loading=false;
                loadingFileName="";}}}

    private void registerAppReceiver(BroadcastReceiver receiver,IntentFilter intentFilter){
        // On Android 13 and later the receivers are registered as not exported, so broadcasts from
        // other apps do not reach them. Older releases use the plain registration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver,intentFilter);}

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onDestroy(){
        // Receivers are unregistered first, so replies to anything still in flight are no longer
        // handled.
        if(downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;}
        if(saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver=null;
            saving=false;
            pendingSaveName="";}
        if(loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loading=false;
            loadingFileName="";}
        // pendingSaveName was just cleared, so this save is never skipped as a duplicate, but its
        // reply goes unheard because the saver receiver is gone. Nothing is saved if no file was
        // ever loaded, since saveCache ignores an empty name.
        saveCache(loadedFileName);
        if(cache != null)
            cache.setListener(null);
        // From here on, the delegating methods return their default values.
        cache=null;}

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        String action=intent.getAction();
        // Dispatches start intents by action. START and SET_ITEM do nothing beyond starting the
        // service, and save and load fall back to a fixed default file name when none is given.
        if(action.equals("com.meldetec.musiksundamp3.AudioCache.action.START")){}
        else if(action.equals("com.meldetec.musiksundamp3.AudioCache.action.SAVE_CACHE")){
            String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
                fileName="com.meldetec.musiksundamp3_cache.dat";
            saveCache(fileName);}
        else if(action.equals("com.meldetec.musiksundamp3.AudioCache.action.LOAD_CACHE")){
            String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
                fileName="com.meldetec.musiksundamp3_cache.dat";
            loadCache(fileName);}
        else if(action.equals("com.meldetec.musiksundamp3.AudioCache.action.SET_ITEM")){}
        else if(action.equals("com.meldetec.musiksundamp3.AudioCache.action.DOWNLOAD")){
            String uri=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
            boolean overwrite=intent.getBooleanExtra("com.meldetec.musiksundamp3.extra.OVERWRITE",false);
            boolean autoplay=intent.getBooleanExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY",false);
            download(uri,overwrite,autoplay);}
        else if(action.equals("com.meldetec.musiksundamp3.AudioCache.action.DELETE")){
            String uri=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
            deleteCachedFile(uri);}
        // START_NOT_STICKY: if the system kills the service, it does not recreate it unless new
        // start intents arrive.
        return Service.START_NOT_STICKY;}

    /**
     * Handles the saver's three outcomes the same way. A reply whose file name matches
     * pendingSaveName ends the save, is relayed as this service's own broadcast and starts any
     * load queued by queueLoad; any other reply is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            if("com.meldetec.musiksundamp3.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName)){
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.meldetec.musiksundamp3.extra.FILENAME",fileName);
                    sendBroadcast(broadcast);
                    saving=false;
                    pendingSaveName="";
                    if(pendingLoadName != null && pendingLoadName.length() > 0){
                        loadCache(pendingLoadName);
                        pendingLoadName="";}}}
            else if("com.meldetec.musiksundamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName)){
                    broadcastCancelled(fileName);
                    saving=false;
                    pendingSaveName="";
                    // The queued load still proceeds after a cancelled save, as it does after a
                    // successful or failed one.
                    if(pendingLoadName != null && pendingLoadName.length() > 0){
                        loadCache(pendingLoadName);
                        pendingLoadName="";}}}
            else if("com.meldetec.musiksundamp3.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName)){
                    broadcastError();
                    saving=false;
                    pendingSaveName="";
                    if(pendingLoadName != null && pendingLoadName.length() > 0){
                        loadCache(pendingLoadName);
                        pendingLoadName="";}}}}}

    /**
     * Copies downloader progress into the store. Broadcasts about sources the store has no entry
     * for are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            if("com.meldetec.musiksundamp3.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&
                        cache.contains(fromUri)){
                    String toPath=intent.getStringExtra("com.meldetec.musiksundamp3.extra.TO_PATH");
                    cache.setStatus(fromUri,DownloadStatus.DOWNLOADING);
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI",fromUri);
                    broadcast.putExtra("com.meldetec.musiksundamp3.extra.TO_PATH",toPath);
                    sendBroadcast(broadcast);}}
            // Marks the file as present, sets DOWNLOADED and passes the AUTOPLAY flag through to
            // listeners along with both paths.
            if("com.meldetec.musiksundamp3.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length()>0 &&
                        cache.contains(fromUri)){
                    String toPath=intent.getStringExtra("com.meldetec.musiksundamp3.extra.TO_PATH");
                    cache.setDownloaded(fromUri,true);
                    cache.setStatus(fromUri,DownloadStatus.DOWNLOADED);
                    boolean autoPlay=intent.getBooleanExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY",false);
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.meldetec.musiksundamp3.extra.FROM_URI",fromUri);
                    broadcast.putExtra("com.meldetec.musiksundamp3.extra.TO_PATH",toPath);
                    broadcast.putExtra("com.meldetec.musiksundamp3.extra.AUTOPLAY",autoPlay);
                    sendBroadcast(broadcast);}}
            else if("com.meldetec.musiksundamp3.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&
                        cache.contains(fromUri))
                    cache.setStatus(fromUri,DownloadStatus.CANCELLED);}
            else if("com.meldetec.musiksundamp3.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&
                        cache.contains(fromUri)){
                    cache.setStatus(fromUri,DownloadStatus.ERROR);
                    String msg=intent.getStringExtra("com.meldetec.musiksundamp3.extra.ERROR_MESSAGE");
                    // A detailed message goes out in the FILE extra; without one, the generic
                    // broadcastError is used.
                    if(msg != null && msg.length() > 0){
                        Intent broadcast=new Intent();
                        broadcast.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.meldetec.musiksundamp3.extra.FILE",msg);
                        sendBroadcast(broadcast);}
                    else
                        broadcastError();}}}}

    /**
     * Accepts only the reply for loadingFileName. A reply for any other name, such as one left
     * from an earlier load, is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            if("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)){
                    loadedFileName=fileName;
                    // The loaded map replaces the current one, so the status listener is attached
                    // to the new map here; the previous map is no longer held by this service.
                    cache=(AudioCacheMap)intent.getParcelableExtra("com.meldetec.musiksundamp3.extra.AUDIO_CACHE");
                    // Loading the queued name directly satisfies the queue, so the queue is
                    // cleared.
                    if(fileName.equals(pendingLoadName))
                        pendingLoadName="";
                    cache.setListener(new AudioCacheStore.StatusListener(){
                        @Override
                        public final void onItemStatusChanged(String downloadTag,DownloadStatus status){
                            broadcastStatus(downloadTag,status);
                            if(statusListener != null){
                                statusListener.onItemStatusChanged(downloadTag,status);}}});
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.meldetec.musiksundamp3.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.meldetec.musiksundamp3.extra.FILENAME",fileName);
                    sendBroadcast(broadcast);
                    loading=false;
                    loadingFileName="";}}
            else if("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)){
                    broadcastCancelled(fileName);
                    loading=false;
                    loadingFileName="";}}
            else if("com.meldetec.musiksundamp3.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName=intent.getStringExtra("com.meldetec.musiksundamp3.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)){
                    broadcastError();
                    loading=false;
                    loadingFileName="";}}}}}
