/*
 * Plays one of two looping playlists of raw audio tracks from a bound service, skipping tracks
 * whose disable flag is set. onCreate restores the playlist, position, pause state and flags from
 * shared preferences and starts playback. onCompletion releases the finished player and moves to
 * the next enabled track, wrapping to the start, while setTrack lets a bound client jump to a
 * chosen track. getTrack turns a playlist position into the index of its disable flag, because
 * several electronic tracks share one flag. onDestroy writes the playlist, position and pause
 * state back under the keys onCreate reads.
 */
package com.elrilio.games.puzzle;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
	/**
	 * Returned by onBind; MusicBinder.getService hands clients this instance so they can call
	 * setTrack, pause, restart and stop directly.
	 */
	private IBinder musicBinder = new MusicBinder();
    /**
     * Holds PIANO or ELECTRO and selects which array and which flag array every method uses.
     */
    int currentPlayList;
	int [] pianoPlayList;
	int [] electronicPlayList;
    boolean music;
	boolean allPianoTrackDisabled;
	boolean allElectronicTrackDisabled;
	boolean[]disabledPianoTracks;
	boolean[]disabledElectronicTracks;
	JukeBox jukeBox;
	private int playListIndex;//index of the current track in the playlist
	private boolean paused;
	MediaPlayer player;
	static final int PIANO=0;
	static final int ELECTRO=1;
	@Override
	public IBinder onBind(Intent intent) {
		return musicBinder;
	}
	
	class MusicBinder extends Binder {
		MusicService getService() {
			return MusicService.this;
		}
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	    pianoPlayList= new int[]{
	    R.raw.p_spiritwithinyou,	
		R.raw.p_duplicatemysoul,
		R.raw.p_moments,
		R.raw.p_lyricalpath,
		R.raw.p_aslifeunfolds,	
		R.raw.p_auraofthealien,
		R.raw.p_anotherborder	
		};
	    electronicPlayList= new int[]{
	    R.raw.e_discoveryofplanetx2,
		R.raw.e_discoveryofplanetx1,
		R.raw.e_pasttimes,
		R.raw.e_spiritwithinyou1,
		R.raw.e_spiritwithinyou2,	
		R.raw.e_duplicatemysoul1,
		R.raw.e_duplicatemysoul2,
		R.raw.e_duplicatemysoul3,
		R.raw.e_duplicatemysoul4,	
		R.raw.e_backtracker1,
		R.raw.e_backtracker2,
		R.raw.e_nostalgia1,
		R.raw.e_nostalgia2
		};
		 
		 SharedPreferences pref=getSharedPreferences("elrilio.games.puzzle",MODE_PRIVATE);
		 music=pref.getBoolean("music",true);
		 currentPlayList=pref.getInt("playlist",PIANO);
		 playListIndex=pref.getInt("counter",0);
		 // Piano keeps one flag per track (7), while the 13 electronic positions share 6 flags
		 // grouped by getTrack.
		 disabledPianoTracks=new boolean[7];
			for(int i=0;i<7;i++){
				disabledPianoTracks[i]=pref.getBoolean("piano_disabled_"+i, false);
			}
			disabledElectronicTracks=new boolean[6];
			for(int i=0;i<6;i++){
				disabledElectronicTracks[i]=pref.getBoolean("electronic_disabled_"+i, false);
			}
		 allPianoTrackDisabled=pref.getBoolean("all_piano_disabled",false);
		 allElectronicTrackDisabled=pref.getBoolean("all_electronic_disabled",false);
		 if(music){
			 int[]playList=currentPlayList==PIANO?pianoPlayList:electronicPlayList;	
			//if all tracks disabled, then don't play
			 if(currentPlayList==PIANO&&allPianoTrackDisabled)return;
			 else if(currentPlayList==ELECTRO&&allElectronicTrackDisabled)return;
			 
			 boolean[] disabled=currentPlayList==PIANO?disabledPianoTracks:disabledElectronicTracks; 
			 //make sure this track is not disabled.
			 while(disabled[getTrack()]){
				playListIndex++;
				if(playListIndex==playList.length)playListIndex=0;
			}
			 player=MediaPlayer.create(this,playList[playListIndex]);//saved track
			 player.setOnCompletionListener(this);
			 player.start();
			 // The saved pause state is restored by starting the track and pausing it at once.
			 if(pref.getBoolean("paused",false))pause();
		 }
	}
	 
	void setTrack(int track,int list){
		if(player!=null)stop();
		int[]playList;
		switch (list) {
		case PIANO:
			playList=pianoPlayList;
			break;
		case ELECTRO:
			playList=electronicPlayList;
			break;
		default:
			playList=currentPlayList==PIANO?pianoPlayList:electronicPlayList; 
			break;
		}
		 // Electronic track numbers count flag groups; each is mapped to the first position of its
		 // group, the inverse of getTrack, e.g. track 4 becomes index 9, and track 0 stays 0.
		 if(list==ELECTRO){
			switch (track) {
			case 1:
				track=2;
				break;
			case 2:
				track=3;
				break;
			case 3:
				track=5;
				break;
			case 4:
				track=9;
				break;
			case 5:
				track=11;
				break;
			default:
				break;
			}
		}
		player=MediaPlayer.create(this,playList[track]);
		player.setOnCompletionListener(this);
		player.start();
		// Storing the mapped position makes onCompletion advance from the chosen track.
		playListIndex=track;
	}
	
	/**
	 * Maps playListIndex to its disable-flag index, e.g. electronic playListIndex 7 gives 3. Piano indices
	 * pass through unchanged.
	 */
	int getTrack(){
		int i=playListIndex;
		if(currentPlayList==ELECTRO){
			switch (playListIndex) {
			case 1:
				i=0;
				break;
			case 2:
				i=1;
				break;
			case 3:
			case 4:
				i=2;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				i=3;
				break;
			case 9:
			case 10:
				i=4;
				break;
			case 11:
			case 12:
				i=5;
				break;
			default:
				break;
			}
		}
		return i;
	}
	
	void pause(){
		if(player!=null){
			player.pause();
			paused=true;
		}
	}
	
	/**
	 * Resumes a paused player from where it stopped; does nothing after stop has cleared the
	 * player.
	 */
	void restart(){
		if(player!=null){
			player.start();
			paused=false;
		}		
	}
	
	void stop(){
		if(player!=null){
			player.stop();//stop this track
			player.release();
			// With player null, pause and restart do nothing until onCreate or setTrack creates a
			// new one.
			player=null;
		}		
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		stop();
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
	 	int [] playList=currentPlayList==PIANO?pianoPlayList:electronicPlayList;	
		 boolean[] disabled=currentPlayList==PIANO?disabledPianoTracks:disabledElectronicTracks; 
		 //make sure this track is not disabled.
		 do{
			playListIndex++;
			if(playListIndex==playList.length)playListIndex=0;
		}while(disabled[getTrack()]);
		player=MediaPlayer.create(this,playList[playListIndex]);
		// MediaPlayer.create returns null on failure, in which case playback simply stops here.
		if(player!=null){
			player.setOnCompletionListener(this);
			player.start();
			if(jukeBox!=null&&jukeBox.isShowing())jukeBox.setCurrentTrack();
		}		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		SharedPreferences pref=getSharedPreferences("elrilio.games.puzzle",MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		// The disable flags and the music setting are not written back here; only position and
		// pause state change.
		editor.putInt("playlist",currentPlayList);
		editor.putInt("counter",playListIndex);
		editor.putBoolean("paused",paused);
		editor.apply();
		player=null;
		musicBinder=null;
	}
	
}
