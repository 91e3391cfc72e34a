package com.mitemex.android.in.bibleis;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity and TabHost hand out a detached TabHost that keeps the
 * tabs in a list, so a tab screen's layout is never used. These replace them with shadows that
 * implement nothing, so the framework's own code runs: use {@code @Config(shadows = {RealTabs.Activity.class,
 * RealTabs.Host.class, RealTabs.Spec.class})}.
 */
public final class RealTabs {

	private RealTabs() {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
