package com.selravo.salattimes.activities;

import android.content.Context;

/**
 * A screen that background loaders report to: progress, each result as it comes, and errors.
 */
public interface PublishActivity<T> {

	public void showProgressBar();

	public void hideProgressBar();

	@SuppressWarnings("unchecked")
	public void publish(T... values);

	public void error(Exception exception);

	public Context getAppContext();
}
