/*
 * Keeps an in-memory map of audio items keyed by source URI and runs their downloads, saves and
 * loads by starting helper services and listening for their local broadcasts. Commands arrive
 * through onStartCommand actions or through methods called on the instance a client gets from
 * onBind. Work goes out as intents to the downloader, saver, loader and updater services, and
 * results come back to the four inner receivers. Those receivers update the active map, the
 * pending-download set and the foreground count, then rebroadcast the outcome. onCreate must run
 * first, because it creates the broadcast manager and the map that every other method uses.
 */
package com.renratia.newsongssinhala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the CacheSnapshot for bound clients; getItemProgress and getStatus are that
 * interface's methods and read the active map.
 */
public class AudioCacheService extends Service implements CacheSnapshot {
    /**
     * Name of the saved cache file the active map belongs to, or empty when none has been
     * selected. SAVE_CACHE and LOAD_CACHE fall back to it, and download results compare their tag
     * against it to decide whether they belong to this map.
     */
    private String currentFileName = "";
    /**
     * Name of a loader waiting for a save to finish; every saver outcome starts it when non-empty,
     * and startLoader clears it once that name is started.
     */
    private String queuedFileName = "";
    /**
     * Set to the clock when a save of savingFileName reports SAVED. Together with lastChangeTime
     * it drives isSaveNeeded: a change at 1000 and a save at 900 means a save is due, and a SAVED
     * at 1200 clears that until the next change.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by every merge or load in the loader receiver, so
     * anything that alters the map marks it unsaved.
     */
    private long lastChangeTime;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so they stay
     * inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the save in flight, or empty. startSaver refuses to start a second save of the same
     * name until a saver result clears it back to empty.
     */
    private String savingFileName;
    /**
     * Same guard for the loader: startLoader skips a name while it is loading, and the LOADED,
     * CANCELLED, FILE_NOT_FOUND and ERROR handlers reset it.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The active map. It is null only after onDestroy, and every accessor below checks for null
     * and returns a fallback value instead.
     */
    private AudioCacheMap cache;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of showForeground calls whose download has not yet reported a result. Each result
     * handler decrements it, and at zero it is clamped, a save is attempted and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * Keys whose download has been started or reported as downloading. The set is created lazily
     * and set back to null once emptied. startDownload returns early for these keys, so a repeated
     * request does not start a second transfer or raise the count twice.
     */
    private Set<String> pendingDownloads;

    /**
     * Installed as the removal callback of every map this service adopts, so a file the map
     * deletes is reported as DELETED, and a failed delete as an ERROR with a formatted message.
     */
    private AudioCacheMap.RemovalCallback mapDeleteCallback = new AudioCacheMap.RemovalCallback() {
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * Installed as each adopted map's status listener. A change first stamps lastChangeTime, which
     * makes isSaveNeeded true. It then broadcasts STATUS_CHANGE with the enum name and the key,
     * and finally forwards the change to statusListener if one is set.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastManager.sendBroadcast(
                    new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.renratia.newsongssinhala.extra.STATUS", newStatus.name())
                    .putExtra("com.renratia.newsongssinhala.extra.FILE", key));
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, newStatus);
            }
        }
    };
    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast when non-null.
     */
    private StatusListener statusListener;

    /**
     * Creates the notification channel, the active map and the receivers. Each receiver is
     * registered only while its field is null, and onDestroy nulls them again, so the two stay
     * paired.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW, so download progress makes no sound. The channel is hidden on the lock
        // screen and shows no badge, lights, or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map or the shared EMPTY marker is replaced with a real map of capacity 1024
        // that reports deletions through mapDeleteCallback.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.mapDeleteCallback);
        }
        // Assigned even when a map already exists, so its status changes are always routed through
        // this instance's broadcaster.
        this.cache.statusListener = this.statusBroadcaster;
        IntentFilter intentFilter;
        // All four filters add CATEGORY_DEFAULT, matching the category that the helper services'
        // broadcasts are expected to carry.
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.renratia.newsongssinhala.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renratia.newsongssinhala.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renratia.newsongssinhala.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renratia.newsongssinhala.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renratia.newsongssinhala.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.renratia.newsongssinhala.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.renratia.newsongssinhala.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renratia.newsongssinhala.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // A freshly registered saver receiver starts with no save in flight, so startSaver is
            // not blocked by a stale name.
            this.savingFileName = "";
        }
        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            this.loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.renratia.newsongssinhala.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.renratia.newsongssinhala.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.renratia.newsongssinhala.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    /**
     * The intent and its action must be non-null, because action.equals is called directly. Every
     * branch returns START_NOT_STICKY, so the system does not restart the service on its own after
     * killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only get the service running; the other work happens through bound
        // calls or later actions.
        if (action.equals("com.renratia.newsongssinhala.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.renratia.newsongssinhala.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // startSaver receives an empty or null name and does nothing.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when the map changed after the last
            // save; without it the save always runs.
            if (!intent.getBooleanExtra("com.renratia.newsongssinhala.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveFile(fileName);
            }
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.renratia.newsongssinhala.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(fileName);
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.renratia.newsongssinhala.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.renratia.newsongssinhala.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and the autoplay PendingIntent may be
            // absent.
            startDownload(intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI"), intent.getBooleanExtra("com.renratia.newsongssinhala.extra.OVERWRITE", false), intent.getBooleanExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", false), intent.getParcelableExtra("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT"));
            return Service.START_NOT_STICKY;
        } else if (action.equals("com.renratia.newsongssinhala.AudioCache.action.DELETE")) {
            // The FROM_URI extra serves as the cache key for deletion, just as it does for
            // downloads.
            deleteCachedFile(intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI"));
            return Service.START_NOT_STICKY;
        } else {
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * Each call raises the count before posting. Every download uses the same notification id, so
     * concurrent downloads share one foreground notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName; when no file is selected the name is empty and startSaver does
     * nothing.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * Starts a save only for a non-empty name, a non-null map and a name that is not already being
     * saved. The map is registered first, so findCache(fileName) returns it by the time the saver
     * service starts.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            intent.putExtra("com.renratia.newsongssinhala.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader unless the name is empty or already loading. Clearing a matching
     * queuedFileName keeps a later saver result from starting the same load again.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renratia.newsongssinhala.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * Process-wide table from cache file name to map, created on first registration. Because it is
     * static, its entries outlive a destroyed service instance within the same process.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Returns the same capacity that onCreate uses for its first map.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Registers cacheMap under fileName, or removes that name's entry when cacheMap is null. Empty
     * or null names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(fileName, cacheMap);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(fileName);
    }

    /**
     * Merges another saved cache file into the active map. fileName must be non-null. The merge is
     * skipped when the name equals currentFileName or was marked not found by markNotFound. The
     * loader is started with MERGE_AND_DELETE, and its result is handled in the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void loadCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            // Private preference file that holds one notfound_<name> flag per cache file name.
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renratia.newsongssinhala.extra.FILENAME", fileName);
                intent.putExtra("com.renratia.newsongssinhala.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the registered map for fileName the active one. If none is registered, a fresh map is
     * registered and the loader is started to fill it. For example, selecting "b" with nothing
     * registered creates map M as "b" and starts loading. When LOADED for "b" arrives,
     * switchCache("b", true) finds M, sees it is already this.cache, and skips the merge.
     */
    private void switchCache(String fileName, boolean mergeFlag) {
        AudioCacheMap existing = findCache(fileName);
        if (existing == null) {
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.mapDeleteCallback);
            this.cache.statusListener = this.statusBroadcaster;
            registerCache(fileName, this.cache);
            startLoader(fileName);
        } else {
            // A map taken from the registry may still carry the callbacks of an earlier instance,
            // so both are repointed at this one.
            existing.removalCallback = this.mapDeleteCallback;
            existing.statusListener = this.statusBroadcaster;
            // When merging, the previous active map is passed to merge on the registered map. The
            // registered map is the one kept, and the old map is then dropped from this.cache.
            if (mergeFlag && this.cache != null && existing != this.cache) {
                existing.merge(this.cache);
            }
            this.cache = existing;
        }
        this.currentFileName = fileName;
    }

    /**
     * Does nothing for the current name. If no file was selected yet, the unsaved in-memory
     * entries are merged into the target map. Otherwise the current map is registered and saved
     * under its old name, and the switch happens without a merge. fileName must be non-null.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                registerCache(this.currentFileName, this.cache);
                saveFile(this.currentFileName);
            }
            // Also reached when this.cache is null, in which case nothing is saved first.
            switchCache(fileName, false);
        }
    }

    /**
     * True only when the latest change is strictly newer than the latest confirmed save; both
     * start at 0, so a new instance reports false.
     */
    private boolean isSaveNeeded() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The set is created lazily here and nulled again by the result handlers once it empties;
     * adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Safe to call with a null key or before any download has been added.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Convenience form for bound clients: no forced overwrite and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri, boolean autoPlay) {
        return startDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Built once and reused, so progress updates only change the text and bar. setOnlyAlertOnce
     * keeps repeated updates from alerting again, and the channel id matches the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false when there is no map, the key is empty or null, or the network is unavailable.
     * The pending check comes first, so a repeated request never reaches the map.
     */
    public final boolean startDownload(final String fileName, boolean alwaysOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fileName)) {
            return true;
        }
        if (this.cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        // If the map has a path for the key and that file exists, nothing is downloaded: the
        // status becomes READY and ALREADY_IN_CACHE is broadcast. A recorded path whose file is
        // gone falls through to a fresh download.
        if (!alwaysOverwrite && this.cache.hasFile(fileName)) {
            String filePath = this.cache.getFilePath(fileName);
            if (new File(filePath).exists()) {
                this.cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fileName, filePath);
                return true;
            }
        }
        if (NetworkPolicy.isAvailable()) {
            this.cache.setStatus(fileName, CacheItem.CacheStatus.QUEUED);
            // The result of mkdirs is not checked; the folder comes from the active map.
            new File(this.cache.getFolder()).mkdirs();
            // The new path is stored in the map before the intent reads it back through
            // getFilePath, so the downloader's target and the map's entry match.
            String tempPath = this.cache.createFilePath(fileName);
            this.cache.setFilePath(fileName, tempPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", fileName);
            downloadIntent.putExtra("com.renratia.newsongssinhala.extra.TO_PATH", this.cache.getFilePath(fileName));
            downloadIntent.putExtra("com.renratia.newsongssinhala.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", autoPlay);
            // Tags the download with the file selected at start time. If another file is selected
            // before it finishes, the receiver treats the result as foreign and hands it to the
            // updater.
            downloadIntent.putExtra("com.renratia.newsongssinhala.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloadIntent.putExtra("com.renratia.newsongssinhala.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                downloadIntent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // alwaysOverwrite only affects the on-disk check above; the downloader itself is sent
            // false here.
            downloadIntent.putExtra("com.renratia.newsongssinhala.extra.OVERWRITE", false);
            ArrayList<String> blockedTypes = new ArrayList<>();
            blockedTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.renratia.newsongssinhala.extra.UNACCEPTABLE_MIME_TYPES", blockedTypes);
            // Posted only for a download that starts, so every count is released by its result.
            showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
            startService(downloadIntent);
            // Marked pending after the service starts; the DOWNLOADING broadcast adds the same key
            // again, which the set ignores.
            addPending(fileName);
            return true;
        }
        return false;
    }

    /**
     * Sends CANCEL only for keys that are QUEUED or DOWNLOADING. The count and pending set are
     * released later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fileName) {
        if (this.cache != null && fileName != null) {
            if (fileName.length() > 0) {
                CacheItem.CacheStatus status = this.cache.getStatus(fileName);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.renratia.newsongssinhala.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", fileName);
                    intent.putExtra("com.renratia.newsongssinhala.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.renratia.newsongssinhala.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable or the map
     * has no file for the key. Otherwise it returns true before the deletion finishes. An empty
     * recorded path also returns true, with nothing changed.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (this.cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        if (!(NetworkPolicy.isAvailable() && this.cache.hasFile(fileName))) {
            return false;
        }
        final String filePath = this.cache.getFilePath(fileName);
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // On success the entry is marked not downloaded and READY and DELETED is
                // broadcast; on failure an ERROR broadcast carries the formatted message.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    public final void onDeleteResult(boolean success) {
                        if (success) {
                            AudioCacheService.this.cache.setDownloaded(fileName, false);
                            AudioCacheService.this.cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(fileName, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                });
                task.execute(filePath);
            } else {
                // The recorded file is already missing, so only the map entry is reset,
                // synchronously and without a broadcast.
                this.cache.setDownloaded(fileName, false);
                this.cache.setStatus(fileName, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getFolder() : "";
    }

    /**
     * Without a map, callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fileName) {
        return this.cache != null ? this.cache.getItem(fileName) : CacheItem.empty();
    }

    public final boolean isInCache(String fileName) {
        return this.cache != null && this.cache.contains(fileName);
    }

    public final boolean hasFile(String fileName) {
        return this.cache != null && this.cache.hasFile(fileName);
    }

    /**
     * Writes the map's downloaded flag for the key, the same flag that download and delete results
     * set.
     */
    public final void setItemFlag(String fileName, boolean isUserAccepted) {
        if (this.cache != null) {
            this.cache.setDownloaded(fileName, isUserAccepted);
        }
    }

    @Override
    public final int getItemProgress(String fileName) {
        // Returns -1 when there is no map, so callers can tell "no map" apart from a real progress
        // of 0.
        return this.cache != null ? this.cache.getProgress(fileName) : -1;
    }

    public final void setItemProgress(String fileName, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fileName) {
        return this.cache != null ? this.cache.getStatus(fileName) : CacheItem.CacheStatus.NONE;
    }

    public final void setStatus(String fileName, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fileName, status);
        }
    }

    /**
     * Sets progress and status in one map call instead of two separate setters.
     */
    public final void setItem(String fileName, int progress, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(fileName, progress, status);
        }
    }

    public final String getFilePath(String fileName) {
        return this.cache != null ? this.cache.getFilePath(fileName) : "";
    }

    public final String getTempPath(String fileName) {
        return this.cache != null ? this.cache.getTempPath(fileName) : "";
    }

    /**
     * Receivers are unregistered first, so results arriving after this point are not seen. The
     * in-flight guards are cleared, so saveIfChanged can start a save of the current file even if
     * one was pending. The save must happen before this.cache is nulled, because startSaver reads
     * it.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // A map can stay in the static registry after this instance is gone, so its listeners are
        // detached to stop it calling into a destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.removalCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, which lets clients call the
     * public methods directly.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every broadcast below adds CATEGORY_DEFAULT, so it matches listener filters that declare
     * that category.
     */
    final void broadcastDownloaded(String fileName, String filePath) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FROM_URI", fileName).putExtra("com.renratia.newsongssinhala.extra.TO_PATH", filePath));
    }

    private void broadcastAlreadyInCache(String fileName, String filePath) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FROM_URI", fileName).putExtra("com.renratia.newsongssinhala.extra.TO_PATH", filePath));
    }

    final void broadcastLoaded(String fileName) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FILENAME", fileName));
    }

    final void broadcastCancelled(String tag) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FILENAME", tag));
    }

    final void broadcastDeleted(String fileName, String filePath) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.DELETED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FROM_URI", fileName).putExtra("com.renratia.newsongssinhala.extra.TO_PATH", filePath));
    }

    /**
     * Used when no key or message is known; FILE is sent as an empty string rather than left out.
     */
    final void broadcastError() {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.ERROR_MESSAGE", errorMessage).putExtra("com.renratia.newsongssinhala.extra.FILE", fileName));
    }

    /**
     * With a live instance the save happens directly. Otherwise a SAVE_CACHE with ONLY_IF_CHANGED
     * and no FILENAME is sent. A freshly created instance has an empty currentFileName and both
     * timestamps at 0, so that request saves nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        context.startService(new Intent("com.renratia.newsongssinhala.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class).putExtra("com.renratia.newsongssinhala.extra.ONLY_IF_CHANGED", true));
    }

    /**
     * Sets notfound_<name> to true with an asynchronous apply. loadCache then skips that name;
     * empty or null names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + fileName, true);
                    prefEditor.apply();
                }
            }
        }
    }

    // Hands a finished download of another cache file over to the updater service.
    private void startUpdater(String cacheFileName, String key, String path, Intent source) {
        // Runs only when all three values are non-empty. The source extras, including any AUTOPLAY
        // and AUTOPLAY_INTENT, are copied first, and the three explicit keys are put afterwards so
        // they override any copies.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.renratia.newsongssinhala.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                updaterIntent.putExtras(source.getExtras());
            }
            updaterIntent.putExtra("com.renratia.newsongssinhala.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.renratia.newsongssinhala.extra.KEY", key);
            updaterIntent.putExtra("com.renratia.newsongssinhala.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Handles downloader results. isCurrent is true when the download was tagged with the
     * currently selected cache file. Results whose key is neither current nor in the active map
     * are ignored, except DOWNLOADED, which is still passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.AUDIO_CACHE_FILENAME");
            // A null or missing tag never counts as current.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            String fileName;
            String filePath;
            if ("com.renratia.newsongssinhala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    // A download can report DOWNLOADING after a switch of file. The key is added
                    // to pending again so that the final result still releases the count.
                    if (isCurrent || AudioCacheService.this.cache.contains(fileName)) {
                        filePath = intent.getStringExtra("com.renratia.newsongssinhala.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADING);
                        AudioCacheService.this.addPending(fileName);
                        AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FROM_URI", fileName).putExtra("com.renratia.newsongssinhala.extra.TO_PATH", filePath));
                    }
                }
            }
            if ("com.renratia.newsongssinhala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(fileName)) {
                        filePath = intent.getStringExtra("com.renratia.newsongssinhala.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so STATUS_CHANGE
                        // listeners already see the entry as downloaded.
                        AudioCacheService.this.cache.setDownloaded(fileName, true);
                        AudioCacheService.this.cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because after the removal
                        // isPending would always be false.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(fileName);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileName);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fileName, filePath);
                        // The count is decremented only for downloads this instance tracked. The
                        // clamp keeps it from going negative, and reaching zero triggers a save
                        // and removes the notification.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is written into that file by the
                    // updater, even when the key was also updated in the active map above. Because
                    // the pending key was already removed above, that updater's later SAVED finds
                    // it not pending and does not decrement the count a second time.
                    if (!isCurrent) {
                        filePath = intent.getStringExtra("com.renratia.newsongssinhala.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFileName, fileName, filePath, intent);
                    }
                }
            }
            if ("com.renratia.newsongssinhala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(fileName)) {
                        // Both sizes default to 0 when missing and are narrowed to int for the
                        // progress bar.
                        long progressBytes = intent.getLongExtra("com.renratia.newsongssinhala.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.renratia.newsongssinhala.extra.TOTAL_BYTES", 0);
                        filePath = intent.getStringExtra("com.renratia.newsongssinhala.extra.TO_PATH");
                        String shownName = "";
                        // The shown name is the part after the last '/', or after the last '\'
                        // when there is no '/'. For example, "/music/song.mp3" gives "song.mp3",
                        // and a path with neither separator is shown whole.
                        if (filePath != null) {
                            int i = filePath.lastIndexOf('/');
                            if (i < 0) {
                                i = filePath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                shownName = filePath.substring(i + 1);
                            } else {
                                shownName = filePath;
                            }
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one appearing.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the entry CANCELLED and releases the pending key and the count the same way a
            // finished download does, but broadcasts nothing of its own beyond the status change.
            if ("com.renratia.newsongssinhala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(fileName)) {
                        AudioCacheService.this.cache.setStatus(fileName, CacheItem.CacheStatus.CANCELLED);
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(fileName);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileName);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The error text is forwarded when present; otherwise the generic ERROR with an empty
            // FILE is sent.
            if ("com.renratia.newsongssinhala.FileDownloader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(fileName))) {
                    AudioCacheService.this.cache.setStatus(fileName, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.renratia.newsongssinhala.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fileName, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean wasPending = isCurrent || AudioCacheService.this.isPending(fileName);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fileName);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (wasPending) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the name in savingFileName; results for any other name
     * are ignored. Each accepted outcome clears the guard and then starts a queued loader if there
     * is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.renratia.newsongssinhala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Stamping the save time makes isSaveNeeded false until the next status change
                    // or merge.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.renratia.newsongssinhala.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.renratia.newsongssinhala.extra.FILENAME", fileName));
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.renratia.newsongssinhala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.renratia.newsongssinhala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Loads started by loadCache carry MERGE_AND_DELETE and merge into the
     * active map. Loads started by startLoader carry no such flag and only take effect for the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.renratia.newsongssinhala.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;

                        // Loading the current file itself is not merged. The branch also needs the
                        // loader to have registered a map under the loaded name; otherwise nothing
                        // happens and no LOADED is sent.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap loadedMap = AudioCacheService.findCache(fileName);
                            if (loadedMap != null) {
                                loadedMap.removalCallback = AudioCacheService.this.mapDeleteCallback;
                                loadedMap.statusListener = AudioCacheService.this.statusBroadcaster;
                                if (loadedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    loadedMap.merge(AudioCacheService.this.cache);
                                }
                                // The loaded map becomes the active one after the previous active
                                // map is merged into it. It is then registered under the current
                                // name, so later saves and switches find the merged result.
                                AudioCacheService.this.cache = loadedMap;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                // The loaded file lives in the app's private files directory;
                                // deletion runs in the background and its result is ignored.
                                File loadedFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public final void onDeleteResult(boolean success) {
                                            // the merged file is already marked as gone below
                                        }
                                    });
                                    task.execute(loadedPath);
                                }
                                // Marked not found before the registry entry is dropped, so
                                // loadCache will not merge this file again even if the deletion
                                // fails.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheRegistry != null) {
                                    AudioCacheService.cacheRegistry.remove(fileName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The merge changed the active map, so stamping the change time lets
                            // the next saveIfChanged persist it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // Adopts the map the loader registered for the current name and merges the
                        // in-memory entries into it when it differs from the active map.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                // A missing merge source is only remembered as not found; the user-visible error
                // is kept for direct loads that match loadingFileName.
                if (intent.getBooleanExtra("com.renratia.newsongssinhala.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.renratia.newsongssinhala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                // Merge-load errors are dropped without marking the name, so a later loadCache can
                // try that file again.
                if (intent.getBooleanExtra("com.renratia.newsongssinhala.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater that writes a foreign download into its own cache file. For
     * a key still pending here, it releases the pending entry and the count, which the downloader
     * receiver skipped because the key was neither current nor in the active map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renratia.newsongssinhala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    String filePath = intent.getStringExtra("com.renratia.newsongssinhala.extra.PATH");
                    if (intent.getBooleanExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is no longer pending was already counted down by the downloader
                    // receiver, so only DOWNLOADED is broadcast.
                    if (AudioCacheService.this.isPending(fileName)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileName);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fileName, filePath);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fileName, filePath);
                }
            } else if ("com.renratia.newsongssinhala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.KEY");
                // Cancel and error results release a pending key and the count, but send no
                // broadcast of their own.
                if (fileName != null && fileName.length() > 0 && AudioCacheService.this.isPending(fileName)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fileName);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.renratia.newsongssinhala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.KEY");
                if (fileName != null && fileName.length() > 0 && AudioCacheService.this.isPending(fileName)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fileName);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
