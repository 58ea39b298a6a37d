/*
 * Collects a Google account email and password, then runs the conversion controller named by the
 * "controller" intent extra on a background thread while a horizontal progress dialog is shown.
 * The controller reports through updateProgress, which posts a message to mProgressHandler so the
 * dialog changes only on the UI thread. Reaching 100 or STEP_END calls displayConclusion. That
 * method reads the GoogleDocsApiWrapper that startConvertion stored on the application and either
 * opens the converted result, opens the captcha unlock screen, sends the browser to the docs site
 * after network failures, or shows an error dialog with the wrapper's details.
 */
package com.gallania.googleapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;
import com.gallania.viewer.excel.view.ExcelViewerActivity;

import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.net.ssl.SSLException;

/**
 * Activity to retrieve document informations from user.
 * 
 */
public class GoogleProcessActivity extends Activity implements IProgressUpdate {

	/**
	 * The id passed to showDialog in openResult and matched in onCreateDialog.
	 */
	private static final int DIALOG_ID_NO_PDF_READER_FOUND = 2;

	/**
	 * Created anew by each process call; the handler and displayConclusion use it without a null
	 * check, so it must exist before any progress arrives.
	 */
	private ProgressDialog mProgressDialog;

	private EditText mLoginEmail;
	private EditText mLoginPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.google_login);

		ExcelViewerApplication app = getApp();

		// set email field
		mLoginEmail = (EditText) findViewById(R.id.login_email);
		mLoginEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Blank or whitespace-only stored values leave the field empty.
		String email = app.getPref().getString("google_email", "");
		if ((email != null) && (email.trim().length() > 0)) {
			mLoginEmail.setText(email);
		}

		mLoginPwd = (EditText) findViewById(R.id.login_pwd);
		mLoginPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// storeCredential removes "google_pwd" on every run, so this prefill applies only when a
		// non-blank value is still stored under that key.
		String pwd = app.getPref().getString("google_pwd", "");
		if ((pwd != null) && (pwd.trim().length() > 0)) {
			mLoginPwd.setText(pwd);
		}

		Button btnProcess = (Button) findViewById(R.id.login_connect);
		btnProcess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				process();
			}
		});

		// Set up the cancel button.
		Button cancel = (Button) findViewById(R.id.cancel);
		// Focus goes to the cancel button rather than to a text field.
		cancel.requestFocus();
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// keep the virtual keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Credentials are saved before the dialog opens. startConvertion returns once the worker
	 * thread has started, and setup failures such as an unknown controller id are reported through
	 * ErrorUtils.
	 */
	protected void process() {
		if (validate()) {
			storeCredential();
			try {
				// show a progress dialog because it can take a while
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(getString(R.string.wait));
				mProgressDialog.setProgress(0);
				mProgressDialog.show();

				// start the conversion
				startConvertion(this);
			} catch (Exception e) {
				ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
			}
		}
	}

	/**
	 * Checks the email and then the password, and stops at the first failure with a toast and
	 * focus on that field. Whitespace-only input counts as empty because it is trimmed before the
	 * length test.
	 */
	protected boolean validate() {
		if (mLoginEmail.getText() == null) {
			Toast.makeText(this, R.string.error_email_empty, Toast.LENGTH_SHORT).show();
			mLoginEmail.requestFocus();
			return false;
		}
		if (mLoginEmail.getText().toString() == null) {
			Toast.makeText(this, R.string.error_email_empty, Toast.LENGTH_SHORT).show();
			mLoginEmail.requestFocus();
			return false;
		}
		if (mLoginEmail.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.error_email_empty, Toast.LENGTH_SHORT).show();
			mLoginEmail.requestFocus();
			return false;
		}

		if (mLoginPwd.getText() == null) {
			Toast.makeText(this, R.string.error_pwd_empty, Toast.LENGTH_SHORT).show();
			mLoginPwd.requestFocus();
			return false;
		}
		if (mLoginPwd.getText().toString() == null) {
			Toast.makeText(this, R.string.error_pwd_empty, Toast.LENGTH_SHORT).show();
			mLoginPwd.requestFocus();
			return false;
		}
		if (mLoginPwd.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.error_pwd_empty, Toast.LENGTH_SHORT).show();
			mLoginPwd.requestFocus();
			return false;
		}

		return true;
	}

	protected String getCleanEmail() {
		return mLoginEmail.getText().toString().trim();
	}

	protected String getCleanPwd() {
		// The password is trimmed too, so leading or trailing spaces in it are never sent to the
		// login.
		return mLoginPwd.getText().toString().trim();
	}

	protected void storeCredential() {
		ExcelViewerApplication app = getApp();

		// store the email; the password is not kept, and one kept before is dropped
		Editor editor = app.getPref().edit();
		editor.putString("google_email", getCleanEmail());
		editor.remove("google_pwd");
		editor.commit();
	}

	/**
	 * The message reflects how far the run got: login failed gives error_login, login without
	 * upload gives error_upload, and both succeeding gives error_convert. The status code and
	 * sorted error details are appended. On OK, the last exception is offered to ErrorUtils when
	 * one was stored.
	 */
	protected void displayErrorMsg(final GoogleDocsApiWrapper googleDocsApi) {
		int errMsgId = R.string.error_login;
		try {
			if (googleDocsApi.isLoginOk()) {
				errMsgId = R.string.error_upload;
				if (googleDocsApi.isUploadOk()) {
					errMsgId = R.string.error_convert;
				}
			}

			StringBuilder errMsg = new StringBuilder(getString(errMsgId));
			errMsg.append(" (code ").append(googleDocsApi.getResponseCode()).append(")\n\n");
			errMsg.append(googleDocsApi.getErrorDetailsAsString());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error);
			builder.setMessage(errMsg);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					if (googleDocsApi.getLastException() != null) {
						ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(),
								googleDocsApi.getLastException(), GoogleProcessActivity.this);
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();

		} catch (Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
		}
	}

	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final ExcelViewerApplication app = getApp();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ID_NO_PDF_READER_FOUND:
			WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();

			String template = getString(R.string.pdf_reader_not_found);
			String msg = MessageFormat.format(template, convInfos.getPdf().getAbsolutePath());
			builder.setMessage(msg);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;

		default:
			break;
		}

		return dialog;
	}

	/**
	 * Uses the same case-insensitive controller ids as getController; any other id opens nothing.
	 * The PDF branch hands the file to an external viewer with the "application/pdf" type, or
	 * shows the no-reader dialog when canDisplayPdf is false.
	 */
	protected void openResult() {
		ExcelViewerApplication app = getApp();

		File f = app.getGoogleDocsApi().getConvertedFile();

		String controllerId = getIntent().getStringExtra("controller");
		if ("ConvertionController".equalsIgnoreCase(controllerId)) {
			Intent intent = new Intent(this, ExcelViewerActivity.class);
			intent.setData(Uri.fromFile(f));
			startActivity(intent);
		}
		else if ("PdfConvertionController".equalsIgnoreCase(controllerId)) {
			WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();

			if (!app.canDisplayPdf()) {
				showDialog(DIALOG_ID_NO_PDF_READER_FOUND);
			}
			else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(convInfos.getPdf());
				intent.setDataAndType(uri, "application/pdf");
				startActivity(intent);
				Toast.makeText(this, convInfos.getPdf().getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads the stored count, with 0 as the default, adds one and commits it back.
	 */
	protected void incrementNumberOfConvertedFiles() {
		ExcelViewerApplication app = getApp();
		SharedPreferences pref = app.getPref();
		int nbConverted = pref.getInt("number_of_converted_files", 0);
		nbConverted++;

		Editor editor = pref.edit();
		editor.putInt("number_of_converted_files", nbConverted);
		editor.commit();
	}

	/** Handler for updating text fields from a non-ui thread */
	final Handler mProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int total = data.getInt("total");
			int step = data.getInt("step");

			mProgressDialog.setProgress(total);
			mProgressDialog.setMessage(getMessage(ConvertionStepEnum.fromID(step)));

			// Either 100% or STEP_END ends the run; the failure path sends STEP_END with 0.
			// displayConclusion dismisses the dialog, so the isShowing check stops a second
			// message from concluding twice.
			if ((total >= 100) || (step == ConvertionStepEnum.STEP_END.ordinal())) {
				if (total >= 100) {
					// give a little time to appear at 100%
					try {
						// This sleep runs on the UI thread and blocks it for 100 ms.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				if (mProgressDialog.isShowing()) {
					displayConclusion();
				}
			}
		}
	};

	/*
	 * Posts the conversion progress to the UI thread handler
	 */
	@Override
	public void updateProgress(ConvertionStepEnum step, float progress)
	    throws InterruptedException {
		try {
			Message msg = mProgressHandler.obtainMessage();
			Bundle bundle = new Bundle();
			// The cast truncates, so 99.9 becomes 99; only a full 100 finishes through the total
			// test.
			bundle.putInt("total", (int) progress);
			bundle.putInt("step", step.ordinal());
			msg.setData(bundle);

			mProgressHandler.sendMessage(msg);
		} catch (Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
		}
	}

	/**
	 * The wrapper is stored on the application so the controller and displayConclusion share one
	 * instance. If process throws, the exception is kept on the wrapper and STEP_END with 0 is
	 * posted, so the UI still reaches displayConclusion and can classify the failure.
	 */
	private void startConvertion(final IProgressUpdate progressUpdate) {
		final ExcelViewerApplication app = getApp();
		
		// instantiate the google document api wrapper
		final GoogleDocsApiWrapper googleDocsApi = new GoogleDocsApiWrapper(getCleanEmail(), getCleanPwd());
		app.setGoogleDocsApi(googleDocsApi);

		// instantiate the controller
		final IController converter = getController();
		converter.setProgress(progressUpdate);
		converter.setApp(getApp());

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					converter.process();
				} catch (Exception e) {
					googleDocsApi.setLastException(e);
					try {
						progressUpdate.updateProgress(ConvertionStepEnum.STEP_END, 0);
					} catch (InterruptedException e1) {
						// ignore
					}
				}
			}
		});

		t.start();
	}

	/**
	 * An unknown or missing extra throws IllegalArgumentException, which process catches and
	 * reports.
	 */
	private IController getController() {
		IController converter = null;

		String controllerId = getIntent().getStringExtra("controller");
		if ("ConvertionController".equalsIgnoreCase(controllerId)) {
			converter = new ConvertionController();
		}
		else if ("PdfConvertionController".equalsIgnoreCase(controllerId)) {
			converter = new PDFConvertionController(getIntent());
		}
		else {
			throw new IllegalArgumentException("Unknown controller: " + controllerId);
		}

		return converter;
	}

	protected CharSequence getMessage(ConvertionStepEnum step) {
		// Steps 1 to 6 map to their strings; any other step, such as STEP_END, gives a null
		// message.
		return step == ConvertionStepEnum.STEP_1 ? getString(R.string.step_1)
		    : step == ConvertionStepEnum.STEP_2 ? getString(R.string.step_2)
		        : step == ConvertionStepEnum.STEP_3 ? getString(R.string.step_3)
		            : step == ConvertionStepEnum.STEP_4 ? getString(R.string.step_4)
		                : step == ConvertionStepEnum.STEP_5 ? getString(R.string.step_5)
		                    : step == ConvertionStepEnum.STEP_6 ? getString(R.string.step_6)
		                        : null;
	}

	/**
	 * The checks run in order: a 2xx status means success, then a captcha demand, then an unknown
	 * host, SSL or socket exception, each of which opens the docs site in a browser. Anything else
	 * shows the error dialog. The converted-files count grows only on success, after openResult.
	 */
	protected void displayConclusion() {
		ExcelViewerApplication app = getApp();

		try {
			// Errors from dismissing, for example when the window is already gone, are ignored so
			// the outcome is still handled.
			mProgressDialog.dismiss();
		} catch (Exception e) {
			// ignore
		}

		try {
			GoogleDocsApiWrapper googleDocsApi = getApp().getGoogleDocsApi();

			if (googleDocsApi.isResponseCodeOK()) {
				File f = app.getGoogleDocsApi().getConvertedFile();

				String msgTemplate = getString(R.string.success_converted);
				String msg = MessageFormat.format(msgTemplate, f.getName(), f.getParent());
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

				openResult();
				incrementNumberOfConvertedFiles();
			}
			else if (googleDocsApi.isCaptchaError()) {
				Intent intent = new Intent(this, DisplayUnlockCaptchaActivity.class);
				startActivity(intent);
			}
			else if (googleDocsApi.getLastException() instanceof UnknownHostException) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com")));
			}
			else if (googleDocsApi.getLastException() instanceof SSLException) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com")));
			}
			else if (googleDocsApi.getLastException() instanceof SocketException) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com")));
			}
			else {
				displayErrorMsg(googleDocsApi);
			}

		} catch (Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
		}

	}

}
