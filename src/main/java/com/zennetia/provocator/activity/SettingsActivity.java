/*
 * Configuration screen for the home-screen widget. It is launched with a widget ID and shows
 * toggles for the Wi-Fi, battery and signal indicators, the seconds hand, background, weather
 * units and language. Each change is written to preferences through DataController, then every
 * WidgetProvider instance is redrawn. The paid layout is shown for the full version or a trial,
 * and the free layout otherwise. In-app billing starts in onCreate, and its asynchronous inventory
 * callbacks can later swap the layout. Every layout swap is followed by init(), which rebinds the
 * click listeners and reads each toggle's state from preferences again.
 */
package com.zennetia.provocator.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zennetia.provocator.App;
import com.zennetia.provocator.R;
import com.zennetia.provocator.service.WidgetProvider;
import com.zennetia.provocator.util.DataController;
import com.zennetia.provocator.util.IabHelper;
import com.zennetia.provocator.util.IabResult;
import com.zennetia.provocator.util.Inventory;
import com.zennetia.provocator.util.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A single click handler serves every button; onClick and changeButtonState dispatch on the view
 * ID, or on the tag for language and background buttons.
 */
public final class SettingsActivity extends ActionBarActivity implements View.OnClickListener {
	
    private static final String BASE64_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Paired by index with BUTTONS_LANGUAGE_VALUES, so both arrays must keep the same length and
	 * order.
	 */
	private static final int [] BUTTONS_LANGUAGE_IDS = new int [] {
		R.id.btn_lang_en, R.id.btn_lang_de, R.id.btn_lang_es, R.id.btn_lang_fr, R.id.btn_lang_it
	};

	private static final Locale [] BUTTONS_LANGUAGE_VALUES = new Locale [] {
        new Locale("en"), new Locale("de"), new Locale("es"), new Locale("fr"), new Locale("it")
	};

	/**
	 * Paired by index with BUTTONS_BACKGROUND_VALUES; entry i of one must match entry i of the
	 * other.
	 */
	private static final int [] BUTTONS_BACKGROUND_IDS = new int [] {
		R.id.btn_bg_metal, R.id.btn_bg_wood1, R.id.btn_bg_wood2, R.id.btn_bg_leather
	};

	private static final String [] BUTTONS_BACKGROUND_VALUES = new String [] {
		DataController.BG_METAL, DataController.BG_WOOD1, DataController.BG_WOOD2, DataController.BG_GRILL
	};

    // Purchases
	private IabHelper iabHelper;
    /**
     * Filled by init() from whichever layout is current. changeButtonState uses it to find the
     * previously active button and switch it off.
     */
    private HashMap<Locale, ImageView> buttonsLanguage = new HashMap<Locale, ImageView>();
	private HashMap<String, ImageView> buttonsBackground = new HashMap<String, ImageView>();
	private SharedPreferences preferences;

	/**
	 * Stays invalid unless the launching intent carries EXTRA_APPWIDGET_ID.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String curBackground;
	/**
	 * A local copy that changeButtonState flips and then writes back, rather than reading the
	 * preference again.
	 */
	private boolean isOnCelcium;
	private AppWidgetManager appWidgetManager;
	private Locale curLocale;
    /**
     * Becomes false only when the first billing setup fails. onClick then retries setup before a
     * purchase.
     */
    private boolean isOnInapp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only schedules the close, so the rest of onCreate still runs with the
			// invalid ID.
			finish();
		}

		// These cached values must be loaded before init(), which calls equals on curBackground
		// and curLocale.
		this.preferences = DataController.getPreferences(this);
		this.curBackground = DataController.getBackground(preferences);
		this.isOnCelcium = DataController.isWeatherUnitsOnCelsium(preferences);
		this.curLocale = DataController.getLocale(preferences);
		this.appWidgetManager = AppWidgetManager.getInstance(this);

        if (DataController.isOnFullOrTrial(this))
		{
			setContentView(R.layout.act_settings_paid);
		}
		else
		{
			setContentView(R.layout.act_settings_free);
		}
		init();

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		// The result is set to OK before the user touches anything, so leaving by Back or OK keeps
		// the widget the host just placed.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);

		// Init IAB helper
		iabHelper = new IabHelper(this, BASE64_KEY);
		// Setup finishes asynchronously. On failure the buy button retries setup later; on success
		// the owned purchases are checked, which may swap the layout.
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
                    isOnInapp = false;
				} else {
					checkPurchasedItems();
				}
			}
		});
	}

	protected void showPurchaseFailed() {
		Toast.makeText(this, "Purchase failed", Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles the result of launchPurchaseFlow. A failure shows a toast on the UI thread. A
	 * successful purchase of the full SKU stores the full-version flag, redraws the widgets, then
	 * re-queries the inventory so queryInventoryFinishedListener can switch to the paid layout.
	 * Any other SKU is ignored.
	 */
	private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPurchaseFailed();
					}			
				});
			} else {
				if (getString(R.string.app_paytoken_full).equals(info.getSku()))
				{
					DataController.initFullVersion(SettingsActivity.this);
					updateWidgets(false);

					refreshInventory();
				}
			}
		}
	};
	
	/**
	 * Used by refreshInventory. A failed query always shows the free layout, even during a trial.
	 * An owned full SKU stores the flag if it is missing and shows the paid layout. With no
	 * purchase the free layout is shown unless a trial is running, and unlike checkPurchasedItems
	 * any stored full-version flag is left in place.
	 */
	private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure())
			{
				initDemoVersion();
			}
			else
			{
				String itemSku = getString(R.string.app_paytoken_full);
				Purchase itemPurchase = inventory.getPurchase(itemSku);
				if (itemPurchase != null) {
					if (!DataController.isOnFullVersion(SettingsActivity.this))
					{
						DataController.initFullVersion(getBaseContext());
					}
					initFullVersion();
				}
				else
				{
                    if (!DataController.isOnTrial(SettingsActivity.this))
                    {
                        initDemoVersion();
                    }
				}
			}
		}
	};
	
	/**
	 * Queries only the full-version SKU, with item details, right after setup. If it is owned:
	 * store the flag, redraw the widgets and show the paid layout. If it is not owned: clear a
	 * stored full-version flag, then show the free layout unless a trial is running. If the query
	 * fails: the flag is untouched and the free layout is shown unless a trial is running.
	 */
	protected void checkPurchasedItems()
	{
		// Check purchased items
		List<String> itemsSkus = Arrays.asList(new String[] { getString(R.string.app_paytoken_full) });
		iabHelper.queryInventoryAsync(true, itemsSkus, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (!result.isFailure()) {
					String itemSku = getString(R.string.app_paytoken_full);
					if (inv.hasPurchase(itemSku))
					{
						DataController.initFullVersion(SettingsActivity.this);
						updateWidgets(false);
						initFullVersion();
					}
					else
					{
						if (DataController.isOnFullVersion(SettingsActivity.this))
						{
							DataController.clearFullVersion(SettingsActivity.this);
						}

                        if (!DataController.isOnTrial(SettingsActivity.this))
						{
							initDemoVersion();
						}
					}
				}
				else
				{
					if (!DataController.isOnTrial(SettingsActivity.this))
					{
						initDemoVersion();
					}
				}
			}
		});
	}

	protected void refreshInventory()
	{
		iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
	}
	
	/**
	 * Binds listeners and toggle images for the current content view, so it must run after every
	 * setContentView. The trial, buy, language and background buttons may be absent from a layout,
	 * and findViewById then returns null. initToggle and updateButtonOnState ignore null, and the
	 * loops skip such buttons.
	 */
	protected void init()
	{
		View btnOk = findViewById(R.id.btn_ok);
		initToggle(btnOk);

		ImageView btnWiFi = (ImageView) findViewById(R.id.btn_wifi);
		initToggle(btnWiFi);

		ImageView btnBattery = (ImageView) findViewById(R.id.btn_battery);
		initToggle(btnBattery);

		ImageView btnSignal = (ImageView) findViewById(R.id.btn_signal);
		initToggle(btnSignal);

		ImageView btnBackground = (ImageView) findViewById(R.id.btn_background);
		initToggle(btnBackground);
		// Shows on only for the metal background; the wood and other backgrounds show this toggle
		// as off.
		updateButtonOnState(btnBackground, DataController.BG_METAL.equals(curBackground));

		ImageView btnSecondsHand = (ImageView) findViewById(R.id.btn_secondshand);
		initToggle(btnSecondsHand);
		boolean isSecondsHandEnabled = DataController.isSecondsHandEnabled(preferences);
		updateButtonOnState(btnSecondsHand, isSecondsHandEnabled);

		ImageView btnTrial = (ImageView) findViewById(R.id.btn_trial);
		if (btnTrial != null)
		{
			initToggle(btnTrial);
			boolean isOnTrial = DataController.isOnTrial(this);
			updateButtonOnState(btnTrial, isOnTrial);
			// An active trial cannot be requested again, so its toggle is disabled.
			if (isOnTrial)
			{
				btnTrial.setEnabled(false);
			}
		}

        ImageView btnBuy = (ImageView) findViewById(R.id.btn_buy);
        if (btnBuy != null)
        {
            // Buying is an action rather than a setting, so this button always shows the off
            // image.
            updateButtonOnState(btnBuy, false);
            btnBuy.setOnClickListener(this);
        }

		// The tag stores the value each button stands for, which lets the default branch of
		// changeButtonState tell language and background buttons apart.
		for (int i = 0, count = BUTTONS_LANGUAGE_IDS.length; i < count; ++i)
		{
			ImageView btnLang = (ImageView) findViewById(BUTTONS_LANGUAGE_IDS[i]);
			if (btnLang != null)
			{
				initToggle(btnLang);
				Locale locale = BUTTONS_LANGUAGE_VALUES[i];
				btnLang.setTag(locale);
				updateButtonOnState(btnLang, curLocale.equals(locale));
				buttonsLanguage.put(locale, btnLang);
			}
		}

		for (int i = 0, count = BUTTONS_BACKGROUND_IDS.length; i < count; ++i)
		{
			ImageView btnBg = (ImageView) findViewById(BUTTONS_BACKGROUND_IDS[i]);
			if (btnBg != null)
			{
				initToggle(btnBg);
				String bg = BUTTONS_BACKGROUND_VALUES[i];
				btnBg.setTag(bg);
				updateButtonOnState(btnBg, curBackground.equals(bg));
				buttonsBackground.put(bg, btnBg);
			}
		}

		ImageView btnWeatherUnits = (ImageView) findViewById(R.id.btn_units);
		initToggle(btnWeatherUnits);

		updateButtonOnState(btnWeatherUnits, isOnCelcium);
		updateButtonOnState(btnWiFi, DataController.isWifiVisible(preferences));
		updateButtonOnState(btnBattery, DataController.isBatteryVisible(preferences));
		updateButtonOnState(btnSignal, DataController.isSignalVisible(preferences));

		// When the paid preferences are empty, a restore from backup is requested. A result of 0
		// re-runs init() on the UI thread so the toggles show the restored values. Anything thrown
		// by requestRestore is swallowed and the screen keeps its current state.
		if (DataController.isPaidPrefsEmpty(this))
		{
			BackupManager backupManager = new BackupManager(this);
			try {
				backupManager.requestRestore(new RestoreObserver() {
					@Override
					public void restoreFinished(int error)
					{
						if (error == 0)
						{
							// Update layout
							SettingsActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									init();
								}
							});
						}
					}
				});
			}
			catch (Throwable th) {
			}
		}
	}

	/**
	 * Swaps to the paid layout, rebinds it, and redraws the widgets with flippers updated.
	 */
	protected void initFullVersion()
	{
		setContentView(R.layout.act_settings_paid);
		init();
		updateWidgets(true);
    }

	/**
	 * Swaps to the free layout and redraws the widgets without updating flippers.
	 */
	protected void initDemoVersion()
	{
		setContentView(R.layout.act_settings_free);
		init();
		updateWidgets(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Reached only when the billing helper did not consume this result, for example when
			// the request code is not the purchase flow's.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (iabHelper != null) {
			// Releases the billing helper; setup may have failed, but the helper object exists
			// whenever onCreate reached this far.
			iabHelper.dispose();
		}
	}

	/**
	 * Redraws with flippers before leaving; the OK result was already set in onCreate.
	 */
	@Override
	public void onBackPressed() {
		updateWidgets(true);
		super.onBackPressed();
	}

	protected void initToggle(View toggle)
	{
		if (toggle != null)
		{
			toggle.setOnClickListener(this);
		}
	}

	protected void updateButtonOnState(ImageView button, boolean isOn)
	{
		if (button != null)
		{
			if (isOn)
			{
				button.setImageResource(R.drawable.toggle_on);
			}
			else
			{
				button.setImageResource(R.drawable.toggle_off);
			}
		}
	}
	
	/**
	 * Starts the purchase of the full-version SKU with request code 10001 and an empty payload.
	 * The result comes back through onActivityResult into onIabPurchaseFinishedListener. If the
	 * launch throws IllegalArgumentException, flagEndAsync is called again and the user is asked
	 * to retry.
	 */
	protected void onBuyRequested()
	{
		iabHelper.flagEndAsync();
		try
		{
			iabHelper.launchPurchaseFlow(
				SettingsActivity.this,
				getString(R.string.app_paytoken_full),
				10001,
				onIabPurchaseFinishedListener,
				"");
		}
		catch (IllegalArgumentException exc)
		{
			iabHelper.flagEndAsync();
			Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Stores the trial in preferences before swapping layouts, so isOnFullOrTrial already holds
	 * when the paid layout is chosen.
	 */
	protected void onTrialRequested()
	{
		DataController.initTrial(this);
		initFullVersion();
	}

    protected void showTrialExpiredDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment prevDialog = fm.findFragmentByTag("trial_dialog");
        FragmentTransaction ft = fm.beginTransaction();
        // Removing an earlier dialog in the same transaction means repeated taps leave only one
        // trial dialog showing.
        if (prevDialog != null)
        {
            ft.remove(prevDialog);
        }

        TrialExpiredDialogFragment dialog = new TrialExpiredDialogFragment();
        dialog.show(ft, "trial_dialog");
    }

	/**
	 * Toggles one setting, writes it to preferences, paints v with the final isOn value and
	 * redraws the widgets. The trial and buy cases return early and skip that final painting and
	 * redraw.
	 */
	protected void changeButtonState(ImageView v)
	{
		int id = v.getId();
		boolean isOn = true;

		switch (id) {
			// A trial can be set up only once. Once isTrialSetuped is true, a tap only shows the
			// expired-trial dialog.
			case R.id.btn_trial:
				if (DataController.isTrialSetuped(this)) {
                    // Show dialog
                    showTrialExpiredDialog();
				}
				else
				{
					isOn = true;
					updateButtonOnState(v, isOn);
                    v.setEnabled(false);
					onTrialRequested();
				}
				return;
            case R.id.btn_buy:
                onBuyRequested();
                return;
			case R.id.btn_secondshand:
				// The new value is the inverse of the stored one. An enabled seconds hand needs
				// repeating widget updates from an alarm, and disabling it cancels them.
				isOn = !DataController.isSecondsHandEnabled(preferences);
				DataController.setSecondsHandEnabled(preferences, isOn);
				updateButtonOnState(v, isOn);
				if (isOn)
				{
					WidgetProvider.startRepeatingUpdate(this, (AlarmManager)getSystemService(Context.ALARM_SERVICE));
				}
				else
				{
					WidgetProvider.stopRepeatingUpdate(this);
				}
				break;
			case R.id.btn_background:
				// The plain background toggle only switches between none and metal. For example,
				// with wood1 active a tap stores BG_NONE and shows off, and the next tap stores
				// metal.
				if (curBackground.equals(DataController.BG_NONE))
				{
					isOn = true;
					DataController.setBackground(preferences, DataController.BG_METAL);
					curBackground = DataController.BG_METAL;
				}
				else
				{
					isOn = false;
					DataController.setBackground(preferences, DataController.BG_NONE);
					curBackground = DataController.BG_NONE;
				}
				break;
			case R.id.btn_units:
				this.isOnCelcium = !isOnCelcium;
				isOn = isOnCelcium;
				DataController.setWeatherUnitsOnCelsium(preferences, isOn);
				break;
			case R.id.btn_wifi:
				isOn = !DataController.isWifiVisible(preferences);
				DataController.setWifiVisible(preferences, isOn);
				break;
			case R.id.btn_battery:
				isOn = !DataController.isBatteryVisible(preferences);
				DataController.setBatteryVisible(preferences, isOn);
				break;
			case R.id.btn_signal:
				isOn = !DataController.isSignalVisible(preferences);
				DataController.setSignalVisible(preferences, isOn);
				break;
			// Example: with wood1 active, tapping metal turns the wood1 button off, turns metal on
			// and stores metal. Tapping metal again stores BG_NONE and shows metal off. Tapping
			// the already active language changes nothing.
			default: // Language or background button
				Object tag = v.getTag();
				if (buttonsBackground.containsKey(tag))
				{
					String newBackground = tag.toString();

					if (curBackground.equals(newBackground))
					{
						newBackground = DataController.BG_NONE;
						curBackground = newBackground;
						isOn = false;
					}
					else
					{
						// With no background active there is no old button to switch off.
						if (!DataController.BG_NONE.equals(curBackground))
						{
							ImageView oldActiveButton = buttonsBackground.get(curBackground);
							updateButtonOnState(oldActiveButton, false);
						}
						isOn = true;
						curBackground = newBackground;
					}

					DataController.setBackground(preferences, newBackground);
				}
				else if (buttonsLanguage.containsKey(tag))
				{
					Locale locale = (Locale)tag;
					if (!curLocale.equals(locale))
					{
						// If the current locale has no button in this layout, get returns null and
						// updateButtonOnState ignores it.
						ImageView oldActiveButton = buttonsLanguage.get(curLocale);
						updateButtonOnState(oldActiveButton, false);
						curLocale = locale;
						DataController.setLocale(preferences, locale);
						// Mirrors App.onCreate. The resource configuration is changed before the
						// layout is inflated again, so the new views load strings in the chosen
						// language; init() then rebinds them.
						Resources resources = getResources();
						Configuration config = resources.getConfiguration();
						config.locale = locale;
						resources.updateConfiguration(config, resources.getDisplayMetrics());
						if (!DataController.isOnFullOrTrial(this))
						{
							setContentView(R.layout.act_settings_free);
						}
						else
						{
							setContentView(R.layout.act_settings_paid);
						}
						init();
					}
				}

				break;
		}

		// For a language change, v belongs to the layout just replaced, so this only repaints the
		// old view.
		if (isOn)
		{
			v.setImageResource(R.drawable.toggle_on);
		}
		else
		{
			v.setImageResource(R.drawable.toggle_off);
		}

		updateWidgets(false);
	}

	/**
	 * Redraws every WidgetProvider instance, not only appWidgetId, then schedules a single
	 * ACTION_START_BLINK broadcast one second later. AlarmManager.RTC does not wake a sleeping
	 * device, so the broadcast may be delivered late.
	 */
	protected void updateWidgets(boolean updateFlippers)
	{
		ComponentName thisWidget = new ComponentName(SettingsActivity.this, WidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			WidgetProvider.updateWidget(appWidgetManager, SettingsActivity.this, widgetId, updateFlippers);
		}

		// Schedule blink animation
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(WidgetProvider.ACTION_START_BLINK);
		PendingIntent pintent = PendingIntent.getBroadcast(this,
				App.ID_ALARM_BLINK, intent, PendingIntent.FLAG_ONE_SHOT);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pintent);
	}

	/**
	 * OK confirms the widget ID, redraws with flippers and closes. The buy button purchases
	 * directly while billing is available. If the first setup failed and the helper is still not
	 * set up, setup is run again: success starts the purchase, and failure shows a toast on the UI
	 * thread. Every other ImageView is a toggle.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				updateWidgets(true);
				finish();
				break;
            case R.id.btn_buy:
                if (isOnInapp)
                {
                    onBuyRequested();
                }
                else if (!iabHelper.isSetuped())
                {
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if (result.isFailure())
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                SettingsActivity.this.getBaseContext(),
                                                R.string.toast_inapp_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            else
                            {
                                onBuyRequested();
                            }
                        }
                    });
                }
                else
                {
                    onBuyRequested();
                }
                break;
			default:
				if (v instanceof ImageView)
				{
					changeButtonState((ImageView) v);
				}
	            break;
		}
	}

    /**
     * Must stay a public static class with a no-argument constructor, so the fragment manager can
     * recreate it after a configuration change. Its OK button has no action of its own; the dialog
     * simply closes.
     */
    public static final class TrialExpiredDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dlg_trial_expired)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            return builder.create();
        }
    }
}
