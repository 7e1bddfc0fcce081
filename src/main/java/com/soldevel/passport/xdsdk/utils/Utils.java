/*
 * Decides whether the review prompt may be shown again: it stores the moment of the last showing
 * through SP and reports true when none is stored or more than DAY whole days have passed since.
 */
package com.soldevel.passport.xdsdk.utils;

import android.content.Context;

import com.soldevel.passport.xdsdk.Constants;

import java.util.Calendar;

public class Utils {

    /**
     * 间隔天数
     */
    private static final int DAY = 30;

    private static long getTimeDifference(long time){
        Calendar mCalendar = Calendar.getInstance();
        long currentTime = mCalendar.getTimeInMillis();
        // Integer division truncates to whole days, so 30 days and 23 hours counts as 30 and does
        // not exceed DAY.
        long diffDay = (currentTime - time)/(1000 * 60 * 60 * 24);
        return diffDay;
    }

    public static void setShowReviewDialogHistotyTime(Context context){
        SP.putLong(context,Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME,Calendar.getInstance().getTimeInMillis());
    }

    public static boolean showReviewDialog(Context context){
        long histotyTime = SP.getLong(context,Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME,0);
        return getTimeDifference(histotyTime) > DAY || histotyTime == 0;
    }
}
