/*
 * Hosts the app's main screen: a two-tab host whose Browse and Manage tabs each run a full
 * activity through a LocalActivityManager, plus a toolbar menu, a banner and an interstitial ad.
 * onCreate builds the tabs, asks for storage and camera permissions, then asks the Google consent
 * SDK for the user's ad-consent status. That answer, or the later choice made in the consent form,
 * sets Config.showPersonalizedAds, and only then do prepareAdmobBanner and prepareinterstitial
 * request ads, so the flag must be set before those calls. The lifecycle callbacks forward resume,
 * pause and destroy to the tab activities and the banner. The backup menu item runs a SyncTask for
 * backup or restore, and a fully granted PERMISSION_ALL request restarts the whole process.
 */
package com.brararix.smartnotepad;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.brararix.smartnotepad.common.SyncTask;
import com.brararix.smartnotepad.configs.Config;
import com.brararix.smartnotepad.voice.phonerecorder.MainActivityVoice;

import es.dmoral.toasty.Toasty;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends AppCompatActivity implements  TabHost.OnTabChangeListener{

    ActionBar actionBar;
    TabHost tabHost;
    /**
     * Runs the activities embedded as tab content. In onCreate it gets dispatchCreate before
     * tabHost.setup, and the resume, pause and destroy callbacks below forward to it; without
     * those calls the tab activities would not see this activity's lifecycle.
     */
    LocalActivityManager mLocalActivityManager;
    AdView adviewbanner;
    /**
     * Holds this activity so the anonymous consent callbacks can build a ConnectionDetector from
     * it.
     */
    private Context context;
    private LayoutInflater inflater;
    private Resources res;
    private TextView headingText;
    private Typeface font;
    private InterstitialAd mInterstitial;
    private AlertDialog disclaimer;
    /**
     * Kept in a field because the form's own listener calls form.show() once loading finishes;
     * loadConsentDialog assigns it before calling load(), so the field is set when that callback
     * fires.
     */
    private ConsentForm form;
    /**
     * Recreated and queried each time consent or ad code needs to know about the network;
     * isInternetPresent holds only the latest answer.
     */
    ConnectionDetector cd;
    Boolean isInternetPresent = false;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     * PERMISSION_ALL restarts the app once everything asked for is granted, PERMISSION_VOICE opens
     * the voice recorder screen, and PERMISSION_WRITE restarts once the first permission is
     * granted.
     */
    public static final int PERMISSION_ALL = 2909;
    public static final int PERMISSION_VOICE = 2405;
    public static final int PERMISSION_WRITE = 2410;
    /**
     * Tags given to the two tab specs; onTabChanged receives one of these strings as its tab ID.
     */
    public static final String TAB_BROWSE = "browse";
    public static final String TAB_MANAGE = "manage";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        context = this;
                // The toolbar takes the place of the framework action bar, so the ActionBar
                // fetched next wraps this toolbar and carries the launcher icon.
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                actionBar = getSupportActionBar();
                actionBar.setIcon(R.drawable.ic_launcher);



        // Load DenkOne font
        font = Typeface.createFromAsset(getAssets(), "fonts/DenkOne-Regular.ttf");


        // With singleMode false, more than one tab activity may stay resumed. dispatchCreate hands
        // over the saved state so the tab activities can restore theirs, and it runs before setup
        // gives the manager to the tab host.
        mLocalActivityManager = new LocalActivityManager(MainActivity.this, false);
        tabHost = (TabHost)findViewById(R.id.tabhost);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(mLocalActivityManager);
        inflater = getLayoutInflater();
        res = getResources();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        Intent intentBrowse = new Intent().setClass(this, BrowseActivity.class);
        intentBrowse.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tab content is an Intent, so the tab host starts BrowseActivity inside the tab
        // through the local activity manager. The indicator is the custom view from
        // createTabIndicator, not a plain label.
        TabHost.TabSpec tabSpecBrowse = tabHost
                .newTabSpec(TAB_BROWSE)
                .setIndicator(createTabIndicator(res.getString(R.string.browse)))
                .setContent(intentBrowse);
        tabHost.addTab(tabSpecBrowse);

        // TAB 2 Manage
        Intent intentAdd = new Intent().setClass(this, ManageActivity.class);
        intentAdd.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TabHost.TabSpec tabSpecAdd = tabHost
                .newTabSpec(TAB_MANAGE)
                .setIndicator(createTabIndicator(res.getString(R.string.manage)))
                .setContent(intentAdd);
        tabHost.addTab(tabSpecAdd);

        // onTabChanged only logs the tag; the tab host switches the visible content by itself.
        tabHost.setOnTabChangedListener(this);

        getSharedPreferences("Interstit", Context.MODE_PRIVATE);

        // The banner view comes from the layout. prepareAdmobBanner loads into it without a null
        // check, so the ad calls rely on this lookup having found it.
        adviewbanner =  (AdView)findViewById(R.id.adView);
        // Only the ad unit is set here. No interstitial loads until prepareinterstitial runs from
        // one of the consent callbacks.
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId(getResources().getString(R.string.admob_publisher_interstitial_id));
        //Ask for permissions
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Requested together under PERMISSION_ALL. If the user grants all three,
            // onRequestPermissionsResult restarts the app.
            String[] PERMISSIONS = {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA
            };

            // hasPermissions is true only when every entry is already granted, so the system
            // dialog appears only if at least one is missing.
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }
        }




        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {"pub-0000000000000000"};
        // The update is answered asynchronously through this listener, so ads are requested later
        // from its callbacks and not during onCreate itself.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                Log.e("Consent Status is", " " + consentStatus.toString());
                Log.e("Adprovider size", " " + ConsentInformation.getInstance(MainActivity.this).getAdProviders().size());

                // Compares the enum's name. For an UNKNOWN status inside the EEA, or where the
                // location is unknown, the consent form opens if a connection exists. No ads are
                // prepared on this path until the form closes with a choice.
                if (consentStatus.toString().equals("UNKNOWN") && ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown() ) {

                    cd = new ConnectionDetector(context);
                    isInternetPresent = cd.isConnectingToInternet();
                    if (isInternetPresent) {
                        loadConsentDialog(MainActivity.this, getResources().getString(R.string.privacypolicy));
                    }
                }

                // A stored non-personalized choice sets the flag to false before both ad requests,
                // so each request carries the npa extra.
                if(consentStatus.toString().equals("NON_PERSONALIZED")){ Config.showPersonalizedAds = false; prepareAdmobBanner();
                    prepareinterstitial();
                }

                if(consentStatus.toString().equals("PERSONALIZED")){ Config.showPersonalizedAds = true;  prepareAdmobBanner(); prepareinterstitial(); }

                // Runs after the status checks above. Outside the EEA it sets the flag to true and
                // requests both ads again. For example, a NON_PERSONALIZED status outside the EEA
                // first loads non-personalized ads at the earlier check, then personalized ones
                // here.
                if(!ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown() ){
                    Config.showPersonalizedAds = true; prepareAdmobBanner(); prepareinterstitial();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.

                System.out.println("Failed to update consent info with error: " + errorDescription);
                // On failure the location check alone decides the ad mode, and readyForAds becomes
                // true in both branches. Ads are requested only if a connection is present at this
                // moment.
                cd = new ConnectionDetector(context);

                // Check if Internet present
                isInternetPresent = cd.isConnectingToInternet();

                if(!ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown() ){// Outside the EEA: show personalized ads
                    Config.showPersonalizedAds = true; Config.readyForAds = true;
                    if(isInternetPresent) {
                        prepareAdmobBanner();  prepareinterstitial();
                    }
                }

                else{// EEA or unknown: show non-personalized ads
                    Config.showPersonalizedAds = false; Config.readyForAds = true;
                    if(isInternetPresent) { prepareAdmobBanner();  prepareinterstitial(); }

                }
            }
        });

    }





    // Inflates a tab indicator showing the given title
    private View createTabIndicator(String title)
    {
        // Inflated with a null parent, so the view gets default layout params when the tab widget
        // adds it.
        View tabIndicator = inflater.inflate(R.layout.tabindicator, null);
        TextView tvTitle = (TextView)tabIndicator.findViewById(R.id.label);
        tvTitle.setText(title);

        return tabIndicator;
    }

    @Override
    public void onTabChanged(String TabID)
    {
        Log.e("Tabid is", " " + TabID);

    }

    /**
     * Rebuilds the tab host on a new LocalActivityManager with the same two tabs. Unlike onCreate
     * it calls no dispatchCreate on the new manager and adds no FLAG_ACTIVITY_CLEAR_TOP to the tab
     * intents. It also replaces the manager that onResume, onPause and onDestroy forward to.
     */
    public void setupTabs()
    {
        mLocalActivityManager = new LocalActivityManager(MainActivity.this, false);
        tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setup(mLocalActivityManager);
        inflater = getLayoutInflater();
        res = getResources();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        Intent intentBrowse = new Intent().setClass(this, BrowseActivity.class);
        TabHost.TabSpec tabSpecBrowse = tabHost
                .newTabSpec(TAB_BROWSE)
                .setIndicator(createTabIndicator(res.getString(R.string.browse)))
                .setContent(intentBrowse);
        tabHost.addTab(tabSpecBrowse);

        // TAB 2 Manage
        Intent intentAdd = new Intent().setClass(this, ManageActivity.class);
        TabHost.TabSpec tabSpecAdd = tabHost
                .newTabSpec(TAB_MANAGE)
                .setIndicator(createTabIndicator(res.getString(R.string.manage)))
                .setContent(intentAdd);
        tabHost.addTab(tabSpecAdd);

        tabHost.setOnTabChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells the manager whether the embedded tab activities end for good or are
        // only destroyed along with this one.
        mLocalActivityManager.dispatchDestroy(isFinishing());
        if(adviewbanner!=null)
            adviewbanner.destroy();

        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed here.
        if (disclaimer != null) {
            disclaimer.dismiss();
        }
        SmartPad.clearAuth();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the back key, so back never finishes the activity directly; only
        // the confirm button of the exit dialog calls finish().
        if(keyCode == KeyEvent.KEYCODE_BACK){ //back button
            showAlertMessage(this, R.drawable.ic_launcher, getResources().getString(R.string.exitapp), getResources().getString(R.string.exitapp1));
            return true;
        }

        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning false leaves the menu key unhandled here, so the system can still process
            // it.
            Log.e("KeycodeMenu", "clicked");
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Builds an exit confirmation that can't be cancelled by touching outside it, so it closes
     * only through its two buttons. The title goes on the created dialog, the message on the
     * builder.
     */
    private void showAlertMessage(Context context, int iconid, String title, String messsage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconid);
        builder.setMessage(messsage)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setNegativeButton(getResources().getString(R.string.exitappyes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button carries the exitappyes label, so it is the
                        // confirming choice and closes MainActivity.
                        finish();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.exitappno), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button carries the exitappno label and only closes the
                        // dialog.
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.setTitle(title);
        alert11.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(adviewbanner!=null)
            adviewbanner.resume();
        // The tab activities must be resumed here as well, because onPause paused them through the
        // same manager.
        mLocalActivityManager.dispatchResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if(adviewbanner!=null)
            adviewbanner.pause();
        // isFinishing lets the manager know whether the embedded activities are pausing because
        // everything is finishing.
        mLocalActivityManager.dispatchPause(isFinishing());
    }




    /**
     * Checks whether all the given permissions are granted
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, permissions are granted at install, so the loop is skipped and true is
        // returned. A null context or a null array also yields true, and an empty array has
        // nothing that can fail. Example: with READ granted and CAMERA denied, the loop returns
        // false when it reaches CAMERA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }








    /**
     * Loads the next interstitial in the mode chosen by Config.showPersonalizedAds. When the flag
     * is false, the AdMob network extra npa=1 marks the request as non-personalized.
     */
    private void requestNewInterstitial() {


        if (!Config.showPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras) //use extras created above
                    .build();

            mInterstitial.loadAd(adRequest);
        }



        else {
            AdRequest adRequest = new AdRequest
                    .Builder()
                    .build();
            mInterstitial.loadAd(adRequest);
        }
    }
     @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_mainactivity, menu);
            // Returning true makes the inflated menu visible.
            return true;
        }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true so the framework stops dispatching it; anything else goes
        // to the superclass.
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
            {
                finish();
                return true;
            }

            case R.id.nav_settings:
            {
                Intent intent = new Intent();
                Log.e("is auth", " "+ SmartPad.isAuth());
                // Without authentication the user goes to AuthActivity first, with
                // PreferenceActivity passed as the class extra. When already authenticated, the
                // preferences open directly.
                if (!SmartPad.isAuth()){
                    intent.setClass(MainActivity.this, AuthActivity.class);
                    intent.putExtra("class", PreferenceActivity.class);
                }
                else
                    intent.setClass(MainActivity.this, PreferenceActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.nav_privacy:
            {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, PrivacyActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.nav_consent:
            {
                // Consent can be changed only from inside the EEA or an unknown location.
                // Elsewhere a noeurope toast is shown, and with no connection a nointernet toast
                // is shown instead of the form.
                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown() ){

                    cd = new ConnectionDetector(context);
                    isInternetPresent = cd.isConnectingToInternet();
                    if (isInternetPresent) {
                        loadConsentDialog(MainActivity.this, getResources().getString(R.string.privacypolicy));
                    }

                    else{
                        Toasty.info(MainActivity.this, getResources().getString(R.string.nointernet), Toast.LENGTH_LONG).show();
                    }

                }

                else{
                    Toasty.info(MainActivity.this, getResources().getString(R.string.noeurope), Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.nav_backup:
            {


                // The interstitial shows only if one has finished loading; the backup dialog below
                // opens in either case.
                if (mInterstitial != null && mInterstitial.isLoaded()) {
                    mInterstitial.show();

                }

                new AlertDialog.Builder(this).
                        setTitle(getResources().getString(R.string.backupoption)).
                        setItems(R.array.sync_options_arr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new SyncTask is built for each tap. Item 0 of sync_options_arr
                                // runs it with "backup" and item 1 with "restore".
                                SyncTask task = new SyncTask(MainActivity.this);
                                switch (which){
                                    case 0: // backup
                                    {
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            String[] PERMISSIONS = {
                                                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            };

                                            // If storage access is missing, the task does not run.
                                            // The request uses PERMISSION_ALL, whose full grant
                                            // restarts the app, so the user has to choose backup
                                            // again after that.
                                            if (!hasPermissions(MainActivity.this, PERMISSIONS)) {
                                                ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, PERMISSION_ALL);
                                            } else {
                                                task.execute("backup");
                                            }
                                        }

                                        else {
                                            task.execute("backup");
                                        }

                                        break;
                                    }
                                    case 1: // restore
                                        // Restore follows the same permission rule as backup: with
                                        // access missing it asks and does not run.
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            String[] PERMISSIONS = {
                                                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            };
                                            if (!hasPermissions(MainActivity.this, PERMISSIONS)) {
                                                ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, PERMISSION_ALL);
                                            } else {
                                                task.execute("restore");
                                            }

                                        }


                                        else
                                            task.execute("restore");
                                        break;
                                }
                            }
                        }).
                        create().
                        show();

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);



        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_ALL: {
                // If request is cancelled, the result arrays are empty. The app restarts only
                // once every requested permission is granted.
                if (grantResults.length > 0 && hasPermissions(this, permissions)) {
                    // hasPermissions rechecks every requested permission instead of reading
                    // grantResults, so the restart happens only when all are granted. One denial
                    // leads to the Denied log.
                    Log.e("Permission", "Granted");

                Log.i("Restart", "Restarting application");

                //    restart app
                PendingIntent mPendingIntentcall = PendingIntent.getActivity(this, 0, getIntent(),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // The launch intent is scheduled with AlarmManager.RTC one second ahead, and then
                // System.exit(0) ends the process. FLAG_CANCEL_CURRENT replaces any earlier
                // pending intent with request code 0, so only one relaunch is ever queued.
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntentcall);
                System.exit(0);

                }


                else
                    Log.e("Permission", "Denied");
                break;
            }

            case PERMISSION_VOICE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first grant result is checked; when it is granted, the voice
                    // recorder activity opens.
                    Log.e("Permission", "Granted");
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, MainActivityVoice.class);
                    startActivity(intent);
                }
                else
                    Log.e("Permission", "Denied");
                break;
            }

            case PERMISSION_WRITE:

            {// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Works like the PERMISSION_ALL branch, except only the first result decides.
                    // A single granted permission is enough to restart.
                    Log.e("Permission", "Granted");

                    Log.i("Restart", "Restarting application");

                    //    restart app
                    PendingIntent mPendingIntentcall = PendingIntent.getActivity(this, 0, getIntent(),
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntentcall);
                    System.exit(0);

                }


                else
                    Log.e("Permission", "Denied");
                break;
            }

        }
    }

     /**
     * Loads and shows the consent dialog box
     *
     * @param context Activity context
     * @param privacyUrl the URL that contains the app's privacy policy
     */
    public void loadConsentDialog(Context context, String privacyUrl) {

        // A malformed string is only printed, and privacyUrlObject then stays null when passed to
        // the builder.
        URL privacyUrlObject = null;

        try {
            privacyUrlObject = new URL(privacyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }



        // The form offers personalized, non-personalized and ad-free choices. load() fetches it
        // asynchronously, and the listener shows it once it has loaded.
        form = new ConsentForm.Builder(context, privacyUrlObject)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        try {
                            form.show();
                        }

                        catch(Exception e){
                            e.printStackTrace();
                            // If show() throws, the stored status falls back to NON_PERSONALIZED.
                            // No ads are requested on this path.
                            ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                        }
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.e("Consent Status upd. is", " " + consentStatus.toString());

                        // The chosen status sets the flag before both ad requests, as in the
                        // update callback. Choosing ad-free finishes this activity whatever the
                        // status.
                        switch(consentStatus.toString()){
                            case "NON_PERSONALIZED": Config.showPersonalizedAds = false; prepareAdmobBanner(); prepareinterstitial();
                                break;

                            case "PERSONALIZED": Config.showPersonalizedAds=true;  prepareAdmobBanner(); prepareinterstitial(); break;

                            case "UNKNOWN":  if(userPrefersAdFree ){finish();}
                        }

                        if(userPrefersAdFree ){finish();}
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.e("Formerror ", " " + errorDescription.toString());
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form is open.
                    }

                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // Must come after form is assigned, because the loaded callback reads the field.
        form.load();
    }

    private void prepareAdmobBanner(){
        // Mirrors requestNewInterstitial: the npa=1 extra when the flag is false, a plain request
        // otherwise. Callers reach it only after a consent callback has set the flag.
        if (!Config.showPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras) //use extras created above
                    .build();

            adviewbanner.loadAd(adRequest);
        }



        else {

            AdRequest adRequest1 = new AdRequest.Builder().build();
            adviewbanner.loadAd(adRequest1);

        }
    }

    public void prepareinterstitial(){
            // Each close triggers a new load, so a fresh interstitial is ready for the next backup
            // tap, and the first load starts right away. Calling this again, for example from two
            // consent branches, replaces the listener and starts another load.
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
        requestNewInterstitial();
        }

}
