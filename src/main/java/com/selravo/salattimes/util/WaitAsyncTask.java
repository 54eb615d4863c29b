package com.selravo.salattimes.util;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows a progress bar, waits a given time in the background, then hides it.
 */
public class WaitAsyncTask extends AsyncTask<Void, Void, Void> {

	private ProgressBar progressBar;
	private int delay;

	public WaitAsyncTask(ProgressBar progressBar, int delay) {
		this.progressBar = progressBar;
		this.delay = delay;
	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// stop waiting
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		progressBar.setVisibility(View.GONE);
	}
}
