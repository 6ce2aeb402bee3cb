/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getPrefix(). Every status
 * change is written to shared preferences, so the static query helpers work from any component.
 * The static currentPlaylist links the steps: a successful load or expand sets it, EXPAND builds a
 * larger playlist from it plus four string arrays, and SAVE writes it out. Cancelling happens on
 * the main thread in onStartCommand, which sets flags and cancels the loader or builder that the
 * worker checks; hence the volatile fields.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462597_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives each service instance and is what later EXPAND and SAVE requests read.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
    */
   private volatile boolean cancelled = false;
   private LocalBroadcastManager broadcastManager;
   private volatile Playlist.PlaylistBuilder builder = null;
   private volatile Playlist.PlaylistLoader loader = null;
   /**
    * In-memory copy of the persisted status, used for the STATUS extra in broadcasts.
    */
   private volatile PlaylistStatus status;

   public Audio462597_PlaylistManager() {
      super("Audio462597_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Callers set the failure status first, so the STATUS extra tells receivers which failure it
    * was; filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
    */
   static Intent buildLoadIntent(Context context, String filename) {
      Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio462597_PlaylistManager.class);
      intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a playlist only when the load succeeds and is fresh enough, leaving status FRESH;
    * otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or with status untouched
    * when the loader was cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader current = this.loader;
      Playlist playlist = null;
      if(current != null) {
         PlaylistStatus failure;
         try {
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without changing status; a failed one sets
            // ERROR_LOADING.
            if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            } else if(!this.loader.isCancelled()) {
               long age = now - this.loader.timestamp;
               // a non-positive maximum age accepts any saved playlist
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService hears of the playlist here, before onHandleIntent decides whether to
               // broadcast it.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            return playlist;
         } catch (FileNotFoundException e) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failure);
      }

      return playlist;
   }

   /**
    * Reads the persisted status, so it answers without a service instance; a missing key gives
    * UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager", MODE_PRIVATE);
      return prefs != null && prefs.contains("STATUS")
            ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : fallback;
   }

   public static String getPrefix() {
      return "com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Needs a non-null playlist and a non-empty filename; missing either, or an IOException during
    * the save, ends in ERROR_SAVING and an ERROR broadcast carrying the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, (String)null);
   }

   /**
    * commit() writes synchronously, so the new status is stored before any broadcast that follows
    * and a receiver calling getStatus sees it.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers read the persisted status, not the instance field, so they reflect the last
    * status any instance wrote.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result = false;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is left running; a load or build still pending or running is
      // cancelled before the service goes away.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
         this.builder.cancel();
      }

      super.onDestroy();
   }

   /**
    * IntentService delivers one intent at a time on its worker thread, so the LOAD, EXPAND and
    * SAVE branches never overlap within one service.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if((getPrefix() + "action.LOAD").equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is absent; buildLoadIntent always
            // puts 0.
            long maxAge = intent.getLongExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // A cancel seen through the service flag, the loader or the builder turns the
               // result into CANCELLED_LOADING, even when a playlist was returned.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                     && (this.builder == null || !this.builder.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loaded.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                     }

                     return;
                  }

                  // Not cancelled but null: the status sent is STALE, NOT_FOUND or ERROR_LOADING.
                  Intent notLoaded = new Intent();
                  notLoaded.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoaded.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS", this.status.name());
                  notLoaded.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoaded);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            // A missing or empty filename is reported as ERROR_LOADING.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if((getPrefix() + "action.EXPAND").equals(action)) {
            // Persisted before building, so isExpanding and the other helpers report true while
            // the build runs.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               boolean saveAfterExpanding = false;
               // The four arrays are looked up by these ids, so an EXPAND intent has to carry all
               // of them.
               int filesResId = intent.getIntExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME");
               // A null filename passes this check, in which case savePlaylist later ends in
               // ERROR_SAVING.
               if(!"".equals(filename)
                     && intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist playlist;
               // A cancel that arrived before the build starts stops the request here with
               // CANCELLED_EXPANDING.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.builder = new Playlist.PlaylistBuilder(source.id, source.title);
                     if(this.builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder current = this.builder;
                        // The new playlist keeps the source's id, title and metadata; only its
                        // tracks come from the resource arrays.
                        current.description = source.description;
                        current.artwork = source.artwork;
                        current.author = source.author;
                        current.category = source.category;
                        playlist = current.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
               } else {
                  playlist = null;
               }

               // A builder cancelled during the build wins over any playlist it returned.
               if(this.builder != null && this.builder.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist, which currentPlaylist becomes too.
                  AudioService.onPlaylistExpanded(playlist);
                  if(playlist != null) {
                     Intent expanded = new Intent();
                     expanded.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     expanded.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     expanded.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(expanded);
                  }

                  if(saveAfterExpanding) {
                     // Saves the newly expanded playlist, not the source.
                     this.savePlaylist(playlist, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // No currentPlaylist to expand: the error broadcast carries neither filename nor id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if((getPrefix() + "action.SAVE").equals(action)) {
            // A null currentPlaylist, or a missing or empty filename, makes savePlaylist switch
            // this to ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist,
                  intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME"));
            return;
         }

         if((getPrefix() + "action.CANCEL").equals(action)) {
            // The requests queued before the cancel have ended; later ones run again.
            this.cancelled = false;
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
      // the worker's current and queued requests through the flag and the loader and builder
      // states.
      if(intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
         // Cleared when the cancel intent itself is handled, after the requests before it.
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.builder != null) {
            this.builder.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still queued and reaches onHandleIntent, which clears the flag.
      return super.onStartCommand(intent, flags, startId);
   }
}
