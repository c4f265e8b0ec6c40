/*
 * Starts camera capture or gallery image picking from a fragment. The result comes back to that
 * fragment's onActivityResult with REQUEST_CAMERA or REQUEST_GALLERY as the request code.
 */
package org.belrito.iris.crop;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

public class CropHelper {

    public static final int REQUEST_CAMERA = 100;
    public static final int REQUEST_GALLERY = 101;

    public static void captureFromCamera(Fragment fragment) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public static void pickFromGallery(Fragment fragment) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
    }
}
