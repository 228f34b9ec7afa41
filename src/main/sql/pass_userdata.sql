-- State database, built into assets/pass_userdata.mp3 by the build (sqlite3).
CREATE TABLE db_version (version TEXT);
INSERT INTO db_version VALUES ('0.3');
CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, topic_id INTEGER, exam_id INTEGER, started_at TEXT, ended_at TEXT, last_active_at TEXT, mastered_count INTEGER, correct_count INTEGER, incorrect_count INTEGER, topic_performance TEXT, state_json TEXT, udid TEXT, finished TEXT, current_item_id INTEGER, destroyed TEXT, dirty TEXT);
CREATE TABLE unlocks (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);
