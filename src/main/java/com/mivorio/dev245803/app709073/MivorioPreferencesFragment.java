/*
 * Preference fragment whose creation hook is final and empty, so it shows no preferences.
 */
package com.mivorio.dev245803.app709073;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{

   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
