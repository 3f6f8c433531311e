package com.renlevel.android.util;

import android.content.Context;

public class DisplayUtils {

	/**
	 * Pixels for the given dp at the display's density.
	 */
	public static int getDpiSpecificValue(Context context, int dp) {
		// Adding 0.5 rounds to the nearest pixel. 10 dp at density 1.5 gives 15 px; 3 dp at 1.5
		// gives 4.5 + 0.5, which is 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
