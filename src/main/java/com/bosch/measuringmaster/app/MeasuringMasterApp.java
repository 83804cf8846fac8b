/*
 * Application subclass that owns the measurement, project, settings and Bluetooth managers,
 * creating each on first request and reusing it afterwards, and offers static helpers that reach
 * them from an Activity. Start-up in onCreate builds the measurement manager, which needs the
 * Bluetooth manager, which in turn reads the language from the settings manager, so all three
 * exist before onCreate finishes. It also keeps a static reference to itself and to the last
 * activity handed to setActivity, stores the selected project ID in default preferences, and
 * configures the shared image loader.
 */
package com.bosch.measuringmaster.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.bluetooth.IBTDeviceManager;
import com.bosch.measuringmaster.bluetooth.impl.BTDeviceManagerBLEImpl;
import com.bosch.measuringmaster.enums.AppLanguageNA;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.project.impl.ProjectManagerImpl;
import com.bosch.measuringmaster.settings.ISettingsManager;
import com.bosch.measuringmaster.settings.impl.SettingsManagerImpl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Locale;

public class MeasuringMasterApp extends Application {

	/**
	 * Assigned in onCreate; until then getMMApplication returns null and getMMAppContext,
	 * saveSelectedProjID and getSelectedprojID throw NullPointerException.
	 */
	private static MeasuringMasterApp mmApplication;
	private IMeasurementManager measurementMgr = null;
	private IProjectManager projectMgr = null;
	private ISettingsManager settingsMgr = null;
	private IBTDeviceManager btDeviceMgr = null;
	private static Activity mActivity;

	/**
	 * Returns null for a null activity or when its application is not this class; the static
	 * manager getters pass that null on to their caller.
	 */
	public static MeasuringMasterApp fromActivity(Activity act) {
		if (act != null) {
			return fromApplication(act.getApplication());
		}
		return null;
	}

	public static Application getMMApplication() {
		return mmApplication;
	}

	public static Context getMMAppContext() {
		return getMMApplication().getApplicationContext();
	}

	public static MeasuringMasterApp fromApplication(Application app) {
		if (app instanceof MeasuringMasterApp) {
			return (MeasuringMasterApp) app;
		}
		return null;
	}

	public static ISettingsManager getSettingsManager(Activity act) {
		MeasuringMasterApp app = fromActivity(act);
		if (app != null) {
			return app.getSettingsManager();
		}
		return null;
	}

	public static IMeasurementManager getMeasurementManager(Activity act) {
		MeasuringMasterApp app = fromActivity(act);
		if (app != null) {
			return app.getMeasurementManager();
		}
		return null;
	}


	public static Activity getActivity(){ return mActivity; }

	public void setActivity(Activity activity) {
		MeasuringMasterApp.mActivity = activity;
	}


	/**
	 * True when the package manager finds at least one activity for the intent among those
	 * declaring the default category; an empty list gives false.
	 */
	public static boolean isIntentAvailable(Context context, Intent Intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(Intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static IBTDeviceManager getBTDeviceManager(Activity act) {
		MeasuringMasterApp app = fromActivity(act);
		if (app != null) {
			return app.getBTDeviceManager();
		}
		return null;
	}

	public static IProjectManager getProjectManager(Activity act) {
		MeasuringMasterApp app = fromActivity(act);
		if (app != null) {
			return app.getProjectManager();
		}
		return null;
	}

	public static void saveSelectedProjID(String id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeasuringMasterApp.getMMAppContext());
		prefs.edit().putString("projectSelected", id).apply();
	}
	public static String getSelectedprojID() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeasuringMasterApp.getMMAppContext());
		return prefs.getString("projectSelected", null);
	}

	public static final boolean DEBUG = com.bosch.measuringmaster.BuildConfig.DEBUG;

	public IMeasurementManager getMeasurementManager() {
		if (measurementMgr == null) {
			measurementMgr = MeasurementManagerImpl.newInstance(getApplicationContext(), getBTDeviceManager());
		}
		return measurementMgr;
	}

	public IBTDeviceManager getBTDeviceManager() {
		if (btDeviceMgr == null) {
			// The Bluetooth manager gets a context whose resources follow the app's saved
			// language, so building it first builds the settings manager and changes the process
			// default locale.
			btDeviceMgr = BTDeviceManagerBLEImpl.newInstance(updateBaseContextLocale(getApplicationContext(), getSettingsManager().getAppSettings().getLanguageKey()));
		}
		return btDeviceMgr;
	}

	private Context updateBaseContextLocale(Context context, String languageKey) {
		Locale locale = AppLanguageNA.fromString(languageKey).getLocale();
		// Locale.setDefault affects the whole process, not just the returned context.
		Locale.setDefault(locale);

		// From API 24 a new configuration context is returned and the given one is left as is;
		// older versions update the given context's resources in place and return that same
		// context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return updateResourcesLocale(context, locale);
		}

		return updateResourcesLocaleLegacy(context, locale);
	}

	private Context updateResourcesLocale(Context context, Locale locale) {
		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration);
	}

	@SuppressWarnings("deprecation")
	private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}

	public IProjectManager getProjectManager() {
		if (projectMgr == null) {
			projectMgr = ProjectManagerImpl.newInstance(getApplicationContext());
		}
		return projectMgr;
	}

	public ISettingsManager getSettingsManager() {
		if (settingsMgr == null) {
			settingsMgr = SettingsManagerImpl.newInstance(getApplicationContext());
		}
		return settingsMgr;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Make sure manager gets created as early as possible
		getMeasurementManager();
		// Set only after the measurement manager is built, so code running during that creation
		// still sees getMMApplication return null.
		mmApplication = this;

		setUpImageLoader();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Returned unbuilt so callers can change single options before build(); the defaults show
	 * placeholder images while loading, for an empty URI and on failure, decode as RGB_565 (2
	 * bytes per pixel instead of 4) and cache in memory but not on disk.
	 */
	public DisplayImageOptions.Builder getDisplayImageOptionsBuilder() {
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_missing)
				.showImageOnLoading(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_missing)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(false);
	}

	/**
	 * ImageLoader is a process-wide singleton that must be initialised before any display call,
	 * hence the call from onCreate; it loads with three threads and limits images kept in the
	 * memory cache to 5000 by 5000 pixels.
	 */
	private void setUpImageLoader() {

		DisplayImageOptions defaultOptions = getDisplayImageOptionsBuilder().build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultOptions)
				.threadPoolSize(3)
				.memoryCacheExtraOptions(5000, 5000)
				.build();

		ImageLoader.getInstance().init(config);

	}
}
