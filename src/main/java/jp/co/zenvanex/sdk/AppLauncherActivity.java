/*
 * Trampoline activity opened from a notification. On resume it keeps the intent that started it
 * and starts the activity named in the XML config resource in a new task. The new intent carries
 * all of the old intent's extras plus START_FROM_PUSH set to true. It is then handed to CyPushAPI
 * as the launch intent, and this activity finishes.
 */
package jp.co.zenvanex.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public class AppLauncherActivity extends Activity {
    private static Intent launchByIntent = null;
    
    /** Return the Intent that started this Activity, if any.  Otherwise is null. */
    public static Intent intentLaunchBy() {
        return launchByIntent;
    }
    
    /** Reset the intent launched by. */
    public static void setIntentLaunchBy(Intent intent)
    {
    	launchByIntent = intent;
    }
    
    // Forwards the notification intent to the configured launch activity and finishes.
    @Override
    protected void onResume()
    {
    	super.onRestart();
    	
        launchByIntent = this.getIntent();

        Intent startIntent = new Intent();
        startIntent.setAction("android.intent.action.MAIN");
        startIntent.addCategory("android.intent.category.LAUNCHER");

        Map<String,String> config = XmlConfigReader.readConfig(this, getResources().getIdentifier("cypush_config", "xml", getPackageName()));
        String packageName = config.get("NotificationLaunchActivityPackage");
        String name = config.get("NotificationLaunchActivityName");

        // The component package is always the app's own; the configured package only prefixes the
        // class name. For example, "com.example" and "MainActivity" give
        // "com.example.MainActivity".
        startIntent.setClassName(this.getApplicationContext().getPackageName(), packageName + "." + name);
        startIntent.putExtras(launchByIntent);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setupNotifications checks this flag and skips registration for launches made here.
        startIntent.putExtra("START_FROM_PUSH", true);
        startActivity(startIntent);
        
        CyPushAPI.setLaunchIntent(startIntent);

        finish();
    }
}
