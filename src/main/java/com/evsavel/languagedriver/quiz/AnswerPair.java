/*
 * Holds one entry's key, definition and audio string as read from a cursor row; only the audio can
 * be changed after construction.
 */
package com.evsavel.languagedriver.quiz;

public class AnswerPair{

	private String key;
	private String definition;
	private String audio;
	
	public AnswerPair(String inKey, String inDefinition, String inAudio)
	{
		key = inKey;
		definition = inDefinition;
		audio = inAudio;
	}
	
	public String getKey() {
		return key;
	}
	

	public String getDefinition() {
		return definition;
	}

	public String getAudio() {
		return audio;
	}


	public void setAudio(String audio) {
		this.audio = audio;
	}	
}
