package android.widget;

import android.content.Context;

public class LinearGauge extends ProgressBar {

	public LinearGauge(Context context) {
		// Uses the platform horizontal progress bar style, so the gauge draws as a bar rather than
		// a spinner.
		super(context, null, android.R.attr.progressBarStyleHorizontal);
	}
}
