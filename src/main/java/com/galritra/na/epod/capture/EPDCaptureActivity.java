/*
 * Runs a camera preview on a SurfaceView and reads every preview frame as a Data Matrix code,
 * turning the decoded text into a BOL. The camera is held from onResume to onPause and the surface
 * from surfaceCreated to surfaceDestroyed. Whichever of onResume or surfaceCreated finds both
 * ready starts the preview, using mHasSurface and the null check on mCamera. Frames without a code
 * are dropped silently.
 */
package com.galritra.na.epod.capture;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.galritra.na.epod.EPDException;
import com.galritra.na.epod.R;
import com.galritra.na.epod.data.EPDBol;
import com.galritra.na.epod.data.EPDDbHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Previews the camera and decodes each preview frame as a Data Matrix bar code. A new BOL is
 * stored and the screen closes; a code that is no BOL is told in a toast and scanning goes on.
 */
public class EPDCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private final DataMatrixReader mReader = new DataMatrixReader();
	/**
	 * Filled once in onCreate, so a change to the setting applies the next time this screen is
	 * created; TRY_HARDER makes ZXing search a frame more thoroughly and takes more time.
	 */
	private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private boolean mHasSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);

		String effort = PreferenceManager.getDefaultSharedPreferences(this).getString(
				getString(R.string.prefkey_decoding_effort), getString(R.string.decoding_effort_default));
		// Any stored value other than the default string turns the hint on; when nothing is
		// stored, the default is returned and no hint is set.
		if (!getString(R.string.decoding_effort_default).equals(effort)) {
			mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mCamera = Camera.open();
		// The callback is set before the preview starts so that every frame reaches
		// onPreviewFrame.
		mCamera.setPreviewCallback(this);
		if (mHasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The callback is cleared before stop and release, so no frame comes in for a camera that
		// is already released.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		// With the field null, a surfaceCreated that arrives while paused does nothing until the
		// next onResume opens the camera.
		mCamera = null;
	}

	private void startPreview()
	{
		if (mCamera == null) {
			return;
		}
		try {
			// The display must be attached before startPreview; if it throws, the trace is printed
			// and no preview runs until the next resume or surface creation.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mHasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Only the flag changes here, so onResume does not attach a surface that no longer exists.
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the luminance plane is read: for a 640x480 frame that is the first 307200 bytes.
		// The crop is the whole frame, and false means no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		String text;
		try {
			// ReaderException covers frames with no code and codes that fail their format or
			// checksum, so the next frame is simply awaited.
			text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints).getText();
		} catch (ReaderException e) {
			return; // no bar code in this frame
		}
		try {
			EPDBol bol = EPDBol.createBolFromBarCode(text);
			// Equality takes the BOL number and the ship-to, so a stored BOL with the same number
			// but another ship-to does not match, and the scan is stored as a new row.
			EPDDbHelper dbHelper = new EPDDbHelper(this);
			// Scanning the same BOL again does not store it twice.
			if (!bol.equals(dbHelper.readBol(bol.getBol()))) {
				dbHelper.createBolInDatabase(bol);
			}
			// The screen closes whether the BOL was new or already stored.
			finish();
		} catch (EPDException e) {
			// An invalid text or a database failure shows its message and leaves the preview
			// running, so later frames are still decoded.
			Toast.makeText(this, e.getMessage(this), Toast.LENGTH_LONG).show();
		}
	}
}
