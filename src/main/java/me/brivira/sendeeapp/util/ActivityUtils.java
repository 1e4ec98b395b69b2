/*
 * Reports whether a given activity class is the base activity of one of the tasks it can see. It
 * uses getAppTasks on Android M and later and getRunningTasks before that. A null class gives
 * false.
 */
package me.brivira.sendeeapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class ActivityUtils {

    //This method checks whether activity is in stack using its simple name.
    public static boolean activityIsInBackStack(Context context, Class<?> activityName) {
        boolean activityFound = false;

        if (activityName != null) {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        List<ActivityManager.AppTask> taskList = activityManager.getAppTasks();
                        if (taskList != null && !taskList.isEmpty() && taskList.size() > 0) {
                            for (int i = 0; i < taskList.size(); i++) {
                                // Only each task's base activity is checked, and by substring: a
                                // short name such as .ui.MainActivity contains MainActivity, but
                                // would also contain a shorter simple name such as Activity.
                                if (taskList.get(i).getTaskInfo().baseActivity.getShortClassName().contains(activityName.getSimpleName())) {
                                    activityFound = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Integer.MAX_VALUE asks for as many running tasks as the platform will
                        // return.
                        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
                        if (taskList != null && !taskList.isEmpty() && taskList.size() > 0) {
                            for (int i = 0; i < taskList.size(); i++) {
                                if (taskList.get(i).baseActivity.getShortClassName().contains(activityName.getSimpleName())) {
                                    activityFound = true;
                                    break;
                                }
                            }
                        }

                    }
                }

            } catch (Exception e) {

            }

        }
        return activityFound;
    }
}
