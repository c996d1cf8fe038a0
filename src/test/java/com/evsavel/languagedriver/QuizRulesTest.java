/*
 * Robolectric tests of the quiz rules: the choices from Utilities.generateRandoms, audio names
 * turned into raw resource names, how often QuizObject asks each item, and where a missed item is
 * asked again. Each quiz is built from the items cursor, whose keys k0, k1 and so on follow row
 * order, so count and keys can tell items apart by key.
 */
package com.evsavel.languagedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.evsavel.languagedriver.quiz.AnswerPair;
import com.evsavel.languagedriver.quiz.QuizObject;
import com.evsavel.languagedriver.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizRulesTest {

	@Test
	public void theChoicesAreFourDistinctPositionsWithTheCorrectOneAtARandomPlace() {
		// Collects the places where 2 turned up across all rounds. If its place is uniform, one of
		// the four places is missed in all 100 rounds with a chance of about 4·(3/4)^100, so the
		// final check fails only by very rare chance.
		HashSet<Integer> placesOfCorrect = new HashSet<Integer>();
		for (int round = 0; round < 100; round++) {
			int[] choices = Utilities.generateRandoms(2, 5);
			HashSet<Integer> distinct = new HashSet<Integer>();
			for (int i = 0; i < choices.length; i++) {
				assertTrue(choices[i] >= 0 && choices[i] < 5);
				distinct.add(choices[i]);
				if (choices[i] == 2) {
					placesOfCorrect.add(i);
				}
			}
			assertEquals(4, choices.length);
			assertEquals(4, distinct.size());
			assertTrue(distinct.contains(2));
		}
		assertEquals(4, placesOfCorrect.size());
	}

	@Test
	public void audioFileNamesMapToRawResourceNames() {
		assertEquals("correct", Utilities.formatResourceFile("correct.mp3"));
		// The expected names lose .mp3, go to lower case, turn spaces and hyphens into
		// underscores, and get an a before a leading digit.
		assertEquals("a1207142703_ciao", Utilities.formatResourceFile("1207142703_ciao.mp3"));
		assertEquals("a_che_ora_i", Utilities.formatResourceFile("A che-ora_i.mp3"));
	}

	@Test
	public void phrasesAreAskedTwiceAmongWordsAndEverythingTwiceOtherwise() {
		// Three words asked once each plus phrase k2 asked twice makes 3 + 2 = 5; four words asked
		// twice each makes 4 × 2 = 8.
		QuizObject mixed = new QuizObject(items("word", "word", "phrase", "word"));
		assertEquals(5, mixed.getAnswerSetSize());
		assertEquals(2, count(mixed.getAnswers(), "k2"));
		assertEquals(1, count(mixed.getAnswers(), "k0"));

		QuizObject wordsOnly = new QuizObject(items("word", "word", "word", "word"));
		assertEquals(8, wordsOnly.getAnswerSetSize());
		assertEquals(2, count(wordsOnly.getAnswers(), "k0"));
	}

	@Test
	public void aMissedAnswerComesBackTwoQuestionsLater() {
		QuizObject quiz = new QuizObject(items("word", "word", "word", "word"));
		List<String> before = keys(quiz.getAnswers());
		quiz.generateSingleQuestion();
		quiz.questionAnswered(1);
		List<String> after = keys(quiz.getAnswers());
		// The missed first item must now be third, and the current answer must be the second item;
		// after that, eight questions answered with 0 must end the lesson.
		assertEquals(before.get(0), after.get(2));
		assertEquals(before.get(1), quiz.getCurrentAnswer().getKey());
		for (int i = 0; i < 8; i++) {
			quiz.generateSingleQuestion();
			quiz.questionAnswered(0);
		}
		assertTrue(quiz.isLessonFinished());
	}

	private static MatrixCursor items(String... types) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "key", "definition", "type", "audio" });
		for (int i = 0; i < types.length; i++) {
			cursor.addRow(new Object[] { i, "k" + i, "d" + i, types[i], "k" + i + ".mp3" });
		}
		return cursor;
	}

	private static int count(List<AnswerPair> answers, String key) {
		int n = 0;
		for (String k : keys(answers)) {
			n += k.equals(key) ? 1 : 0;
		}
		return n;
	}

	private static List<String> keys(List<AnswerPair> answers) {
		List<String> keys = new ArrayList<String>();
		for (AnswerPair answer : answers) {
			keys.add(answer.getKey());
		}
		return keys;
	}
}
