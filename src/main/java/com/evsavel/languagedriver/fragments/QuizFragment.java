package com.evsavel.languagedriver.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.evsavel.languagedriver.R;
import com.evsavel.languagedriver.database.DataAccessObject;
import com.evsavel.languagedriver.quiz.AnswerPair;
import com.evsavel.languagedriver.quiz.QuizObject;
import com.evsavel.languagedriver.quiz.SingleQuestionObject;
import com.evsavel.languagedriver.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A fragment for the Quiz activity.
 */
public class QuizFragment extends SherlockFragment {

	private final String TAG = "QuizFragment";
	private final String QUIZ_LESSON = "quiz_lesson";
	private final String RAW = "raw";

	// Database access object
	private DataAccessObject database;

	// View members
	protected ProgressBar mProgressBar;
	private TextView mQuizKey;
	private ListView mAnswerList;
	private TextView mAnswerResponse;
	private ImageView mQuizPlayButton;
	private ImageView mNotecard;
	// Quiz Logic members
	private final int CORRECT_ANSWER = 0;
	private final int INCORRECT_ANSWER = 1;
	// Counts taps: the first one answers the question, the second moves on.
	private int mClickFlag;
	// Progress bar values
	private int mProgressTotal;
	// Determines the number to increase the progress bar by.
	private double mIncrementValue;
	private static final String CORRECT_SOUND = "correct.mp3";
	private static final String INCORRECT_SOUND = "incorrect.mp3";
	// The lesson id taken from the intent extras
	private String lessonID;
	// The object that represents the quiz data.
	private QuizObject mQuiz;

	/**
	 * Inflates the quiz layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.quiz_fragment, container, false);
	}

	/**
	 * This is called just after the top-level is created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mQuizPlayButton = (ImageView) this.getActivity().findViewById(
				R.id.quiz_play_button);
		mNotecard = (ImageView) this.getActivity().findViewById(
				R.id.notecard_background);
		// mQuizKey is where the user reads the word they are looking to click
		mQuizKey = (TextView) this.getActivity().findViewById(R.id.quiz_key);
		// mAnswerList is the list of possible answers
		mAnswerList = (ListView) this.getActivity().findViewById(
				R.id.quiz_answer_list);
		// mAnswerResponse shows correct/incorrect response when an answer is
		// clicked.
		mAnswerResponse = (TextView) this.getActivity().findViewById(
				R.id.answer_response);
		mProgressBar = (ProgressBar) this.getActivity().findViewById(
				R.id.quiz_progress_bar);

		database = new DataAccessObject(getActivity());

		mClickFlag = 0;
		mProgressBar.setVisibility(View.VISIBLE);

		// Background image
		int resourceID = getActivity().getResources().getIdentifier(
				"index_card", "drawable", "com.solvetro.moltobene");
		mNotecard.setImageDrawable(getActivity().getResources().getDrawable(
				resourceID));

		// Finds the lesson id from the extras
		lessonID = (String) getActivity().getIntent().getExtras()
				.get(QUIZ_LESSON);
		// Gets the quiz data from the database
		try {
			Cursor cursor = database.getQuizDataSet(lessonID);
			// The construction of the class uses the cursor data to construct
			// the questions/answers and play quiz method requires this.
			mQuiz = new QuizObject(cursor);
			// Each correct answer adds this share of the 100-point bar. For example, 8 answers
			// give 12.5, truncated to 12 per answer, so the bar ends at 96. An empty set gives
			// Infinity, because the division is done in double.
			mIncrementValue = 100.00 / mQuiz.getAnswerSetSize();
			// Sets the progress view to zero
			mProgressTotal = 0;
		} catch (ExecutionException e) {
			Log.e(TAG, "execution exception");
			e.printStackTrace();
		} catch (InterruptedException e) {
			Log.e(TAG, "interrupted exception");
			e.printStackTrace();
		} finally {
			// The cursor is read inside the QuizObject constructor, so closing here is only done
			// once construction has finished or failed. onDestroyView closes the database again.
			database.closeDatabase();
		}
		if (mQuiz != null) {
			playQuiz();
		}
	}

	/**
	 * Plays the audio file for the key value.
	 * 
	 * @param audioFile
	 */
	private void playKeyAudio(String audioFile) {
		try {
			final MediaPlayer m = MediaPlayer.create(
					getActivity(),
					getActivity().getResources().getIdentifier(
							Utilities.formatResourceFile(audioFile),
							RAW, getActivity().getPackageName()));
			// Each call creates its own player, and the player releases itself when playback
			// completes.
			m.start();
			m.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					m.release();
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "Resources were not found.");
			e.printStackTrace();
		}

	}

	/**
	 * Plays the sound for correct answers.
	 */
	private void playCorrectAudio() {
		try {
			final MediaPlayer m = MediaPlayer.create(
					getActivity(),
					getActivity().getResources().getIdentifier(
							Utilities.formatResourceFile(CORRECT_SOUND),
							RAW, getActivity().getPackageName()));
			m.start();
			m.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					m.release();
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "Resources were not found.");
			e.printStackTrace();
		}
	}

	/**
	 * Plays the sound for incorrect answers.
	 */
	private void playIncorrectSound() {
		try {
			final MediaPlayer m = MediaPlayer.create(
					getActivity(),
					getActivity().getResources().getIdentifier(
							Utilities.formatResourceFile(INCORRECT_SOUND),
							RAW, getActivity().getPackageName()));
			m.start();
			m.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					m.release();
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "Resources were not found.");
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions follow the fragment's start and stop rather than the activity's.
		EasyTracker.getInstance().activityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(getActivity());
	}

	private void trackLessonCompletion() {
		try {
			EasyTracker.getInstance().activityStart(getActivity());
			EasyTracker.getInstance().getTracker()
					.trackEvent("analytics_category_quiz",
							"analytics_action_lesson_complete",
							"A user completed a lesson", null);
			EasyTracker.getInstance().activityStop(getActivity());
		} catch (IllegalStateException e) {
			Log.e(TAG, "Illegal State Exception with the tracker");
			e.printStackTrace();
		}
	}

	/**
	 * This method takes the quiz data set and arranges the next question for
	 * play.
	 */
	private void playQuiz() {
		final SingleQuestionObject question = mQuiz.generateSingleQuestion();
		final AnswerPair correctAnswer = mQuiz.getCurrentAnswer();
		mQuizKey.setText(correctAnswer.getKey());
		final ArrayList<AnswerPair> questionList = question.getAnswerList();
		// A new adapter and new listeners are set for every question. The click listeners capture
		// this question's correctAnswer and questionList, so they have to be replaced each time.
		mAnswerList.setAdapter(new QuizAdapter(questionList));

		mQuizPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					final MediaPlayer m = MediaPlayer.create(
							getActivity(),
							getActivity().getResources().getIdentifier(
									Utilities.formatResourceFile(correctAnswer
											.getAudio()), RAW,
									getActivity().getPackageName()));
					m.start();
					m.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							m.release();
						}
					});
				} catch (RuntimeException e) {
					Log.e(TAG, "Resources were not found.");
					e.printStackTrace();
				}
			}
		});
		// The key's audio plays as soon as the question is shown, and the play button replays the
		// same clip.
		playKeyAudio(correctAnswer.getAudio());

		OnItemClickListener lessonClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// mClickFlag counts taps on any row. The first tap grades the answer, the second
				// clears the response and loads the next question, and it is reset to 0 before
				// that, so the cycle repeats.
				QuizFragment.this.mClickFlag++;
				// Here is where the users choice gets evaluated for
				// correctness.
				if (QuizFragment.this.mClickFlag == 1) {
					if (correctAnswer.getKey().equals(
							questionList.get(position).getKey())) {
						// The user chose correctly with the first answer
						QuizFragment.this.mAnswerResponse
								.setText(R.string.correct);
						QuizFragment.this.mAnswerResponse
								.setTextColor(getResources().getColor(
										R.color.green));
						mQuiz.questionAnswered(CORRECT_ANSWER);
						updateProgressView(CORRECT_ANSWER);
						playCorrectAudio();
						// A lesson can only finish after a correct answer. When it does, the local
						// database is updated, the quiz is reset, the server is told, and the
						// progress bar returns to 0.
						if (mQuiz.isLessonFinished()) {
							String[] lessons = { lessonID };
							DataAccessObject d = new DataAccessObject(
									getActivity());
							d.updateLessonCompletion(lessons);
							mQuiz.onLessonCompleted();
							new UpdateCompletedLessonsTask()
									.execute(lessons);
							throwCompleteToast();
							mProgressBar.setProgress(0);
							mProgressTotal = 0;
							trackLessonCompletion();
						}
					} else {
						// The user chose incorrectly for the first answer
						mAnswerResponse.setText(R.string.incorrect);
						mAnswerResponse.setTextColor(getResources().getColor(
								R.color.red));
						playIncorrectSound();

						// Highlights the correct answer in the list.
						for (int i = 0; i < parent.getCount(); i++) {
							try {
								AnswerPair tempPair = (AnswerPair) parent
										.getItemAtPosition(i);
								if (correctAnswer.getKey().equals(
										tempPair.getKey())) {
									// getChildAt counts only the rows currently on screen, so the
									// adapter position is taken from the first visible one. A correct
									// row scrolled out of view gives null here and ends up in the
									// catch below.
									TextView t = (TextView) parent
											.getChildAt(i - parent.getFirstVisiblePosition()).findViewById(
													R.id.quiz_row_word);
									t.setTextColor(getResources().getColor(
											R.color.green));
								}
							} catch (NullPointerException e) {
								Log.e(TAG,
										"Null pointer exception attempting to find the correct answer");
								e.printStackTrace();
							}
						}
						// A wrong answer is recorded but does not move the progress bar.
						mQuiz.questionAnswered(INCORRECT_ANSWER);
					}
					// The game continues after both a correct and an
					// incorrect answer, so the continue message is shown
					// either way.
					throwContinueToast();
				}
				// This is a separate if rather than an else, but the first branch leaves the flag
				// at 1, so one tap never both grades and advances.
				if (QuizFragment.this.mClickFlag == 2) {
					// Clears the answer response view
					QuizFragment.this.mAnswerResponse.setText("");
					// The flag is cleared before playQuiz, so the next question starts with a
					// grading tap.
					QuizFragment.this.mClickFlag = 0;
					playQuiz();
				}
			}
		};
		this.mAnswerList.setOnItemClickListener(lessonClickListener);
	}

	/**
	 * When the user selects the word for which is incorrect, the correct word
	 * needs to be highlighted.
	 * 
	 * @param correctAnswer
	 * @param wordList
	 * @return the position in the list.
	 */
	private int getCorrectAnswerPositionForIncorrectSelection(
			AnswerPair correctAnswer, ArrayList<AnswerPair> wordList) {
		int correctPosition = 0;
		for (AnswerPair answerPair : wordList) {
			if (correctAnswer.getKey().equals(answerPair.getKey())) {
				return correctPosition;
			}
			correctPosition++;
		}
		// If nothing matches, this returns wordList.size(), one past the last index.
		return correctPosition;
	}

	/**
	 * Updates the progress bar view when a user answers a question correctly.
	 */
	private void updateProgressView(int result) {
		if (result == CORRECT_ANSWER) {
			// Checks if the increment value is less than one.. if it is
			// increase by one all the time.
			if (mIncrementValue < 1) {
				// Shares below 1 round up so the bar still moves. For example, 200 answers give
				// 0.5, which becomes 1 per answer.
				mProgressTotal += (int) Math.ceil(mIncrementValue);
			} else {
				mProgressTotal += (int) mIncrementValue;
			}
			mProgressBar.setProgress(mProgressTotal);
		}
	}

	/**
	 * Throws up a toast to message to teh user to tap to continue when an
	 * answer has been selected.
	 */
	private void throwContinueToast() {
		Context context = getActivity().getApplicationContext();
		CharSequence continueTap = "Tap to continue lesson";
		int duration = Toast.LENGTH_SHORT;
		final Toast toast = Toast.makeText(context, continueTap, duration);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	/**
	 * Throws up a toast to message to teh user on the lesson being completed.
	 */
	public void throwCompleteToast() {
		Context context = getActivity().getApplicationContext();
		CharSequence continueTap = "Congratulations on completing this lesson!";
		int duration = Toast.LENGTH_LONG;
		final Toast toast = Toast.makeText(context, continueTap, duration);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	/**
	 * QuizAdapter Class relevant to the quiz row for displaying the quiz.
	 */
	class QuizAdapter extends ArrayAdapter<AnswerPair> {
		ArrayList<AnswerPair> list;

		QuizAdapter(ArrayList<AnswerPair> inList) {
			// getView below inflates and fills every row itself, so the base class's text view id
			// is not used for binding.
			super(QuizFragment.this.getActivity(), R.layout.quiz_row,
					R.id.quiz_answer_list, inList);
			list = inList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = QuizFragment.this.getActivity()
						.getLayoutInflater();
				row = inflater.inflate(R.layout.quiz_row, parent, false);
			}
			TextView answerView = (TextView) row
					.findViewById(R.id.quiz_row_word);
			// The text is set on every call, so a recycled row shows the item for its new
			// position.
			answerView.setText(list.get(position).getDefinition());
			return row;
		}
	}

	/**
	 * Update completed lessons task will update the server with which lessons
	 * have been completed for the user.
	 */
	class UpdateCompletedLessonsTask extends
			AsyncTask<String[], Integer, Boolean> {
		private static final String TAG = "UpdateCompletedLessonsTask";
		/**
		 * This is read when the task is built on the main thread, before doInBackground runs.
		 */
		private SharedPreferences mPreferences = QuizFragment.this
				.getActivity().getSharedPreferences("my_preferences",
						Activity.MODE_PRIVATE);

		@Override
		protected Boolean doInBackground(String[]... lessons) {
			/*
			 * The lessons are posted as lesson_id form fields. The request
			 * headers must also contain an api key, a mobile auth token, the
			 * user id, the language learned and the native language.
			 */

			// Creates a client and the post request.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://api.example/services/completedLesson");
			// Header added for all requests
			httppost.setHeader("Content-type",
					"application/x-www-form-urlencoded");
			httppost.setHeader("apiKey", "YOUR_API_KEY");
			// Language headers
			httppost.setHeader("learnLang", "4");
			httppost.setHeader("speakLang", "1");
			// End of header parameters.

			// Retrieves the mobile auth token and these values are stored when
			// the user has logged into the system.
			String mobileAuthToken = mPreferences.getString(
					"mobileauthtoken", null);
			// A missing user id becomes "0", so only a missing token keeps the request from being
			// sent.
			String userID = Integer.toString(mPreferences.getInt("userid",
					0));
			if (userID != null && mobileAuthToken != null) {

				httppost.setHeader("MOBILEAUTHTOKEN", mobileAuthToken);
				httppost.setHeader("USERID", userID);
				// Adds the list of lessons to the http post as name value
				// pairs.
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// Each lesson becomes its own lesson_id field, so the field name repeats when
				// there are several lessons.
				for (int i = 0; i < lessons[0].length; i++) {
					list.add(new BasicNameValuePair("lesson_id",
							lessons[0][i]));
					Log.i(TAG, lessons[0][i]);
				}
				try {
					HttpEntity httpEntity = new UrlEncodedFormEntity(list);
					httppost.setEntity(httpEntity);
					// Make the call to the api!!
					HttpResponse response = httpclient.execute(httppost);
					// The body is read only to consume the entity. Neither its content nor the
					// status code is checked, and the task returns null either way.
					EntityUtils.toString(response.getEntity());
				} catch (IOException e) {
					Log.e(TAG,
							"There was an error with sending the lesson completion to the server.");
					e.printStackTrace();
				}
			}
			return null;

		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		database.closeDatabase();
	}
}
