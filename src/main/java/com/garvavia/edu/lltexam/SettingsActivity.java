/*
 * Builds a settings screen in code: a list of question libraries from LibraryManager stored under
 * "UsedExam", an auto-next checkbox stored under "autoNext", and share and about entries handled
 * on click. While the activity is resumed it listens to the default shared preferences. A new
 * "UsedExam" value refreshes the list summary and reloads ExamSettings2 and ResourceManager, and
 * ExamSettings2 is reloaded once more when the activity is destroyed.
 */
package com.garvavia.edu.lltexam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;

import app.data.ExamSettings2;
import app.data.LibraryInfo;
import app.data.LibraryManager;
import app.data.ResourceManager;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Assigned in onCreate; registering in onResume and unregistering in onPause means changes are
	 * only delivered while the screen is in the foreground.
	 */
	private SharedPreferences prefs;
	private Preference aboutPreference;
	private Preference sharePreference;
	private CheckBoxPreference autoNextPreference;

	private PreferenceScreen buildPreferenceScreen() {
		
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle("设置");
		root.addPreference(category);

		// Titles and values are parallel arrays: entry i shows the library name and stores its
		// path, so the saved "UsedExam" value is a path. With zero libraries the list is empty.
		int count = LibraryManager.getInstance().getLibraryCount();
		String[] examTitles = new String[count];
		String[] examValues = new String[count];
		String defExamId = ExamSettings2.getInstance().getExamPath();
		for(int i=0; i<count; i++) {
			LibraryInfo info = LibraryManager.getInstance().getLibraryAt(i);
			examTitles[i] = info.name;
			examValues[i] = info.path;
		}
		
		ListPreference listPreferences = new ListPreference(this);
		listPreferences.setEntries( examTitles);
		listPreferences.setEntryValues( examValues);
		// Applies only when "UsedExam" has not been stored yet, seeding it with ExamSettings2's
		// current exam path.
		listPreferences.setDefaultValue( defExamId);
		listPreferences.setDialogTitle("选择题库");
		listPreferences.setKey("UsedExam");
		listPreferences.setTitle("选择题库");
		listPreferences.setSummary("当前题库");
		category.addPreference(listPreferences);	
		
		autoNextPreference = new CheckBoxPreference(this);
		autoNextPreference.setTitle("自动下一题");
		autoNextPreference.setSummaryOn("开启");
		autoNextPreference.setSummaryOff("关闭");
		autoNextPreference.setKey("autoNext");
		autoNextPreference.setDefaultValue(true);
		root.addPreference(autoNextPreference);
		
		sharePreference = new Preference(this);
		sharePreference.setTitle("分享考试通");
		root.addPreference(sharePreference);		

		aboutPreference = new Preference(this);
		aboutPreference.setTitle("关于考试通");
		root.addPreference(aboutPreference);
		return root;
	}

	/**
	 * Shows the chosen entry's name as the summary. If the stored value matches no entry value,
	 * getEntry returns null and the "当前题库" summary is cleared.
	 */
	private void updateListSummary(String id) {
		
		ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference(id);
		if (null != listPreference) {
			CharSequence entry = listPreference.getEntry();
			listPreference.setSummary(entry);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before the
		// screen is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setPreferenceScreen( buildPreferenceScreen());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		updateListSummary("UsedExam");
		this.getWindow().setBackgroundDrawableResource(R.drawable.background);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reloading here means ExamSettings2 reflects whatever was stored while this screen was
		// open, including the checkbox value, which has no branch in the change listener.
		ExamSettings2.getInstance().load();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    prefs.unregisterOnSharedPreferenceChangeListener(this);		
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		if (preference == sharePreference) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
			String body = "我正在使用考试通软件，非常好用，推荐你也用一下：http://wap.examapp.example/";
			shareIntent.putExtra(Intent.EXTRA_TEXT, body);
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(shareIntent, getTitle()));
		} else if (preference == aboutPreference) {
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
		}
		// Every click is reported as handled, including clicks on the list and the checkbox.
		return true;
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		Log.i("SettingsActivity", "onSharedPreferenceChanged :" + key);

		// ExamSettings2 is reloaded before ResourceManager.init, so the manager is re-initialised
		// only after the newly chosen library path has been loaded.
		if( key.equals("UsedExam")) {
			updateListSummary("UsedExam");
			ExamSettings2.getInstance().load();
			ResourceManager.getInstance().init();
		}

	}
}
