/*
 * Shows a splash screen, waits one second, then fetches a bootstrap JSON feed in the background
 * and decides where the user goes next. A Handler message starts the fetch, and the completion
 * callback stores the parsed model on the application. It then opens an in-app browser, shows an
 * upgrade prompt or opens the main menu with the feed's initial screen URL. The dontLaunchMainMenu
 * flag and the Handler's pending message are shared state: back presses and onStop cancel a
 * pending launch, and onResume schedules it again. A version change since the last run can force
 * logout and reset push registration before the main menu opens.
 */
package com.zenvevex.espnfantasylm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.solrotix.espnfantasylm.R;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.google.android.gcm.GCMRegistrar;
import com.zenvevex.android.commons.async.GoAsyncError;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTask;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;
import com.zenvevex.android.commons.util.GoLog;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;
import com.zenvevex.espnfantasylm.model.BootStrapModel;
import com.zenvevex.espnfantasylm.model.EspnModel;
import com.zenvevex.espnfantasylm.model.UiScreenModel;
import com.zenvevex.espnfantasylm.util.FantasyTracking;
import com.zenvevex.espnfantasylm.util.Network;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SplashActivity extends EspnBaseActivity
{
	/**
	 * Kept as fields so the dialog button callbacks can still launch the main menu after
	 * onGoAsyncTaskCompleted has returned.
	 */
	private BootStrapModel	mBootstrapModel;
	private UiScreenModel	mInitialScreenModel;
	/**
	 * True after cancelMainMenuLaunch; while it is set, a completed bootstrap result is ignored,
	 * and onResume clears it and schedules a fresh bootstrap.
	 */
	private boolean			dontLaunchMainMenu	= false;
	/**
	 * Set when the post-season page is opened in the browser, so that coming back to this screen
	 * closes it instead of continuing.
	 */
	private boolean			forceUpgrade		= false;
	private String			bootStrapUrl, purchaseRegUrl;
	
	/**
	 * Any message runs the bootstrap; only what = 1 is sent, which is also the value
	 * cancelMainMenuLaunch removes.
	 */
	private Handler			mBootStrapHandler	= new Handler()
													{
														public void handleMessage(Message msg)
														{
															executeBootstrap();
														}
													};
	private GoAsyncTask.GoAsyncTaskListener	taskListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		taskListener = this;

		Log.i(TAG, "bootstrap URL = " + getString(R.string.bootstrap_url));
		// QA builds read the QA bootstrap and purchase URLs; every other build reads the
		// production ones.
		if (isQA())
		{
			bootStrapUrl = getString(R.string.bootstrap_url_qa);
		}
		else
		{
			bootStrapUrl = getString(R.string.bootstrap_url);
		}

		if (isQA())
		{
			purchaseRegUrl = getString(R.string.purchase_url_qa);
		}
		else
		{
			purchaseRegUrl = getString(R.string.purchase_url);
		}

		// Stays false when the launch intent or its extras are missing, so the launch is tracked
		// as an ordinary start.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				fromNotification = extras.getBoolean("fromNotification", false);
			}
		}		
		
		FantasyTracking.trackLaunch(this.getApplicationContext(), fromNotification);
		
		Fabric.with(this, new Crashlytics());
		
		// The crash reports are tagged with the user's SWID only when one is stored.
		if (EspnUserManager.getInstance(SplashActivity.this.getApplicationContext()).getEspnCredentialSwid() != null)
		{
			Crashlytics.setUserIdentifier(EspnUserManager.getInstance(SplashActivity.this.getApplicationContext()).getEspnCredentialSwid());
		}
		
		setContentView(R.layout.splash);

		// The one-second delay keeps the splash visible, and the pending message can still be
		// removed if the user leaves first.
		mBootStrapHandler.sendEmptyMessageDelayed(1, 1000);
	}

	private void executeBootstrap()
	{
		// Cookies are set before every bootstrap request, including retries from onRetryUrl.
		ESPNFantasyLMApplication.setCookies(getApplicationContext());
		GoAsyncTaskManager.executeTask(R.id.BootstrapTask, this, bootStrapUrl);
	}

	@Override
	public GoAsyncResult onGoAsyncTaskDoInBackground(int taskId, String... params)
	{
		EspnModel model = null;
		JSONObject jObject = null;
		// The task id picks the request; any other id returns null.
		if (taskId == R.id.PurchaseRegistrationTask)
		{

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "purchase"));
			nameValuePairs.add(new BasicNameValuePair("appName", "flf"));

			if (isQA())
			{
				nameValuePairs.add(new BasicNameValuePair("productId", "20"));
			}
			else
			{
				nameValuePairs.add(new BasicNameValuePair("productId", "10"));
			}
			nameValuePairs.add(new BasicNameValuePair("swid", ESPNFantasyLMApplication.DEVICE_ID));
			Network.JSONResponseHandler handler = new Network.JSONResponseHandler();
			try
			{
				// On IOException jObject stays null and an EspnModel is still built from it, so
				// this branch never returns null.
				Network.doPost(params[0], nameValuePairs, handler);
				jObject = handler.getJsonObject();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			model = new EspnModel(jObject);

		}
		else if (taskId == R.id.BootstrapTask)
		{
			jObject = Network.getJSONFromUrl(params[0], getApplicationContext());
			// The model built here is the one onGoAsyncTaskCompleted casts back to BootStrapModel.
			model = new BootStrapModel(jObject, getApplication());
		}
		return model;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning from the post-season browser page ends the splash rather than showing it
		// again.
		if (forceUpgrade)
		{
			forceUpgrade = false;
			SplashActivity.this.finish();
		}
		
		// Restarts a bootstrap that was cancelled by a back press or onStop, again after one
		// second.
		if (this.dontLaunchMainMenu)
		{
			this.dontLaunchMainMenu = false;
			mBootStrapHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	public void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result)
	{
		// Results that arrive after a cancellation are dropped, so the main menu cannot open over
		// a screen the user left.
		if (taskId == R.id.BootstrapTask && dontLaunchMainMenu == false)
		{
			GoLog.i(TAG, "onNetworkTaskCompleted : taskId = " + taskId + " : hasError = " + result.hasError());

			if (result != null)
			{
				BootStrapModel bootstrapModel = (BootStrapModel) result;
				
				((ESPNFantasyLMApplication) getApplication()).setBootStrapModel(bootstrapModel);

				UiScreenModel initialScreenModel = bootstrapModel.getInitialUiScreen();
				// With no initial screen in the feed, nothing further happens and the splash stays
				// on screen.
				if (initialScreenModel != null)
				{
					mBootstrapModel = bootstrapModel;
					mInitialScreenModel = initialScreenModel;

					// A newer version with an upgrade message is available: prompt for the upgrade
					if (compareVersions(mBootstrapModel.getLatestVersionAvailableFromFeed(), ESPNFantasyLMApplication.APP_VERSION_NAME) > 0
							&& mBootstrapModel.hasAppUpgradeMessage())
					{
						//This is going to need to show the URL from the feed in the browser, as long as it's the special "PostSeason" bootstrap type
						if (mInitialScreenModel.getType().equalsIgnoreCase("post-season"))
						{
							// The feed URL of the post-season screen opens in the browser activity
							// instead of the main menu.
							String url = mInitialScreenModel.getFeedUrl();
							this.forceUpgrade = true;
							Intent intent = new Intent(getBaseContext(), MiniBrowserActivity.class);		
							intent.putExtra("url", url);
							startActivity(intent);
						}
						else
						{
							// The first showDialog call for this id builds the dialog in
							// onCreateDialog; its buttons decide what happens next.
							showDialog(R.id.DIALOG_APP_UPGRADE);	
						}
					}
					else
					{
						// Make sure the user is logged in 
						boolean forceLogout = false;
						EspnUserManager userManager = EspnUserManager.getInstance(this.getApplicationContext());
						// Runs only when the stored version differs from the running one;
						// setCurrentVersion below stops it repeating on later launches.
						if (!ESPNFantasyLMApplication.appUpdatedToCurrentVersion(ESPNFantasyLMApplication.APP_VERSION_NAME, getApplicationContext()))
						{
							// Only force logout if they don't have an SWID
							if (userManager.getEspnCredentialSwid() == null)
							{
								// A user with a stored SWID keeps their session across the version
								// change.
								forceLogout = true;
							}
							
							ESPNFantasyLMApplication.setCurrentVersion(ESPNFantasyLMApplication.APP_VERSION_NAME, getApplicationContext());
							
							//If we have upgraded to a new version, we need to register push notifications again. 
							GCMRegistrar.setRegisteredOnServer(getApplication(), false);
						}
						
						// Push registration follows the feed's insider flag: it subscribes when
						// active but unregistered and unsubscribes when inactive but registered.
						if (bootstrapModel.isInsiderActive() && !GCMRegistrar.isRegisteredOnServer(getApplication()))
						{
							//Register push notifications
							((ESPNFantasyLMApplication) getApplication()).subscribeToPushAlerts(this.mContext, bootstrapModel.isInsiderActive(), userManager.getEspnCredentialSwid());

						}
						else if (!bootstrapModel.isInsiderActive() && GCMRegistrar.isRegisteredOnServer(getApplication()))
						{
							//Unregister push notifications
							((ESPNFantasyLMApplication) getApplication()).unsubscribeToPushAlerts(userManager.getEspnCredentialSwid());

						}
						launchMainMenu(mBootstrapModel, mInitialScreenModel, forceLogout);
					}
				}
			}
		}
		
	}

	/** Compares dotted versions number by number, so "1.10" is newer than "1.9". */
	private static int compareVersions(String version, String other)
	{
		// Example: "1.10" against "1.9" splits to [1,10] and [1,9]; the first parts match, then 10
		// > 9 returns 1. A missing part counts as 0, so "1.2" equals "1.2.0".
		String[] a = version.split("\\."), b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			// Non-digits are stripped and "0" is prefixed, so a part such as "beta" reads as 0; a
			// part with more than 18 digits makes parseLong throw.
			long x = i < a.length ? Long.parseLong("0" + a[i].replaceAll("\\D", "")) : 0;
			long y = i < b.length ? Long.parseLong("0" + b[i].replaceAll("\\D", "")) : 0;
			if (x != y)
			{
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private void launchMainMenu(BootStrapModel bootstrapModel, UiScreenModel initialScreenModel)
	{
		// Used by the dialog paths, which never force a logout.
		launchMainMenu(bootstrapModel, initialScreenModel, false);
	}
	
	private void launchMainMenu(BootStrapModel bootstrapModel, UiScreenModel initialScreenModel, boolean forceLogout)
	{
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainMenuActivity.class);
		// CLEAR_TOP removes activities above an existing main menu, and finish() keeps the splash
		// off the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", initialScreenModel.getFeedUrl());
		intent.putExtra("forceLogout", forceLogout);
		intent.putExtra("bottomLineFeed", bootstrapModel.getBottomLineFeed());
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onGoAsyncTaskError(int taskId, GoAsyncError error)
	{
		// Any task failure stores the error and shows the error dialog, whose retry reaches
		// onRetryUrl.
		setErrorModel(error);
		showDialog(R.id.DIALOG_ERROR);
	}

	@Override
	protected void onRetryUrl(String url)
	{
		// The passed URL is ignored; a retry always fetches bootStrapUrl again.
		executeBootstrap();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back cancels the pending launch before the default key handling runs.
			cancelMainMenuLaunch();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop()
	{
		cancelMainMenuLaunch();
		super.onStop();
	}

	private void cancelMainMenuLaunch()
	{
		// All three steps are needed: cancelling the task, blocking late results and removing a
		// bootstrap that has not started yet.
		GoAsyncTaskManager.cancelTask(R.id.BootstrapTask);
		dontLaunchMainMenu = true;
		mBootStrapHandler.removeMessages(1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A dialog is built only when an upgrade message exists; otherwise, once a bootstrap model
		// is stored, the main menu opens directly and no dialog is returned.
		if (id == R.id.DIALOG_APP_UPGRADE)
		{
			// With no upgrade message, the main menu is launched directly and no dialog is built
			// here; a dialog restored before the bootstrap has loaded again is not built either.
			if (mBootstrapModel != null && mBootstrapModel.hasAppUpgradeMessage())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(mBootstrapModel.getAppUpgradeMessage().getTitle());
				builder.setCancelable(false);
				builder.setMessage(mBootstrapModel.getAppUpgradeMessage().getMessage());
				builder.setPositiveButton("Update", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						try
						{
							final String appPkgName = ESPNFantasyLMApplication.PACKAGE_NAME;
							// The market URI opens the store page for this package; if no activity
							// can handle it, the catch shows the exception dialog.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkgName));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							SplashActivity.this.finish();
						}
						catch (Exception e)
						{
							showDialog(R.id.DIALOG_APP_UPGRADE_EXCEPTION);
						}
					}
				});
				builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Declining the upgrade continues into the main menu with the stored
						// bootstrap data.
						launchMainMenu(mBootstrapModel, mInitialScreenModel);
					}
				});
				return builder.create();
			}
			else if (mBootstrapModel != null)
			{
				launchMainMenu(mBootstrapModel, mInitialScreenModel);
			}
		}
		else if (id == R.id.DIALOG_APP_UPGRADE_EXCEPTION)
		{
			// Uses the same guard as the upgrade dialog, so it is built only while an upgrade
			// message exists.
			if (mBootstrapModel != null && mBootstrapModel.hasAppUpgradeMessage())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Error launching marketplace");
				builder.setCancelable(false);
				builder.setMessage("Unable to access marketplace. You will need to manually download the latest app update.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						launchMainMenu(mBootstrapModel, mInitialScreenModel);
					}
				});
				return builder.create();
			}
			else if (mBootstrapModel != null)
			{
				launchMainMenu(mBootstrapModel, mInitialScreenModel);
			}
		}
		// Every id not handled above, and every case where no dialog was built, goes to the
		// superclass.
		return super.onCreateDialog(id);
	}


}
