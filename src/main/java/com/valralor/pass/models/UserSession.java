/*
 * Holds the signed-in user's process-wide state and merges server data into the local databases
 * during a sync. One lazily created instance reads product properties and saved preferences
 * through the context of EMTPASSLiteApplication.stateDbHelper. startSync sets the static mSyncing
 * flag and starts the first requests. The update methods then compare incoming JSON arrays with
 * local exams, intros, unlocks and sessions, and queue or delete records. syncDone clears the
 * queues, saves the initial-sync flag and may ask about or start the offline audio download.
 * Credentials and the offline-content choices are kept in the default SharedPreferences.
 */
package com.valralor.pass.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.ExamMenuActivity;
import com.valralor.pass.helpers.ContentDownloadManager;
import com.valralor.pass.helpers.StateDbHelper;
import com.valralor.pass.lcready.LCReadyRequest;
import com.valralor.pass.lcready.LCReadySync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
	
	private static final String TAG = "UserSession";

	// preferences keys
	public static final String USER_KEY = "LCReadyEmail";
	public static final String PASS_KEY = "LCReadyPasswd";
	
	/**
	 * Built on the first getInstance call and then reused for the life of the process.
	 */
	private static UserSession sSingleton = null;
	/**
	 * Static, so it survives a new instance; it is true from a successful startSync until
	 * syncDone, and while true further startSync calls start nothing.
	 */
	private static boolean mSyncing;
	
	/**
	 * Mirrors the initial_sync_done preference and is written back through setInitialSyncDone.
	 */
	public boolean initialSyncDone;
	public boolean firstAppLaunchDone;
	/**
	 * Starts true on each launch, is cleared by syncDone and is set again by unlockAll when it
	 * adds an unlock.
	 */
	public boolean needSync;

	// user information
	public boolean signedIn;
	public String email;
	public String rawUserName;
	public String serverName;
	public String authToken;
	public String firstName;
	public String lastName;
	public String addressZip;
	/**
	 * Kept in memory only: saveUserInfo never writes it, and setAuthToken empties it once a token
	 * arrives.
	 */
	public String tempPassword;
	public int productId;
	public String productName;
	public Date dateOfLastRequestStart;
	
	public List<Exam> localExams;
	public List<Intro> intros;
	/**
	 * The three queues are CopyOnWriteArrayLists, so a loop over one sees a fixed snapshot even if
	 * another call adds or clears entries meanwhile.
	 */
	public List<Exam> examsToUpdate;
	public List<BaseSession> sessionsToUpdate;
	public List<BaseSession> sessionsToDestroy;
	/**
	 * Unlock names stored locally that the last updateUnlocks input did not list.
	 */
	public List<String> dirtyUnlocks;

	private final String pref_firstAppLaunchDone = "first_app_launch_done";
	private final String pref_initialSyncDone = "initial_sync_done";
	private final String pref_hasAskedForOfflineContent = "AskedForOnlineContent";
	private final String pref_useOfflineContent = "use_offline_content";
	private final String pref_rawUser = "raw_user";
	private final String pref_authToken = "auth_token";
	private final String pref_firstName = "first_name";
	private final String pref_lastName = "last_name";
	private final String pref_addressZip = "address_zip";

	/**
	 * The constructor reads EMTPASSLiteApplication.stateDbHelper, so the first call must come
	 * after the application has set it.
	 */
	public static UserSession getInstance() {
		if (sSingleton == null) {
			sSingleton = new UserSession();
		}
		return sSingleton;
	}

	static public UserSession currentSession() {
		return UserSession.getInstance();
	}
	
	static public String productName() {
		return UserSession.getInstance().productName;
	}
	
	static public int productId() {
		return UserSession.getInstance().productId;
	}
	
	/**
	 * True when the product properties mark a full version, or else when the stored unlocks
	 * include "purchase".
	 */
	static public boolean isPurchased() {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		Properties props = new Properties(db.mAppContext);
		if (props.isFullVersion()) 
			return true;
		List<String> unlocks = db.readUnlocks();
		return unlocks.contains("purchase");
	}
	
	/**
	 * Builds the text shown for a locked exam from three cases: unlocked only by purchase,
	 * unlocked by a score in another exam, or no unlock rule at all.
	 */
	static public String lockedMessageForExam(Exam exam) {
		String message;
		boolean isPurchased = UserSession.isPurchased();
		String formatString;
		if (exam.unlockedBy != null && exam.unlockedBy.equals("purchase")) 
		{
			message = "You must purchase the full version to access this exam. Would you like to purchase it now?";
		} 
		else if (exam.unlockedBy != null && exam.unlockedBy.length() > 0) 
		{
			formatString = null;
			if (isPurchased) {
				formatString = "To unlock this test, you must achieve %d correct answers in %s.";
			} else {
				formatString = "In the full version, you can unlock this exam by achieving %d correct answers in %s. Would you like to purchase the full version now?";				
			}

			// Finds the source exam whose unlocks matches this exam's unlockedBy, ignoring case.
			// For example, unlockedBy "basics", a source exam with unlocks "Basics",
			// unlocksWithMinScore 80, name "Airway" and section "Part 1" give "...achieve 80
			// correct answers in Airway in Part 1."
			List<Exam> exams = UserSession.getInstance().localExams;
			Exam srcExam = null;
			for (Exam e : exams) 
			{
				if (exam.unlockedBy.equalsIgnoreCase(e.unlocks)) 
				{
					srcExam = e;
					break;
				}
			}
			
			if (srcExam != null) 
			{
				String srcExamName = null;
				if (srcExam.section != null && srcExam.section.length() > 0) {
					srcExamName = String.format("%s in %s", srcExam.name, srcExam.section);
				} else {
					srcExamName = srcExam.name;
				}
				message = String.format(formatString, srcExam.unlocksWithMinScore, srcExamName);
			} 
			else 
			{
				// No local exam unlocks this one, so the same not-available text as the last case
				// is shown.
				message = "This exam is not yet available. It is probably downloading in the background.  If this problem persists, check you network connection and try the sync with server button in the app settings.";
			}
		} 
		else 
		{
			message = "This exam is not yet available. It is probably downloading in the background.  If this problem persists, check you network connection and try the sync with server button in the app settings.";
		}
		return message;
	}

	/**
	 * Order matters: sessionsToUpdate must exist before checkForDirtyLocalSessions adds to it,
	 * while sessionsToDestroy and dirtyUnlocks are made only afterwards.
	 */
	protected UserSession() {
		super();
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		Properties props = new Properties(db.mAppContext);
		this.productId = props.getProductID();
		this.productName = props.getProductName();
		
		this.tempPassword = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(db.mAppContext);
		
		this.initialSyncDone = prefs.getBoolean(pref_initialSyncDone, false);
		this.firstAppLaunchDone = prefs.getBoolean(pref_firstAppLaunchDone, false);
		this.needSync = true;
		
		this.loadUserInfo(db.mAppContext);
		this.loadFullVersion(db.mAppContext);
		this.localExams = Exam.localExams();
		this.intros = Intro.introsInDB();
		this.examsToUpdate = new CopyOnWriteArrayList<Exam>();
		this.sessionsToUpdate = new CopyOnWriteArrayList<BaseSession>();
		this.checkForDirtyLocalSessions();
		this.sessionsToDestroy = new CopyOnWriteArrayList<BaseSession>();
		this.dirtyUnlocks = new ArrayList<String>(10);
	}
	
	/**
	 * Queues each session flagged dirty for upload and asks the sync object to send them. It does
	 * this only if the application already has one, which may not be so during construction.
	 */
	public void checkForDirtyLocalSessions() {
		List<BaseSession> localSessions = ExamSession.sessionsInDB(false);
		Boolean found = false;
		for (BaseSession examSession : localSessions) {
			if (examSession.dirty) {
				this.sessionsToUpdate.add(examSession);
				found = true;
			}
		}
		if (found) {
			LCReadySync sync = EMTPASSLiteApplication.getApplication().lcReadySync;
			if (sync != null) {
				EMTPASSLiteApplication.getApplication().lcReadySync.updateSessions();
			}
		}
	}
	
	/**
	 * Reloads exams and intros from the database and empties the three queues; dirtyUnlocks is
	 * left as it is.
	 */
	public void syncReset() {
		this.localExams = Exam.localExams();
		this.intros = Intro.introsInDB();
		this.examsToUpdate.clear();
		this.sessionsToUpdate.clear();
		this.sessionsToDestroy.clear();
	}

	/**
	 * commit writes the preference synchronously before returning.
	 */
	public void setInitialSyncDone(boolean b) {
		this.initialSyncDone = b;
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(db.mAppContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(pref_initialSyncDone, b);
		editor.commit();
	}

	/**
	 * Passes b to setInitialSyncDone. When b is true and the product has downloadable content, it
	 * either asks once about offline audio or starts the download if the user already agreed.
	 */
	public void syncDone(boolean b) {
		// only a sync that startSync began ends here, not a sign-in or an upload on its own
		if (!mSyncing) {
			return;
		}
		this.syncReset();
		this.needSync = false;
		this.setInitialSyncDone(b);
		if (b) {
			StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
			Properties props = new Properties(db.mAppContext);
			if (props.hasDownloadableContent()) {
				if (!this.hasAskedForOfflineContent()) {
					// mSyncing is cleared before the dialog opens, so a new sync can start while
					// the question is on screen.
					mSyncing = false;
					this.askForOfflineContent();
					return;
				}
				if (this.useOfflineContent()) {
					this.startContentDownload();
				}
			}			
		}
		mSyncing = false;
	}
	
	/**
	 * The asked flag is saved before the dialog is built, so later calls do nothing even when no
	 * exam menu activity was there to show it.
	 */
	public void askForOfflineContent() {
		if (!this.hasAskedForOfflineContent()) {
			this.setHasAskedForOfflineContent(true);
			EMTPASSLiteApplication app = EMTPASSLiteApplication.getApplication();
			ExamMenuActivity activity = app.getExamMenuActivity();
			if (activity != null) {
				String message = "This application plays audio describing the rationale behind answers to questions. Would you like to download this audio so you can use the application while not connected to the internet?";
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle("Download Audio?");
				alertDialog.setMessage(message);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askForOfflineContentDone(true);
					}
				});

				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askForOfflineContentDone(false);
					}
				});

				alertDialog.show();
			}
		}
	}
	
	/**
	 * Saves the user's answer; only a yes also starts the download.
	 */
	public void askForOfflineContentDone(Boolean b) {
		if (b) {
			this.setUseOfflineContent(true);
			this.startContentDownload();
		} 
		else {
			this.setUseOfflineContent(false);
		}
	}
	
	/**
	 * Clears the manager's earlier state before setting up and starting the offline content
	 * downloads.
	 */
	public void startContentDownload() {
		ContentDownloadManager mgr = ContentDownloadManager.sharedContentDownloadManager();
		mgr.clear();
		mgr.setupOfflineContent();
		mgr.startDownloads();
	}

	public void loadLocalExams() {
		this.localExams = Exam.localExams();
	}

	/**
	 * Linear search by dbId; returns null when no local exam has that id.
	 */
	private Exam findLocalExamWithDbId(Long dbId) {
		Exam found = null;
		for (Exam exam : this.localExams) {
			if (exam.dbId.equals(dbId)) {
				found = exam;
				break;
			}
		}
		return found;
	}

	/**
	 * Clears every local exam's found flag, then matches each incoming exam by dbId. A new exam,
	 * or one whose updatedAt differs, is queued in examsToUpdate. Local exams left unmatched are
	 * deleted from the database, but they stay in localExams until it is reloaded.
	 */
	public void markExamsToUpdate(JSONArray exams) {
		this.examsToUpdate.clear();
		for (Exam exam : this.localExams) {
			exam.found = false;
		}
		JSONObject examDict;
		for (int i = 0; i < exams.length(); i++) {
			try {
				examDict = exams.getJSONObject(i).getJSONObject("exam");
				Exam newExam = new Exam(examDict);
				Exam existingExam = this.findLocalExamWithDbId(newExam.dbId);
				if (existingExam != null) {
					existingExam.found = true;
					if (!newExam.updatedAt.equals(existingExam.updatedAt)) {
						this.examsToUpdate.add(newExam);
					}
				} else {
					this.examsToUpdate.add(newExam);
				}
			} catch (JSONException e) {
				String format = "JSONException in markExamsToUpdate: %s";
				Log.e(TAG, String.format(format, e.getMessage()));
			}
		}
		for (Exam exam : this.localExams) {
			if (!exam.found)
				exam.deleteFromDb();
		}
	}

	/**
	 * Replaces the exam's questions. The exam is written only if its score descriptions are
	 * already set, so whichever of this method and updateExamWithScoreDescriptions runs second
	 * writes the complete exam.
	 */
	public void updateExamWithQuestions(Exam exam, JSONArray questions) {
		exam.questions = new ArrayList<Question>(120);
		for (int i = 0; i < questions.length(); i++) {
			try {
				JSONObject questionDict = questions
						.getJSONObject(i).getJSONObject("question");
				Question question = new Question(questionDict);
				exam.questions.add(question);
			} catch (JSONException e) {
				String format = "JSONException in updateExamWithQuestions: %s";
				Log.e(TAG, String.format(format, e.getMessage()));
			}
		}
		if (exam.scoreDescriptions != null && exam.questions != null)
			exam.writeToDb();
	}

	/**
	 * Mirror of updateExamWithQuestions for score descriptions; the same shared check decides when
	 * to write.
	 */
	public void updateExamWithScoreDescriptions(Exam exam,
			JSONArray scoreDescriptions) {
		exam.scoreDescriptions = new ArrayList<ScoreDescription>(120);
		for (int i = 0; i < scoreDescriptions.length(); i++) {
			try {
				JSONObject descDict = scoreDescriptions
						.getJSONObject(i).getJSONObject("score_description");
				ScoreDescription desc = new ScoreDescription(descDict);
				exam.scoreDescriptions.add(desc);
			} catch (JSONException e) {
				String format = "JSONException in updateExamWithScoreDescriptions: %s";
				Log.e(TAG, String.format(format, e.getMessage()));
			}
		}
		if (exam.scoreDescriptions != null && exam.questions != null)
			exam.writeToDb();
	}

	/**
	 * Parses every incoming intro first, then looks for any change. A change is an intro not held
	 * locally, one that differs by equals, or a local intro missing from the new list. Only then
	 * is the whole intro set replaced in the packaged database and reloaded.
	 */
	public void updateIntros(JSONArray intros) {
		boolean change = false;
		this.resetFound(this.intros);
		List<Intro> newIntros = new ArrayList<Intro>(intros.length());
		for (int i = 0; i < intros.length(); i++) {
			try {
				
				JSONObject introDict = intros.getJSONObject(i).getJSONObject("intro");
				newIntros.add(new Intro(introDict));
			} catch (JSONException e) {
				String format = "JSONException in updateIntros: %s";
				Log.e(TAG, String.format(format, e.getMessage()));
			}
		}
		// The first change ends the loop; found flags may then be partly set, which is harmless
		// because the whole list is replaced.
		for (Intro intro : newIntros) {
			Intro existingIntro = this.introWithDbId(intro.dbId);
			if (existingIntro == null) {
				change = true;
				break;
			} else {
				existingIntro.found = true;
				if (!existingIntro.equals(intro)) {
					change = true;
					break;
				}
			}
		}
		if (!change) {
			for (Intro intro : this.intros) {
				if (!intro.found)
					change = true;
			}
		}
		if (change) {
			EMTPASSLiteApplication.packagedDbHelper.setIntros(newIntros);
			this.intros = Intro.introsInDB();
		}
	}
	
	/**
	 * getString throws JSONException when the key is absent, so a missing token is logged and the
	 * stored token stays.
	 */
	public void updateAuthentication(JSONObject authDict) {
		try {
			String newAuthToken = authDict.getString(LCReadyRequest.jsonKey_authToken);
			if (newAuthToken != null) {
				this.setAuthToken(newAuthToken);
			}
		} catch(JSONException e) {
			String format = "JSONException in updateAuthentication: %s";
			Log.e(TAG, String.format(format, e.getMessage()));
		}
	}

	private void resetFound(List<Intro> intros) {
		for (Intro i : intros)
			i.found = false;
	}

	private Intro introWithDbId(Long dbId) {
		Intro found = null;
		for (Intro intro : this.intros) {
			if (intro.dbId.equals(dbId)) {
				found = intro;
				break;
			}
		}
		return found;
	}

	/**
	 * Compares incoming unlock names with those stored. For example, stored [a, b] and incoming
	 * [b, c] add c to the database and leave [a] as dirtyUnlocks.
	 */
	public void updateUnlocks(JSONArray unlocks) {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		List<String> oldUnlocks = db.readUnlocks();
		List<String> newUnlocks = new ArrayList<String>(10);
		for (int i = 0; i < unlocks.length(); i++) {
			try {
				JSONObject unlockDict = unlocks.getJSONObject(i).getJSONObject(LCReadyRequest.jsonKey_unlock);
				if (unlockDict != null) {
					String unlockName = unlockDict.getString(LCReadyRequest.jsonKey_unlock_name);
					if (unlockName != null) {
						int index = oldUnlocks.indexOf(unlockName);
						if (index >= 0) {
							oldUnlocks.remove(unlockName);
						} else {
							newUnlocks.add(unlockName);
						}
					}
				}
			} catch (JSONException e) {
				String fmt = "JSONException in updateUnlocks, skipping item %dof: %s";
				Log.e(TAG, String.format(fmt, i, unlocks));
			}
		}
		if (newUnlocks.size() > 0) {
			db.addUnlocks(newUnlocks);
		}
		if (oldUnlocks.size() > 0) {
			// Assigned only when leftovers exist, so an empty result keeps the previous
			// dirtyUnlocks.
			this.dirtyUnlocks = oldUnlocks;
		}
	}

	/**
	 * After a purchase unlock, stores each local exam's unlockedBy name except "purchase". Returns
	 * true and sets needSync only if addUnlock reports that at least one name was added.
	 */
	public boolean unlockAll() {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		boolean updatedDatabase = false;
		List<String> unlocks = db.readUnlocks();
		if (unlocks.contains("purchase")) {
			List<Exam> exams = Exam.localExams();
			for (Exam exam : exams) {
				String unlock = exam.unlockedBy;
				if (unlock != null && !unlock.equals("purchase")) {
					if (db.addUnlock(unlock)) {
						updatedDatabase = true;
						this.needSync = true;
					}
				}
			}
		}
		return updatedDatabase;
	}

	/**
	 * Matches incoming sessions to local ones by udid. If compareTo puts the remote one ahead, it
	 * replaces the local one but keeps the local dbId and destroyed flag. If the local one is
	 * ahead, it is marked dirty for upload. If they are equal, nothing is written.
	 */
	public void updateLocalExamSessions(JSONArray examSessionData) {
		List<BaseSession> localSessions = ExamSession.sessionsInDB(true);
		for (BaseSession s : localSessions) {
			s.found = false;
		}
		JSONObject examDict;
		for (int i = 0; i < examSessionData.length(); i++) {
			try {
				examDict = examSessionData.getJSONObject(i).getJSONObject(
						LCReadyRequest.jsonKey_statefulExamSession);
				ExamSession remoteSession = new ExamSession(examDict);

				int index = BaseSession.indexOfSessionInArray(localSessions,
						remoteSession.udid);
				if (index >= 0) {
					// found session
					ExamSession localSession = (ExamSession) localSessions
							.get(index);
					localSession.found = true;
					int c = remoteSession.compareTo(localSession);
					if (c > 0) {
						remoteSession.found = true;
						remoteSession.dbId = localSession.dbId;
						remoteSession.destroyed = localSession.destroyed;
						localSessions.set(index, remoteSession);
						remoteSession.writeToDb();
					} else if (c < 0) {
						localSession.dirty = true;
						localSession.writeToDb();
					}
				} else {
					// Sessions known only to the server are written but are not in localSessions,
					// so the sorting loop below skips them.
					remoteSession.found = true;
					remoteSession.writeToDb();
				}
			} catch (JSONException e) {
				String format = "JSONException in updateLocalExamSessions: %s";
				Log.e(TAG, String.format(format, e.getMessage()));
			}
		}
		// Sorts the local sessions: those that are unmatched and clean are deleted, dirty ones go
		// to sessionsToUpdate, and ones flagged destroyed go to sessionsToDestroy.
		this.sessionsToUpdate.clear();
		this.sessionsToDestroy.clear();
		for (BaseSession session : localSessions) {
			if (!session.found && !session.dirty) {
				session.deleteFromDb();
			} else if (session.dirty) {
				this.sessionsToUpdate.add(session);
			} else if (session.destroyed) {
				this.sessionsToDestroy.add(session);
			}
		}
	}

	/**
	 * Each value defaults to an empty string, so after loading these fields are never null and the
	 * split below always has input.
	 */
	public void loadUserInfo(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.rawUserName = prefs.getString(pref_rawUser, "");
		this.authToken = prefs.getString(pref_authToken, "");
		this.firstName = prefs.getString(pref_firstName, "");
		this.lastName = prefs.getString(pref_lastName, "");
		this.addressZip = prefs.getString(pref_addressZip, "");
		this.rawUserToEmailAndServerName();
	}
	
	/**
	 * Writes the persisted user fields; tempPassword is left out on purpose of the stored set.
	 */
	public void saveUserInfo() {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(db.mAppContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(pref_rawUser, this.rawUserName);
		editor.putString(pref_authToken, this.authToken);
		editor.putString(pref_firstName, this.firstName);
		editor.putString(pref_lastName, this.lastName);
		editor.putString(pref_addressZip, this.addressZip);
		editor.commit();
	}
	
	public void loadFullVersion(Context context) {}
	public void saveFullVersion() {}
    
	public void rawUserToEmailAndServerName() {
		String whole = this.rawUserName;
		String[] comps = whole.split(" ");
		Boolean fullEmail = false;
		if (comps.length > 1) {
			String prefix = comps[0];
			if (prefix.length() > 0 && prefix.startsWith("@")) {
				fullEmail = true;
			}
		}

		if (fullEmail) {
			this.serverName = comps[0];
			this.email = comps[1];
		} else {
			this.serverName = "";
			this.email = whole;
		}
	}
	
	/**
	 * Saves the user name at once; the password stays only in tempPassword until a token replaces
	 * it.
	 */
	public void setRawUser(String rawUser, String rawPassword) {
		this.tempPassword = rawPassword;
		this.rawUserName = rawUser;
		this.rawUserToEmailAndServerName();
		this.saveUserInfo();
	}

	/**
	 * The token is saved before the temporary password is dropped.
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
		this.saveUserInfo();
		this.tempPassword = "";
	}
	
	/**
	 * True when there is an email plus either a saved token or a temporary password.
	 */
	public boolean hasCredentials() {
		boolean check = false;
		if (this.email != null && this.email.length() > 0) {
			if ((this.authToken != null && this.authToken.length() > 0) 
				  || 
				(this.tempPassword != null && this.tempPassword.length() > 0))
				check = true;
		}
		return check;
	}
	
	/**
	 * Empties every user field and saves the empty values, so the next loadUserInfo also starts
	 * signed out.
	 */
	public void clearCredentials() {
		this.tempPassword = "";
		this.rawUserName = "";
		this.serverName = "";
		this.authToken = "";
		this.email = "";
		this.firstName = "";
		this.lastName = "";
		this.addressZip = "";
		this.saveUserInfo();
	}
	
	public void markExamsAsPurchased() {}

	/**
	 * Defaults to false until askForOfflineContentDone records an answer.
	 */
	public boolean useOfflineContent() {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(db.mAppContext);
		return prefs.getBoolean(pref_useOfflineContent, false);
	}

	public void setUseOfflineContent(boolean useOfflineContent) {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(db.mAppContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(pref_useOfflineContent, useOfflineContent);
		editor.commit();
	}

	/**
	 * Defaults to false, which makes syncDone and askForOfflineContent show the prompt once.
	 */
	public boolean hasAskedForOfflineContent() {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(db.mAppContext);
		return prefs.getBoolean(pref_hasAskedForOfflineContent, false);		
	}

	public void setHasAskedForOfflineContent(boolean hasAskedForOfflineContent) {
		StateDbHelper db = EMTPASSLiteApplication.stateDbHelper;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(db.mAppContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(pref_hasAskedForOfflineContent, hasAskedForOfflineContent);
		editor.commit();
	}

	/**
	 * Returns true when a sync is already running or has just started. It returns false if
	 * initialRequests throws, in which case mSyncing is reset so a later call can retry.
	 */
	public boolean startSync() {
		boolean start = true;
		if (!mSyncing) {
			if (LCReadyRequest.hasInternetAccess()) {
				mSyncing = true;
				try {
					EMTPASSLiteApplication.getApplication().lcReadySync.initialRequests();
				} catch (Exception e) {
					Log.e(TAG, "unable to start sync");
					mSyncing = false;
				}
				start = mSyncing;
			} else {
				// without a connection, report true only while the first sync is still pending
				start = !this.initialSyncDone;
			}
		}
		return start;
	}
}
