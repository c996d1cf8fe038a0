/*
 * Holds the four choices of one prompt: the setters fill the four fields, then buildAnswerArray
 * copies them into answerList in order one to four.
 */
package com.evsavel.languagedriver.quiz;

import java.util.ArrayList;

public class SingleQuestionObject {

	private ArrayList<AnswerPair> answerList;
	private AnswerPair answerOne;
	private AnswerPair answerTwo;
	private AnswerPair answerThree;
	private AnswerPair answerFour;
	
	
	public SingleQuestionObject()
	{
		answerList = new ArrayList<AnswerPair>();
	}
	
	/**
	 * Appends rather than replaces, so a second call gives eight entries, and setters called
	 * afterwards leave the list unchanged.
	 */
	public void buildAnswerArray()
	{
		answerList.add(answerOne);
		answerList.add(answerTwo);
		answerList.add(answerThree);
		answerList.add(answerFour);		
	}
	
	public ArrayList<AnswerPair> getAnswerList()
	{
		return answerList;
	}

	public AnswerPair getAnswerOne() {
		return answerOne;
	}

	public void setAnswerOne(AnswerPair answerOne) {
		this.answerOne = answerOne;
	}

	public AnswerPair getAnswerTwo() {
		return answerTwo;
	}

	public void setAnswerTwo(AnswerPair answerTwo) {
		this.answerTwo = answerTwo;
	}

	public AnswerPair getAnswerThree() {
		return answerThree;
	}

	public void setAnswerThree(AnswerPair answerThree) {
		this.answerThree = answerThree;
	}

	public AnswerPair getAnswerFour() {
		return answerFour;
	}

	public void setAnswerFour(AnswerPair answerFour) {
		this.answerFour = answerFour;
	}
	
}
