/*
 * Builds the information settings screen in code: onCreatePreferences passes a fresh
 * PreferenceScreen to populatePreferences, which adds a rate-app entry that opens the feedback
 * dialog and a version entry showing the app name and version. Each tap on the version entry is
 * timestamped in a list created per populatePreferences call. When three taps come close enough
 * together, the static developerModeEnabled flag flips and the nested router is asked to rebind.
 */
package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

import java.util.ArrayList;
import java.util.List;

public class InformationFragment extends PreferenceFragmentCompat
{
    /**
     * Static, so it keeps its value across fragment instances for as long as the process lives.
     */
    public static boolean developerModeEnabled = false;
    
    private static void updateVersionSummary( Preference preference )
    {
        preference.setTitle( StringIds.version_title );
        String versionName = AppContainer.peekInstance().getSettings().getVersionName();
        // The version text combines the app name with the version name from settings.
        preference.setSummary(AppContainer.peekInstance().getAppContext().getString(
                StringIds.version_format,
                AppContainer.peekInstance().getAppContext().getString( StringIds.app_name ),
                versionName ) );
    }
    
    protected static void addRateAppPreference( final FragmentActivity activity, PreferenceGroup parent )
    {
        Preference rateApp = new Preference( activity );
        rateApp.setTitle( StringIds.rate_app_title );
        rateApp.setIconSpaceReserved( false );
        rateApp.setSummary( StringIds.rate_app_summary );
        rateApp.setOnPreferenceClickListener( preference -> {
            FeedbackSender.INSTANCE.showFeedbackDialog( activity );
            return true;
        } );
        parent.addPreference( rateApp );
    }

    public static void populatePreferences( FragmentActivity activity, PreferenceGroup parent )
    {
        // A new list per call, so tap history starts empty each time the screen is rebuilt.
        ArrayList <Long> developerModeClicksList = new ArrayList<>();
        
        addRateAppPreference( activity, parent );

        addVersionPreference( activity, parent, developerModeClicksList );
    }

    protected static void addVersionPreference( final FragmentActivity activity, 
                                                PreferenceGroup parent, 
                                                List<Long> developerModeClicksList )
    {
        Preference versionPreference = new Preference( activity );
        updateVersionSummary( versionPreference );
        versionPreference.setIconSpaceReserved( false );
        
        // Three quick taps toggle developer mode
        versionPreference.setOnPreferenceClickListener( (Preference.OnPreferenceClickListener) preference -> {
            // Only the last three timestamps are kept. The span from the first to the last is
            // divided by three, e.g. taps at 0, 900 and 1800 ms give 600 ms, which is within the
            // 2000 ms limit, so the flag toggles.
            developerModeClicksList.add( System.currentTimeMillis() );
            int minClicks = 3;
            while(developerModeClicksList.size() > minClicks )
                developerModeClicksList.remove( 0 );
            
            if( developerModeClicksList.size() >= minClicks )
            {
                float averageTime = Math.abs( developerModeClicksList.get( 0 ) - 
                                    developerModeClicksList.get( developerModeClicksList.size() - 1 )  ) * 1.0f / developerModeClicksList.size();
                if( averageTime <= 2000.0f )
                {
                    developerModeClicksList.clear();
                    developerModeEnabled = !developerModeEnabled;
                    // The entry is disabled after toggling, so further taps are ignored until the
                    // screen is rebuilt; the cleared list also means a new run of three taps is
                    // required.
                    preference.setEnabled(false);
                    ScreenNavigator.findNestedRouter( activity ).rebindIfNeeded();
                }
            }
            
            // Returning false reports the click as not handled by this listener.
            return false;
        } );
        
        parent.addPreference( versionPreference );
    }
    
    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        AppContainer.peekInstance().getPermissionsAdapter().trackScreen( "Information" );
    }
    
    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen( getActivity() );
        
        populatePreferences( getActivity(), screen );
        
        setPreferenceScreen( screen );
    }
    
}
