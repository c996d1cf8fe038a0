/*
 * Turns the rows of a cursor into a repeating multiple-choice drill. The constructor reads the
 * cursor twice. The first read builds a shuffled answers list that sets the order of prompts. The
 * second builds a questions list, in row order, that supplies the choices. Callers alternate
 * generateSingleQuestion and questionAnswered, which share quizPosition; a missed item is moved
 * later so it comes back, and reaching the end sets the finished flag and wraps to the start.
 */
package com.evsavel.languagedriver.quiz;

import android.database.Cursor;
import android.util.Log;

import com.evsavel.languagedriver.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;

public class QuizObject {

	private final String TAG = "QuizObject";
	private final int CORRECT_ANSWER = 0;
	private final int INCORRECT_ANSWER = 1;
	private ArrayList<AnswerPair> answers;
	private ArrayList<AnswerPair> questions;
	private AnswerPair currentAnswer;
	private int answerSetSize;
	private int questionSetSize;
	private int quizPosition;
	private boolean isFinished;
	
	public QuizObject(Cursor insSqliteCursor) 
	{
		answers = new ArrayList<AnswerPair>();
		questions = new ArrayList<AnswerPair>();
		// Each builder rewinds the cursor itself, so their order does not matter; only answers is
		// shuffled afterwards.
		buildAnswerMap(insSqliteCursor);
		buildQuestionsMap(insSqliteCursor);
		Collections.shuffle(answers);
		
		// Removal and reinsertion in questionAnswered keep answers at the same length, so
		// answerSetSize stays equal to answers.size().
		answerSetSize = answers.size();
		questionSetSize = questions.size();		
		quizPosition = 0;
		isFinished = false;
	}
	
	public SingleQuestionObject generateSingleQuestion()
	{
		currentAnswer = answers.get(quizPosition);

		
		int correctAnswerPosition = getAnswerPositionInQuestionArray();
		// The four returned indexes are looked up in questions, in order, to fill the four
		// choices.
		int[] answerArray = Utilities.generateRandoms(correctAnswerPosition, questionSetSize);
		
		SingleQuestionObject singleQuestion = new SingleQuestionObject();
		singleQuestion.setAnswerOne(questions.get(answerArray[0]));
		singleQuestion.setAnswerTwo(questions.get(answerArray[1]));
		singleQuestion.setAnswerThree(questions.get(answerArray[2]));
		singleQuestion.setAnswerFour(questions.get(answerArray[3]));
		singleQuestion.buildAnswerArray();
		return singleQuestion;
	}
	
	public void questionAnswered(int inResult)
	{
		switch(inResult)
		{
		case CORRECT_ANSWER:
			break;
		case INCORRECT_ANSWER:
			// a missed answer is asked again two positions later (or at the end)
			AnswerPair tempPair = answers.get(quizPosition);
			answers.remove(quizPosition);
			if(quizPosition +2 >= answers.size())
			{
				answers.add(tempPair);
			}
			else
			{
				answers.add(quizPosition + 2, tempPair);
			}
			
			Log.i(TAG, "answerarray: " + (answers.size() - 1));
			Log.i(TAG, "position: " + quizPosition);
			
			// The decrement cancels the shared increment below, so after a miss the position stays
			// put and points at the item that slid into its place. Example: with 10 answers and a
			// miss at 3, the missed item is reinserted at index 5, so two other items come before
			// it again.
			quizPosition--;
			
			break;
		}
		
		quizPosition++;
		
		// Wrapping to 0 keeps the next generateSingleQuestion in bounds; results other than the
		// two constants advance like a correct answer.
		if(quizPosition==answers.size())
		{
			isFinished = true;
			quizPosition = 0;
		}
		currentAnswer = answers.get(quizPosition);
		
	}
	
	private int getAnswerPositionInQuestionArray()
	{
		int pos = 0;
		for(AnswerPair ap : questions)
		{		
			// The first match by key wins, so duplicate keys resolve to their earliest row.
			if(currentAnswer.getKey().equals(ap.getKey()))
			{
				return pos;
			}
			pos++;
		}		
		
		return -1;
	}
	
	
	private boolean isOnlyWordsOrPhrases(Cursor insCursor)
	{
		// Leaves the cursor past the last row; buildAnswerMap rewinds it before reading.
		insCursor.moveToFirst();
		String compareString = insCursor.getString(3);
				
		while(!insCursor.isAfterLast())
		{
			if(!compareString.equals(insCursor.getString(3)))
			{
				Log.i(TAG, "contains words and phrases");
				return false;
			}
			insCursor.moveToNext();
		}
		return true;
	}
	
	// phrases (or all entries when only one kind is present) are added twice
	private void buildAnswerMap(Cursor insCursor)
	{
		// Example: 3 words and 2 phrases give 7 answers, while 5 words alone give 10.
		boolean isOnlyWordOrPhrase = isOnlyWordsOrPhrases(insCursor);
		insCursor.moveToFirst();
		if(isOnlyWordOrPhrase == true)
		{		
			while(!insCursor.isAfterLast())
			{	
				answers.add(new AnswerPair(insCursor.getString(1), insCursor.getString(2), insCursor.getString(4)));
				answers.add(new AnswerPair(insCursor.getString(1), insCursor.getString(2), insCursor.getString(4)));
				insCursor.moveToNext();
			}
		}
		else
		{
			while(!insCursor.isAfterLast())
			{	
				if(insCursor.getString(3).equals("phrase"))
				{
					answers.add(new AnswerPair(insCursor.getString(1), insCursor.getString(2), insCursor.getString(4)));
					answers.add(new AnswerPair(insCursor.getString(1), insCursor.getString(2), insCursor.getString(4)));
				}
				else
				{
					answers.add(new AnswerPair(insCursor.getString(1), insCursor.getString(2), insCursor.getString(4)));
				}
				
				insCursor.moveToNext();
			}
		}	
	}
	
	private void buildQuestionsMap(Cursor insCursor)
	{
		insCursor.moveToFirst();
		while(!insCursor.isAfterLast())
		{		
			questions.add(new AnswerPair(insCursor.getString(1), insCursor.getString(2), insCursor.getString(4)));
			insCursor.moveToNext();
		}
		
	}

	public ArrayList<AnswerPair> getAnswers() {
		return answers;
	}
	
	public ArrayList<AnswerPair> getQuestions() {
		return questions;
	}	

	public int getAnswerSetSize() {
		return answerSetSize;
	}

	public AnswerPair getCurrentAnswer() {
		return currentAnswer;
	}
	
	public boolean isLessonFinished()
	{
		return isFinished;
	}
	
	public void onLessonCompleted()
	{
		isFinished = false;
	}
}
