/*
 * A cancelable, untitled about dialog that fills the screen width, shows the app name with the
 * installed version, and sends its two buttons through one click handler that opens market links.
 */
package com.evdefen.rambooster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends Dialog implements View.OnClickListener {
	
	Button rateit;
	Button moreApps;

	public AboutDialog(Context context) {
		super(context);
		
		// Window features must be requested before setContentView adds content, or the platform
		// throws, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.about);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		rateit = (Button) findViewById(R.id.rateit);
		rateit.setOnClickListener(this);
		moreApps = (Button) findViewById(R.id.moreApps);
		moreApps.setOnClickListener(this);
		
        // If the package lookup fails, the version label keeps whatever text the layout gives it;
        // for versionName "2.0" the label reads the app name followed by " v2.0".
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            TextView abtTextlow = (TextView) findViewById(R.id.abtTextlow);
            abtTextlow.setText(context.getString(R.string.app_name) + " v" + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference against the two stored fields; clicks from any other
		// view do nothing.
		if (v == rateit) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets startActivity succeed even when the dialog's context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
        	getContext().startActivity(intent);
        } else if (v == moreApps) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://search?q=pub:SampleDeveloper"));
        	getContext().startActivity(intent);
		}
	}

}
