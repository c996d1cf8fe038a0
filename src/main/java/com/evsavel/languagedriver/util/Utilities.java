/*
 * Holds two static helpers: one picks the answer positions offered for a question, and the other
 * turns an audio file name into a raw resource name.
 */
package com.evsavel.languagedriver.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Utilities {

	private static final int CHOICES = 4;

	/**
	 * Picks the four answer positions shown for a question: the correct one and
	 * three other distinct positions, in random order.
	 * 
	 * @param correctPosition - the position of the correct answer
	 * @param size - the number of questions to choose from
	 * @return four distinct positions below size, correctPosition among them
	 */
	public static int[] generateRandoms(int correctPosition, int size) {
		ArrayList<Integer> others = new ArrayList<Integer>();
		// Collects every position except the correct one; with correctPosition 2 and size 6 this
		// gives [0, 1, 3, 4, 5].
		for (int i = 0; i < size; i++) {
			if (i != correctPosition) {
				others.add(i);
			}
		}
		Collections.shuffle(others);
		
		// Takes the first three shuffled others, say [4, 0, 5], adds 2 and reshuffles to get, for
		// example, [0, 2, 5, 4]; size must be at least four, or subList throws
		// IndexOutOfBoundsException.
		ArrayList<Integer> chosen = new ArrayList<Integer>(others.subList(0, CHOICES - 1));
		chosen.add(correctPosition);
		Collections.shuffle(chosen);
		
		int[] randoms = new int[CHOICES];
		for (int i = 0; i < CHOICES; i++) {
			randoms[i] = chosen.get(i);
		}
		return randoms;
	}

	/**
	 * Maps an audio file name to the name of its raw resource: the extension is dropped,
	 * the name is lower-cased, other characters than letters, digits and _ become _, and
	 * a name that starts with a digit gets an a in front (correct.mp3 gives correct,
	 * 1207142703_ciao.mp3 gives a1207142703_ciao).
	 */
	public static String formatResourceFile(String fileName) {
		String name = fileName;
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(0, dot);
		}
		// Locale.US keeps lower-casing independent of the device locale. Letters outside a-z, such
		// as accented ones, become _. Only the last extension is dropped, so a.b.mp3 gives a_b.
		name = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
		if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
			name = "a" + name;
		}
		return name;
	}
}
