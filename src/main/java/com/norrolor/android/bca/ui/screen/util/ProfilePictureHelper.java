/*
 * Guides the user through picking or taking a picture, then a square crop, and hands the cropped
 * Bitmap to an IProfilePicture listener. execute checks that external storage is mounted and opens
 * a chooser with the gallery and the camera. When the host is a FlexMainActivity, this helper
 * registers itself there so that results arrive in onFinishResult. The static state moves NONE to
 * CAMERA_DONE on the capture result, which starts the crop, and back to NONE once the crop result
 * is handled. Any cancelled result, or one with a null intent, resets to NONE and reports
 * cancellation.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.IFinishResultListener;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;

public class ProfilePictureHelper implements IFinishResultListener {

	private final static String tag = "profpic";
	private static final int HEIGHT = 256;
	private static final int WIDTH = 256;

	private IProfilePicture pictureListener;

	/**
	 * Static, so every instance shares it; the constructor resets it to NONE, which drops any flow
	 * still in progress. onFinishResult accepts a capture result only in NONE and a crop result
	 * only in CAMERA_DONE.
	 */
	private static State state = State.NONE;

	private Activity activity;
	private Context context;

	/**
	 * First holds the MediaStore row created by getTempUri, then the picked or captured image that
	 * executeCrop passes as the crop data.
	 */
	private Uri image;

	public interface IProfilePicture {
		public void cancelledProfilePicture();
		public void finishedProfilePicture(Bitmap pic);
	}

	private final static int REQUEST_CAPTURE = 566;
	private final static int REQUEST_CROP = 567;
	
	private enum State {
		NONE,
		CAMERA_DONE,
		CROP_DONE
	}

	// ask for activity to call start activity
	public ProfilePictureHelper(Activity act, IProfilePicture pictureListener){
		MyLog.e("onfinish::" + " :" + "create");
		this.activity = act;
		this.context = act;
		this.pictureListener = pictureListener;

		// Only a FlexMainActivity gets this helper registered as its result listener.
		if(act instanceof FlexMainActivity){
			((FlexMainActivity) act).setListener(this);
		}
		
		MyLog.e(tag,"constructor");
		state = State.NONE;
	}

	public void execute(){
		// Any storage state other than MEDIA_MOUNTED shows a dialog instead, and the listener is
		// not called.
		if(!isAvailable()){
			AndroidUtils.showGenericDialog(activity, "Feature not available", "Make sure your device has an SD Card and that it is not connected to a computer" , false);
		}
		else
			executeCapture();
	}

	
	private boolean isAvailable(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		return false;
	}

	private void executeCapture(){
		MyLog.e(tag, " into cappture");
		final Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		String photoPickerTitle="Select or take a new Picture"; 

		final Intent chooserIntent = Intent.createChooser(photoPickerIntent, photoPickerTitle);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[]{cameraIntent});
		// getTempUri inserts a new row into the external images table every time capture starts.
		chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());

		try{
			// If the chooser cannot start, a toast is shown, the state stays NONE and the listener
			// is not called.
			activity.startActivityForResult(chooserIntent, REQUEST_CAPTURE);
		} catch(final Exception exc ){
			if(MyLog.ERROR){
				MyLog.e(tag, "Exception while attach intent: " + exc.getMessage());
			}
			AndroidUtils.showToastMsg(context, "Couldn't start the camera, please make sure your phone is not plugged into the computer");
		}
	}

	private void executeCrop(){
		MyLog.e(tag, " into crop");
		// Asks for a 1:1 crop of 96 by 96 pixels returned inline ("return-data"), so the result
		// comes back as a Bitmap under "data" in the result extras.
		final Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(image, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", 96);
		cropIntent.putExtra("outputY", 96);
		cropIntent.putExtra("return-data", true);
		
		try{
			activity.startActivityForResult(cropIntent, REQUEST_CROP);
		} catch(final Exception exc ){
			if(MyLog.ERROR){
				MyLog.e(tag, "Exception while attach intent: " + exc.getMessage());
			}
			AndroidUtils.showToastMsg(context, "Couldn't start the camera, please make sure your phone is not plugged into the computer");
			// The flow cannot go on without the crop, so it is reset and reported as cancelled.
			state = State.NONE;
			pictureListener.cancelledProfilePicture();
		}
	}

	private Uri getTempUri(){
		MyLog.e(tag, " into temp uri");
		final ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "PROF_000000.jpg");
		image = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return image;
	}

	/**
	 * Returns the DATA path of the most recently added external image, parsed as a Uri. The rows
	 * are sorted by date_added ascending and the loop keeps the last one. Returns null when the
	 * cursor is null or has no rows.
	 */
	private Uri getLastPic(){
		MyLog.e(tag, "Last pic start " + System.currentTimeMillis() / 1000);
		Uri lastinsert = null;
		final Cursor cs = activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{android.provider.MediaStore.Images.Media.DATA, android.provider.MediaStore.Images.Media.DATE_ADDED, android.provider.MediaStore.Images.ImageColumns.ORIENTATION },
				android.provider.MediaStore.Images.Media.DATE_ADDED, null, "date_added ASC");

		if(cs != null && cs.moveToFirst()){
			do{
				lastinsert = Uri.parse(cs.getString(cs.getColumnIndex(MediaStore.Images.Media.DATA)));
			}while(cs.moveToNext());
		}
		if(cs != null){
			cs.close();
		}
		MyLog.e(tag, "Last pic end " + System.currentTimeMillis() / 1000);
		return lastinsert;
	}

	/**
	 * Decodes the image at the given path and writes a quarter-size PNG next to it under the
	 * suffix "_temp", replacing any earlier one. For example, a 4000x3000 photo becomes 1000x750.
	 * Returns null if the input is null or cannot be decoded. A write error is only printed, and
	 * the Uri of the "_temp" path is still returned.
	 */
	private Uri getTempFile(final Uri wholefile){
		MyLog.e(tag, "Temp file start " + System.currentTimeMillis() / 1000);

		if(wholefile == null)
			return null;
		final Bitmap wb = BitmapFactory.decodeFile(wholefile.getPath());
		if(wb == null)
			return null;
		final Bitmap temp = Bitmap.createScaledBitmap(wb, wb.getWidth() / 4, wb.getHeight() / 4 , false);
		File f = new File(wholefile.getPath() + "_temp");
		if(f.exists()){
			f.delete();
		}
		try {
			final FileOutputStream out = new FileOutputStream(wholefile.getPath() + "_temp");
			temp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		MyLog.e(tag, "Temp file end " + System.currentTimeMillis() / 1000);
		return Uri.fromFile(f);
	}

	@Override
	public void onFinishResult(final int reqcode, final int rescode, final Intent i) {
		MyLog.e(tag, "Onfinish called:: reqcode: " + reqcode + " rescode: " + rescode + " state: " + state);
		
		// A result code of 0 is RESULT_CANCELED; this branch resets the flow for any request code.
		if(rescode == 0 || i == null){
			MyLog.e(tag, "Resetting state i is " + (i == null));
			state = State.NONE;
			pictureListener.cancelledProfilePicture();
		}
		
		else if(reqcode == REQUEST_CAPTURE && state == State.NONE){
			MyLog.e(tag, "Going into crop");
			state = State.CAMERA_DONE;
			image = i.getData();
			// When the result carries no data Uri, the newest image in MediaStore is used instead,
			// as a downscaled copy.
			if(image == null)
				image = getTempFile(getLastPic());
			if(image == null){
				state = State.NONE;
				pictureListener.cancelledProfilePicture();
				return;
			}
			executeCrop();
		}
		
		else if(reqcode == REQUEST_CROP && state == State.CAMERA_DONE){
			MyLog.e(tag, "Going into finish");
			state = State.CROP_DONE;
			// A crop result without extras is treated as a cancellation.
			if(i.getExtras() == null){
				state = State.NONE;
				pictureListener.cancelledProfilePicture();
				return;
			}
			Bitmap pic = (Bitmap) i.getExtras().getParcelable("data");
			pictureListener.finishedProfilePicture(pic);
			// The state is reset after the bitmap is delivered, so the next execute starts a fresh
			// flow.
			state = State.NONE;
		}
	}

}
