/*
 * Runs a foreground service that plays a JSON queue of tracks, which are either local URIs or
 * online items that Catalog resolves on a background pool. Intents from the app and from
 * notification buttons arrive through onStartCommand, and media session callbacks call the same
 * play, pause, step and seek methods. play releases the old MediaPlayer, bumps generation and
 * hands off to prepare, whose async listeners and network results act only while their captured
 * token still equals generation. update pushes the shared flags (loading, prepared, wantPlay,
 * error) into the session playback state and the notification, and state builds a snapshot for
 * other code through the static instance.
 */
package com.galvalor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackService extends Service {
  /**
   * Set in onCreate and cleared in onDestroy; network results and state compare against it so
   * nothing acts on a destroyed service.
   */
  static PlaybackService instance;
  private MediaPlayer player; private AudioManager manager; private AudioFocusRequest focus; private MediaSession session;
  /**
   * index -1 means no track has been chosen yet. play, fail and onDestroy all bump generation, so
   * any callback holding an older value is dropped.
   */
  private JSONArray queue = new JSONArray(); private JSONObject current; private int index = -1, repeat=0, generation=0;
  /**
   * wantPlay records that the user asked to play even while the track is still loading, so the
   * prepared listener knows whether to start; resumeAfterFocus remembers playback that was cut by
   * a temporary loss of audio focus.
   */
  private boolean shuffle, loading, prepared, resumeAfterFocus, wantPlay; private final Random random=new Random();
  private final Handler handler=new Handler(Looper.getMainLooper()); private float volume=1; private String error="";
  private final ExecutorService network=Executors.newFixedThreadPool(2);
  @Override public void onCreate(){
    // Restores repeat, shuffle and volume, which onStartCommand saves, so these settings survive a
    // restart of the service.
    super.onCreate(); instance=this; repeat=getSharedPreferences("saturn",MODE_PRIVATE).getInt("repeat",0); shuffle=getSharedPreferences("saturn",MODE_PRIVATE).getBoolean("shuffle",false); volume=getSharedPreferences("saturn",MODE_PRIVATE).getFloat("volume",1);
    manager=(AudioManager)getSystemService(AUDIO_SERVICE); ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("playback","Воспроизведение музыки",NotificationManager.IMPORTANCE_LOW));
    session=new MediaSession(this,"SaturnMusic"); session.setCallback(new MediaSession.Callback(){public void onPlay(){resume();} public void onPause(){pause();} public void onSkipToNext(){step(1);} public void onSkipToPrevious(){step(-1);} public void onSeekTo(long p){seek(p);} public void onStop(){stopSelf();}}); session.setActive(true);
    // wantPlay is read before pause clears it, so a temporary loss while playing sets
    // resumeAfterFocus and the next gain resumes, while a permanent AUDIOFOCUS_LOSS never resumes
    // on its own. Because of setWillPauseWhenDucked, ducking also arrives here and pauses.
    focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes()).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(change->{if(change==AudioManager.AUDIOFOCUS_GAIN){if(resumeAfterFocus){resumeAfterFocus=false;resume();}}else{boolean p=wantPlay;pause();resumeAfterFocus=change!=AudioManager.AUDIOFOCUS_LOSS&&p;}}).build();
    // Unplugging headphones sends the noisy broadcast, which pauses. From Android 13 a runtime
    // receiver must declare whether it is exported.
    IntentFilter noisyFilter=new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)registerReceiver(noisy,noisyFilter,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(noisy,noisyFilter);
    // Uses notification id 7, which update reuses, so each refresh replaces this same
    // notification.
    startForeground(7,notification());
  }
  private AudioAttributes attributes(){return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();}
  /**
   * A null intent stops the service, and START_NOT_STICKY means the system does not restart it
   * after it is killed.
   */
  @Override public int onStartCommand(Intent intent,int flags,int id){ if(intent==null){stopSelf();return START_NOT_STICKY;} try{
    // Repeat 1 loops the current track, also one still preparing, and 2 wraps the queue. Any
    // exception, such as malformed queue JSON, ends in fail.
    switch(intent.getAction()){ case "play": queue=new JSONArray(intent.getStringExtra("queue")); play(intent.getIntExtra("index",0)); break; case "toggle": if(wantPlay)pause();else resume(); break; case "pause": pause(); break; case "next": step(1); break; case "prev": step(-1); break; case "seek": seek(intent.getLongExtra("position",0)); break; case "repeat": repeat=intent.getIntExtra("mode",0); getSharedPreferences("saturn",MODE_PRIVATE).edit().putInt("repeat",repeat).apply(); if(player!=null)player.setLooping(repeat==1); update(); break; case "shuffle": shuffle=intent.getBooleanExtra("enabled",false); getSharedPreferences("saturn",MODE_PRIVATE).edit().putBoolean("shuffle",shuffle).apply(); update(); break; case "volume": volume=intent.getFloatExtra("value",1); getSharedPreferences("saturn",MODE_PRIVATE).edit().putFloat("volume",volume).apply(); if(player!=null)player.setVolume(volume,volume); break; case "stop": stopSelf(); }
  }catch(Exception e){fail("Не удалось запустить трек. Попробуй снова.");} return START_NOT_STICKY;}
  /**
   * Compares the id field of each entry in order, and returns false for an empty queue.
   */
  boolean contains(String id){for(int i=0;i<queue.length();i++)if(id.equals(queue.optJSONObject(i).optString("id")))return true;return false;}
  boolean isOnline(){return current!=null&&"vibe".equals(current.optString("kind"));}
  // Each new track bumps generation so callbacks from earlier tracks are ignored.
  private void play(int next){ if(next<0||next>=queue.length())return; release(); final int token=++generation; index=next;current=queue.optJSONObject(index);error="";loading=true;wantPlay=true;update();
    // Online items need the online preference. The pool resolves the track and strips stream from
    // the stored JSON, then the main thread swaps it into current and the queue and prepares the
    // remote URL.
    if(isOnline()){ if(!getSharedPreferences("saturn",MODE_PRIVATE).getBoolean("online",false)){fail("Онлайн-каталог выключен");return;} network.execute(()->{try{JSONObject track=Catalog.vibeTrack(current); String stream=Catalog.safeStream(track.getString("stream")); track.remove("stream"); handler.post(()->{ if(token!=generation||instance!=this)return; current=track; try{queue.put(index,track);}catch(Exception ignored){} prepare(stream,true,token);});}
      catch(Exception e){handler.post(()->{ if(token==generation&&instance==this)fail(e.getMessage()==null?"Не удалось загрузить трек. Проверь интернет.":e.getMessage());});}}); }
    else prepare(current.optString("id"),false,token); handler.postDelayed(()->{if(token==generation&&loading)fail("Загрузка заняла слишком много времени. Нажми ▶ ещё раз.");},40000);}
  /**
   * Local tracks use their id parsed as a URI, and remote tracks use the stream string. The
   * partial wake lock keeps the CPU running while playback continues with the screen off.
   */
  private void prepare(String source,boolean remote,int token){try{player=new MediaPlayer();player.setAudioAttributes(attributes());player.setWakeMode(this,PowerManager.PARTIAL_WAKE_LOCK);player.setVolume(volume,volume);if(remote)player.setDataSource(source);else player.setDataSource(this,Uri.parse(source));player.setLooping(repeat==1);
    // Ignores a stale player. It publishes title, artist and duration, then starts only if
    // wantPlay is still set, so a pause during loading leaves the track prepared but paused.
    player.setOnPreparedListener(mp->{if(token!=generation||player!=mp)return;prepared=true;loading=false;session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,current.optString("title")).putString(MediaMetadata.METADATA_KEY_ARTIST,current.optString("artist")).putLong(MediaMetadata.METADATA_KEY_DURATION,mp.getDuration()).build());if(wantPlay)resume();else update();});
    // Advances when shuffle is on, when this is not the last track, or when repeat is 2. For
    // example, with a queue of 3, index 2, repeat 0 and shuffle off, playback stops and audio
    // focus is given up.
    player.setOnCompletionListener(mp->{wantPlay=false;if(shuffle||index<queue.length()-1||repeat==2)step(1);else{update();manager.abandonAudioFocusRequest(focus);}});
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener. Exceptions from the setup above fail with a message that depends on the source
    // type.
    player.setOnErrorListener((mp,w,a)->{if(token==generation)fail("Трек недоступен или сеть прервалась. Нажми ▶ для повтора.");return true;});player.prepareAsync();}catch(Exception e){fail(remote?"Не удалось открыть поток. Попробуй другой трек.":"Файл недоступен. Добавь его с устройства заново.");}}
  /**
   * With no player but a chosen index, it restarts that track through play. If the track is not
   * yet prepared, it only sets wantPlay for the prepared listener. After a successful start it
   * schedules the 2-second progress refresh.
   */
  private void resume(){wantPlay=true;if(player==null){if(index>=0)play(index);return;}if(!prepared)return;if(manager.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){wantPlay=false;error="Другое приложение использует звук. Попробуй снова.";update();return;}try{error="";player.start();resumeAfterFocus=false;update();handler.removeCallbacks(updateSession);handler.postDelayed(updateSession,2000);}catch(Exception e){fail("Не удалось продолжить воспроизведение");}}
  /**
   * Bumps generation first so pending prepare, watchdog and network callbacks for the failed track
   * are ignored. It keeps index, so resume can retry through play(index).
   */
  private void fail(String text){generation++;error=text;wantPlay=false;loading=false;release();manager.abandonAudioFocusRequest(focus);update();}
  /**
   * Before the track is prepared, this only clears wantPlay, which stops the prepared listener
   * from starting playback.
   */
  private void pause(){wantPlay=false;resumeAfterFocus=false;try{if(player!=null&&prepared)player.pause();}catch(Exception ignored){}handler.removeCallbacks(updateSession);update();}
  /**
   * Leaves index and current in place; clearing prepared makes position queries report 0.
   */
  private void release(){handler.removeCallbacks(updateSession);prepared=false;if(player!=null){try{player.release();}catch(Exception ignored){}player=null;}}
  /**
   * Clamps the position to 0..duration. For example, 500000 on a 180000 ms track seeks to 180000,
   * and -5 seeks to 0.
   */
  private void seek(long position){try{if(player!=null&&prepared)player.seekTo((int)Math.max(0,Math.min(position,player.getDuration())));update();}catch(Exception ignored){}}
  /**
   * Wraps with modulo: with 3 tracks, index 0 and direction -1, next is (0-1+3)%3=2, and from
   * index -1 going forward it is 0. Shuffle picks a random index other than the current one.
   */
  private void step(int direction){if(queue.length()==0)return;int next=(index+direction+queue.length())%queue.length();if(shuffle&&queue.length()>1){do{next=random.nextInt(queue.length());}while(next==index);}play(next);}
  private PendingIntent action(String name,int code){return PendingIntent.getService(this,code,new Intent(this,PlaybackService.class).setAction(name),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
  /**
   * isPlaying can throw IllegalStateException in some player states, so failure counts as not
   * playing.
   */
  private boolean playing(){try{return player!=null&&prepared&&player.isPlaying();}catch(Exception e){return false;}}
  /**
   * Reschedules itself only while playing, so the refresh loop ends on its own after a pause or at
   * the end of a track.
   */
  private final Runnable updateSession=new Runnable(){public void run(){if(player!=null&&prepared&&player.isPlaying()){update();handler.postDelayed(this,2000);}}};
  private final BroadcastReceiver noisy=new BroadcastReceiver(){public void onReceive(Context c,Intent i){pause();}};
  /**
   * The content text prefers the error, then the loading text, then the pick-a-track prompt, then
   * the artist. The notification stays ongoing only while playing or loading, so it can be swiped
   * away when paused. The compact view shows previous, toggle and next.
   */
  private Notification notification(){PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new Notification.Builder(this,"playback").setSmallIcon(R.drawable.ic_notification).setContentTitle(current==null?"Saturn Music":current.optString("title")).setContentText(!error.isEmpty()?error:loading?"Загружаем музыку…":current==null?"Выбери трек":current.optString("artist")).setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(playing()||loading).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,"Предыдущий",action("prev",1)).build()).addAction(new Notification.Action.Builder(playing()?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,playing()?"Пауза":"Слушать",action("toggle",2)).build()).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,"Следующий",action("next",3)).build()).addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,"Закрыть",action("stop",4)).build()).setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2)).build();}
  /**
   * The state checks in order error, loading, playing, then paused. Speed 1 while playing lets
   * controllers move the position forward between updates.
   */
  private void update(){if(session==null)return;long pos=player!=null&&prepared?player.getCurrentPosition():0;session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP|PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SEEK_TO).setState(!error.isEmpty()?PlaybackState.STATE_ERROR:loading?PlaybackState.STATE_BUFFERING:playing()?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED,pos,playing()?1f:0f).build());((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(7,notification());}
  /**
   * Reads instance once into s so the snapshot uses one service throughout. With no service
   * running it returns defaults, with repeat and shuffle read from preferences.
   */
  static JSONObject state(Context c){JSONObject o=new JSONObject();PlaybackService s=instance;try{o.put("index",s==null?-1:s.index);o.put("track",s==null?JSONObject.NULL:s.current);o.put("queue",s==null?new JSONArray():s.queue);o.put("playing",s!=null&&s.playing());o.put("loading",s!=null&&s.loading);o.put("position",s!=null&&s.player!=null&&s.prepared?s.player.getCurrentPosition():0);o.put("duration",s!=null&&s.player!=null&&s.prepared?s.player.getDuration():0);o.put("repeat",s==null?c.getSharedPreferences("saturn",MODE_PRIVATE).getInt("repeat",0):s.repeat);o.put("shuffle",s==null?c.getSharedPreferences("saturn",MODE_PRIVATE).getBoolean("shuffle",false):s.shuffle);o.put("error",s==null?"":s.error);}catch(Exception ignored){}return o;}
  @Override public IBinder onBind(Intent i){return null;}
  /**
   * Bumping generation and clearing the handler make pending callbacks and watchdogs do nothing,
   * and shutdownNow interrupts network tasks in flight.
   */
  @Override public void onDestroy(){generation++;handler.removeCallbacksAndMessages(null);network.shutdownNow();release();try{unregisterReceiver(noisy);}catch(Exception ignored){}if(manager!=null)manager.abandonAudioFocusRequest(focus);if(session!=null){session.setActive(false);session.release();}instance=null;super.onDestroy();}
}
