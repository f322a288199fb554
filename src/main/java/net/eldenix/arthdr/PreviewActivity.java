/*
 * Shows the result of HDR processing of a set of original pictures and lets the user tune it, crop
 * it and save it as a JPEG, returning to Camera with result code 7 after a save or 8 after a
 * cancel or failure. HdrProcessTask starts a worker thread that runs HdrNative.process, while
 * doInBackground polls a JniProgress every 200 ms to refresh the progress dialog. Seek bars, the
 * micro-contrast dialog and the Lab colour pad write their values into HdrNative static fields
 * through applyAdjustValues, which must run before HdrNative.process or HdrNative.adjust reads
 * them. The task, the active instance, the screen mode and the progress dialog are static, so they
 * outlive a recreated activity.
 */
package net.eldenix.arthdr;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.camera.Camera;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.jaumo.cropimage.CropImageIntentBuilder;
import net.eldenix.arthdrtrial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends SherlockActivity {

	private static final String TAG = "PreviewActivity";

	/**
	 * Base text of the progress dialog; onProgressUpdate adds HdrNative.message on a second line
	 * when the native side has set one.
	 */
	static final String DIALOG_MESSAGE = "HDR processing...";

	ZoomableImageView image = null;

	boolean saveOriginals = false;
	static final String KEY_SAVE_ORIGINALS = "save_originals";

    AdView adView = null;

	/**
	 * One slot for each entry of the save dialog's saveOptions array; slot 0 is "save originals".
	 * It is reloaded from saveOriginals on every Save click and edited by the multi-choice
	 * listener.
	 */
	boolean[] saveOptionFlags = new boolean[1];

	/**
	 * Decoded on the first drawLogo call and reused after that.
	 */
	Bitmap logoBitmap   = null;


	class HdrProcessTask extends AsyncTask<HdrProcessArgument, Integer, Void> {

		/**
		 * Shared by the worker thread and the polling loop: finish() marks a normal end, and
		 * cancel() (from onCancelled or clearTask) ends the polling early.
		 */
		JniProgress progress = new JniProgress();
		/**
		 * When true, onPreExecute resets every adjustment and the crop and switches to view mode.
		 * Reruns after a micro-contrast or crop change pass false, so the user's settings are
		 * kept.
		 */
		boolean first = true;

		@Override
		protected Void doInBackground(HdrProcessArgument... params) {
			HdrProcessArgument arg = params[0];
			long time = System.currentTimeMillis();
			Log.d(TAG, "original picture = " + arg.originalPictures[0]);
			// Native work runs on its own thread so this background method stays free to poll.
			// Cancelling only ends the loop below; this thread is not interrupted.
			new Thread() {
				public void run() {
					// First, apply the adjustment values
					applyAdjustValues();

					// These statics are inputs to HdrNative.process. fail is reset so that a
					// failure left over from an earlier run is not reported by onPostExecute.
					HdrNative.activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
					HdrNative.fail = false;
					HdrNative.internalDir = getFilesDir().getAbsolutePath();

					HdrNative.setTargetSize(PreviewActivity.this);
					HdrNative.micro_contrast = AppPreferenceActivity.getMicroContrastPref(
							PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this));
					System.gc();

					Log.e(TAG, "crop=" + HdrNative.cropX + "," + HdrNative.cropY + ","
							 + HdrNative.cropW + "," + HdrNative.cropH);

					HdrNative.process(progress, arg.originalPictures);

					progress.finish();
				}
			}.start();

			// Exits on success or cancel. publishProgress carries no values and only makes
			// onProgressUpdate reread HdrNative.message on the UI thread.
			while (!progress.isFinished() && !progress.isCancelled()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				publishProgress();
			}

			Log.d(TAG, "process time = " + (System.currentTimeMillis() - time) + "ms");
			return null;
		}

		protected void onPreExecute() {
			// Runs on the UI thread before the worker starts, so finished or cancelled flags from
			// a previous run cannot end the new polling loop at once.
			progress.clear();
			if (first) {
				// The static task can outlive the activity that made it, so the current activity
				// is reached through activeInstance, which onCreate sets.
				activeInstance.initAdjustmentValues();
				screenMode = SCREEN_MODE_VIEW;
			}
			showDialog();
		}

		protected void onProgressUpdate(Integer... progress) {
			String message = HdrNative.message;
			if (progressDialog != null) {
				if (message != null) {
					progressDialog.setMessage(DIALOG_MESSAGE + "\n" + message);
				} else {
					progressDialog.setMessage(DIALOG_MESSAGE);
				}
			}
		}

		protected void onCancelled() {
			progress.cancel();
		}

		protected void onPostExecute(Void result) {
			dismissDialog();
			// After the loop the progress is either finished or cancelled; any state other than
			// finished-and-not-cancelled goes back to Camera with code 8, carrying the native
			// failure message in arg when fail is set.
			if (progress.isCancelled() ||!progress.isFinished()) {
				clearTask();
				if (HdrNative.fail) {
					arg.message = HdrNative.message;
				}
				Intent intent = new Intent(PreviewActivity.this, Camera.class);
				intent.putExtra("hdr_process_argument", arg);
				PreviewActivity.this.setResult(8, intent);
				finish();
			} else {
				// On success the output is shown in the newest activity, and later reruns of this
				// task keep the user's adjustments.
				activeInstance.showImage();
				first = false;
				updateScreenMode();
			}
		}
	}

	public void loadPreferences() {
		// The field's current value (false on a fresh instance) is the default when nothing is
		// stored.
		saveOriginals = PreferenceManager.getDefaultSharedPreferences(this)
		  	.getBoolean(KEY_SAVE_ORIGINALS, saveOriginals);
	}
	public void savePreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(KEY_SAVE_ORIGINALS, saveOriginals);
		// commit() writes synchronously, so the choice is stored before the save continues.
		editor.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first, so callbacks of a task that is still running reach this instance and not one
		// that has been destroyed.
		activeInstance = this;
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		loadPreferences();

		image = (ZoomableImageView)findViewById(R.id.previewImage);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleScreenMode();
			}
		});

	    getSupportActionBar().setTitle(" ArtHDR");

	    // The launching intent must carry the serialized HdrProcessArgument under this key; the
	    // same object is sent back to Camera in each result.
	    arg = (HdrProcessArgument)getIntent().getExtras().getSerializable("hdr_process_argument");

	    updateScreenMode();
	    showImage();

		// Re-rendering happens only when the finger lifts, once per drag and not on every step of
		// the bar.
		SeekBar.OnSeekBarChangeListener adjustListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateImage();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		};

		SeekBar sb;

		sb = (SeekBar)findViewById(R.id.saturationSeekBar);
		// A maximum of 100 makes progress/100 in applyAdjustValues fall in [0, 1]; the same holds
		// for the four bars below.
		sb.setMax(100);
		sb.setOnSeekBarChangeListener(adjustListener);
		this.saturationSeekBar = sb;

		sb = (SeekBar)findViewById(R.id.gammaSeekBar);
		sb.setMax(100);
		sb.setOnSeekBarChangeListener(adjustListener);
		this.gammaSeekBar = sb;

		sb = (SeekBar)findViewById(R.id.shadowSeekBar);
		sb.setMax(100);
		sb.setOnSeekBarChangeListener(adjustListener);
		this.shadowSeekBar = sb;

		sb = (SeekBar)findViewById(R.id.highlightSeekBar);
		sb.setMax(100);
		sb.setOnSeekBarChangeListener(adjustListener);
		this.highlightSeekBar = sb;

		sb = (SeekBar)findViewById(R.id.contrastSeekBar);
		sb.setMax(100);
		sb.setOnSeekBarChangeListener(adjustListener);
		this.contrastSeekBar = sb;

		Button btn;
		btn = (Button)findViewById(R.id.microContrastButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
				final float microContrast = AppPreferenceActivity.getMicroContrastPref(pref);
	            final TextView textView = new TextView(PreviewActivity.this);
	            textView.setText(String.format("%4.2f", microContrast));
	            final SeekBar seekBar = new SeekBar(PreviewActivity.this);
	            // Twenty steps of 0.05. For example, a preference of 0.5 gives progress (int)(20 *
	            // 0.5) = 10, shown as "0.50"; 0.57 truncates to progress 11, shown as 0.55.
	            seekBar.setMax(20);
	            seekBar.setProgress((int)(seekBar.getMax() * microContrast));
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						textView.setText(String.format("%4.2f", (float)progress / (float)seekBar.getMax()));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
	            });
	            LinearLayout layout = new LinearLayout(PreviewActivity.this);
	            layout.setOrientation(LinearLayout.VERTICAL);
	            layout.setPadding(4, 4, 4, 4);
	            layout.addView(textView);
	            layout.addView(seekBar);

	            AlertDialog microContrastDialog = new AlertDialog.Builder(PreviewActivity.this)
	              .setTitle(R.string.microContrast)
	              .setView(layout)
	              .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	float newValue = (float)seekBar.getProgress() / (float)seekBar.getMax();
				        	// Reprocessing runs only when the value changed. The displayed bitmap
				        	// is cleared and task is set to null, because startTask creates a new
				        	// task only when none exists; passing false keeps the current
				        	// adjustments and crop.
				        	if (newValue != microContrast) {
								AppPreferenceActivity.setMicroContrastPref(
										PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this), newValue);
				    			image.setImageBitmap(null, 0);
				    			PreviewActivity.task = null;
								startTask(false);
				        	}
				        }
	              })
	              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        }
	              })
	              .create();

	            microContrastDialog.show();
			}
		});

		btn = (Button)findViewById(R.id.colorCorrectionButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateScreenMode(SCREEN_MODE_COLOR);
				// Redraws the pad so its marker shows the current a/b before the colour panel is
				// used.
				updateLabValue(adjust_a, adjust_b);
			}
		});

		btn = (Button)findViewById(R.id.colorCorrectionDoneButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateScreenMode(SCREEN_MODE_EDIT);
			}
		});

		btn = (Button)findViewById(R.id.colorCorrectionDiscardButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateScreenMode(SCREEN_MODE_EDIT);
				// Discard resets a and b to the centre (0, 0) and re-renders the full image with
				// no colour shift.
				updateLabValue(0,  0);
				updateImage();
			}
		});

		labImageView = (ImageView)findViewById(R.id.labImageView);
		labImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Maps the touch into [-1, 1] across the pad. For example, width 300 and x = 225
				// gives 0.75 * 2 - 1 = 0.5. Values are not clamped here, so a drag past the edge
				// gives more than 1.
				float x = (event.getX() / (float)labImageView.getWidth()) * 2 - 1;
				float y = (event.getY() / (float)labImageView.getHeight()) * 2 - 1;
				boolean ret = true;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					updateLabValue(x,  y);
					break;
				case MotionEvent.ACTION_MOVE:
					updateLabValue(x,  y);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Moves only redraw the small pad; the costly full-image adjust runs once, on
					// release or cancel.
					updateLabValue(x,  y);
					updateImage();
					break;
				default:
					ret = false;
					break;
				}
				return ret;
			}
		});
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    // The pad is a square a third of the longer screen side; for example, 1920x1080 gives
	    // 640x640.
	    int size = Math.max(display.getWidth(), display.getHeight()) / 3;
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
	    labImageView.setLayoutParams(params);
  

		// Start to process HDR image
		if (task != null && task.progress.isFinished()) {
			// Need to re-draw LAB image
			updateLabImage();
		}
		// If a static task survived from an earlier instance, this only shows the dialog again
		// while it runs and does nothing once it has finished; a new task with reset adjustments
		// starts only when task is null.
		startTask();
		showAd();
	}

	protected void showAd() {
		// The banner is optional. Any Throwable while building or loading it is logged so the
		// preview still works.
		String adCode = Camera.ADMOB_CODE;
		try {
			if (adCode != null) {
				AdSize adSize = AdSize.SMART_BANNER;
				adView = new AdView(this, adSize, Camera.ADMOB_CODE);
				ViewGroup rootView = (ViewGroup)findViewById(R.id.previewRoot);
				rootView.addView(adView);
				AdRequest ar = new AdRequest();
				ar.addTestDevice(AdRequest.TEST_EMULATOR);
				for (String dev : Camera.TEST_DEVICES) {
					ar.addTestDevice(dev);
				}
				adView.loadAd(ar);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Failed to show AdView", t);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
		} catch (Throwable t) {
			Log.e(TAG, "Failed to destroy AdView", t);
		}
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false ignores the search key on this screen.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order of this array must match the indices of saveOptionFlags.
		final String[] saveOptions = {
			getResources().getString(R.string.saveOriginalOption)
		};

		MenuItem item;

		item = menu.add(R.string.save);
	    item.setIcon(android.R.drawable.ic_menu_save);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				saveOptionFlags[0] = saveOriginals;

				String saveOrgConfirm = AppPreferenceActivity.getSaveOriginalPref(
						PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this));
				// No dialog is shown for trial runs, for pictures from a file, or when the
				// preference is not "Ask". In that case the originals are kept only when the
				// preference is "Always" and the run is neither trial nor from a file.
				if (arg.trial || arg.fromFile || (!"Ask".equals(saveOrgConfirm))) {
					// No need to ask
					boolean saveOrg = false;
					if (!arg.trial && !arg.fromFile && "Always".equals(saveOrgConfirm)) {
						saveOrg = true;
					}
					saveImage(saveOrg);
					// saveImage must move or copy the originals before clearTask deletes the paths
					// in arg.originalPictures. Code 7 tells Camera a save happened, with arg
					// holding the message and any saved paths.
					clearTask();
					Intent intent = new Intent(PreviewActivity.this, Camera.class);
					intent.putExtra("hdr_process_argument", arg);
					setResult(7, intent);
					finish();
					return true;
				}

				new AlertDialog.Builder(PreviewActivity.this)
					.setTitle(R.string.saveOption)
		   			.setMultiChoiceItems(saveOptions, saveOptionFlags, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							saveOptionFlags[which] = isChecked;
						}
					})
		   			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The checked state is persisted, so it is preselected on the next
							// save.
							saveOriginals = saveOptionFlags[0];
							savePreferences();
							saveImage(saveOriginals);
							clearTask();
							Intent intent = new Intent(PreviewActivity.this, Camera.class);
							intent.putExtra("hdr_process_argument", arg);
							setResult(7, intent);
							finish();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				return true;
			}
		});

		item = menu.add(R.string.crop);
	    item.setIcon(android.R.drawable.ic_menu_crop);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Point size = AppPreferenceActivity.getPictureSize(
						PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this));
                CropImageIntentBuilder builder = new CropImageIntentBuilder(size.x, size.y, 16, 16, null);
                builder.setSourceImage(Uri.fromFile(new File(arg.originalPictures[1])));
                builder.setDoFaceDetection(false);
                Intent intent = builder.getIntent(PreviewActivity.this);
                intent.putExtra("getcrop", true);
                intent.putExtra("saveLabel", getResources().getString(R.string.crop));
                intent.putExtra("hdr_process_argument", arg);
                // Request code 999 is the one onActivityResult handles; other results are ignored.
                startActivityForResult(intent, 999);
				return true;
			}
		});

		item = menu.add(R.string.edit);
	    item.setIcon(R.drawable.ic_sysbar_quicksettings);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				toggleScreenMode();
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 999:
			// cropped
			if (data != null) {
				try {
					Bundle extras = data.getExtras();
					for (String key : extras.keySet()) {
						// Logs every extra returned by the crop screen; an extra with a null value
						// would throw here and land in the catch below.
						Log.e(TAG, "type=" + extras.get(key).getClass());
						Log.e(TAG, "extras[" + key + "]=" + extras.get(key));
					}
					// The crop is stored as fractions of the original size. For example, left 400
					// with orgw 1600 gives cropX 0.25, and width 800 gives cropW 0.5.
					HdrNative.cropX = ((float)extras.getInt("left")) / (float)extras.getInt("orgw");
					HdrNative.cropY = ((float)extras.getInt("top")) / (float)extras.getInt("orgh");
					HdrNative.cropW = ((float)extras.getInt("width")) / (float)extras.getInt("orgw");
					HdrNative.cropH = ((float)extras.getInt("height")) / (float)extras.getInt("orgh");
					Log.e(TAG, "crop=" + HdrNative.cropX + "," + HdrNative.cropY + ","
							 + HdrNative.cropW + "," + HdrNative.cropH);
	    			image.setImageBitmap(null, 0);
	    			PreviewActivity.task = null;
					// Reprocesses with the new crop. false skips initAdjustmentValues, which would
					// otherwise call resetCrop and discard the crop just set.
					startTask(false);
				} catch (Throwable t) {
					Log.e(TAG, "failed to crop", t);
				}
			}
			break;
		}
	}


	static final int SCREEN_MODE_VIEW = 0;
	static final int SCREEN_MODE_EDIT = 1;
	static final int SCREEN_MODE_COLOR = 2;

	/**
	 * Static, so the visible panel survives activity recreation and the task can set it to view
	 * mode on its first run.
	 */
	static int screenMode = SCREEN_MODE_VIEW;

	void updateScreenMode() {
		View editorView = findViewById(R.id.editorView);
		View colorView = findViewById(R.id.colorView);
		switch (screenMode) {
		// Placing default before VIEW makes any unknown mode hide both panels.
		default:
		case SCREEN_MODE_VIEW:
			editorView.setVisibility(View.GONE);
			colorView.setVisibility(View.GONE);
			break;
		case SCREEN_MODE_EDIT:
			editorView.setVisibility(View.VISIBLE);
			colorView.setVisibility(View.GONE);
			break;
		case SCREEN_MODE_COLOR:
			editorView.setVisibility(View.GONE);
			colorView.setVisibility(View.VISIBLE);
			break;
		}
	}

	void updateScreenMode(int newMode) {
		screenMode = newMode;
		updateScreenMode();
	}

	/**
	 * Toggling from colour mode also returns to view mode, not to edit mode.
	 */
	void toggleScreenMode() {
		if (screenMode == SCREEN_MODE_VIEW) {
			screenMode = SCREEN_MODE_EDIT;
		} else {
			screenMode = SCREEN_MODE_VIEW;
		}
		updateScreenMode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The bitmaps are freed while the activity is paused; onResume re-renders if processing
		// has finished, and the static dialog is dismissed so it is not left tied to this window.
		releaseBitmap();
		dismissDialog();
	}

	protected void releaseBitmap() {
		if (image != null) {
			image.setImageBitmap(null, 0);
			image.invalidate();
		}
		HdrNative.freeBitmap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updateImage re-applies the current values and, when releaseBitmap has left the view
		// empty, hands it the output bitmap again.
		if (task.progress.isFinished()) {
			updateImage();
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps down colour, then edit, then view, and only from view mode asks to leave.
		// While processing it only shows a hint, because the dialog's Cancel button is the way
		// out.
		if (!task.progress.isFinished()) {
			Toast.makeText(this, "Tap 'cancel' to go back to camera", Toast.LENGTH_SHORT).show();
		} else if (screenMode == SCREEN_MODE_COLOR) {
			updateScreenMode(SCREEN_MODE_EDIT);
		} else if (screenMode == SCREEN_MODE_EDIT) {
			updateScreenMode(SCREEN_MODE_VIEW);
		} else {
	     	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(arg.fromFile ? R.string.askDiscard : R.string.askDelete);
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Finishes without setting a result here, then cancels the task and deletes
					// the captured originals unless they came from a file.
					PreviewActivity.super.onBackPressed();
					clearTask();
				}
			});
	    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	void startTask(boolean first) {
		// Three cases: a running task only gets its dialog back, a finished task is left as it is,
		// and no task means the old bitmaps are freed and a new run starts.
		if (task != null && !task.progress.isFinished()) {
			showDialog();
		} else if (task == null) {
			releaseBitmap();
			task = new HdrProcessTask();
			task.first = first;
			task.execute(arg);
		}
	}

	void startTask() {
		startTask(true);	// reset adjustment values
	}
	void clearTask() {
		if (task != null) {
			// Cancelling the progress ends the polling loop, so onPostExecute takes the
			// return-to-Camera branch.
			task.progress.cancel();
			task = null;
		}
		if (!arg.fromFile) {
			// Captured originals are temporary and are deleted here; pictures opened from a file
			// belong to the user and are kept.
			for (String f : arg.originalPictures) {
				new File(f).delete();
			}
		}
	}

	/**
	 * Static, so onProgressUpdate and a recreated activity can reach and dismiss a dialog opened
	 * by an earlier instance.
	 */
	static ProgressDialog progressDialog = null;

	void showDialog() {
		// Only one dialog is kept; any earlier one is closed before a new one is made.
		dismissDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(DIALOG_MESSAGE);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so back and outside touches are ignored. Only the Cancel button reaches
		// cancel(), which triggers the cancel listener and clearTask.
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				clearTask();
			}
		});
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		progressDialog.show();
	}

	void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	HdrProcessArgument arg;
	static PreviewActivity activeInstance = null;
	static HdrProcessTask task = null;


	/**
	 * Stamps the logo into HdrNative.outputBitmap itself, and only for trial runs. Every re-render
	 * must therefore redraw it, which is why updateImage calls it after adjust.
	 */
	void drawLogo() {
		Bitmap bmp = HdrNative.outputBitmap;
		if (bmp != null && arg.trial) {
			if (logoBitmap == null) {
				logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
			}
			// draw logo into output bitmap
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// The logo width is a fifth of the longer side and the height keeps the logo's aspect;
			// for example, a 2000x1500 output with a 400x100 logo gives 400x100.
			int logoW = Math.max(w, h) / 5;
			int logoH = logoW * logoBitmap.getHeight() / logoBitmap.getWidth();
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			// For a 90-degree picture the scaled logo is turned by -90 degrees, which puts it at x
			// in [0, logoH] and y in [-logoW, 0]. The translation then moves it to the top-right
			// corner of the stored bitmap, 16 px from both edges.
			if (arg.degree == 90) {
				float scale = (float)logoW / logoBitmap.getWidth();
				Matrix mat = new Matrix();
				mat.reset();
				mat.postScale(scale, scale);
				mat.postRotate(-90);
				mat.postTranslate(w - 16 - logoH, logoW + 16);
				canvas.drawBitmap(logoBitmap, mat, paint);
			} else {
				Rect src = new Rect(0, 0, logoBitmap.getWidth(), logoBitmap.getHeight());
				// Otherwise the logo goes in the bottom-right corner, 16 px in from both edges.
				Rect dst = new Rect(w - logoW - 16, h - logoH - 16, w - 16, h - 16);
				canvas.drawBitmap(logoBitmap, src, dst, paint);
			}
		}
	}

	void showImage() {
		drawLogo();
		image.setImageBitmap(HdrNative.outputBitmap, arg.degree);
	}

	/**
	 * Adjustment parameter
	 */
	SeekBar saturationSeekBar;
	SeekBar gammaSeekBar;
	SeekBar highlightSeekBar;
	SeekBar shadowSeekBar;
	SeekBar contrastSeekBar;

	/**
	 * Seek bar adjustment values are mapped to [0, 1]
	 */
	void applyAdjustValues() {
		float saturation = ((float)saturationSeekBar.getProgress()) / 100;
		float gamma      = ((float)gammaSeekBar.getProgress())      / 100;
		float shadow     = ((float)shadowSeekBar.getProgress())     / 100;
		float highlight  = ((float)highlightSeekBar.getProgress())  / 100;
		float contrast   = ((float)contrastSeekBar.getProgress())   / 100;
		HdrNative.saturation = saturation;
		HdrNative.gamma = gamma;
		HdrNative.shadow = shadow;
		HdrNative.highlight = highlight;
		HdrNative.contrast = contrast;
		// Scales the pad's [-1, +1] to a native colour shift of [-20, +20]; for example, a = 0.5
		// gives color_a = 10.
		final float range = 20;
		HdrNative.color_a = adjust_a * range;
		HdrNative.color_b = adjust_b * range;
	}
	void updateImage() {
		applyAdjustValues();
		// Re-renders the output from the values just written, then restamps the logo.
		HdrNative.adjust(0,  0);
		drawLogo();
		// A view that already holds a bitmap is only invalidated; after releaseBitmap it is empty,
		// so the output is set again with the picture's rotation.
		if (image.imgBitmap != null) {
			image.invalidate();
		} else {
			image.setImageBitmap(HdrNative.outputBitmap, arg.degree);
		}
	}
	void saveImage(boolean saveOriginals) {
		// Both result fields are reset so Camera never sees values from an earlier save attempt.
		arg.message = null;
		arg.savedOriginalPictures = null;
		OutputStream stream = null;
		try {
			// Save ldr bitmap on the image view
			File dir = new File(arg.ldrPicture).getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String path = arg.ldrPicture;
			// Picks a free name. For example, if /dir/IMG.jpg exists, then IMG_hdr2.jpg is tried,
			// then IMG_hdr3.jpg, and so on.
			for (int i = 2; new File(path).exists(); i++) {
				path = arg.ldrPicture.replace(".jpg", "_hdr" + i + ".jpg");
			}
			arg.ldrPicture = path;
			Log.d(TAG, "Try to save " + arg.ldrPicture);
			arg.message = "Saved to '" + arg.ldrPicture + "'";
			stream = new FileOutputStream(arg.ldrPicture);
			// Saves what the view holds, including the trial logo, as JPEG at quality 95. A
			// failure sets an error message and returns before EXIF copying and before the
			// originals are moved.
			image.imgBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
		} catch (Exception e) {
			arg.message = "Failed to save '" + arg.ldrPicture + "'!";
			return;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {}
			}
		}
		// Copy exif info into ldr jpeg
		try {
			// EXIF comes from the middle original; for example, with three pictures that is index
			// 1.
			ExifUtil.copyExif(arg.originalPictures[arg.originalPictures.length / 2], arg.ldrPicture);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Don't delete original picture
		if (saveOriginals) {
			String hdrFile = new File(arg.ldrPicture).getName();
			String dirPath = AppPreferenceActivity.getSaveDirectoryOrg(
					PreferenceManager.getDefaultSharedPreferences(this));
			// If the configured folder cannot be created, the originals go next to the HDR JPEG.
			if (!new File(dirPath).exists() && !new File(dirPath).mkdirs()) {
				dirPath = new File(arg.ldrPicture).getParent();
			}
			List<String> paths = new ArrayList<String>(10);
			for (int i = 0; i < arg.originalPictures.length; i++) {
				File file = new File(arg.originalPictures[i]);
				// The originals are named after the HDR file with their 1-based index; for
				// example, IMG_hdr2.jpg gives IMG_hdr2_1.jpg, IMG_hdr2_2.jpg and so on.
				File newFile = new File(dirPath + "/" + hdrFile.replace(".jpg", "_" + (i + 1) + ".jpg"));
				Log.d(TAG, "Try to save " + newFile);
				try {
					// renameTo fails across storage volumes, e.g. cache to SD card: then the file
					// is copied, and clearTask deletes the source.
					if (!file.renameTo(newFile)) {
						copyFile(file, newFile);
					}
					paths.add(newFile.getCanonicalPath());
				} catch (Exception e) {
					Log.e(TAG, "Failed to save " + newFile, e);
				}
			}
			// Stays null when no original could be moved or copied.
			if (paths.size() > 0) {
				arg.savedOriginalPictures = paths.toArray(new String[0]);
			}
		}
	}

	/**
	 * Streams the file in 8 KB chunks; the nested finally blocks close both streams even when the
	 * write fails.
	 */
	static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * a and b range is [-1, +1]
	 */
	float adjust_a = 0;
	float adjust_b = 0;
	/**
	 * applyAdjustValues runs first, so the a/b text drawn on the pad shows the scaled values just
	 * set.
	 */
	void updateLabValue(float a, float b) {
		adjust_a = a;
		adjust_b = b;
		applyAdjustValues();
		updateLabImage();
	}
	int clip(int value, int min, int max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}
	Bitmap orgLabImage = null;
	Bitmap labImage = null;
	ImageView labImageView;

	/**
	 * The first call decodes the pad and makes a mutable copy; every call repaints the clean base,
	 * then the crosshair and marker. For example, w = 256 and adjust_a = 0.5 puts the vertical
	 * line at x = 192.
	 */
	void updateLabImage() {
		if (orgLabImage == null) {
			orgLabImage = BitmapFactory.decodeResource(getResources(), R.drawable.lab);
			labImage = orgLabImage.copy(Bitmap.Config.ARGB_8888, true);
		}
		int w = labImage.getWidth();
		int h = labImage.getHeight();
		float a = (adjust_a + 1) * w / 2;
		float b = (adjust_b + 1) * h / 2;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(4);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(24);
		Canvas canvas = new Canvas(labImage);
		canvas.drawBitmap(orgLabImage, 0, 0, null);
		canvas.drawLine(a, 0, a, h - 1, paint);
		canvas.drawLine(0, b, w - 1, b, paint);
		canvas.drawCircle(a,  b,  24, paint);
		canvas.drawText(String.format("a = %3.2f", HdrNative.color_a), 20, 25, paint);
		canvas.drawText(String.format("b = %3.2f", HdrNative.color_b), 20, 55, paint);
		// The pixel lookup is clamped, because a = 1 maps to x = w, one past the last column, and
		// drags can go further.
		int ix = clip((int)a, 0, orgLabImage.getWidth() - 1);
		int iy = clip((int)b, 0, orgLabImage.getHeight() - 1);
		paint.setColor(orgLabImage.getPixel(ix,  iy));
		// Both circles use the default fill style, so this smaller disc over the dark grey one
		// leaves a ring filled with the colour under the marker.
		canvas.drawCircle(a,  b,  20, paint);
		ImageView image = (ImageView)findViewById(R.id.labImageView);
		image.setImageBitmap(labImage);
	}

	/**
	 * Defaults: saturation, gamma, shadow and highlight at 0.5, contrast at 0, no colour shift,
	 * and no crop.
	 */
	void initAdjustmentValues() {
		saturationSeekBar.setProgress((int)(0.5 * 100));
		gammaSeekBar.setProgress((int)(0.5 * 100));
		shadowSeekBar.setProgress((int)(0.5 * 100));
		highlightSeekBar.setProgress((int)(0.5 * 100));
		contrastSeekBar.setProgress((int)(0 * 100));
		adjust_a = 0;
		adjust_b = 0;
		HdrNative.resetCrop();
	}
}
