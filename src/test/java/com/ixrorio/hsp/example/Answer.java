/*
 * Records the terms, result and calling thread of one callback. It lets the JUnit thread wait
 * while pumping Robolectric's paused main looper, whose posted callbacks run only when it is
 * idled. Static helpers turn category-answer pairs into a save, wait for the SDK pool to empty,
 * and read the queue file.
 */
package com.ixrorio.hsp.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPTermsOfService;
import com.ixrorio.hsp.HSPTermsOfServiceUploader;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.core.HSPThreadPoolManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records the answer that an SDK callback gets; await() runs the main looper until it comes.
 */
public class Answer implements HSPUtil.HSPTermsOfServiceCB {

	public List<HSPTermsOfService> terms;
	public HSPResult result;
	/** The thread that the callback ran on. */
	public Thread thread;
	/**
	 * Counted down by the first callback only; later calls just overwrite the fields.
	 */
	private final CountDownLatch mLatch = new CountDownLatch(1);

	@Override
	public void onReceive(List<HSPTermsOfService> terms, HSPResult result) {
		this.terms = terms;
		this.result = result;
		this.thread = Thread.currentThread();
		mLatch.countDown();
	}

	public Answer await() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Idles the main looper every 10 ms so callbacks posted there can run, and fails after
		// about 20 seconds.
		while (!mLatch.await(10, TimeUnit.MILLISECONDS)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("No answer came");
			}
		}
		// A last idle runs main-thread tasks still pending after the callback.
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** Waits until the SDK's pool has run every task given to it so far. */
	public static void drainPool() throws InterruptedException {
		final Answer done = new Answer();
		// The pool runs one task at a time in order, so this task runs only after every earlier
		// one.
		HSPThreadPoolManager.execute(() -> done.onReceive(null, null));
		done.await();
	}

	/** Saves the given categories and answers for the member and waits for the answer. */
	public static Answer save(long memberNo, Object... categoriesAndAnswers) throws InterruptedException {
		List<HSPTermsOfService> terms = new ArrayList<>();
		// Arguments alternate a String category and a Boolean answer, so their count must be even.
		// For example, save(7, POLICY, true) makes one term.
		for (int i = 0; i < categoriesAndAnswers.length; i += 2) {
			HSPTermsOfService term = new HSPTermsOfService();
			term.category = (String) categoriesAndAnswers[i];
			term.answer = (Boolean) categoriesAndAnswers[i + 1];
			terms.add(term);
		}
		Answer answer = new Answer();
		HSPTermsOfServiceUploader.setTermsOfService(memberNo, terms, answer);
		return answer.await();
	}

	/** The queue file's text, or "(none)". */
	public static String read(File file) throws Exception {
		// Trimmed so that tests can compare the text exactly.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "(none)";
	}
}
