/*
 * Turns numeric achievement indices into achievement names taken from string resources and hands
 * them to the running App activity, which unlocks them or signs in first; show likewise hands off
 * to the activity's achievement screen.
 */
package com.g5e.pilotbr3;

import com.g5e.pilotbrs3.android.R;

public class AmazonGameCircle
{
    private static String LOG_TAG = "pilots_AGS";

    /**
     * Index i passed to send selects entry i; the 20 entries cover indices 0 to 19.
     */
    private static int[] names =
    {
    	R.string.achievement_destroyer,
    	R.string.achievement_mechanic,
    	R.string.achievement_the_voyage_of_the_clouds,
    	R.string.achievement_acrobat,
    	R.string.achievement_muscled,
    	R.string.achievement_dispatcher,
    	R.string.achievement_master_of_deception,
    	R.string.achievement_one_step_two_steps,
    	R.string.achievement_missiles_tamer,
    	R.string.achievement_gagarin,
    	R.string.achievement_jumping_jack,
    	R.string.achievement_sportsman,
    	R.string.achievement_like_a_spider,
    	R.string.achievement_vulcanos_fighter,
    	R.string.achievement_refiller,
    	R.string.achievement_ostrich_whisperer,
    	R.string.achievement_electrician,
    	R.string.achievement_saboteur,
    	R.string.achievement_elevator_operator,
    	R.string.achievement_packager
    };
    
    public static void initialize()
    {

    }
    
    public static void release()
    {
        
    }
    
    public static void show()
    {
       App.sActivity.showAchievements();
    }

    public static void send(int type)
    {
        try
        {
            // Index 20 or above returns here. A negative index throws inside the try and is
            // swallowed, as is any failure from a null activity. Example: send(0) resolves
            // achievement_destroyer and passes its text to sendAchive.
            if(type > names.length - 1) return;

            String name = App.sActivity.getString(names[type]);
            App.sActivity.sendAchive(name);
        }
        catch (Exception e)
        {

        }
    }
   
}
