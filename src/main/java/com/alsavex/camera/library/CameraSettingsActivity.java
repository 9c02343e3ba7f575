/*
 * Shows the camera preferences full-screen and builds the back camera quality list at runtime from
 * the cached back camera profiles. Each entry is labelled width x height and is stored as its
 * position in that list, as a string. The profile that is 480 high is marked recommended. Picking
 * any other entry, while a recommended one exists, is not saved at once: the change listener
 * vetoes it and opens a confirmation dialog, and that dialog's yes button sets the value itself.
 */
package com.alsavex.camera.library;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.alsavex.camera.library.media.CameraProfile;
import com.alsavex.common.library.Prefs;
import com.alsavex.gallery.R;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingsActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getFragmentManager().beginTransaction().replace(android.R.id.content,  new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.camera_preferences);

            setupQualityPreference();
        }

        private void setupQualityPreference()
        {
            final ListPreference qualityPref = (ListPreference) findPreference("prefs_key_back_camera_quality");
            final List<CameraProfile> profiles = CameraProfile.getBackProfiles();
            // getBackProfiles gives null when no back camera is found or it fails to open. In that
            // case the screen shows a toast and closes instead of building the list.
            if (profiles == null)
            {
                Toast.makeText(getActivity(), "Cannot access camera settings", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            else
            {
                final List<CharSequence> names = new ArrayList<CharSequence>(profiles.size());
                final List<CharSequence> values = new ArrayList<CharSequence>(profiles.size());
                // Position of the profile that is 480 high, or -1 when no profile has that height.
                int idxDefault = -1;
                for (int i = 0; i < profiles.size(); i++)
                {
                    final CameraProfile profile = profiles.get(i);
                    String name = profile.width + " x " + profile.height;
                    if (profile.height == 480)
                    {
                        name += " (Recommended)";
                        idxDefault = i;
                    }
                    names.add(name);
                    // Stored values are list positions, so profiles 640x480 then 1920x1080 give
                    // the values "0" and "1". A saved value keeps its meaning only while the
                    // profile order stays the same.
                    values.add(i + "");
                }

                qualityPref.setEntries(names.toArray(new CharSequence[names.size()]));
                qualityPref.setEntryValues(values.toArray(new CharSequence[values.size()]));
                // The value is read from the same key the preference uses. It defaults to "0", the
                // first profile.
                qualityPref.setValue(Prefs.getInstance(getActivity()).getString("prefs_key_back_camera_quality", "0"));
                // Copied into a final local so the anonymous listener can read it.
                final int recommended = idxDefault;

                qualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, final Object newValue)
                    {
                        final ListPreference listPref = (ListPreference) preference;
                        boolean proceed = true;
                        // Re-selecting the current value passes straight through with proceed
                        // still true.
                        if (!newValue.toString().equals(listPref.getValue()))
                        {
                            final String name = listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())].toString();
                            // A confirmation is needed only when a recommended entry exists and
                            // the pick is a different one. With recommended index 0, picking "1"
                            // asks first, and picking "0" saves directly.
                            if (recommended != qualityPref.findIndexOfValue(newValue.toString()) && recommended != -1)
                            {
                                new AlertDialog.Builder(getActivity()).setMessage(name + " videos will be very large in storage size (More than 10x the recommended). Proceed with changing the size ?").
                                        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // setValue stores the value without going through
                                                // this change listener again, so the confirmed
                                                // choice is saved.
                                                qualityPref.setValue(newValue.toString());
                                            }
                                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        //just dismiss
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();

                                // Returning false vetoes this change. The dialog's yes button
                                // applies it later, and no leaves the old value in place.
                                proceed = false;
                            }
                        }

                        return proceed;
                    }
                });
            }
        }

    }
}
