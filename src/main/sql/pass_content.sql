-- Content database, built into assets/pass_content.mp3 by the build (sqlite3).
-- Booleans are 't'/'f'; dates are yyyy-MM-dd'T'HH:mm:ss'Z' (UTC).
CREATE TABLE db_version (version TEXT);
INSERT INTO db_version VALUES ('0.1');
CREATE TABLE exams (id INTEGER PRIMARY KEY, name TEXT, section TEXT, display_order INTEGER, created_at TEXT, updated_at TEXT, unlocked_by TEXT, unlocks TEXT, unlocks_with_min_score INTEGER, rationale_upon_review TEXT);
CREATE TABLE questions (id INTEGER PRIMARY KEY, exam_id INTEGER, topic_id INTEGER, name TEXT, content TEXT, rationale TEXT, display_order INTEGER, force_answer_order TEXT, rationale_audio TEXT, mastered TEXT DEFAULT 'f');
CREATE TABLE answers (id INTEGER PRIMARY KEY, question_id INTEGER, name TEXT, content TEXT, display_order INTEGER, correct TEXT, created_at TEXT, updated_at TEXT);
CREATE TABLE score_descriptions (id INTEGER PRIMARY KEY, exam_id INTEGER, min_score INTEGER, score_description_audio TEXT);
CREATE TABLE intros (id INTEGER PRIMARY KEY, display_order INTEGER, subject TEXT, intro_audio TEXT);
CREATE TABLE topics (id INTEGER PRIMARY KEY, name TEXT, parent_topic_id INTEGER, display_order INTEGER, force_order TEXT);
CREATE TABLE study_cards (id INTEGER PRIMARY KEY, topic_id INTEGER, name TEXT, question TEXT, answer TEXT, hint TEXT, display_order INTEGER, mastered TEXT DEFAULT 'f');
CREATE TABLE images (id INTEGER PRIMARY KEY, type TEXT, question_id INTEGER, study_card_id INTEGER, data_content_type TEXT);

-- Sample content: two Sample exams for the lite build (the first unlocks the second), one full-version exam.
-- Score bands, unlock minimums and passing scores count correct answers (BaseSession.predictedStatus).
INSERT INTO exams VALUES (1, 'Sample Exam 1', 'Sample', 1, '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z', '', 'sample_exam_2', 3, 'f');
INSERT INTO exams VALUES (2, 'Sample Exam 2', 'Sample', 2, '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z', 'sample_exam_2', '', 0, 'f');
INSERT INTO exams VALUES (3, 'Cardiac Emergencies', 'Medical Emergencies', 3, '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z', 'purchase', '', 0, 'f');

INSERT INTO topics VALUES (1, 'Airway and Breathing', NULL, 1, 'f');
INSERT INTO topics VALUES (2, 'Airway', 1, 1, 't');
INSERT INTO topics VALUES (3, 'Breathing', 1, 2, 'f');
INSERT INTO topics VALUES (4, 'Bleeding Control', NULL, 2, 'f');

INSERT INTO questions VALUES (101, 1, 2, 'Question 1', 'Which manoeuvre opens the airway of an unresponsive adult without a suspected spinal injury?', 'The head-tilt chin-lift lifts the tongue away from the back of the throat.', 1, 'f', '{"audio_url": "http://localhost:3000/audio/rationale/101/rationale.mp3"}', 'f');
INSERT INTO questions VALUES (102, 1, 4, 'Question 2', 'The picture shows a wound bleeding heavily from the forearm. What do you do first?', 'Firm direct pressure on the wound is the first step to control bleeding.', 2, 'f', NULL, 'f');
INSERT INTO questions VALUES (103, 1, 3, 'Question 3', 'What is a normal resting breathing rate for an adult?', 'A healthy adult at rest breathes about 12 to 20 times a minute.', 3, 't', '{"audio_url": "http://localhost:3000/audio/rationale/103/rationale.mp3"}', 'f');
INSERT INTO questions VALUES (104, 1, 4, 'Question 4', 'A dressing soaks through with blood. What do you do?', 'Leave the first dressing in place and add another on top, keeping up the pressure.', 4, 'f', NULL, 'f');
INSERT INTO questions VALUES (201, 2, 2, 'Question 1', 'A conscious adult is choking and cannot speak or cough. What do you give first?', 'Back blows, then abdominal thrusts, are given while the person is conscious.', 1, 'f', '{"audio_url": "http://localhost:3000/audio/rationale/201/rationale.mp3"}', 'f');
INSERT INTO questions VALUES (202, 2, 3, 'Question 2', 'Which sign points to a breathing difficulty?', 'Bluish lips (cyanosis) show that too little oxygen reaches the blood.', 2, 'f', NULL, 'f');
INSERT INTO questions VALUES (203, 2, 4, 'Question 3', 'How do you treat a nosebleed?', 'Lean forward and pinch the soft part of the nose for ten minutes.', 3, 'f', '{"audio_url": "http://localhost:3000/audio/rationale/203/rationale.mp3"}', 'f');
INSERT INTO questions VALUES (204, 2, 3, 'Question 4', 'Which position helps a conscious person with asthma breathe?', 'Sitting upright and leaning slightly forward eases breathing.', 4, 'f', NULL, 'f');
INSERT INTO questions VALUES (301, 3, 3, 'Question 1', 'What is the rate of chest compressions in adult CPR?', 'Compressions are given at 100 to 120 a minute.', 1, 'f', '{"audio_url": "http://localhost:3000/audio/rationale/301/rationale.mp3"}', 'f');
INSERT INTO questions VALUES (302, 3, 2, 'Question 2', 'How deep are chest compressions for an adult?', 'Press down about 5 to 6 cm.', 2, 'f', NULL, 'f');
INSERT INTO questions VALUES (303, 3, 4, 'Question 3', 'Which is a common sign of a heart attack?', 'Crushing chest pain that may spread to the arm or jaw is typical.', 3, 'f', '{"audio_url": "http://localhost:3000/audio/rationale/303/rationale.mp3"}', 'f');

INSERT INTO answers VALUES (1011, 101, 'A', 'Head-tilt chin-lift', 1, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1012, 101, 'B', 'Recovery position', 2, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1013, 101, 'C', 'Back blows', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1014, 101, 'D', 'Raising the legs', 4, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1021, 102, 'A', 'Apply a tourniquet', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1022, 102, 'B', 'Apply firm direct pressure', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1023, 102, 'C', 'Wash the wound', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1031, 103, 'A', '6 to 10 a minute', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1032, 103, 'B', '12 to 20 a minute', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1033, 103, 'C', '30 to 40 a minute', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1041, 104, 'A', 'Remove it and apply a new one', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1042, 104, 'B', 'Add another dressing on top', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1043, 104, 'C', 'Release the pressure', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (1044, 104, 'D', 'Rinse with cold water', 4, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2011, 201, 'A', 'Back blows', 1, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2012, 201, 'B', 'Rescue breaths', 2, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2013, 201, 'C', 'A glass of water', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2021, 202, 'A', 'Pink lips', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2022, 202, 'B', 'Bluish lips', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2023, 202, 'C', 'Slow, even breaths', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2031, 203, 'A', 'Tilt the head back', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2032, 203, 'B', 'Lean forward and pinch the nose', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2033, 203, 'C', 'Lie flat', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2041, 204, 'A', 'Lying flat on the back', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2042, 204, 'B', 'Sitting upright, leaning forward', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (2043, 204, 'C', 'Standing and walking', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3011, 301, 'A', '60 to 80 a minute', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3012, 301, 'B', '100 to 120 a minute', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3013, 301, 'C', '140 to 160 a minute', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3021, 302, 'A', 'About 1 to 2 cm', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3022, 302, 'B', 'About 5 to 6 cm', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3023, 302, 'C', 'About 10 cm', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3031, 303, 'A', 'Itchy skin', 1, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3032, 303, 'B', 'Crushing chest pain', 2, 't', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3033, 303, 'C', 'A runny nose', 3, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO answers VALUES (3034, 303, 'D', 'Sneezing', 4, 'f', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');

-- Three bands an exam: fail (min 0), borderline, pass.
INSERT INTO score_descriptions VALUES (11, 1, 0, '{"audio_url": "http://localhost:3000/audio/score/11/fail.mp3"}');
INSERT INTO score_descriptions VALUES (12, 1, 2, '{"audio_url": "http://localhost:3000/audio/score/12/borderline.mp3"}');
INSERT INTO score_descriptions VALUES (13, 1, 3, '{"audio_url": "http://localhost:3000/audio/score/13/pass.mp3"}');
INSERT INTO score_descriptions VALUES (21, 2, 0, '{"audio_url": "http://localhost:3000/audio/score/21/fail.mp3"}');
INSERT INTO score_descriptions VALUES (22, 2, 2, '{"audio_url": "http://localhost:3000/audio/score/22/borderline.mp3"}');
INSERT INTO score_descriptions VALUES (23, 2, 3, '{"audio_url": "http://localhost:3000/audio/score/23/pass.mp3"}');
INSERT INTO score_descriptions VALUES (31, 3, 0, '{"audio_url": "http://localhost:3000/audio/score/31/fail.mp3"}');
INSERT INTO score_descriptions VALUES (32, 3, 2, '{"audio_url": "http://localhost:3000/audio/score/32/borderline.mp3"}');
INSERT INTO score_descriptions VALUES (33, 3, 3, '{"audio_url": "http://localhost:3000/audio/score/33/pass.mp3"}');

INSERT INTO intros VALUES (1, 1, 'Welcome to the exam review', '{"audio_url": "http://localhost:3000/audio/intro/1/welcome.mp3"}');
INSERT INTO intros VALUES (2, 2, 'How to take a practice exam', '{"audio_url": "http://localhost:3000/audio/intro/2/exams.mp3"}');

INSERT INTO study_cards VALUES (1, 2, 'Card 1', 'What does the head-tilt chin-lift do?', 'It lifts the tongue off the back of the throat and opens the airway.', 'Think of where the tongue falls.', 1, 'f');
INSERT INTO study_cards VALUES (2, 2, 'Card 2', 'When do you use the jaw thrust?', 'When a spinal injury is suspected.', 'It keeps the neck still.', 2, 'f');
INSERT INTO study_cards VALUES (3, 3, 'Card 3', 'Name a sign of breathing difficulty.', 'Bluish lips, gasping or use of the neck muscles.', 'Look at the lips.', 1, 'f');
INSERT INTO study_cards VALUES (4, 3, 'Card 4', 'How many breaths a minute are normal for an adult at rest?', '12 to 20.', NULL, 2, 'f');
INSERT INTO study_cards VALUES (5, 4, 'Card 5', 'What is the first step to control heavy bleeding?', 'Firm direct pressure on the wound.', 'Use your hands or a dressing.', 1, 'f');
INSERT INTO study_cards VALUES (6, 4, 'Card 6', 'A dressing soaks through. What next?', 'Add a second dressing on top and keep pressing.', 'Do not remove the first one.', 2, 'f');

-- Image files are assets/images/<id>.<ext>, the extension from data_content_type (ImageHelper.getImage).
INSERT INTO images VALUES (1, 'QuestionImage', 102, NULL, 'image/png');
INSERT INTO images VALUES (2, 'StudyQuestionImage', NULL, 5, 'image/png');
INSERT INTO images VALUES (3, 'StudyAnswerImage', NULL, 5, 'image/png');
