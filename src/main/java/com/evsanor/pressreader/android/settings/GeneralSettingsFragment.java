/*
 * Builds the general settings screen in code: onCreatePreferences creates an empty
 * PreferenceScreen and passes it to populatePreferences, which appends preferences in display
 * order, leaving some out depending on configuration flags or device type. The preferences that
 * carry a value read it from the user provider obtained through AppContainer.peekInstance(), write
 * changes back in their listeners, and update their own summary text. The cache, duration,
 * storage, clear-data and theme-list entries open AlertDialogs built by static helpers. The
 * storage dialog gathers candidate folders as StorageLocation objects, drops overlapping ones, and
 * passes the chosen one to moveStorageTo, which may migrate existing issues.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.ErrorLogger;
import com.evsanor.pressreader.android.core.utils.FileCleaner;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.view.popup.PopupItem;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GeneralSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Tag handed to ErrorLogger when a storage migration fails.
     */
    private static final String TAG = GeneralSettingsFragment.class.getSimpleName();

    /**
     * Pairs the auto-cleanup choices, in days, with their display labels: label 0 is keep forever
     * and label k belongs to DURATIONS[k-1], so a dialog position maps straight to a duration,
     * e.g. position 3 gives 14 days.
     */
    public static class DurationOptions {
        private final int[] DURATIONS = {3, 7, 14, 30, 60};

        /**
         * One extra slot for the keep forever label, so six labels for five durations.
         */
        private final String[] labels = new String[DURATIONS.length + 1];

        public DurationOptions() {
            int i = 0;
            // Strings come from the application context held by AppContainer rather than from an
            // activity, so the options can be built without one.
            labels[i++] = AppContainer.peekInstance().getAppContext().getString(StringIds.keep_forever);
            for (Integer duration : DURATIONS) {
                labels[i++] = AppContainer.peekInstance().getAppContext().getString(StringIds.days_format, duration);
            }
        }

        // Position of the duration in the labels, 0 when it is not one of the options
        public int indexOf(int currentDuration) {
            // Counting starts at 1 because slot 0 is keep forever, e.g. 30 returns 4; a stored -1
            // or any value outside the list, such as 10, returns 0, so the dialog preselects keep
            // forever.
            int i = 1;
            for (int duration : DURATIONS) {
                if (duration == currentDuration) {
                    return i;
                }
                ++i;
            }
            return 0;
        }

        /**
         * Returns the field array itself; showDurationDialog indexes it with the dialog position
         * minus one.
         */
        public int[] getDurations() {
            return DURATIONS;
        }

        public String[] getLabels() {
            return labels;
        }
    }

    /**
     * Adds an entry that opens a single-choice theme dialog; its summary is the label at the
     * stored theme index, so that index must lie within the label array.
     */
    protected static void addListPreference(final Activity activity, PreferenceGroup parent) {

        Preference pref = new Preference(activity);

        pref.setTitle(StringIds.list_option_title);
        pref.setIconSpaceReserved(false);

        int preselectedOption = AppContainer.peekInstance().getUserProvider().getTheme();

        pref.setSummary("" + AppContainer.peekInstance().getUserProvider().getThemeLabels()[preselectedOption]);


        pref.setOnPreferenceClickListener((preference) -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.alert_dialog);
            builder.setTitle(StringIds.list_option_title);
            // The theme is read again at click time, so the preselected item also reflects a
            // change made through the dark theme checkbox, which calls the same applyTheme.
            builder.setSingleChoiceItems(AppContainer.peekInstance().getUserProvider().getThemeLabels(), AppContainer.peekInstance().getUserProvider().getTheme(),
                    (dialog, which) -> {
                        // Picking an item closes the dialog and applies the theme at once; the
                        // only button is Cancel.
                        dialog.dismiss();
                        AppContainer.peekInstance().getUserProvider().applyTheme(which, activity);
                        // The summary is refreshed from the chosen position because the preference
                        // object is not rebuilt after the theme changes.
                        preference.setSummary("" + AppContainer.peekInstance().getUserProvider().getThemeLabels()[which]);
                    });

            builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();

            return true;
        });

        parent.addPreference(pref);
    }

    /**
     * Preferences appear in the order they are added here; some are built every time but only
     * added when a configuration check passes.
     */
    protected static void populatePreferences(final FragmentActivity activity, PreferenceGroup parent) {
        AppConfig appConfig = AppContainer.peekInstance().getCoreServices();
        //set user start activity
        ListPreference startActivity = new ListPreference(activity);
        startActivity.setTitle(activity.getString(StringIds.start_page));
        startActivity.setIconSpaceReserved(false);

        // Names and values are parallel arrays in the same order; the favorites value is the local
        // store value with the favorites filter mode appended after a "|" separator, and that
        // combined string is what gets stored.
        String[] startActivitiesName = null;
        String[] startActivitiesValue = null;
        if (appConfig.getFeatureFlags().isNewsfeedEnabled())
        {
            startActivitiesName = new String[] { activity.getString(StringIds.my_library), activity.getString(StringIds.newsfeed),
                    activity.getString(StringIds.local_store), activity.getString(StringIds.favorites) };
            startActivitiesValue = new String[] { "MyLibrary", "Newsfeed", "LocalStore",
                    "LocalStore|" + NewspaperFilter.Mode.Favorites.toString() };
        }
        else
        {
            startActivitiesName = new String[] { activity.getString( StringIds.my_library ),
                    activity.getString( StringIds.local_store ),
                    activity.getString( StringIds.favorites ) };
            startActivitiesValue = new String[] { "MyLibrary", "LocalStore",
                    "LocalStore|" + NewspaperFilter.Mode.Favorites.toString() };
        }

        String startPage = AppContainer.peekInstance().getUserProvider().getUserStartActivity();

        // Shows the label whose value matches the stored start page; if nothing matches, the
        // summary stays empty.
        for( int i = 0; i < startActivitiesName.length; i++ )
        {
            if( startActivitiesValue[i].equals( startPage ) )
            {
                startActivity.setSummary( startActivitiesName[i] );
                break;
            }
        }

        // A stored page with no matching option, for example "Newsfeed" after the newsfeed flag is
        // turned off, falls back to My Library for both the summary and the dialog default.
        if( TextUtils.isEmpty( startActivity.getSummary() ) )
        {
            startActivity.setSummary( activity.getString( StringIds.my_library ) );
            startPage = "MyLibrary";
        }

        // The key lets the ListPreference persist its own selection; setDefaultValue supplies
        // startPage when nothing is stored under the key yet, so the dialog opens on the current
        // choice.
        startActivity.setKey( "user_start_activity" );
        startActivity.setEntries( startActivitiesName );
        startActivity.setEntryValues( startActivitiesValue );
        startActivity.setDefaultValue( startPage );
        startActivity.setDialogTitle( activity.getString( StringIds.start_page_dialog_title ) );
        // Final copies are needed for the anonymous listener because both arrays are assigned
        // twice above and so cannot be captured directly.
        final String[]startName = startActivitiesName;
        final String[] startValue = startActivitiesValue;
        startActivity.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                // The value is also written to the user provider; returning true lets the
                // ListPreference accept and keep the new value.
                String newPage = (String)newValue;
                AppContainer.peekInstance().getUserProvider().setUserStartActivity( newPage );
                for( int i = 0; i < startName.length; i++ )
                {
                    if( startValue[i].equals( newPage ) )
                    {
                        preference.setSummary( startName[i] );
                        break;
                    }
                }
                return true;
            }
        } );

        // Smart editions get no start page choice, although the preference has been fully built.
        if( !appConfig.getAppMode().isSmartEdition() )
            parent.addPreference( startActivity );

        // App Title
        Preference appTitlePreference = new Preference( activity );
        // This entry clears the cache: its title comes from buildAppTitle and a click goes through
        // confirmClearCache.
        appTitlePreference.setTitle( buildAppTitle( activity ) );
        appTitlePreference.setIconSpaceReserved( false );
        appTitlePreference.setSummary( activity.getString( StringIds.clear_cache_summary ) );
        appTitlePreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick( Preference preference ) {
                confirmClearCache( activity );
                return true;
            }
            
        } );
        
            parent.addPreference( appTitlePreference );
        
        // Display duration
        if( AppContainer.peekInstance().getCoreServices().getFeatureFlags().getShowIssuesAutoCleanupOption() ) {
            final Preference durationPreference = new Preference(activity);
            durationPreference.setTitle(StringIds.keep_duration);
            durationPreference.setIconSpaceReserved(false);
            // Stored values below 1, including the -1 written for keep forever, show the keep
            // forever label.
            int duration = AppContainer.peekInstance().getUserProvider().getAutoCleanup();
            durationPreference.setSummary(duration < 1 ? activity.getString(StringIds.keep_forever) : activity.getString(StringIds.days_format, duration));
            durationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                      @Override
                                      public boolean onPreferenceClick(Preference preference) {
                                          showDurationDialog(activity, durationPreference);
                                          return true;
                                      }
                                  }
            );

            parent.addPreference(durationPreference);
        }
        // Storage location
        final Preference storagePreference = new Preference(activity);
        storagePreference.setTitle(StringIds.storage_location);
        storagePreference.setIconSpaceReserved(false);
        // Summary is the custom folder path or the default location label.
        updateStoragePathSummary(storagePreference);
        storagePreference.setOnPreferenceClickListener(preference -> {
            showStorageChooser(activity, storagePreference);
            return true;
        });


        // The storage entry is only shown when the configuration enables choosing a data path.
        if( appConfig.getSettingsOptions().isDataStoragePathEnabled() )
            parent.addPreference( storagePreference );
        
        CheckBoxPreference checkPreference = new CheckBoxPreference( activity );
        checkPreference.setTitle( StringIds.auto_download_title );
        checkPreference.setIconSpaceReserved( false );
        checkPreference.setSummary( StringIds.auto_download_summary );
        // Each checkbox listener returns true so the checkbox takes the new checked state;
        // returning false would leave it unchanged on screen.
        checkPreference.setChecked( AppContainer.peekInstance().getUserProvider().isAutoDelivery() );
        checkPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                AppContainer.peekInstance().getUserProvider().setAutoDelivery((Boolean) newValue, true);
                return true;
            }
        } );

        parent.addPreference( checkPreference );

        // The titles subscribed for automatic delivery (with the current service), to see and remove.
        Preference autoDeliveryList = new Preference(activity);
        autoDeliveryList.setTitle(StringIds.autoDeliveryTitle);
        autoDeliveryList.setIconSpaceReserved(false);
        autoDeliveryList.setOnPreferenceClickListener(preference -> {
            // The router and the current service are looked up at click time, not when the screen
            // is built.
            AppContainer.peekInstance().getThemeHolder().openAutoDelivery(ScreenNavigator.findNestedRouter(activity),
                    AppContainer.peekInstance().getAccount().getCurrentService());
            return true;
        });
        parent.addPreference(autoDeliveryList);

        // Reassigning the variable does not affect the auto-download checkbox, which has already
        // been added to the parent.
        checkPreference = new CheckBoxPreference( activity );
        checkPreference.setTitle( StringIds.notifications_title );
        checkPreference.setIconSpaceReserved( false );
        checkPreference.setSummary( StringIds.notifications_summary );
        checkPreference.setChecked( AppContainer.peekInstance().getUserProvider().isNotificationsOn() );
        checkPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {
                AppContainer.peekInstance().getUserProvider().setNotificationsOn((Boolean) newValue);
                return true;
            }
        } );

        // Notification settings that are silenced hide this checkbox.
        if( !appConfig.getNotificationSettings().isSilenced() )
            parent.addPreference( checkPreference );

        if( appConfig.getFeatureFlags().isThemeSwitchingEnabled() ) {
            checkPreference = new CheckBoxPreference(activity);
            checkPreference.setTitle(StringIds.dark_theme_title);
            checkPreference.setIconSpaceReserved(false);
            checkPreference.setSummary(StringIds.dark_theme_summary);
            checkPreference.setChecked(DisplayUtils.isDarkTheme());
            checkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Checked maps to the DARK ordinal and unchecked to LIGHT, the same integer
                    // form the theme list dialog passes to applyTheme.
                    AppContainer.peekInstance().getUserProvider().applyTheme(((Boolean) newValue ? AppSettings.ThemeMode.DARK : AppSettings.ThemeMode.LIGHT).ordinal(), activity);
                    return true;
                }
            });

            parent.addPreference(checkPreference);
        }

        boolean hasModeListFragment = false;
        // Exact class comparison, so a subclass of ModeListFragment does not count; the checkbox
        // is only offered on tablets where that fragment is present.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment != null && fragment.getClass() == ModeListFragment.class )
                hasModeListFragment = true;

        if( DisplayUtils.isTablet() && hasModeListFragment )
        {
            checkPreference = new CheckBoxPreference( activity );
            checkPreference.setTitle( StringIds.mode_list_title );
            checkPreference.setIconSpaceReserved( false );
            checkPreference.setSummary( StringIds.mode_list_summary );
            checkPreference.setChecked( AppContainer.peekInstance().getUserProvider().isModeListShown() );
            checkPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange( Preference preference, Object newValue ) {
                    AppContainer.peekInstance().getUserProvider().setModeListShown((Boolean) newValue);
                    return true;
                }
            });

            parent.addPreference( checkPreference );
        }

        // Clear data
        {
            // Braces limit the scope of the final variable captured by the click lambda.
            final Preference clearDataPreference = new Preference( activity );
            clearDataPreference.setTitle( StringIds.clear_data_title );
            clearDataPreference.setSummary( StringIds.clear_data_summary );
            clearDataPreference.setIconSpaceReserved( false );
            clearDataPreference.setOnPreferenceClickListener( preference -> {
                showClearDataDialog( activity, clearDataPreference );
                return true;
            } );

            parent.addPreference( clearDataPreference );
        }

        // Uses the same flag as the dark theme checkbox, so the theme list and that checkbox are
        // shown together, with the list last.
        if( appConfig.getFeatureFlags().isThemeSwitchingEnabled() )
            addListPreference( activity, parent );

    }

    /**
     * Used for both the cache preference title and the confirmation dialog title, so the two
     * always match; in smart edition the literal "PressReader" in the string is replaced by the
     * configured app name.
     */
    protected static String buildAppTitle( FragmentActivity activity )
    { 
        AppConfig appConfig = AppContainer.peekInstance().getCoreServices();
        String appTitle;
        if( appConfig.getAppMode().isSmartEdition() )
            appTitle = activity.getString( StringIds.clear_cache_title ).replace( "PressReader", appConfig.getAppName() );
        else
            appTitle = activity.getString( StringIds.clear_cache_title );
        
        return appTitle;
    }

    private static void showDurationDialog(final FragmentActivity activity, final Preference durationPreference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.alert_dialog);

        builder.setTitle(StringIds.keep_duration);

        final DurationOptions options = new DurationOptions();
        // Preselects the slot of the current cleanup value via indexOf.
        builder.setSingleChoiceItems(options.getLabels(), options.indexOf(AppContainer.peekInstance().getUserProvider().getAutoCleanup()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Position 0 stores -1 for keep forever; any other position p stores
                // DURATIONS[p-1], e.g. p = 2 gives 7 days.
                int days = (which == 0) ? -1 : options.getDurations()[which - 1];
                AppContainer.peekInstance().getUserProvider().setAutoCleanup(days);
                // Library items are refreshed after the new cleanup period is stored.
                AppContainer.peekInstance().getLibrary().refreshItemsAsync();

                durationPreference.setSummary((days == -1) ? activity.getString(StringIds.keep_forever) : activity.getString(StringIds.days_format, days));
            }

        });
        builder.setNegativeButton( StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } );
        builder.show();
    }

    /**
     * Offers three levels of clearing; items start with nothing checked and have no item listener,
     * so a tap only marks a choice and OK acts on it.
     */
    private static void showClearDataDialog( final FragmentActivity activity, final Preference preference )
    {
        String items[] = { activity.getString( StringIds.clear_data_cache ),
                           activity.getString( StringIds.clear_data_cache_and_issues ),
                           activity.getString( StringIds.clear_data_all )};
        
        new AlertDialog.Builder( activity, StyleIds.alert_dialog )
        .setCancelable( true )
        .setTitle( StringIds.clear_data_title )
        .setSingleChoiceItems( items, -1, null )
        .setPositiveButton( StringIds.ok, (dialog, which) -> {
            // With nothing checked, the position is -1, the default case runs, and OK only closes
            // the dialog.
            switch (((AlertDialog) dialog).getListView().getCheckedItemPosition()) {
                case 0:
                    DataStorageHelper.clearCache();
                    break;
                case 1:
                    // Cache is cleared as well as library issues deleted, so option 1 includes
                    // option 0.
                    DataStorageHelper.clearCache();
                    AppContainer.peekInstance().getLibrary().deleteAllAsync();
                    break;
                case 2://Clear all user data
                    ActivityManager am = (ActivityManager) activity.getSystemService( Activity.ACTIVITY_SERVICE );
                    // Clears all of the app's data through the system, the same as clearing it
                    // from device settings.
                    am.clearApplicationUserData();
                    break;
                default:
                    break;
            }
            dialog.dismiss();
        })
        .setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss())
        .show();
    }
    
    /**
     * Lists the default location first, then extra storage volumes, then any custom folder,
     * removes overlapping entries, and shows the rest with free space; a tap on an entry goes to
     * moveStorageTo.
     */
    private static void showStorageChooser(final FragmentActivity activity, final Preference preference) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder( activity, StyleIds.alert_dialog );      

        builder.setTitle(StringIds.storage_location);

        final List<PopupItem> items = new ArrayList<>();

        final List<StorageLocation> roots = new ArrayList<>();

        File defUserLocation = DataStorageHelper.getStorageDirectory( true );
        roots.add( new StorageLocation(defUserLocation, defUserLocation , AppContainer.peekInstance().getAppContext().getString(StringIds.default_location) ));
        // The default entry is the only one marked selected; moveStorageTo turns it into a null
        // folder, and it is never disabled by the space check.
        roots.get( 0 ).selected = true;


        if (Build.VERSION.SDK_INT < 19 ) {
            // Before API 19 extra volumes come from these environment variables; unset or empty
            // ones are skipped.
            String secondaryRoots[] = new String[] { System.getenv( "SECONDARY_STORAGE" ), System.getenv( "THIRD_VOLUME_STORAGE" ) };

            for (String secondaryRoot : secondaryRoots) {
                if (TextUtils.isEmpty( secondaryRoot ))
                    continue;

                File rootDir = new File(secondaryRoot);
                if (DataStorageHelper.getAvailableBytes( rootDir ) > 0) {
                    // On these older releases the app folder on a secondary volume is built by
                    // hand as Android/data/<package>/files.
                    File dir = new File( secondaryRoot, "/Android/data/" + AppContainer.peekInstance().getAppContext().getPackageName()
                                         + "/files" );
                    roots.add( new StorageLocation( dir, rootDir, dir.getAbsolutePath() ) );
                }
            }
        } else {
            // getExternalFilesDirs(null) can return null entries for volumes that are not
            // available, so those are skipped below.
            File[] additionalFilesDirs = AppContainer.peekInstance().getAppContext().getExternalFilesDirs( null );
            if( additionalFilesDirs != null && additionalFilesDirs.length > 0 ) {
                for (File filesDirRoot : additionalFilesDirs) {
                    if (filesDirRoot == null)
                        continue;

                    if (DataStorageHelper.getAvailableBytes( filesDirRoot ) > 0) {
                        // Data goes into the storageDirName subfolder, while the files directory
                        // itself is the root used for space checks and overlap tests.
                        File dir = new File(filesDirRoot, DataStorageHelper.storageDirName );
                        roots.add(new StorageLocation(dir, filesDirRoot, filesDirRoot.getAbsolutePath() ));
                    }
                }
            }
        }

        File customLocation = AppContainer.peekInstance().getUserProvider().getSelectedDir();
        if( customLocation != null ) {
            roots.add( new StorageLocation(  customLocation, customLocation, customLocation.getAbsolutePath() ) );
            // When a custom folder is set it becomes the location shown as checked instead of the
            // default.
            defUserLocation = customLocation;
        }

        // Drop locations that overlap an earlier one
        int i = 1;
        // Default stays at index 0 because the check starts at index 1. Example: [A, B, A/sub]
        // keeps A and B, then drops A/sub because its path starts with A; i only advances when
        // nothing was removed, since removal shifts the next entry into slot i.
        while(i<roots.size()){
            boolean toRemove = false;
            StorageLocation sl1 = roots.get(i);
            for(int j=i-1; j >= 0; j--){
                StorageLocation sl2 = roots.get(j);
                if(sl1.equals(sl2)){
                    roots.remove(i);
                    toRemove = true;
                    break;
                }
            }
            if(!toRemove){
                i++;
            }
        }

        // The checkmark uses the same overlap test, so the entry overlapping the active folder is
        // the one shown checked.
        StorageLocation shownLocation = new StorageLocation( defUserLocation, defUserLocation, defUserLocation.getAbsolutePath() );
        for( int j = 0; j < roots.size(); j++ )
        {
            StorageLocation sl = roots.get(j);
            // Free and total space are measured on the root folder, not on the data path.
            long free = DataStorageHelper.getAvailableBytes( sl.root );
            long total = DataStorageHelper.getTotalBytes(sl.root);
            PopupItem item = new PopupItem();
            item.setTag( sl );
            items.add( item );
            item.setChecked( shownLocation.equals( sl ) );
            // Entries whose space cannot be read get no subtitle.
            if( free > 0 && total > 0 )
            {
                item.setSubtitle(AppContainer.peekInstance().getAppContext().getString(StringIds.storage_space_format,
                        StreamUtils.formatSize(free),
                        StreamUtils.formatSize(total)));
            }

            item.setTitle( sl.label );

            // 100mb
            if( !sl.selected )
                item.setEnabled( free >= 100 * 1024 * 1024 && sl.root.exists() && sl.root.canRead() && sl.root.canWrite() );
        }

        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get( position );
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated once and reused through convertView; each call sets every
                // field, so a reused row carries nothing over from its earlier position.
                if( convertView == null )
                    convertView = LayoutInflater.from(activity).inflate(ResIdsMain.storage_location_item, null);

                PopupItem popupItem = (PopupItem)getItem( position );
                convertView.setEnabled( popupItem.isEnabled() );

                CheckedTextView ctv = convertView.findViewById(ViewIds.title);
                ctv.setChecked( popupItem.isChecked() );
                ctv.setText( popupItem.getTitle() );

                TextView tv = convertView.findViewById(ViewIds.description);
                tv.setText( popupItem.getSubtitle() );

                return convertView;
            }
        };

        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // With a single listed location there is nowhere to move, so a tap only closes the
                // dialog.
                if( adapter.getCount() > 1 )
                    moveStorageTo( activity, preference, (StorageLocation)items.get( which ).getTag() );
            }
        });

        builder.setNegativeButton( StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } );
        builder.show();
    }

    private static void moveStorageTo( final Activity activity, final Preference preference, final StorageLocation location )
    {
        // Choosing the default entry stores null as the selected folder, which
        // updateStoragePathSummary shows as the default location.
        final File newPath = (location.selected ? null : location.path);

        // With no library items there is nothing to move, so the folder switches at once without
        // asking.
        if( AppContainer.peekInstance().getLibrary().getItemsCopy().isEmpty() ) {
            AppContainer.peekInstance().getUserProvider().setSelectedDir( newPath );
            updateStoragePathSummary( preference );
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder( activity, StyleIds.alert_dialog );
            builder.setTitle(StringIds.storage_location);
            builder.setMessage(AppContainer.peekInstance().getAppContext().getString(StringIds.move_storage_message) + "\n" + location.label);
            // Yes switches the folder and moves existing data; No only switches; Cancel leaves
            // everything unchanged.
            builder.setPositiveButton(StringIds.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    AppContainer.peekInstance().getUserProvider().setSelectedDir( newPath );
                    updateStoragePathSummary( preference );

                    // The progress dialog cannot be cancelled, so the screen stays blocked until
                    // migration finishes or fails.
                    final ProgressDialog pd = ProgressDialog.show( activity, "", AppContainer.peekInstance().getAppContext().getString(StringIds.moving_data), false );
                    pd.setCancelable( false );
                    pd.show();

                    // Results are observed on the main thread so the progress dialog is closed on
                    // the UI thread; on failure doOnError closes it and ErrorLogger logs the error
                    // under TAG.
                    FileCleaner
                            .migrateTo( newPath )
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(error -> pd.dismiss())
                            .subscribe(() -> pd.dismiss(),
                                    ErrorLogger.logErrorFor( TAG ) );
                }
            } );
            builder.setNegativeButton(StringIds.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    AppContainer.peekInstance().getUserProvider().setSelectedDir( newPath );
                    updateStoragePathSummary( preference );
                }
            } );
            builder.setNeutralButton(StringIds.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {

                }
            } );
            builder.create().show();
        }
    }

    private static void confirmClearCache( final FragmentActivity activity )
    {
        // Shared flag so only the first button press does anything, even if both handlers fire.
        final MutableRef<Boolean> resultHandlerFired = new MutableRef<Boolean>( false );

        new AlertDialog.Builder( activity, StyleIds.alert_dialog ).setCancelable( true ).setTitle( buildAppTitle( activity ) )
                .setMessage(activity.getString( StringIds.clear_cache_message ) ).setPositiveButton( StringIds.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // Presses that arrive while the activity is finishing are ignored.
                if( activity.isFinishing() )
                    return;

                if( resultHandlerFired.value )
                    return;

                resultHandlerFired.value = true;
                dialog.cancel();
                // The cache is cleared only on Yes; No just closes the dialog.
                DataStorageHelper.clearCache();
            }
         } ).setNegativeButton( StringIds.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                if( activity.isFinishing() )
                    return;

                if( resultHandlerFired.value )
                    return;

                resultHandlerFired.value = true;
                dialog.cancel();
            }
         } ).show();
    }

    private static void updateStoragePathSummary( Preference preference ) {
        File customUserPath = AppContainer.peekInstance().getUserProvider().getSelectedDir();
        if( customUserPath != null )
            preference.setSummary( customUserPath.getAbsolutePath() );
        else
            preference.setSummary( AppContainer.peekInstance().getAppContext().getString(StringIds.default_location) );
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // Reports the screen name each time the fragment is attached.
        AppContainer.peekInstance().getPermissionsAdapter().trackScreen( "General" );
    }
    
    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
        // The screen is fully populated before setPreferenceScreen shows it.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen( getActivity() );
        
        populatePreferences(getActivity(), screen );
        
        setPreferenceScreen( screen );

    }
    
    /**
     * path is where data is stored, root is the folder used for space checks and overlap tests,
     * label is the text shown, and selected marks the default location entry.
     */
    private static class StorageLocation
    {
        public File path;
        public File root;
        public boolean selected;
        public String label;
        
        public StorageLocation( File path, File root, String label )
        {
            this.path = path;
            this.root = root;
            this.label = label;
        }

        // Two locations are equal when any of their paths overlap
        @Override
        public boolean equals(Object obj) {
            // Same object is equal at once.
            if( super.equals( obj ) )
                return true;

            StorageLocation other = (StorageLocation) obj;
            return ( other != null ) && (pathsOverlap(path, other.path)
                    || pathsOverlap(root, other.root)
                    || pathsOverlap(path, other.root)
                    || pathsOverlap(root, other.path) );
        }

        /**
         * Two files overlap when they are equal or one absolute path is a prefix of the other,
         * e.g. /storage/emulated/0 and /storage/emulated/0/Android/data.
         */
        private static boolean pathsOverlap( File path1, File path2 ) {
            return path1.equals( path2 ) ||
                    path1.getAbsolutePath().startsWith( path2.getAbsolutePath() ) ||
                    path2.getAbsolutePath().startsWith( path1.getAbsolutePath() );
        }
    }
}
