/*
 * Shows the settings resource whose defaults App loads, and edits land in the default shared
 * preferences that App reads.
 */
package kpn.soft.dev.kpntunnel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
