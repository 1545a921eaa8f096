/*
 * Keeps the app's settings and the last-played track in one SharedPreferences file, with each
 * value under its own string key. Each getter reads its key and returns a default when nothing is
 * stored; most defaults are fixed here, and the current-track getters and two notification getters
 * take theirs from the caller. Each setter writes through one Editor, created once in the
 * constructor, and commits at once. The current track is spread over eight keys; saveCurrentMusic
 * writes them together and getCurrentMusic rebuilds a Music from them.
 */
package pm.minima.android.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import pm.minima.android.manager.Music;

public class Preferences {

	/**
	 * Each field holds a key string, not a setting value. Changing one of these strings makes the
	 * matching getter return its default, because values saved under the old key are no longer
	 * read.
	 */
	private String evolver, currentMusicID, currentMusicCover, currentMusicDuration, currentMusicDate, currentMusicFilename, currentMusicTitle, currentMusicArtist, currentMusicAlbum, playerLoop, itemsSortAsc, cardsSortAsc, itemsSortType, SettingsPlayerBolt, SettingsPlayerHeadset, SettingsPlayerExclude, SettingsPlayerStop, SettingsInterfaceVibration, SettingsInterfaceScreenOn, SettingsInterfaceBlur, SettingsNotificationExpandable, SettingsNotificationSwipe, SettingsNotificationClose, SettingsNotificationColored, SettingsNotificationWhite, SettingsLockscreenBackground, SettingsLockscreenBlur;
	private SharedPreferences SharedPref;
	/**
	 * One Editor is shared by every setter. Because each put is followed straight away by commit,
	 * no edit is left pending for the next caller to commit by accident.
	 */
	private SharedPreferences.Editor SharedPrefEditor;

	/**
	 * Suppresses the lint warning about edit() without commit in the constructor, since the
	 * commits happen later in the setters.
	 */
	@SuppressLint("CommitPrefEdits")
	public Preferences(Context context) { // METHOD TO GET/SET CHOICES
		evolver 						   = "launchEvolution";
		currentMusicID 					   = "musicID";
		currentMusicCover 				   = "musicCover";
		currentMusicDuration 			   = "musicDuration";
		currentMusicDate 				   = "musicDate";
		currentMusicFilename 			   = "musicFilename";
		currentMusicTitle 				   = "musicTitle";
		currentMusicArtist 				   = "musicArtist";
		currentMusicAlbum 				   = "musicAlbum";
		playerLoop 						   = "player_loop";
		itemsSortAsc 					   = "items_sort_asc";
		cardsSortAsc 					   = "cards_sort_asc";
		itemsSortType 					   = "items_sort_by";
		SettingsPlayerBolt 				   = "settings_pl_bolt";
		SettingsPlayerHeadset 			   = "settings_pl_headset";
		SettingsPlayerExclude 			   = "settings_pl_exclude_time";
		SettingsPlayerStop 				   = "settings_pl_stop_time";
		SettingsInterfaceVibration 		   = "settings_ui_vibration";
		SettingsInterfaceScreenOn 		   = "settings_ui_screen_on";
		SettingsInterfaceBlur 			   = "settings_ui_blur_force";
		SettingsNotificationExpandable 	   = "settings_no_expandable";
		SettingsNotificationSwipe 		   = "settings_no_swipe";
		SettingsNotificationClose 		   = "settings_no_close";
		SettingsNotificationColored 	   = "settings_no_color";
		SettingsNotificationWhite 		   = "settings_no_black";
		SettingsLockscreenBackground 	   = "settings_lo_background";
		SettingsLockscreenBlur 			   = "settings_lo_blur";

		// GET PREFERENCES DATA
		SharedPref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		SharedPrefEditor = SharedPref.edit();
	}

	/**
	 * Returns 0 when the key has never been written.
	 */
	public long getEvolution() {
		return SharedPref.getLong(evolver, 0);
	}

	public void setEvolution(long evo) {
		SharedPrefEditor.putLong(evolver, evo).commit();
	}

	/**
	 * The argument is only the fallback, returned when no track ID has been saved; it is not a
	 * lookup key.
	 */
	public long getCurrentMusicID(long id) {
		return SharedPref.getLong(currentMusicID, id);
	}

	public void setCurrentMusicID(long id) {
		// commit writes synchronously on the calling thread, and its boolean result is ignored
		// here.
		SharedPrefEditor.putLong(currentMusicID, id).commit();
	}

	public long getCurrentMusicCover(long id) {
		return SharedPref.getLong(currentMusicCover, id);
	}

	public void setCurrentMusicCover(long id) {
		SharedPrefEditor.putLong(currentMusicCover, id).commit();
	}

	public long getCurrentMusicDuration(long time) {
		return SharedPref.getLong(currentMusicDuration, time);
	}

	public void setCurrentMusicDuration(long time) {
		SharedPrefEditor.putLong(currentMusicDuration, time).commit();
	}

	public long getCurrentMusicDate(long date) {
		return SharedPref.getLong(currentMusicDate, date);
	}

	public void setCurrentMusicDate(long date) {
		SharedPrefEditor.putLong(currentMusicDate, date).commit();
	}

	/**
	 * The caller may pass null as the fallback, in which case a missing key yields null.
	 */
	public String getCurrentMusicFilename(String filename) {
		return SharedPref.getString(currentMusicFilename, filename);
	}

	public void setCurrentMusicFilename(String filename) {
		SharedPrefEditor.putString(currentMusicFilename, filename).commit();
	}

	public String getCurrentMusicTitle(String title) {
		return SharedPref.getString(currentMusicTitle, title);
	}

	public void setCurrentMusicTitle(String title) {
		SharedPrefEditor.putString(currentMusicTitle, title).commit();
	}

	public String getCurrentMusicArtist(String artist) {
		return SharedPref.getString(currentMusicArtist, artist);
	}

	/**
	 * Writes the key that getCurrentMusicArtist reads.
	 */
	public void setCurrentMusicArtit(String artist) {
		SharedPrefEditor.putString(currentMusicArtist, artist).commit();
	}

	public String getCurrentMusicAlbum(String album) {
		return SharedPref.getString(currentMusicAlbum, album);
	}

	public void setCurrentMusicAlbum(String album) {
		SharedPrefEditor.putString(currentMusicAlbum, album).commit();
	}

	/**
	 * Saves the whole current track with one commit. getCurrentMusic reads it back.
	 */
	public void saveCurrentMusic(long id, long cover, long duration, long date, String file, String title, String artist, String album) {
		// All eight puts are chained and applied by a single commit, so a reader never sees some
		// fields from the new track and some from the old one.
		SharedPrefEditor.putLong(currentMusicID, id).putLong(currentMusicCover, cover).putLong(currentMusicDuration, duration).putLong(currentMusicDate, date)
				.putString(currentMusicFilename, file).putString(currentMusicTitle, title).putString(currentMusicArtist, artist).putString(currentMusicAlbum, album).commit();
	}

	/**
	 * With nothing saved, the long fields come back as 0 and the strings as null. The argument
	 * order matches saveCurrentMusic's parameters.
	 */
	public Music getCurrentMusic() {
		return new Music(getCurrentMusicID(0), getCurrentMusicCover(0), getCurrentMusicDuration(0), getCurrentMusicDate(0),
				getCurrentMusicFilename(null), getCurrentMusicTitle(null), getCurrentMusicArtist(null), getCurrentMusicAlbum(null));
	}

	/**
	 * Alias for getCurrentMusicFilename with the same caller-supplied fallback.
	 */
	public String getSaveMusicFilename(String filename) {
		return getCurrentMusicFilename(filename);
	}

	/**
	 * Alias for the saved track ID, with 0 meaning nothing is saved.
	 */
	public long getSaveMusicID() {
		return getCurrentMusicID(0);
	}

	/**
	 * Defaults to 1 when unset.
	 */
	public int getPlayerLoop() {
		return SharedPref.getInt(playerLoop, 1);
	}

	public void setPlayerLoop(int loop) {
		SharedPrefEditor.putInt(playerLoop, loop).commit();
	}

	/**
	 * Ascending is the default. Albums.compareTo reads this value on every comparison.
	 */
	public boolean getCardsSortAsc() {
		return SharedPref.getBoolean(cardsSortAsc, true);
	}

	public void setCardsSortAsc(boolean sort) {
		SharedPrefEditor.putBoolean(cardsSortAsc, sort).commit();
	}

	public boolean getItemsSortAsc() {
		return SharedPref.getBoolean(itemsSortAsc, true);
	}

	public void setItemsSortAsc(boolean sort) {
		SharedPrefEditor.putBoolean(itemsSortAsc, sort).commit();
	}

	/**
	 * Falls back to "title" when no sort field has been chosen.
	 */
	public String getItemsSortBy() {
		return SharedPref.getString(itemsSortType, "title");

	}

	public void setItemsSortBy(String sort) {
		SharedPrefEditor.putString(itemsSortType, sort).commit();
	}

	public boolean getSettingsPlayerBolt() {
		return SharedPref.getBoolean(SettingsPlayerBolt, false);
	}

	public void setSettingsPlayerBolt(boolean bolt) {
		SharedPrefEditor.putBoolean(SettingsPlayerBolt, bolt).commit();
	}

	public boolean getSettingsPlayerHeadset() {
		return SharedPref.getBoolean(SettingsPlayerHeadset, true);
	}

	public void setSettingsPlayerHeadset(boolean headset) {
		SharedPrefEditor.putBoolean(SettingsPlayerHeadset, headset).commit();
	}

	/**
	 * Defaults to 30 when unset.
	 */
	public int getSettingsPlayerExcludeMusic() {
		return SharedPref.getInt(SettingsPlayerExclude, 30);
	}

	public void setSettingsPlayerExcludeMusic(int music) {
		SharedPrefEditor.putInt(SettingsPlayerExclude, music).commit();
	}

	/**
	 * Defaults to 0 when unset.
	 */
	public int getSettingsPlayerStopMusic() {
		return SharedPref.getInt(SettingsPlayerStop, 0);
	}

	public void setSettingsPlayerStopMusic(int music) {
		SharedPrefEditor.putInt(SettingsPlayerStop, music).commit();
	}

	public boolean getSettingsUIVibration() {
		return SharedPref.getBoolean(SettingsInterfaceVibration, true);
	}

	public void setSettingsUIVibration(boolean vibration) {
		SharedPrefEditor.putBoolean(SettingsInterfaceVibration, vibration).commit();
	}

	public boolean getSettingsUIScreenOn() {
		return SharedPref.getBoolean(SettingsInterfaceScreenOn, false);
	}

	public void setSettingsUIScreenOn(boolean screenOn) {
		SharedPrefEditor.putBoolean(SettingsInterfaceScreenOn, screenOn).commit();
	}

	/**
	 * Defaults to 15. CenterScrollListener passes this value as the radius to
	 * NativeStackBlur.process.
	 */
	public int getSettingsUIBlurIntensity() {
		return SharedPref.getInt(SettingsInterfaceBlur, 15);
	}

	public void setSettingsUIBlurIntensity(int blur) {
		SharedPrefEditor.putInt(SettingsInterfaceBlur, blur).commit();
	}

	public boolean getSettingsNotificationExpandable() {
		return SharedPref.getBoolean(SettingsNotificationExpandable, true);
	}

	public void setSettingsNotificationExpandable(boolean expandable) {
		SharedPrefEditor.putBoolean(SettingsNotificationExpandable, expandable).commit();
	}

	public boolean getSettingsNotificationSwipeable() {
		return SharedPref.getBoolean(SettingsNotificationSwipe, true);
	}

	public void setSettingsNotificationSwipeable(boolean swipeable) {
		SharedPrefEditor.putBoolean(SettingsNotificationSwipe, swipeable).commit();
	}

	public boolean getSettingsNotificationClose() {
		return SharedPref.getBoolean(SettingsNotificationClose, true);
	}

	public void setSettingsNotificationClose(boolean close) {
		SharedPrefEditor.putBoolean(SettingsNotificationClose, close).commit();
	}

	/**
	 * Unlike most settings, the default comes from the caller, so different call sites can supply
	 * different fallbacks.
	 */
	public boolean getSettingsNotificationColored(boolean coloredDefault) {
		return SharedPref.getBoolean(SettingsNotificationColored, coloredDefault);
	}

	public void setSettingsNotificationColored(boolean colored) {
		SharedPrefEditor.putBoolean(SettingsNotificationColored, colored).commit();
	}

	/**
	 * Same caller-supplied default pattern as getSettingsNotificationColored.
	 */
	public boolean getSettingsNotificationWhite(boolean whiteDefault) {
		return SharedPref.getBoolean(SettingsNotificationWhite, whiteDefault);
	}

	public void setSettingsNotificationWhite(boolean white) {
		SharedPrefEditor.putBoolean(SettingsNotificationWhite, white).commit();
	}

	/**
	 * Defaults to true when unset.
	 */
	public boolean getSettingsLockscreenBackground() {
		return SharedPref.getBoolean(SettingsLockscreenBackground, true);
	}

	public void setSettingsLockscreenBackground(boolean background) {
		SharedPrefEditor.putBoolean(SettingsLockscreenBackground, background).commit();
	}

	/**
	 * Defaults to false when unset.
	 */
	public boolean getSettingsLockscreenBlur() {
		return SharedPref.getBoolean(SettingsLockscreenBlur, false);
	}

	public void setSettingsLockscreenBlur(boolean blur) {
		SharedPrefEditor.putBoolean(SettingsLockscreenBlur, blur).commit();
	}
}
