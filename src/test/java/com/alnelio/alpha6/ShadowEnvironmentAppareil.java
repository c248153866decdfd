package com.alnelio.alpha6;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Makes the host act as a device: a public directory, such as KALI_DATA_PATH, lies under external
 * storage, where verifyVersion and enrLic look for it, not at the machine's root.
 */
@Implements(Environment.class)
public class ShadowEnvironmentAppareil extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return new File(getExternalStorageDirectory(), type);
    }
}
