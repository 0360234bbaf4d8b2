/*
 * Stand-in for the immersive SteamVR view. On the headset this activity runs a native VR renderer
 * in the ":steamvr" process, which cannot be had here; this stand-in only opens in that process
 * and shows that the link is running.
 */
package se.velberel.vr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public final class SteamVrActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView message = new TextView(this);
    message.setBackgroundColor(0xFF0D1017);
    message.setTextColor(0xFFE8EDF5);
    message.setTextSize(20);
    message.setGravity(Gravity.CENTER);
    message.setText("SteamVR-länken körs.\n\nAvsluta från AChat VR-panelen.");
    setContentView(message);
  }
}
