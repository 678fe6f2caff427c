// Stand-in for Google Maps: makes marker icons.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // Works without set-up here, whereas Google Maps throws until its maps SDK has been
        // initialized.
        return new BitmapDescriptor(bitmap);
    }
}
