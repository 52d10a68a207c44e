package com.fentalio.api.controller;

import android.app.Activity;
import android.view.View;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.util.Utils;

/**
 * default ApiCallFinishListener which shows the exception or message as an alert dialog
 */
public class DefaultApiCallFinishListener implements FentalioApiController.ApiCallFinishListener
{
	/** receiver activity for the alert dialog */
	private Activity receiver = null;
	/** progress view, where the view will be hidden after finishing */
	private View progressView = null;
	/** text for the toast message on finish without an api message */
	private String finishToastText = null;

	/**
	 * constructor
	 *
	 * @param receiver receiver activity for the alert dialog
	 * @param progressView progress view, where the view will be hidden after finishing
	 */
	public DefaultApiCallFinishListener(Activity receiver, View progressView)
	{
		// Without a toast text, a code 1 result finishes silently beyond hiding the progress view.
		this(receiver, progressView, null);
	}

	/**
	 * constructor
	 *
	 * @param receiver receiver activity for the alert dialog
	 * @param progressView progress view, where the view will be hidden after finishing
	 * @param finishToastText text for the toast message on finish without an api message
	 */
	public DefaultApiCallFinishListener(Activity receiver, View progressView, String finishToastText)
	{
		this.receiver = receiver;
		this.progressView = progressView;
		this.finishToastText = finishToastText;
	}

	/**
	 * Callback function, if the call thrown an exception. Show an alert dialog with
	 * the exception message
	 *
	 * @param exception thrown exception
	 */
	@Override
	public void onApiCallException(FentalioException exception)
	{
		// progressView must not be null; both callbacks use it with no check.
		progressView.setVisibility(View.GONE);

		Utils.showErrorAlertDialog(receiver, exception);
	}

	/**
	 * Callback function for handling the api messaged after calling the controller method.
	 * Shows the message from the webservice as a modal alert dialog if the return code is
	 * greater than 1, otherwise shows the finish text as a toast, if set.
	 *
	 * @param apiMessage api message returned from the webservice
	 */
	@Override
	public void onApiCallFinish(FentalioApiMessage apiMessage)
	{
		progressView.setVisibility(View.GONE);

		// Code 1 counts as success; only codes above 1 carry a message worth a dialog. Codes of 0
		// or below fall through to the toast branch.
		if (apiMessage.getCode() > 1)
		{
			// show messages only if the return code is greater than 1
			Utils.showOkOnlyAlertDialog(receiver,
					receiver.getString(R.string.info_title), apiMessage.getMessage());
		}
		else
		{
			// An empty text is treated like null, so no blank toast is shown.
			if (finishToastText != null && finishToastText.length() > 0)
			{
				Utils.showShortToast(receiver, finishToastText);
			}
		}
	}
}
