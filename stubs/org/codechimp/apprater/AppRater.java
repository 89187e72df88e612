// Stand-in for the AppRater rating-prompt library: holds the context the engine hands it and never
// prompts.
package org.codechimp.apprater;

import android.content.Context;

public class AppRater {
	public static Context context;
}
