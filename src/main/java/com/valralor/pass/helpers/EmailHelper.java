/*
 * Builds the email subjects, plain-text email bodies and short share messages for test, review and
 * study sessions, taking the values from BaseSession records and the labels from string resources.
 * Each body starts with three newlines, then adds one block of labelled lines per session, with a
 * blank line after each block. Start times and durations come from FormattingHelper. Each share
 * message joins one sentence per session and ends with the sharing URL and hashtags from
 * getShareTextExtras. No state is kept; each method needs only the Context it is given, for
 * resource and property lookups.
 */
package com.valralor.pass.helpers;

import android.content.Context;

import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.Properties;
import com.valralor.passengine.emtpasslite.R;

import java.util.List;

public class EmailHelper
{
	protected static final String TAG = EmailHelper.class.getSimpleName();

	public static String getTestSubject(Context ctx)
	{
		String subject = ctx.getString(R.string.test_results_email);
		return subject; 
	}

	public static String getReviewSubject(Context ctx)
	{
		String subject = ctx.getString(R.string.review_results_email);
		return subject; 
	}

	public static String getStudySubject(Context ctx)
	{
		String subject = ctx.getString(R.string.study_results_email);
		return subject; 
	}
	
	/**
	 * Each label resource is followed directly by its value, so any colon or space between them
	 * must be part of the resource text. The duration runs from startedAt to endedAt; for example
	 * 90500 ms gives "00:01:30". The result-score line and the correct-answers line both print
	 * correctCount.
	 */
	public static String getTestResults(List<BaseSession> savedSessionsList, Context ctx) 
	{
		StringBuilder text = new StringBuilder();
		
		// These three newlines come before the first session block; with an empty list they are
		// the whole result.
		text.append("\n\n\n");
		
		for (BaseSession session : savedSessionsList) 
		{
			String sessionName = session.sessionName();
			
			text.append(ctx.getString(R.string.test_topic_email)).append(sessionName).append("\n").
			append(ctx.getString(R.string.started_email)).append( FormattingHelper.formatStartTime(session.startedAt) ).append("\n").
			append(ctx.getString(R.string.duration_email)).append( FormattingHelper.formatDuration(session.startedAt, session.endedAt) ).append("\n").
			append(ctx.getString(R.string.result_score_email)).append(session.correctCount).append("\n").
			append(ctx.getString(R.string.total_questions_email)).append(session.totalCount).append("\n").
			append(ctx.getString(R.string.correct_answers_email)).append(session.correctCount).append("\n").
			append(ctx.getString(R.string.incorrect_answers_email)).append(session.incorrectCount).append("\n").
			append("\n");            			
		}
		
		return text.toString();
	}

	/**
	 * The sentences for several sessions are joined with no space or newline between them. The
	 * extras are added once, after the last sentence, even when the list is empty.
	 */
	public static String getTestShareResultsText(List<BaseSession> savedSessionsList, Context ctx)
	{
		StringBuilder text = new StringBuilder();
		
		for (BaseSession session : savedSessionsList) 
		{
			text.append("I just scored ").append( session.correctCount ).append(" out of ").append( session.totalCount ).
			append(" on \"").append( session.sessionName() ).append("\" in ").
			append( ctx.getString(R.string.app_name) ).append(".");
		}
		// getShareTextExtras begins with a newline, so the URL and the hashtags sit on their own
		// lines below the sentences.
		text.append( getShareTextExtras(ctx) );

		return text.toString();
	}

	/**
	 * Uses the same layout as the test body, plus an unanswered line from unanswered_cards() and a
	 * mastered line from masteredCount.
	 */
	public static String getReviewResults(List<BaseSession> savedSessionsList, Context ctx) 
	{
		StringBuilder text = new StringBuilder();
		
		text.append("\n\n\n");
		
		for (BaseSession session : savedSessionsList) 
		{
			String sessionName = session.sessionName();
			
			text.append(ctx.getString(R.string.review_topic_email)).append(sessionName).append("\n").
			append(ctx.getString(R.string.started_email)).append( FormattingHelper.formatStartTime(session.startedAt) ).append("\n").
			append(ctx.getString(R.string.duration_email)).append( FormattingHelper.formatDuration(session.startedAt, session.endedAt) ).append("\n").
			append(ctx.getString(R.string.result_score_email)).append(session.correctCount).append("\n").
			append(ctx.getString(R.string.total_questions_email)).append(session.totalCount).append("\n").
			append(ctx.getString(R.string.correct_answers_email)).append(session.correctCount).append("\n").
			append(ctx.getString(R.string.incorrect_answers_email)).append(session.incorrectCount).append("\n").
			append(ctx.getString(R.string.unanswered_email)).append(session.unanswered_cards()).append("\n").
			append(ctx.getString(R.string.mastered_email)).append(session.masteredCount).append("\n").
			append("\n");            			
		}
		
		return text.toString();
	}

	public static String getReviewShareResultsText(List<BaseSession> savedSessionsList, Context ctx)
	{
		StringBuilder text = new StringBuilder();
		
		for (BaseSession session : savedSessionsList) 
		{
			if (session.masteredCount > 0)
			{
				text.append("I just mastered ").append( session.masteredCount ).
				append(" \"").append( session.sessionName() ).append("\" question").append(( session.masteredCount == 1 ) ? "" : "s" ).
				append(" in ").append( ctx.getString(R.string.app_name) ).append(".");				
			}
			else
			{
				text.append("I just correctly answered ").append( session.correctCount ).append(" of ").append( session.totalCount ).
				append(" \"").append( session.sessionName() ).append("\" question").append(( session.totalCount == 1 ) ? "" : "s" ).
				append(" in ").append( ctx.getString(R.string.app_name) ).append(".");
			}				
		}
		
		text.append( getShareTextExtras(ctx) );

		return text.toString();
	}

	/**
	 * Study blocks list total cards, completed() and masteredCount, and have no score or answer
	 * lines.
	 */
	public static String getStudyResults(List<BaseSession> savedSessionsList, Context ctx) 
	{
		StringBuilder text = new StringBuilder();
		
		text.append("\n\n\n");
		
		for (BaseSession session : savedSessionsList) 
		{
			String sessionName = session.sessionName();
			
			text.append(ctx.getString(R.string.study_topic_email)).append(sessionName).append("\n").
			append(ctx.getString(R.string.started_email)).append( FormattingHelper.formatStartTime(session.startedAt) ).append("\n").
			append(ctx.getString(R.string.duration_email)).append( FormattingHelper.formatDuration(session.startedAt, session.endedAt) ).append("\n").
			append(ctx.getString(R.string.total_cards_email)).append( session.totalCount ).append("\n").
			append(ctx.getString(R.string.completed_cards_email)).append( session.completed() ).append("\n").
			append(ctx.getString(R.string.mastered_email)).append( session.masteredCount ).append("\n").
			append("\n");            			
		}
		
		return text.toString();
	}

	public static String getStudyShareResultsText(List<BaseSession> savedSessionsList, Context ctx)
	{
		StringBuilder text = new StringBuilder();
		
		for (BaseSession session : savedSessionsList) 
		{
			text.append("I just finished ").append( session.completed() ).
			append(" \"").append( session.sessionName() ).
			append("\" study card").append(( session.completed() == 1 ) ? "" : "s" ).
			append(" in ").append( ctx.getString(R.string.app_name) ).append(".");
		}
		text.append( getShareTextExtras(ctx) );

		return text.toString();
	}

	/**
	 * A new Properties is built from ctx on each call. The result is a newline, the URL, another
	 * newline and the hashtags, with no newline at the end.
	 */
	public static String getShareTextExtras(Context ctx)
	{
		StringBuilder text = new StringBuilder();
		Properties props = new Properties(ctx);
		
		text.append("\n").
		append( props.getSharingURL() ).append("\n").
		append( props.getSharingHashTags() );

		return text.toString();
	}

}
