/*
 * Builds the main screen in code: a start/stop button, a settings button and a scrolling log view,
 * added in that child order. The start button starts or stops SocketService. In VPN mode it first
 * asks the system for VPN consent and starts the service only after consent is given.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import kpn.soft.dev.kpntunnel.cores.SocketService;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.views.BrandLogView;

public class MainActivity extends Activity implements View.OnClickListener
{
	private Button startButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		startButton = new Button(this);
		layout.addView(startButton);
		Button settingsButton = new Button(this);
		settingsButton.setText("Settings");
		layout.addView(settingsButton);
		startButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		// The view becomes the Logger's sink before it is filled from the stored log, so entries
		// logged from now on also reach it.
		BrandLogView logView = new BrandLogView(this);
		Logger.setSink(logView);
		logView.refreshFromLog();
		ScrollView logWindow = new ScrollView(this);
		logWindow.addView(logView);
		layout.addView(logWindow);
		setContentView(layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The label follows the service's real state, which may have changed while the screen was
		// hidden.
		startButton.setText(SocketService.isRunning() ? "Stop" : "Start");
	}

	@Override
	public void onClick(View view)
	{
		if (view != startButton)
			startActivity(new Intent(this, SettingsActivity.class));
		else if (SocketService.isRunning())
		{
			stopService(new Intent(this, SocketService.class));
			startButton.setText("Start");
		}
		else
		{
			// prepare returns null when consent is already held. Outside VPN mode no consent is
			// asked for at all.
			Intent prepare = App.isVpnServiceEnabled() ? VpnService.prepare(this) : null;
			if (prepare != null)
				startActivityForResult(prepare, 0);
			else
				onActivityResult(0, RESULT_OK, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked. A cancelled or failed result leaves the service stopped
		// and the label unchanged.
		if (resultCode == RESULT_OK)
		{
			startService(new Intent(this, SocketService.class));
			startButton.setText("Stop");
		}
	}
}
