/*
 * Runs one API request on a background thread and hands its result or error back to the thread
 * that called doCall, through a Handler made when the worker is built. doCall may show a progress
 * dialog first, then starts a CallerThread that calls the subclass's callApi. On success
 * onCallback runs, and on ResponseException onError runs, each after the dialog is dismissed. The
 * worker and the dialog's back-key listener share the isRunning flag: once terminate clears it, a
 * late result or error is dropped instead of posted.
 */
package me.welretor.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import me.welretor.api.services.ResponseException;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.util.DDLog;

public abstract class ApiCaller<T> {
	private static final boolean DEBUG = false;
  private ApiErrorHandler apiErrorHandler;
	private String actionName;
	private Context context;
	private ProgressDialog dialog;
	private String beforeMessage;
	private String afterMessage;

	private ApiCaller<T>.CallerThread thread;

	public ProgressDialog getDialog() {
		return dialog;
	}

	public void setDialog(final ProgressDialog dialog, final boolean isCancellable) {
		this.dialog = dialog;
		this.dialog.setCancelable(isCancellable);
		this.dialog.setCanceledOnTouchOutside(isCancellable);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Every constructor creates the ApiErrorHandler, and each casts context to Activity.
	 */
	public ApiCaller(final Context context, final String actionName, final int beforeMessageResourceId, final int afterMessageResourceId) {
		this.context = context;
		this.actionName = actionName;
		this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
		this.afterMessage = afterMessageResourceId != 0 ? context.getString(afterMessageResourceId) : null;
    this.apiErrorHandler = new ApiErrorHandler((Activity) context);
	}
	
  public ApiCaller(final Context context, final String actionName, final int beforeMessageResourceId, final int afterMessageResourceId, boolean isRefreshItem) {
    this.context = context;
    this.actionName = actionName;
    this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
    this.afterMessage = afterMessageResourceId != 0 ? context.getString(afterMessageResourceId) : null;
    this.apiErrorHandler = new ApiErrorHandler((Activity) context);
  }

	public ApiCaller(final Context context, final String actionName) {
		this.context = context;
		this.actionName = actionName;
		this.apiErrorHandler = new ApiErrorHandler((Activity) context);
	}

	public ApiCaller(final Context context, final String actionName, final int beforeMessageResourceId) {
		this.context = context;
		this.actionName = actionName;
		this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
		this.apiErrorHandler = new ApiErrorHandler((Activity) context);
	}

	public ApiCaller(final Context context, final String actionName, final String beforeMessage, final String afterMessage) {
		this.context = context;
		this.actionName = actionName;
		this.beforeMessage = beforeMessage;
		this.afterMessage = afterMessage;
		this.apiErrorHandler = new ApiErrorHandler((Activity) context);
	}

	public void doCall(final Object... args) {
    if (context instanceof BaseNavigationDrawerFragmentActivity) {
      ((BaseNavigationDrawerFragmentActivity) context).hideNetworkErrorFrame();
    }

		// The dialog appears only when there is a before message and the context is an Activity
		// that isn't finishing. Otherwise the call runs with no dialog, and getDialog keeps its
		// previous value, which is null on a first call.
		if (beforeMessage != null && this.context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			this.setDialog(ProgressDialog.show(context, "", beforeMessage, true), isDialogCancellable());
			this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
					// Back cancels: the worker is marked stopped so its result is never delivered,
					// then the dialog is dismissed and onUserCancelation runs. Returning true
					// consumes every key, so the dialog's own cancel handling never sees them.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						thread.terminate();
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						onUserCancelation();
					}
					return true;
				}
			});
		}

		// The worker is built here on the calling thread, so its Handler binds to that thread's
		// Looper; doCall must therefore run on a thread with a Looper, such as the main thread.
		thread = new CallerThread(args);
		thread.start();
	}

	protected boolean isDialogCancellable() {
		return true;
	}

	protected void onUserCancelation() {
		if (this.getDialog() != null) {
			this.getDialog().dismiss();
		}
	}

	/**
	 * The default success step shows the after message as a short toast, and overrides that skip
	 * super lose it.
	 */
	protected void onCallback(final T result, final Object... args) {
		if (this.afterMessage != null) {
			Toast.makeText(context, afterMessage, Toast.LENGTH_SHORT).show();
		}
	}

	protected void onError(final ResponseException exception) {
    this.apiErrorHandler.onError(exception);
	}

	/**
	 * Runs on the worker thread, and its return value reaches onCallback on the caller's thread.
	 */
	protected abstract T callApi(final Object... args) throws ResponseException;

	protected class CallerThread extends Thread {
		private Object[] args;
		private Handler handler = new Handler();

		private boolean isRunning = true;

		public CallerThread(final Object... args) {
			// Copies the argument array, so later changes to the caller's array don't alter what
			// callApi and onCallback receive.
			this.args = args.clone();
		}

		public synchronized void terminate() {
			this.terminateImpl();
		}

		@Override
		public void run() {
			// Only ResponseException is routed to onError; any other exception reaches neither
			// callback and ends the worker after the finally block.
			try {
				final T result = callApi(this.args);
				this.onCallCallback(result, this.args);
			} catch (ResponseException exception) {
				DDLog.w(getClass().getName(), "Handling " + actionName + " error " + exception.getMessage());
				this.onCallError(exception);
			} finally {
				this.terminateImpl();
			}
		}

		/**
		 * The interrupt only affects callApi if the code it runs reacts to interruption; the
		 * cleared flag is what keeps a late result from being posted.
		 */
		private synchronized void terminateImpl() {
			isRunning = false;
			this.interrupt();
		}

		/**
		 * Synchronized with terminate, so a result is either posted before a cancel or dropped
		 * after it; a runnable already posted does not recheck the flag.
		 */
		protected synchronized void onCallCallback(final T result, final Object... args) {
			if (isRunning) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getDialog() != null) {
							try {
								getDialog().dismiss();
							} catch (Exception exception) {
								DDLog.d(getClass().getName(), "Error dismissing dialog!", exception);
							}
						}
						onCallback(result, args);
					}
				});
			}
		}

		protected synchronized void onCallError(final ResponseException exception) {
			if (isRunning) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getDialog() != null) {
							try {
								getDialog().dismiss();
							} catch (Exception e) {
							}
						}
						// Routes through onError so subclass overrides are used on this path.
						ApiCaller.this.onError(exception);
					}
				});
			}
		}
	}
}
