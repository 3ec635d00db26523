package com.evsanor.pressreader.android.video;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Lets the user pick a video from the device and hands its file path to the callback. A small
 * fragment without a view, added to the activity, receives the picker's result and removes itself.
 */
public final class VideoPicker {

    public interface Callback {
        void onVideoPicked(String path);
    }

    private static final String TAG = "VideoPicker";
    private static final int REQUEST_PICK_VIDEO = 10002;

    private VideoPicker() {
    }

    public static void openVideoPicker(Activity activity, Callback callback) {
        PickerFragment fragment = new PickerFragment();
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, TAG)
                .commitNow();
    }

    /**
     * Hands the callback to a picker fragment the activity rebuilt (after rotation or process
     * death) while the system picker was open, so its pick still arrives. Without one, does nothing.
     */
    public static void reattach(Activity activity, Callback callback) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment instanceof PickerFragment) {
            ((PickerFragment) fragment).callback = callback;
        }
    }

    public static class PickerFragment extends Fragment {
        private Callback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
                startActivityForResult(intent, REQUEST_PICK_VIDEO);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PICK_VIDEO) {
                return;
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A cancelled pick, or one without a video, reports nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && callback != null) {
                callback.onVideoPicked(resolvePath(data.getData()));
            }
        }

        /** The file behind a media store URI, else the URI's own path. */
        private String resolvePath(Uri uri) {
            String[] projection = {MediaStore.Video.Media.DATA};
            try (Cursor cursor = requireContext().getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    if (path != null) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                // Providers without a DATA column fall back to the URI path below.
            }
            return uri.getPath();
        }
    }
}
