/*
 * Builds the exam menu as an expandable list whose groups and children are filled from the exams
 * stored locally in the user session, then routes taps on an exam to a resume prompt, a sample
 * notice, a locked notice, the store or a new exam. For a purchased copy, the groups are the
 * distinct exam sections with sample exams left out, and each group's exams are sorted by display
 * order. Otherwise there is a single "Lite Version" group that holds only the sample exams. load
 * rebuilds the shared group and child lists, hands them to the adapter, updates the title, expands
 * each section that holds an unlocked exam, and then either starts a sync or asks for offline
 * content.
 */
package com.valralor.pass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.valralor.pass.helpers.SectionMenuAdapter;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;
import com.valralor.pass.views.BaseAdministerFragment;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExamMenuActivity extends BaseSectionMenuActivity {
	protected static final String TAG = ExamMenuActivity.class.getSimpleName();

	/**
	 * One flag per group, index-aligned with groupData; a flag is true when its section holds an
	 * unlocked exam. buildMenus rebuilds it and load reads it.
	 */
	protected List<Boolean> groupShowExpanded;
	/**
	 * Child count at which the title switches from the loading text to the final text. onCreate
	 * overwrites it from Properties, and because it is static the value is shared by every
	 * instance.
	 */
	private static int EXPECTED_EXAMS = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this activity with the application object for its lifetime; onDestroy clears
		// the registration.
		EMTPASSLiteApplication.getApplication().setExamMenuActivity(this);

		if (titleView != null) {
			titleView.setText(getString(R.string.exam_menu_title_loading).toUpperCase(Locale.ENGLISH));
		}

		Properties props = new Properties(this);
		EXPECTED_EXAMS = props.getExpectedExamCount();

		adapter = new SectionMenuAdapter(this);
		setListAdapter(adapter);

		// Binds the shared group and child lists before the first build. buildMenus refills those
		// same lists in place.
		adapter.setData(groupData, childData);

		this.load();
	}

	@Override
	public void onDestroy() {
		EMTPASSLiteApplication.getApplication().setExamMenuActivity(null);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Restore any left over sessions that didn't get back to the server
		UserSession.getInstance().checkForDirtyLocalSessions();
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Back on the menu: an exam may have been unlocked meanwhile
		this.load();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.history:
				handled = true;
				startActivity(new Intent(this, ExamHistoryViewActivity.class));
				break;
			default:
				super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void buildMenus() {
		int i;
		UserSession userSession = UserSession.getInstance();
		// Fills userSession.localExams, which the section and child passes below both iterate.
		userSession.loadLocalExams();
		List<Exam> exams = userSession.localExams;
		boolean purchased = UserSession.isPurchased();

		// Sections keep their order of first appearance and are de-duplicated by contains, so
		// sections A, B, A give [A, B]. Exams with a null section never get a group.
		List<String> sectionNames = new ArrayList<String>(10);
		if (purchased) {
			for (Exam exam : exams) {
				if (purchased && exam.name.contains("Sample")) {
					continue;
				}
				String sectionName = exam.section;
				if (sectionName != null) {
					if (!sectionNames.contains(sectionName)) {
						sectionNames.add(sectionName);
					}
				}
			}
		} else {
			sectionNames.add("Lite Version");
		}

		groupData.clear();
		// Starts every group collapsed; the child pass flips a flag when it finds an unlocked exam
		// in that section.
		groupShowExpanded = new ArrayList<Boolean>(sectionNames.size());
		for (String sectionName : sectionNames) {
			Map<String, String> sectionMap = new HashMap<String, String>(1);
			sectionMap.put("name", sectionName);
			groupData.add(sectionMap);
			groupShowExpanded.add(false);
		}

		// childData must stay index-aligned with groupData, so one child list is added per
		// section, in section order.
		childData.clear();

		if (purchased) {
			for (int sectionIndex = 0; sectionIndex < sectionNames.size(); sectionIndex++) {
				String sectionName = sectionNames.get(sectionIndex);
				List<Map<String, String>> sectionExams = new ArrayList<Map<String, String>>();

				for (Exam exam : exams) {
					if (purchased && exam.name.contains("Sample")) {
						continue;
					}

					if (!sectionName.equals(exam.section)) {
						continue;
					}

					// Insert sorted by display order
					Integer displayOrder = exam.displayOrder;
					// Finds the first entry whose display order is greater than the new exam's.
					// Equal orders therefore land after earlier ones: with orders [1, 3, 3], a new
					// 3 goes to the end and a new 2 goes in at index 1.
					for (i = 0; i < sectionExams.size(); i++) {
						// Reads back the "display_order" value stored by examMenuDict and parses
						// it as a decimal integer.
						Integer sectionDisplayOrder = Integer.valueOf(sectionExams.get(i).get("display_order"));
						if (sectionDisplayOrder.intValue() > displayOrder.intValue()) {
							break;
						}
					}

					sectionExams.add(i, exam.examMenuDict());
					// A single unlocked exam is enough to expand its section.
					if (Exam.isUnlocked(exam.dbId)) {
						groupShowExpanded.set(sectionIndex, true);
					}
				}

				childData.add(sectionExams);
			}
		} else {
			List<Map<String, String>> sectionExams = new ArrayList<Map<String, String>>();
			for (Exam exam : exams) {
				if (exam.name.contains("Sample")) {
					// Inserting at index 0 lists the sample exams in the reverse of their
					// localExams order.
					sectionExams.add(0, exam.examMenuDict());
				}
			}

			childData.add(sectionExams);
		}
	}

	/**
	 * Called from onCreate, onRestart and from outside; each call rebuilds the menu from scratch.
	 */
	public void load() {
		buildMenus();
		adapter.setData(groupData, childData);

		if (adapter.getTotalChildCount() >= EXPECTED_EXAMS) {
			titleView.setText(getString(R.string.exam_menu_title).toUpperCase(Locale.ENGLISH));
		} else {
			// While too few exams are present, each call appends a dot, so "LOADING" becomes
			// "LOADING." and then "LOADING..".
			titleView.setText(titleView.getText() + ".");
		}

		int i;
		for (i = 0; i < groupShowExpanded.size(); i++) {
			if (groupShowExpanded.get(i)) {
				getExpandableListView().expandGroup(i);
			} else {
				getExpandableListView().collapseGroup(i);
			}
		}

		UserSession userSession = UserSession.getInstance();
		// When no sync is needed, the final title is set whatever the exam count; otherwise a sync
		// is started and the title is left as it is.
		if (!userSession.needSync) {
			userSession.askForOfflineContent();

			if (titleView != null) {
				titleView.setText(getString(R.string.exam_menu_title).toUpperCase(Locale.ENGLISH));
			}
		} else {
			userSession.startSync();
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Map<String, String> examMap = childData.get(groupPosition).get(childPosition);

		// The child map's "id" is parsed as a Long. A null lookup result sends the user to the
		// store instead.
		final Exam exam = Exam.examById(Long.valueOf(examMap.get("id")));
		if (exam == null) {
			showStore();
		} else if (exam.isUnlocked()) {
			// An unfinished session gives three choices: Continue restores its saved state and
			// reopens it by session id, Start New opens a fresh exam for the same exam id, and
			// Cancel does nothing.
			final ExamSession unfinishedExamSession = ExamSession.findUnfinishedSessionForExam(exam);
			if (unfinishedExamSession != null) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Resume Exam?");
				alertDialog.setMessage("Would you like to continue where you left off?");
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						unfinishedExamSession.loadFromStateJson();
						restartExamSession(unfinishedExamSession);
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Start New", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startExam(unfinishedExamSession.examId);
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			} else if (exam.name.contains("Sample")) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Sample Exam");
				alertDialog.setMessage("You are taking a 10 question sample exam. You will need to purchase the full version to receive all 960 questions and audio rationales.");
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "View Store", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showStore();
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startExam(exam.dbId);
					}
				});
				alertDialog.show();
			} else {
				startExam(exam.dbId);
			}
		} else {
			String message = UserSession.lockedMessageForExam(exam);
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Locked Exam");
			alertDialog.setMessage(message);

			if (UserSession.isPurchased() == false) {
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "View Store", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showStore();
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			} else {
				// A purchased user sees "Frustrated?" only when the locked message does not start
				// with the not-yet-available text; OK is always added.
				if (message.startsWith("This exam is not yet available.") == false) {
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Frustrated?", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							frustrated();
						}
					});
				}

				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
			alertDialog.show();

			// Only the locked path defers to the superclass for its return value; every other path
			// reports the click as handled.
			return super.onChildClick(parent, v, groupPosition, childPosition, id);
		}
		return true;
	}

	private void restartExamSession(ExamSession examSession) {
		// The two launchers differ only in the extra they pass: a session id here and an exam id
		// in startExam.
		Intent intent = new Intent().setClass(this, ExamAdministerActivity.class).putExtra(BaseAdministerFragment.EXTRA_SESSION_ID, examSession.dbId);
		startActivity(intent);
	}

	private void startExam(Long examId) {
		Intent intent = new Intent().setClass(this, ExamAdministerActivity.class).putExtra(BaseAdministerFragment.EXTRA_EXAM_ID, examId);
		startActivity(intent);
	}
}
