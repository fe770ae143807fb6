/*
 * The launcher activity. It adds only the runtime permissions its Unity base activity asks for:
 * external storage read and write.
 */
package com.lorranix.pub;

import android.Manifest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lyn.com.sdklib.unity.UnityActivity;

/**
 * The launcher activity: the Unity player screen.
 */
public class GameActivity extends UnityActivity {
  @Override
  public Set<String> permissions() {
    return new HashSet<String>(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
  }
}
