/*
 * Lets a user replace their profile avatar with a camera photo or a gallery image. takePhoto and
 * pickFromGallery, which showAvatarMenu also reaches, start an activity with request code 1, and
 * the host must forward results to onActivityResult. A code-1 result goes to startCrop, which
 * either launches a square crop activity with request code 2 or uploads the uncropped image at
 * once. uploadAvatar runs uploadBitmap on an IO thread to JPEG-encode, post, refresh the profile
 * and build avatarUrl, then loadAvatar shows it on the main thread. photoUri and tempFile carry
 * state between these steps.
 */
package com.evsanor.pressreader.android.view.avatar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.evsanor.pressreader.android.ResIdsAnim;
import com.evsanor.pressreader.android.ResIdsDimen;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.glide.ThumbnailUrls;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.AuthService;
import com.evsanor.pressreader.android.core.net.repository.UserProfileRepository;
import com.evsanor.pressreader.android.core.resources.ResourceCategory;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader;
import com.evsanor.pressreader.android.view.profile.AvatarHost;
import com.evsanor.pressreader.android.view.dialog.ProgressDialogObserver;

import androidx.loader.content.CursorLoader;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AvatarEditor {

	private AvatarHost host;
	private UserProfileRepository profileLoader;
	private Service service;

	/**
	 * The image being processed, set by takePhoto or a code-1 result and read by startCrop and by
	 * uploadBitmap when it gets no bitmap.
	 */
	private Uri photoUri;
	/**
	 * The file the cropper writes into; it is non-null only while a crop result may still arrive,
	 * and deleteTempFile both deletes it and nulls it.
	 */
	private File tempFile;

	private Context context;
	/**
	 * Written on the IO thread by uploadBitmap and read on the main thread by loadAvatar;
	 * uploadAvatar resets it before each upload.
	 */
	private String avatarUrl;

	public AvatarEditor(
			AvatarHost host,
			UserProfileRepository profileLoader,
			Service service,
			Context context
	) {
		this.host = host;
		this.profileLoader = profileLoader;
		this.service = service;
		this.context = context;
	}

	/**
	 * Copies any content URI into a new file in the temp directory in 1024-byte chunks and returns
	 * a FileProvider URI for it. A read or write failure deletes the partial file and rethrows; a
	 * failure while closing is only printed.
	 */
	private Uri copyToTempFile(Uri sourceUri) throws IOException {
		File tempFile = File.createTempFile(
				"avatar",
				".jpg",
				DataStorageHelper.getSubDirectory("temp")
		);
		String filePath = tempFile.getAbsolutePath();
		BufferedInputStream biStream = null;
		BufferedOutputStream boStream = null;
		try {
			biStream = new BufferedInputStream(
					context.getContentResolver().openInputStream(sourceUri)
			);
			boStream = new BufferedOutputStream(new FileOutputStream(filePath, false));
			byte[] buf = new byte[1024];
			int read;
			while ((read = biStream.read(buf)) != -1) {
				boStream.write(buf, 0, read);
			}
		} catch (IOException e) {
			tempFile.delete();
			throw e;
		} finally {
			try {
				if (biStream != null) {
					biStream.close();
				}
				if (boStream != null) {
					boStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return FileProvider.getUriForFile(
				context,
				AppContainer.peekInstance().getSettings().getFileProviderAuthority(),
				tempFile
		);
	}

	private void deleteTempFile() {
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
	}

	/**
	 * Any earlier crop output is deleted first. If no activity handles the crop action, photoUri
	 * is decoded and uploaded as is; otherwise a 1:1 crop at 350x350 is requested.
	 */
	private void startCrop() {
		if (this.tempFile != null) {
			this.tempFile.delete();
		}
		this.tempFile = null;

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");

		List<ResolveInfo> list = AppContainer.peekInstance()
				.getAppContext()
				.getPackageManager()
				.queryIntentActivities(intent, 0);

		if (list.isEmpty()) { // No any cropping activities
			try {
				Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
				uploadAvatar(bmp);
			} catch (Exception e) {
				Logger.error("uploadPhoto", e);
				Toast.makeText(context, StringIds.photo_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			intent.putExtra("outputX", 350);
			intent.putExtra("outputY", 350);
			// Stays true, so the cropper returns the bitmap in the "data" extra, unless an output
			// file was created and granted to every cropper, in which case the result goes to that
			// file instead.
			boolean returnData = true;
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			File mediaStorageDir = DataStorageHelper.getSubDirectory("");
			if (mediaStorageDir != null && mediaStorageDir.exists()) {
				this.tempFile = new File(mediaStorageDir, "avatar_" + System.currentTimeMillis() + ".jpg");
				try {
					this.tempFile.createNewFile();
					Uri uri = FileProvider.getUriForFile(
							context,
							AppContainer.peekInstance().getSettings().getFileProviderAuthority(),
							this.tempFile
					);
					// The intent's grant flags cover its data URI, photoUri, so each resolved
					// cropper package is granted read and write on the output URI here.
					for (ResolveInfo resInfo : list) {
						String packageName = resInfo.activityInfo.packageName;
						context.grantUriPermission(
								packageName,
								uri,
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
						);
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					returnData = false;
				} catch (Throwable e) {
					// If creating the file or its URI fails, returnData stays true and no
					// EXTRA_OUTPUT is set, so the cropper has to return the bitmap inline.
					e.printStackTrace();
				}
			}
			intent.putExtra("return-data", returnData);
			try {
				// If the cropper cannot be started, uploadAvatar(null) makes uploadBitmap decode
				// photoUri itself.
				host.startActivityForResult(intent, 2);
			} catch (ActivityNotFoundException e) {
				uploadAvatar(null);
			} catch (Exception e) {
				Logger.error("cropPhoto", e);
				Toast.makeText(context, StringIds.photo_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * True only when the cropper returned the bitmap inline under "data".
	 */
	private boolean hasImageData(Intent intent) {
		return intent != null && intent.hasExtra("data");
	}

	/**
	 * Runs on the IO scheduler and blocks throughout. A null bitmap is replaced by decoding
	 * photoUri. Any remaining failure throws: a missing token, a response other than 200 or 204,
	 * or an I/O error. uploadAvatar routes these to showUploadError.
	 */
	private void uploadBitmap(Bitmap bmp) throws AuthService.TokenRetrievalException, IOException {
		// The avatar view's pixel width sets the thumbnail size requested once the upload
		// succeeds.
		int width = host.getAvatarView().getWidth();
		if (bmp == null) {
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				// The MediaStore DATA column gives a file path for the URI; with no cursor the
				// URI's own path is used.
				Cursor cursor = new CursorLoader(context, photoUri, proj, null, null, null).loadInBackground();
				String path = photoUri.getPath();
				if (cursor != null) {
					try {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
					} finally {
						cursor.close();
					}
				}

				// Decode errors, including OutOfMemoryError, are swallowed here, so the null check
				// below turns them into an IOException.
				bmp = BitmapFactory.decodeFile(path);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bmp == null) {
			throw new IOException("Photo could not be decoded");
		}

		File file = File.createTempFile(
				"avatar",
				".jpg",
				DataStorageHelper.getSubDirectory("temp")
		);
		boolean success = false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();

			String token = AuthService.getToken(service);
			if (token == null) {
				throw new IOException("Token is unavailable");
			}

			String url = ResourceCategory.onlineView.buildAccessUrl(
					service,
					token,
					"social/UploadPhoto"
			);

			// If the thread was interrupted, the method returns without uploading and without an
			// error, leaving avatarUrl null.
			if (!Thread.currentThread().isInterrupted()) {

				MultipartUploader multipartUploader = new MultipartUploader(new URL(url), false);
				try {
					multipartUploader.addFile("PhotoFile", file.getName(), new FileInputStream(file), null);
					HttpURLConnection conn = multipartUploader.finish();
					int responseCode = conn.getResponseCode();
					if (HttpURLConnection.HTTP_OK == responseCode
							|| HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
						success = true;
					} else {
						throw new IOException("Upload failed with response code " + responseCode);
					}
				} finally {
					multipartUploader.disconnect();
				}
				if (success && !Thread.currentThread().isInterrupted()) {
					// The profile is reloaded synchronously first, so avatarUrl is set only after
					// the server accepted the photo.
					profileLoader.getUserProfile(service, true, false).blockingGet();
					avatarUrl = ThumbnailUrls.buildUrlForService(service, width);
				}
			}
		} finally {
			// The encoded JPEG is deleted on every path, including token and upload failures.
			file.delete();
		}
	}

	private void loadAvatar() {
		Glide
				.with(host.getAvatarView())
				.load(avatarUrl)
				.apply(new RequestOptions().circleCrop())
				.transition(GenericTransitionOptions.with(ResIdsAnim.avatar_animation))
				.into(host.getAvatarView());
	}

	private void showUploadError(Throwable error) {
		Toast.makeText(context, StringIds.avatar_upload_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clearing avatarUrl first means a skipped upload cannot show the previous URL again. Success
	 * calls loadAvatar and failure calls showUploadError, both on the main thread.
	 */
	private void uploadAvatar(Bitmap bmp) {
		avatarUrl = null;
		Completable.fromAction(() -> uploadBitmap(bmp))
				.subscribeOn(Schedulers.io())
				.compose(new ProgressDialogObserver<>(context))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::loadAvatar, this::showUploadError);
	}


	/**
	 * Returns true for request codes 1 and 2, even when cancelled, and false for any other code so
	 * the host can handle it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean handled = false;

		if (requestCode == 1) { // photo taken or picked
			if (resultCode != Activity.RESULT_OK) {
				return true;
			}
			// With no data URI, as after a camera capture, photoUri keeps the output URI that
			// takePhoto set.
			if (data != null && data.getData() != null) {
				try {
					photoUri = copyToTempFile(data.getData());
				} catch (Exception e) {
					Logger.error("pickPhoto", e);
					// If the copy fails, the picked URI is used directly.
					photoUri = data.getData();
				}
			}
			startCrop();
			handled = true;
		} else if (requestCode == 2) { // cropPhoto
			if (resultCode != Activity.RESULT_OK) {
				deleteTempFile();
				return true;
			}
			// The temp file is deleted at the end of this call unless the countdown timer below
			// now owns it.
			boolean needRemove = true;
			try {
				if (!hasImageData(data)) { // the cropper didn't return the image data
					if (tempFile != null) {
						// Check whether temp file is ready to use
						if (tempFile.length() <= 0) {
							// If file size is zero. Waiting for a while. Max. 7 sec.
							new CountDownTimer(7000, 1000) {
								@Override
								public void onTick(long millisUntilFinished) {
									// Ticks run about once a second for up to 7 seconds, and a
									// null decode means the cropper has not finished writing. The
									// first decodable bitmap is uploaded, the timer is cancelled
									// and the file deleted. If none decodes, onFinish deletes the
									// file.
									Bitmap bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
									if (bmp != null) {
										uploadAvatar(bmp);
										cancel();
										deleteTempFile();
									}
								}

								@Override
								public void onFinish() {
									deleteTempFile();
								}
							}.start();
							needRemove = false; // Handled in onTick and onFinish methods
						} else {
							// A non-empty file is decoded right away; if decoding yields null,
							// uploadBitmap falls back to photoUri.
							uploadAvatar(BitmapFactory.decodeFile(tempFile.getAbsolutePath()));
						}
					}
				} else {
					uploadAvatar((Bitmap) data.getExtras().getParcelable("data"));
				}
			} catch (Throwable t) {
				// Any failure deletes the temp file before rethrowing.
				deleteTempFile();
				throw t;
			}
			if (needRemove) {
				deleteTempFile();
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * The picker's result arrives as request code 1 with the chosen URI in getData.
	 */
	public void pickFromGallery() {
		Intent intent = new Intent(
				Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
		)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("image/*");
		intent.putExtra("return-data", true);
		try {
			host.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			Logger.error("pickGallery", e);
			Toast.makeText(context, StringIds.photo_error, Toast.LENGTH_SHORT).show();
		}
	}

	public void showAvatarMenu() {

		PopupMenu menu = new PopupMenu(context, host.getAvatarView());
		menu.getMenuInflater().inflate(ResIdsDimen.avatar_menu, menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == ViewIds.takePhoto) {
					takePhoto();
				} else if (item.getItemId() == ViewIds.pickPhoto) {
					pickFromGallery();
				}
				return true;
			}
		});

		menu.show();
	}

	/**
	 * photoUri is first set to a fresh temp-file URI so the camera writes the full-size image
	 * there. If that fails, photoUri stays null and the camera gets a null output.
	 */
	public void takePhoto() {
		photoUri = null;
		try {
			photoUri = FileProvider.getUriForFile(
					context,
					AppContainer.peekInstance().getSettings().getFileProviderAuthority(),
					File.createTempFile(
							"avatar",
							".jpg",
							DataStorageHelper
									.getSubDirectory("temp")
					)
			);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("return-data", true);
		try {
			host.startActivityForResult(intent, 1);
		} catch (Throwable e) {
			Logger.error("takePhoto", e);
			Toast.makeText(context, StringIds.photo_error, Toast.LENGTH_SHORT).show();
		}
	}
}
