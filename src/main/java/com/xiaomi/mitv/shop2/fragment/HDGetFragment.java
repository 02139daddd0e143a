/*
 * Counts down seconds from the "INTERVAL_KEY" argument and then calls startHD on the host
 * HDActivity. A Timer runs HDTask once a second, starting after 50 ms. Each tick updates the count
 * label on the UI thread, and the final tick starts HD and cancels the task. The timer is
 * cancelled when the view is destroyed.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.HDActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class HDGetFragment extends Fragment {


    private TextView count;
    private Timer mTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hd_get_fragment, container, false);
        count = (TextView) view.findViewById(R.id.tv_hd_get_count);
        int interval = getArguments().getInt("INTERVAL_KEY");
        startTimer(interval);
        return view;
    }

    /**
     * Schedules nothing if the activity is no longer valid.
     */
    private void startTimer(int interval) {
        if (Util.isActivityValid(getActivity())) {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            mTimer.schedule(new HDTask(interval), 50, 1000);
        } else {
            Log.i("HDGetFragment", "Activity is finishing");
        }
    }

    private void startHD() {
        Activity activity = getActivity();
        if (Util.isActivityValid(activity)) {
            HDActivity hdActivity = (HDActivity) activity;
            hdActivity.startHD();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    class HDTask extends TimerTask {

        private int interval;

        public HDTask(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            // With interval 3 the ticks show 3, 2 and 1, and the fourth tick, about 3.05 s in,
            // calls startHD; an interval of 0 calls it on the first tick.
            if (interval-- <= 0) {
                startHD();
                cancel();
            } else {
                Activity activity = getActivity();
                if (Util.isActivityValid(activity)) {
                    // The task runs on the timer's own thread, so the label update is posted to
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            count.setText(String.valueOf(interval + 1));
                        }
                    });
                }
            }
        }
    }
}
