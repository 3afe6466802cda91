/*
 * Builds the cast settings from a fixed receiver application id and the CastSettings default
 * media, sub and extra options. If no default media settings exist, it logs a null-argument error
 * and returns null.
 */
package com.valbeza.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import unnamed.CastExtraOptions;
import unnamed.CastLaunchSettings;
import unnamed.CastMediaSettings;
import unnamed.CastSessionProvider;
import unnamed.CastSettings;
import unnamed.CastSubOptions;
import unnamed.ErrorLog;

public final class CastOptionsProvider {
	public CastSettings getCastOptions(Context proc) {
		ArrayList arrayList = new ArrayList<>();
		CastLaunchSettings launchSettings = new CastLaunchSettings();
		ArrayList arrayList2 = new ArrayList<>();
		CastMediaSettings mediaSettings = CastSettings.defaultMediaSettings;
		if (mediaSettings != null) {
			CastSubOptions subOptions = CastSettings.defaultSubOptions;
			CastExtraOptions extraOptions = CastSettings.defaultExtraOptions;
			// A new pair of empty lists and a new CastLaunchSettings are created on each call, so
			// separate results never share them.
			return new CastSettings("CC1AD845", arrayList, false, launchSettings, true, mediaSettings, true, 0.05000000074505806, false, false, false, arrayList2, true, false, subOptions, extraOptions, false, false);
		}
		ErrorLog.nullArgument("use Optional.orNull() instead of Optional.or(null)");
		return null;
	}
	/**
	 * No extra session providers are supplied, and null is returned rather than an empty list.
	 */
	public List<CastSessionProvider> getAdditionalSessionProviders(Context context) {
		return null;
	}
}
