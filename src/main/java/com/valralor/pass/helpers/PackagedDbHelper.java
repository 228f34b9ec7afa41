/*
 * Stores and reads the bundled exam content in SQLite through the mDb handle inherited from
 * PassDbHelper. Import methods take JSON arrays of exams, questions with nested answers, and score
 * descriptions, and insert them inside transactions; a malformed entry is logged and skipped
 * rather than aborting the batch. Read methods return maps, id lists or model objects (Question,
 * Answer, StudyCard, Intro); most check that mDb is open first and return an empty list or null if
 * it is not. Questions carry a mastered flag that setMastered and resetMastered change.
 * readAudioUrlsForExamIds gathers intro, rationale and score-description audio URLs into one
 * ordered list.
 */
package com.valralor.pass.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.valralor.pass.models.Answer;
import com.valralor.pass.models.Card;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.Intro;
import com.valralor.pass.models.Question;
import com.valralor.pass.models.ScoreDescription;
import com.valralor.pass.models.StudyCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table-specific reads and writes layered on PassDbHelper, sharing its mDb connection; the import
 * methods assume mDb is open, while most readers check first and log a warning if it is not.
 */
public class PackagedDbHelper extends PassDbHelper {

  /**
   * Log tag for every message in this class, taken from the class's simple name.
   */
  private static final String TAG = PackagedDbHelper.class.getSimpleName();

  /*************************************************************************************************
   * Constants
   ***************************************************************************************************/

  private static String PACKAGED_DB_NAME = "pass_content.mp3";
  /**
   * These names and the two version values are used only in the constructor, where they are handed
   * to the superclass.
   */
  private static String DB_NAME = "data.db";
  private static final int DB_VERSION = 1;
  private static final float BUNDLED_DB_VERSION = 0.1f;

  // Database tables
  public static final String DBTABLE_EXAMS = "exams";
  /**
   * Table names used in queries; the topics, study_cards and images tables are named by literal
   * strings in the methods instead.
   */
  public static final String DBTABLE_QUESTIONS = "questions";
  public static final String DBTABLE_ANSWERS = "answers";
  public static final String DBTABLE_INTROS = "intros";
  public static final String DBTABLE_SCORE_DESCRIPTIONS = "score_descriptions";

  // Database columns
  public static final String DBCOLUMN_ID = "id";
  /**
   * Column names also serve as the keys of the maps returned by readExams, readParentTopics and
   * readChildTopics, so renaming a constant changes those keys for callers.
   */
  public static final String DBCOLUMN_NAME = "name";
  public static final String DBCOLUMN_DISPLAY_ORDER = "display_order";
  public static final String DBCOLUMN_CONTENT = "content";
  public static final String DBCOLUMN_RATIONALE = "rationale";
  public static final String DBCOLUMN_FORCE_ANSWER_ORDER = "force_answer_order";
  public static final String DBCOLUMN_EXAM_ID = "exam_id";
  public static final String DBCOLUMN_TOPIC_ID = "topic_id";
  public static final String DBCOLUMN_QUESTION_ID = "question_id";
  public static final String DBCOLUMN_CORRECT = "correct";
  public static final String DBCOLUMN_SUBJECT = "subject";
  public static final String DBCOLUMN_CREATED_AT = "created_at";
  public static final String DBCOLUMN_UPDATED_AT = "updated_at";
  public static final String DBCOLUMN_SECTION = "section";
  public static final String DBCOLUMN_MASTERED = "mastered";
  public static final String DBCOLUMN_UNLOCKED_BY = "unlocked_by";
  public static final String DBCOLUMN_RATIONALE_UPON_REVIEW = "rationale_upon_review";
  public static final String DBCOLUMN_UNLOCKS = "unlocks";
  public static final String DBCOLUMN_UNLOCKS_WITH_MIN_SCORE = "unlocks_with_min_score";
  public static final String DBCOLUMN_RATIONALE_AUDIO = "rationale_audio";
  public static final String DBCOLUMN_INTRO_AUDIO = "intro_audio";
  public static final String DBCOLUMN_SCORE_DESCRIPTION_AUDIO = "score_description_audio";
  public static final String DBCOLUMN_MIN_SCORE = "min_score";

  /*************************************************************************************************
   * Methods
   ***************************************************************************************************/

  public PackagedDbHelper(Context appContext) {
    // Passes both database names and both versions to PassDbHelper, which is where mDb comes from.
    super(appContext, DB_NAME, DB_VERSION, PACKAGED_DB_NAME, BUNDLED_DB_VERSION);
  }

  /**
   * Returns a System.nanoTime() reading to be passed back to reportTiming later; the value only
   * means something as the start of a difference.
   */
  public long startTiming() {
    return System.nanoTime();
  }

  /**
   * Logs the time elapsed since startTime in seconds; for example, a difference of 1,500,000,000
   * ns logs as 1.5. The tag argument is not used; TAG is used instead.
   */
  public void reportTiming(String tag, String msg, long startTime) {
    long endTime = System.nanoTime();
    Log.d(TAG, msg + " took: " + (endTime - startTime) / 1000000000.0 + "seconds");
  }

  /**
   * ********************************************************
   * Exams
   * *********************************************************
   */

  public void setExams(JSONArray examsJSON) {
    // Inserts one exams row for each element; every element must wrap its fields in an "exam"
    // object. Missing fields are stored as NULL through the JSONHelper getters.
    long startTime = startTiming();
    // All inserts share one transaction, so the batch is committed in one step instead of one
    // commit per row.
    mDb.beginTransaction();
    try {
      for (int i = 0; i < examsJSON.length(); i++) {
        // The try is per element, so a JSONException skips only that entry and the loop continues
        // with the next one.
        try {
          JSONObject jObject = examsJSON.getJSONObject(i);
          JSONObject exam = jObject.getJSONObject("exam");

          // The capacity is only an initial size; ten values are put into it.
          ContentValues values = new ContentValues(9);
          values.put(DBCOLUMN_ID, JSONHelper.getLongOrNull(exam, "id"));
          values.put(DBCOLUMN_NAME, JSONHelper.getStringOrNull(exam, "name"));
          values.put(DBCOLUMN_DISPLAY_ORDER, JSONHelper.getIntegerOrNull(exam, "display_order"));
          values.put(DBCOLUMN_CREATED_AT, JSONHelper.getStringOrNull(exam, "created_at"));
          values.put(DBCOLUMN_UPDATED_AT, JSONHelper.getStringOrNull(exam, "updated_at"));
          values.put(DBCOLUMN_SECTION, JSONHelper.getStringOrNull(exam, "section"));
          values.put(DBCOLUMN_UNLOCKED_BY, JSONHelper.getStringOrNull(exam, "unlocked_by"));
          values.put(DBCOLUMN_RATIONALE_UPON_REVIEW, JSONHelper.getStringOrNull(exam, "rationale_upon_review"));
          values.put(DBCOLUMN_UNLOCKS, JSONHelper.getStringOrNull(exam, "unlocks"));
          values.put(DBCOLUMN_UNLOCKS_WITH_MIN_SCORE, JSONHelper.getStringOrNull(exam, "unlocks_with_min_score"));
          // SQLiteDatabase.insert returns -1 rather than throwing when the insert fails, for
          // example on a constraint, so such a row is dropped without stopping the loop.
          mDb.insert(PackagedDbHelper.DBTABLE_EXAMS, null, values);

        } catch (JSONException e) {
          Log.e(TAG, "JSONException in setExams: " + e.getMessage());
        }
      }
      // Marked successful after the loop even if some entries were skipped, so every row that was
      // inserted is kept.
      mDb.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if the transaction was marked successful; a runtime exception
      // thrown inside the loop skips that step, and every insert in the batch is rolled back.
      mDb.endTransaction();
    }
    reportTiming(TAG, "setExams", startTime);
  }

  /**
   * Returns every exam ordered by display_order as a map of id, name, section and display_order,
   * all read as strings; the list is empty when there are no rows or the database is not open.
   */
  public List<Map<String, String>> readExams() {
    Cursor cursor = null;
    List<Map<String, String>> exams = new ArrayList<Map<String, String>>();

    // Guard shared by most readers: with no open database they skip the query and return their
    // empty default.
    if (null != mDb && mDb.isOpen()) {
      try {
        cursor =
          mDb.query(PackagedDbHelper.DBTABLE_EXAMS, null, null, null, null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

        if (null != cursor && cursor.moveToFirst()) {
          do {
            // getString returns the text form of integer columns such as id and display_order, so
            // callers must parse them back.
            String id = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_NAME));
            String section = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_SECTION));
            String order = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER));

            Map<String, String> newExam = new HashMap<String, String>();
            newExam.put(PackagedDbHelper.DBCOLUMN_ID, id);
            newExam.put(PackagedDbHelper.DBCOLUMN_NAME, name);
            newExam.put(PackagedDbHelper.DBCOLUMN_SECTION, section);
            newExam.put(PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, order);
            exams.add(newExam);

          } while (cursor.moveToNext());
        }

      }
      finally {
        // Closing in finally releases the cursor even if getColumnIndexOrThrow throws because a
        // column is missing.
        if (null != cursor && !cursor.isClosed()) {
          cursor.close();
        }
      }

    }
    else {
      // Callers get an empty list here, which looks the same as a table with no rows.
      Log.w(TAG, "database is not open!");
    }
    return exams;
  }

  /**
   * Deletes the exams row whose id matches exam.dbId; when dbId is null nothing is deleted.
   */
  public void deleteFromDb(Exam exam) {
    if (exam.dbId != null) {
      mDb.delete(PackagedDbHelper.DBTABLE_EXAMS, PackagedDbHelper.DBCOLUMN_ID + " = ?", new String[] {exam.dbId.toString()});
    }
  }

  /**
   * ********************************************************
   * Topics
   * *********************************************************
   */

  public List<Map<String, String>> readParentTopics() {
    // Returns top-level topics, those whose parent_topic_id IS NULL, as maps of id and name
    // ordered by display_order.
    Cursor cursor = null;
    List<Map<String, String>> topics = new ArrayList<Map<String, String>>();

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query("topics", new String[] { PackagedDbHelper.DBCOLUMN_ID, PackagedDbHelper.DBCOLUMN_NAME },
          "parent_topic_id IS NULL", null, null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER,
          null);

      if (null != cursor && cursor.moveToFirst()) {
        do {
          String id = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
          String name = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_NAME));

          Map<String, String> newTopic = new HashMap<String, String>();
          newTopic.put(PackagedDbHelper.DBCOLUMN_ID, id);
          newTopic.put(PackagedDbHelper.DBCOLUMN_NAME, name);
          topics.add(newTopic);

        } while (cursor.moveToNext());
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }

    }
    else {
      Log.w(TAG, "database is not open!");
    }
    return topics;
  }

  /**
   * Returns the topics whose parent_topic_id equals the given id, as maps of id and name in
   * display_order; children of children are not included.
   */
  public List<Map<String, String>> readChildTopics(String parentTopicId) {
    Cursor cursor = null;
    List<Map<String, String>> topics = new ArrayList<Map<String, String>>();

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query("topics", new String[] { PackagedDbHelper.DBCOLUMN_ID, PackagedDbHelper.DBCOLUMN_NAME },
          "parent_topic_id=?", new String[] { parentTopicId }, null, null,
          PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        do {
          String id = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
          String name = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_NAME));

          Map<String, String> newTopic = new HashMap<String, String>();
          newTopic.put(PackagedDbHelper.DBCOLUMN_ID, id);
          newTopic.put(PackagedDbHelper.DBCOLUMN_NAME, name);
          topics.add(newTopic);

        } while (cursor.moveToNext());
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }

    }
    else {
      Log.w(TAG, "database is not open!");
    }
    return topics;
  }

  /**
   * Returns true only if the topic's force_order text equals trueInDB ignoring case; no row, a
   * NULL value or a closed database all give false.
   */
  public boolean readTopicForceOrder(Long id) {
    Cursor cursor = null;
    boolean result = false;

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query("topics", new String[] { "force_order" }, "id=?",
          new String[] { String.valueOf(id) }, null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      // The loop overwrites result for each row, so if several rows share the id, the last one in
      // display_order decides.
      if (null != cursor && cursor.moveToFirst()) {
        do {
          String force_order = cursor.getString(cursor.getColumnIndexOrThrow("force_order"));

          // equalsIgnoreCase is called on the constant, so a NULL force_order column compares as
          // false instead of throwing.
          result = (PassDbHelper.trueInDB.equalsIgnoreCase(force_order)) ? true : false;
        } while (cursor.moveToNext());
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }

    }
    else {
      Log.w(TAG, "database is not open!");
    }
    return result;
  }

  /**
   * Returns null when no topic has this id.
   */
  public String readTopicName(Long id) {
    String result = null;
    // Only the name column is requested, so index 0 is the name.
    Cursor cursor = mDb.query("topics", new String[] { PackagedDbHelper.DBCOLUMN_NAME }, "id=?", new String[] { String.valueOf(id) }, null, null, null, null);
    if (cursor.moveToFirst()) {
      result = cursor.getString(0);
    }
    cursor.close();
    return result;
  }

  /**
   * Marks a row of "questions" or "study_cards" as mastered; later decks leave it out.
   */
  public void setMastered(String table, Long id) {
    ContentValues values = new ContentValues(1);
    values.put(PackagedDbHelper.DBCOLUMN_MASTERED, PassDbHelper.trueInDB);
    // The table name is used as given. The id is bound as text, so a null id becomes the string
    // "null" and updates no row.
    mDb.update(table, values, PackagedDbHelper.DBCOLUMN_ID + "=?", new String[] { String.valueOf(id) });
  }

  /**
   * Opens every mastered question and study card again.
   */
  public void resetMastered() {
    ContentValues values = new ContentValues(1);
    values.put(PackagedDbHelper.DBCOLUMN_MASTERED, PassDbHelper.falseInDB);
    // A null where clause updates every row of the table.
    mDb.update(PackagedDbHelper.DBTABLE_QUESTIONS, values, null, null);
    mDb.update("study_cards", values, null, null);
  }

  /**
   * ******************************************************
   * Question/Answer
   *********************************************************
   */

  private void bindLongOrNull(SQLiteStatement statement, int index, Long value) {
    // SQLiteStatement has no binder for a boxed Long, so null must go through bindNull; binding
    // indexes start at 1.
    if (null == value) {
      statement.bindNull(index);
    }
    else {
      statement.bindLong(index, (long) value);
    }
  }

  /**
   * Same null handling for text values, since bindString does not take null.
   */
  private void bindStringOrNull(SQLiteStatement statement, int index, String value) {
    if (null == value) {
      statement.bindNull(index);
    }
    else {
      statement.bindString(index, value);
    }
  }

  /**
   * Returns the literal text NULL for a null value, for splicing into SQL text; any other string
   * is returned unchanged.
   */
  public String dbString(String str) {
    if (null == str) {
      return "NULL";
    }
    else {
      return str;
    }
  }

  /**
   * Number variant: null gives the text NULL, otherwise the decimal text of the value.
   */
  public String dbString(Long i) {
    if (null == i) {
      return "NULL";
    }
    else {
      return i.toString();
    }
  }

  /**
   * Imports questions, then their answers, in two separate transactions. Pass one inserts each
   * question and remembers its id and answers array; pass two inserts the answers, linking each to
   * its question's id.
   */
  public void setExamQuestions(JSONArray questionsJSONArray) {
    long startTime = startTiming();

    // The eight placeholders follow the column order of the list, and the binding calls below must
    // fill them in that same order.
    final String questionsSql =
      "INSERT INTO " + PackagedDbHelper.DBTABLE_QUESTIONS + "(" + PackagedDbHelper.DBCOLUMN_ID + ", " + PackagedDbHelper.DBCOLUMN_NAME
        + ", " + PackagedDbHelper.DBCOLUMN_CONTENT + ", " + PackagedDbHelper.DBCOLUMN_RATIONALE + ", "
        + PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER + ", " + PackagedDbHelper.DBCOLUMN_TOPIC_ID + ", "
        + PackagedDbHelper.DBCOLUMN_EXAM_ID + ", " + PackagedDbHelper.DBCOLUMN_FORCE_ANSWER_ORDER + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    // Compiled once and reused for every question, which avoids parsing the SQL again for each
    // row.
    SQLiteStatement questionsStatement = mDb.compileStatement(questionsSql);
    final int QUESTIONS_COUNT = questionsJSONArray.length();
    // Parallel lists: entry i of qIdsList is the question that owns the answers array at entry i
    // of qAnswersList.
    List<Long> qIdsList = new ArrayList<Long>(QUESTIONS_COUNT);
    List<JSONArray> qAnswersList = new ArrayList<JSONArray>(QUESTIONS_COUNT);

    // Question transaction; all the question rows commit or roll back together.
    mDb.beginTransaction();
    try {
      for (int i = 0; i < QUESTIONS_COUNT; i++) {
        try {
          JSONObject jObject = questionsJSONArray.getJSONObject(i);
          JSONObject question = jObject.getJSONObject("question");

          // Clears the values left over from the previous question before the statement is bound
          // again.
          questionsStatement.clearBindings();

          int counter = 1;

          // getLong throws if "id" is missing or not numeric; that happens before the insert, so
          // such a question is skipped entirely.
          Long qId = question.getLong("id");
          bindLongOrNull(questionsStatement, counter++, qId);
          bindStringOrNull(questionsStatement, counter++, JSONHelper.getStringOrNull(question, "name"));
          bindStringOrNull(questionsStatement, counter++, JSONHelper.getStringOrNull(question, "content"));
          bindStringOrNull(questionsStatement, counter++, JSONHelper.getStringOrNull(question, "rationale"));
          bindLongOrNull(questionsStatement, counter++, JSONHelper.getLongOrNull(question, "display_order"));
          bindLongOrNull(questionsStatement, counter++, JSONHelper.getLongOrNull(question, "topic_id"));
          bindLongOrNull(questionsStatement, counter++, JSONHelper.getLongOrNull(question, "exam_id"));
          // The flag is stored in text form, which readQuestion later compares with trueInDB.
          bindStringOrNull(questionsStatement, counter++, JSONHelper.getDbBoolString(question, "force_answer_order"));
          // Unlike SQLiteDatabase.insert, executeInsert throws on failure, such as a duplicate
          // key; the exception is not a JSONException, so it leaves the loop and the whole
          // question batch rolls back.
          questionsStatement.executeInsert();

          // Both lists grow together or not at all, so an entry without answers shifts no ids.
          JSONArray qAnswers = question.getJSONArray("answers");
          qIdsList.add(qId);
          qAnswersList.add(qAnswers);
        } catch (JSONException e) {
          Log.e(TAG, "JSONException in setExamQuestions: " + e.getMessage());
        }
      }
      mDb.setTransactionSuccessful();
    } finally {
      mDb.endTransaction();
      // The statement is closed in finally, so it is released even when the transaction fails.
      questionsStatement.close();
    }
    // Timing is split so the log shows how long questions and answers each took.
    reportTiming(TAG, "setExamQuestions Questions", startTime);
    startTime = startTiming();

    // Seven placeholders, bound in the column order listed here.
    final String answersSql =
      "INSERT INTO " + PackagedDbHelper.DBTABLE_ANSWERS + "(" + PackagedDbHelper.DBCOLUMN_ID + ", " + PackagedDbHelper.DBCOLUMN_NAME
        + ", " + PackagedDbHelper.DBCOLUMN_CONTENT + ", " + PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER + ", "
        + PackagedDbHelper.DBCOLUMN_CORRECT + ", " + PackagedDbHelper.DBCOLUMN_QUESTION_ID + ", "
        + PackagedDbHelper.DBCOLUMN_CREATED_AT + ") VALUES (?, ?, ?, ?, ?, ?, ?)";
    SQLiteStatement answersStatement = mDb.compileStatement(answersSql);

    // A separate transaction, so failing answers cannot undo questions that were already
    // committed.
    mDb.beginTransaction();
    try {
      // Walks the parallel lists by the same index, pairing each stored question id with its
      // answers array.
      for (int i = 0; i < qIdsList.size(); i++) {
        Long qId = qIdsList.get(i);
        JSONArray qAnswers = qAnswersList.get(i);

        // A JSONException inside this try skips one answer; the other answers of the same question
        // are still inserted.
        for (int j = 0; j < qAnswers.length(); j++) {
          try {
            answersStatement.clearBindings();

            int counter = 1;
            JSONObject answer = qAnswers.getJSONObject(j);
            bindLongOrNull(answersStatement, counter++, JSONHelper.getLongOrNull(answer, "id"));
            bindStringOrNull(answersStatement, counter++, JSONHelper.getStringOrNull(answer, "name"));
            bindStringOrNull(answersStatement, counter++, JSONHelper.getStringOrNull(answer, "content"));
            bindLongOrNull(answersStatement, counter++, JSONHelper.getLongOrNull(answer, "display_order"));
            bindStringOrNull(answersStatement, counter++, JSONHelper.getDbBoolString(answer, "correct"));
            // question_id comes from the parent question rather than from the answer's JSON, so an
            // answer always links to the question it was nested under.
            bindLongOrNull(answersStatement, counter++, qId);
            // created_at is read as a number here, whereas setExams stores it as a string.
            bindLongOrNull(answersStatement, counter++, JSONHelper.getLongOrNull(answer, "created_at"));
            answersStatement.executeInsert();

          } catch (JSONException e) {
            Log.e(TAG, "JSONException in setExamQuestions: " + e.getMessage());
          }
        }
      }
      mDb.setTransactionSuccessful();
    } finally {
      mDb.endTransaction();
      answersStatement.close();
    }
    reportTiming(TAG, "setExamQuestions Answers", startTime);
  }

  /**
   * Returns the ids of an exam's questions in display_order; the capacity of 120 is only an
   * initial size.
   */
  public List<Long> readQuestionIdsForExamId(Long id) {
    List<Long> rtn = new ArrayList<Long>(120);

    Cursor cursor = null;

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query(PackagedDbHelper.DBTABLE_QUESTIONS, new String[] { PackagedDbHelper.DBCOLUMN_ID },
          PackagedDbHelper.DBCOLUMN_EXAM_ID + "=?", new String[] { String.valueOf(id) }, null, null,
          PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        do {
          Long i = cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
          rtn.add(i);

        } while (cursor.moveToNext());
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }

    }
    else {
      Log.w(TAG, "database is not open!");
    }

    return rtn;
  }

  /**
   * A negative id returns every question id in random order; any other id returns that topic's
   * question ids in display_order. A null id throws when it is unboxed for the comparison.
   */
  public List<Long> readQuestionIdsForTopicId(Long id) {
    List<Long> rtn = new ArrayList<Long>(120);
    Cursor cursor = null;

    if (id < 0) {
      // If id is < 0, do not filter results by topic id, but randomize them

      if (null != mDb && mDb.isOpen()) {
        // ORDER BY RANDOM() shuffles in SQLite, so each call with a negative id can return a
        // different order.
        cursor =
          mDb.query(PackagedDbHelper.DBTABLE_QUESTIONS, new String[] { PackagedDbHelper.DBCOLUMN_ID }, null, null, null, null,
            "RANDOM()", null);

        if (null != cursor && cursor.moveToFirst()) {
          do {
            Long i = cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
            rtn.add(i);

          } while (cursor.moveToNext());
        }

        if (null != cursor && !cursor.isClosed()) {
          cursor.close();
        }

      }
      else {
        Log.w(TAG, "database is not open!");
      }
    }
    else {
      // Return random if id < 0, otherwise do regular query
      if (null != mDb && mDb.isOpen()) {
        cursor =
          mDb.query(PackagedDbHelper.DBTABLE_QUESTIONS, new String[] { PackagedDbHelper.DBCOLUMN_ID },
            PackagedDbHelper.DBCOLUMN_TOPIC_ID + "=?", new String[] { String.valueOf(id) }, null, null,
            PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

        if (null != cursor && cursor.moveToFirst()) {
          do {
            Long i = cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
            rtn.add(i);

          } while (cursor.moveToNext());
        }

        if (null != cursor && !cursor.isClosed()) {
          cursor.close();
        }

      }
      else {
        Log.w(TAG, "database is not open!");
      }
    }

    return rtn;
  }

  /**
   * Same rules as readQuestionIdsForTopicId, but for the study_cards table: a negative id returns
   * all card ids shuffled.
   */
  public List<Long> readStudyCardIdsForTopicId(Long id) {
    List<Long> rtn = new ArrayList<Long>(120);
    Cursor cursor = null;

    if (id < 0) {
      // If id is < 0, do not filter results by topic id, but randomize them

      if (null != mDb && mDb.isOpen()) {
        cursor =
          mDb.query("study_cards", new String[] { PackagedDbHelper.DBCOLUMN_ID }, null, null, null, null,
            "RANDOM()", null);

        if (null != cursor && cursor.moveToFirst()) {
          do {
            Long i = cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
            rtn.add(i);

          } while (cursor.moveToNext());
        }

        if (null != cursor && !cursor.isClosed()) {
          cursor.close();
        }

      }
      else {
        Log.w(TAG, "database is not open!");
      }
    }
    else {
      // Return random if id < 0, otherwise do regular query
      if (null != mDb && mDb.isOpen()) {
        cursor =
          mDb.query("study_cards", new String[] { PackagedDbHelper.DBCOLUMN_ID },
            PackagedDbHelper.DBCOLUMN_TOPIC_ID + "=?", new String[] { String.valueOf(id) }, null, null,
            PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

        if (null != cursor && cursor.moveToFirst()) {
          do {
            Long i = cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
            rtn.add(i);

          } while (cursor.moveToNext());
        }

        if (null != cursor && !cursor.isClosed()) {
          cursor.close();
        }

      }
      else {
        Log.w(TAG, "database is not open!");
      }
    }

    return rtn;
  }

  /**
   * Builds one Question with its answers, or returns null if no row has this id or the database is
   * not open.
   */
  public Question readQuestion(Long id) {
    Question rtn = null;
    Cursor cursor = null;

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query(PackagedDbHelper.DBTABLE_QUESTIONS, null, PackagedDbHelper.DBCOLUMN_ID + "=?", new String[] { String.valueOf(id) },
          null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        // The answers are loaded through readAnswersForQuestionId with the same id while this
        // cursor is still open, so two cursors are open for a moment.
        rtn =
          new Question(
            cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID)),
            cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_EXAM_ID)),
            cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_TOPIC_ID)),
            cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_NAME)),
            cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_CONTENT)),
            cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_RATIONALE)),
            cursor.getInt(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER)),
            (PassDbHelper.trueInDB.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_FORCE_ANSWER_ORDER)))) ? true
              : false, cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_RATIONALE_AUDIO)), readAnswersForQuestionId(id));
        // mastered is set after construction because the constructor takes no such argument; the
        // comparison works the same way as for force_answer_order.
        rtn.mastered = PassDbHelper.trueInDB.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_MASTERED)));
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    else {
      Log.w(TAG, "database is not open!");
    }

    return rtn;
  }

  /**
   * Builds one StudyCard from the id, topic_id, name, question, answer and hint columns, or
   * returns null if there is no such row or the database is not open.
   */
  public StudyCard readStudyCard(Long id) {
    StudyCard rtn = null;
    Cursor cursor = null;

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query("study_cards", null, PackagedDbHelper.DBCOLUMN_ID + "=?",
          new String[] { String.valueOf(id) }, null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        rtn =
          new StudyCard(cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID)),
            cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_TOPIC_ID)),
            cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_NAME)),
            cursor.getString(cursor.getColumnIndexOrThrow("question")),
            cursor.getString(cursor.getColumnIndexOrThrow("answer")),
            cursor.getString(cursor.getColumnIndexOrThrow("hint")));
        rtn.mastered = PassDbHelper.trueInDB.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_MASTERED)));
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    else {
      Log.w(TAG, "database is not open!");
    }

    return rtn;
  }

  /**
   * Returns the question's answers in display_order; an empty list means no answers were found or
   * the database is not open.
   */
  public List<Answer> readAnswersForQuestionId(Long id) {
    List<Answer> rtn = new ArrayList<Answer>(4);
    Cursor cursor = null;

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query(PackagedDbHelper.DBTABLE_ANSWERS, null, PackagedDbHelper.DBCOLUMN_QUESTION_ID + "=?",
          new String[] { String.valueOf(id) }, null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        do {
          Answer answer =
            new Answer(cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID)),
              cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_QUESTION_ID)),
              cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_NAME)),
              cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_CONTENT)),
              cursor.getInt(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER)),
              (PassDbHelper.trueInDB.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_CORRECT)))) ? true
                : false);

          rtn.add(answer);

        } while (cursor.moveToNext());
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }

    }
    else {
      Log.w(TAG, "database is not open!");
    }

    return rtn;
  }

  /**
   * Looks up one answer by its own id, which is an int here while the other lookups take a Long;
   * returns null if nothing matches.
   */
  public Answer readAnswer(int id) {
    Answer rtn = null;
    Cursor cursor = null;

    if (null != mDb && mDb.isOpen()) {
      cursor =
        mDb.query(PackagedDbHelper.DBTABLE_ANSWERS, null, PackagedDbHelper.DBCOLUMN_ID + "=?", new String[] { String.valueOf(id) },
          null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        rtn =
          new Answer(cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID)),
            cursor.getLong(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_QUESTION_ID)),
            cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_NAME)),
            cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_CONTENT)),
            cursor.getInt(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER)),
            (PassDbHelper.trueInDB.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_CORRECT)))) ? true
              : false);
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    else {
      Log.w(TAG, "database is not open!");
    }

    return rtn;
  }

  /**
   * Sets the question's image fields from the first images row of type QuestionImage for its dbId;
   * if there is none, the fields keep their previous values.
   */
  public void readQuestionImage(Question question) {

    if (null != mDb && mDb.isOpen()) {

      Cursor cursor =
        mDb.query("images", null, "type=? AND "
          + PackagedDbHelper.DBCOLUMN_QUESTION_ID + "=?", new String[] { "QuestionImage", String.valueOf(question.dbId) },
          null, null, null, null);

      if (null != cursor && cursor.moveToFirst()) {
        // The stored file name is the image row's id column, not a separate name column.
        question.questionImageDataFileName = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
        question.questionImageDataContentType =
          cursor.getString(cursor.getColumnIndexOrThrow("data_content_type"));
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    else {
      Log.w(TAG, "database is not open!");
    }
  }

  /**
   * Same as readQuestionImage, but matches type StudyQuestionImage on study_card_id and fills the
   * card's question-image fields.
   */
  public void readStudyCardQuestionImage(StudyCard card) {

    if (null != mDb && mDb.isOpen()) {

      Cursor cursor =
        mDb.query("images", null, "type=? AND study_card_id=?",
          new String[] { "StudyQuestionImage", String.valueOf(card.dbId) }, null, null, null, null);

      if (null != cursor && cursor.moveToFirst()) {
        card.questionImageDataFileName = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
        card.questionImageDataContentType =
          cursor.getString(cursor.getColumnIndexOrThrow("data_content_type"));
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    else {
      Log.w(TAG, "database is not open!");
    }
  }

  /**
   * Matches type StudyAnswerImage on study_card_id and fills the card's answer-image fields, which
   * are separate from its question-image fields.
   */
  public void readStudyCardAnswerImage(StudyCard card) {

    if (null != mDb && mDb.isOpen()) {

      Cursor cursor =
        mDb.query("images", null, "type=? AND study_card_id=?",
          new String[] { "StudyAnswerImage", String.valueOf(card.dbId) }, null, null, null, null);

      if (null != cursor && cursor.moveToFirst()) {
        card.answerImageDataFileName = cursor.getString(cursor.getColumnIndexOrThrow(PackagedDbHelper.DBCOLUMN_ID));
        card.answerImageDataContentType =
          cursor.getString(cursor.getColumnIndexOrThrow("data_content_type"));
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    else {
      Log.w(TAG, "database is not open!");
    }
  }

  /**
   * Replaces every intro: the delete and all writes share one transaction, so if a writeToDb call
   * throws, the old intros are restored.
   */
  public void setIntros(List<Intro> intros) {
    mDb.beginTransaction();
    try {
      mDb.delete(PackagedDbHelper.DBTABLE_INTROS, null, null);
      for (Intro intro : intros) {
        intro.writeToDb(mDb);
      }
      mDb.setTransactionSuccessful();
    } finally {
      mDb.endTransaction();
    }
  }

  /**
   * Reads intros in display_order and numbers them with index from 0; for example, three rows get
   * 0, 1 and 2 in that order.
   */
  public List<Intro> readIntros() {
    List<Intro> results = new ArrayList<Intro>();

    if (null != mDb && mDb.isOpen()) {
      Cursor cursor =
        mDb.query(PackagedDbHelper.DBTABLE_INTROS, null, null, null, null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        int counter = 0;
        do {
          Intro intro = new Intro(cursor);
          intro.index = counter++;
          results.add(intro);

        } while (cursor.moveToNext());
      }

      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    else {
      Log.w(TAG, "database is not open!");
    }

    return results;
  }

  /**
   * Collects audio URLs in three groups and in this order: every intro's audio, then question
   * rationale audio for the given exams, then score description audio for those exams. No
   * open-database check is made here.
   */
  public List<String> readAudioUrlsForExamIds(List<Long> examIds) {
    List<String> results = new ArrayList<String>(1000);

    Cursor cursor = null;
    String audioUrl;

    try {

      // Read intro audios
      cursor = mDb.query(PackagedDbHelper.DBTABLE_INTROS, new String[] { PackagedDbHelper.DBCOLUMN_INTRO_AUDIO,
        PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER }, PackagedDbHelper.DBCOLUMN_INTRO_AUDIO + " IS NOT NULL" + " AND "
        + PackagedDbHelper.DBCOLUMN_INTRO_AUDIO + " != ''", null, null, null, PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER, null);

      // Intro audio is not filtered by examIds, and rows whose value is NULL or an empty string
      // are left out; each value is turned into a URL by Intro.audioURLFromJSON.
      if (null != cursor && cursor.moveToFirst()) {
        do {
          audioUrl = Intro.audioURLFromJSON(cursor.getString(0));
          results.add(audioUrl);
        } while (cursor.moveToNext());
      }

    } finally {
      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }

    // The ids are joined into a literal list, for example [3, 7] gives "3,7"; an empty list gives
    // "", which makes "IN ()" below, and that matches no row in SQLite.
    String eIdsString = TextUtils.join(",", examIds);

    try {

      // The join has no ON clause; the WHERE equality does the matching, so only questions whose
      // exam row exists are returned. Rows are ordered by the exam's display_order, while the
      // order within one exam is not specified.
      cursor = mDb.rawQuery(
        "SELECT " +
          PackagedDbHelper.DBTABLE_QUESTIONS + "." + DBCOLUMN_RATIONALE_AUDIO + ", " +
          PackagedDbHelper.DBTABLE_EXAMS + "." + DBCOLUMN_DISPLAY_ORDER +
          " FROM " + PackagedDbHelper.DBTABLE_QUESTIONS +
          " LEFT JOIN " + PackagedDbHelper.DBTABLE_EXAMS +
          " WHERE (" + PackagedDbHelper.DBTABLE_QUESTIONS + "." + PackagedDbHelper.DBCOLUMN_EXAM_ID + " = " + PackagedDbHelper.DBTABLE_EXAMS + "." + PackagedDbHelper.DBCOLUMN_ID + ")" +
          " AND (" + PackagedDbHelper.DBTABLE_QUESTIONS + "." + PackagedDbHelper.DBCOLUMN_EXAM_ID + " IN (" + eIdsString + "))" +
          " AND (" + PackagedDbHelper.DBTABLE_QUESTIONS + "." + DBCOLUMN_RATIONALE_AUDIO + " IS NOT NULL)" +
          " AND (" + PackagedDbHelper.DBTABLE_QUESTIONS + "." + DBCOLUMN_RATIONALE_AUDIO + " != '')" +
          " ORDER BY " + PackagedDbHelper.DBTABLE_EXAMS + "." + PackagedDbHelper.DBCOLUMN_DISPLAY_ORDER,
        null);

      if (null != cursor && cursor.moveToFirst()) {
        do {
          // Each rationale value is turned into a URL by Question.audioURLFromJSON before it is
          // added.
          audioUrl = Question.audioURLFromJSON(cursor.getString(0));
          results.add(audioUrl);
        } while (cursor.moveToNext());
      }

    } finally {
      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }

    try {

      // Score descriptions of all the given exams are sorted together by min_score, not grouped by
      // exam.
      cursor = mDb.query(
        PackagedDbHelper.DBTABLE_SCORE_DESCRIPTIONS,
        new String[] { PackagedDbHelper.DBCOLUMN_SCORE_DESCRIPTION_AUDIO, DBCOLUMN_MIN_SCORE },
        PackagedDbHelper.DBCOLUMN_EXAM_ID + " IN  (" + eIdsString + ")" + "  AND " + PackagedDbHelper.DBCOLUMN_SCORE_DESCRIPTION_AUDIO
          + " IS NOT NULL" + "  AND " + PackagedDbHelper.DBCOLUMN_SCORE_DESCRIPTION_AUDIO + " != ''", null, null, null,
        DBCOLUMN_MIN_SCORE, null);
      if (null != cursor && cursor.moveToFirst()) {
        do {
          audioUrl = ScoreDescription.audioURLFromJSON(cursor.getString(0));
          results.add(audioUrl);
        } while (cursor.moveToNext());
      }

    } finally {
      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    // Duplicates are kept, so the same URL can appear more than once.
    return results;
  }

  public void setExamScoreDescriptions(Exam currentExam, JSONArray scoreDescriptionsJSONArray) {
    // Inserts one score_descriptions row for each element wrapped in "score_description". exam_id
    // comes from each element's JSON; currentExam is not read.
    long startTime = startTiming();
    mDb.beginTransaction();
    try {
      for (int i = 0; i < scoreDescriptionsJSONArray.length(); i++) {
        try {
          JSONObject jObject = scoreDescriptionsJSONArray.getJSONObject(i);
          JSONObject description = jObject.getJSONObject("score_description");

          ContentValues values = new ContentValues(9);
          values.put(DBCOLUMN_ID, JSONHelper.getLongOrNull(description, "id"));
          values.put(DBCOLUMN_SCORE_DESCRIPTION_AUDIO, JSONHelper.getStringOrNull(description, "score_description_audio"));
          values.put(DBCOLUMN_MIN_SCORE, JSONHelper.getIntegerOrNull(description, "min_score"));
          values.put(DBCOLUMN_EXAM_ID, JSONHelper.getLongOrNull(description, "exam_id"));
          mDb.insert(PackagedDbHelper.DBTABLE_SCORE_DESCRIPTIONS, null, values);

        } catch (JSONException e) {
          // Only this entry is skipped; the others are still inserted and committed.
          Log.e(TAG, "setExamScoreDescriptions in setExams: " + e.getMessage());
        }
      }

      mDb.setTransactionSuccessful();
    } finally {
      mDb.endTransaction();
    }
    reportTiming(TAG, "setExamScoreDescriptions", startTime);
  }

  public List<Card> readQuestionsForIdsIntoList(List<Long> ids, boolean mutableAnswers) {
    // Returns Question objects for the given ids, with answer order randomized unless the question
    // forces it.
    List<Card> qArray = new ArrayList<Card>(ids.size());
    Cursor cursor = null;

    StringBuffer sb = new StringBuffer();
    // Builds a comma list such as "5,9,12" for [5, 9, 12]; an empty list gives "IN ()", which
    // matches nothing.
    for (Long qId : ids) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(qId);
    }
    String qIdString = sb.toString();

    try {
      // The result follows display_order, not the order of ids. Ids with no row are simply left
      // out, and a repeated id still yields one row.
      cursor =
        mDb.query(PackagedDbHelper.DBTABLE_QUESTIONS, null, PackagedDbHelper.DBCOLUMN_ID + " IN (" + qIdString + ")", null, null, null,
          DBCOLUMN_DISPLAY_ORDER, null);

      if (null != cursor && cursor.moveToFirst()) {
        do {
          Question question = new Question(cursor, mutableAnswers);
          // Questions with forceAnswerOrder keep the order in which they were loaded; all others
          // have randomizeAnswers called on them.
          if (!question.forceAnswerOrder) {
            question.randomizeAnswers();
          }

          qArray.add(question);
        } while (cursor.moveToNext());
      }
    } finally {
      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return qArray;
  }

  /**
   * The same Questions as readQuestionsForIdsIntoList, keyed by dbId; any ordering is lost in the
   * HashMap.
   */
  public Map<Long, Card> readQuestionsForIdsIntoDict(List<Long> ids, boolean mutableAnswers) {
    Map<Long, Card> qDict = new HashMap<Long, Card>(ids.size());
    List<Card> qArray = readQuestionsForIdsIntoList(ids, mutableAnswers);

    for (Card question : qArray) {
      qDict.put(question.dbId, question);
    }
    return qDict;
  }

  /**
   * The map is keyed by each answer's own dbId, not by question id, so callers must use Answer
   * fields to group answers by question.
   */
  public Map<Long, Answer> readAnswersForQuestionIds(List<Long> qIds) {
    Map<Long, Answer> answersDict = new HashMap<Long, Answer>(qIds.size());
    Cursor cursor = null;

    StringBuffer sb = new StringBuffer();
    for (Long qId : qIds) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(qId);
    }
    String qIdsString = sb.toString();

    try {
      // No ORDER BY is given, which is acceptable because the result goes into a HashMap.
      cursor =
        mDb.query(PackagedDbHelper.DBTABLE_ANSWERS, null, PackagedDbHelper.DBCOLUMN_QUESTION_ID + " IN (" + qIdsString + ")", null,
          null, null, null, null);

      if (null != cursor && cursor.moveToFirst()) {
        do {
          Answer newAnswer = new Answer(cursor);
          answersDict.put(newAnswer.dbId, newAnswer);
        } while (cursor.moveToNext());
      }
    }
    finally {
      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return answersDict;
  }

}
