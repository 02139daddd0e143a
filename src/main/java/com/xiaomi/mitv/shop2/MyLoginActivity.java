/*
 * Shows a QR code for signing in, then polls the server until the sign-in finishes. GetDataTask
 * fetches a JSON reply on a background thread, turns its loginUrl into a QR bitmap and hands its
 * lp value to startTimerTask, which polls that lp URL every five seconds on a Timer thread. The
 * static index counts requests: each new GetDataTask bumps it, and a poll whose reply arrives
 * after the count has changed drops that reply. A poll reply containing a brace stores the user id
 * and pass token and finishes the activity; a null reply starts a fresh GetDataTask.
 */
package com.xiaomi.mitv.shop2;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.MyLoginQRFragment;
import com.xiaomi.mitv.shop2.network.NetworkApi;
import com.xiaomi.mitv.shop2.util.QRGenerator;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLoginActivity extends BaseLoadingActivity {
    /**
     * The one polling timer; startTimerTask cancels the old one before creating a new one, and
     * onDestroy cancels and clears it.
     */
    private Timer mTimer;
    /**
     * Static, so it counts requests across every instance of this activity; timer tasks compare
     * against it to drop stale replies.
     */
    private static int index = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFailureMessage(getString(R.string.sever_error));
        new GetDataTask().execute();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("MyLoginActivity","onDestroy!");
        if(mTimer != null) {
            mTimer.cancel();
            Log.i("MyLoginActivity","cancel!");
            mTimer = null;
        }
    }

    /**
     * Its View parameter fits a click handler declared in a layout. A new task bumps index, so a
     * poll in flight ignores its reply, and the new task replaces the timer.
     */
    public void doRefresh(View view) {
        new GetDataTask().execute();
    }

    private class GetDataTask extends AsyncTask<Void,Void,Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Bumped before the request, so any poll already running sees a changed index when its
            // reply comes back.
            MyLoginActivity.index++;
            // The login host is the system property "login.url" (default https://login.example).
            String url = System.getProperty("login.url", "https://login.example") + "/longPolling/loginUrl";
            String result = NetworkApi.getStringFromUrlByHttps(url,null,null);
            Log.i("MyLoginActivity","result: " + result);
            if (result == null) {
                return null;
            }

            // Only the text from the first brace on is parsed. A reply without a brace gives no QR
            // code, so the failure page shows.
            int start = result.indexOf("{");
            if (start < 0) {
                return null;
            }
            String getData = result.substring(start);
            Bitmap qrData = null;
            try {
                JSONObject json = new JSONObject(getData);
                // optString gives an empty string, not null, when a key is missing.
                final String lp = json.optString("lp");
                String loginUrl = json.optString("loginUrl");
                qrData = QRGenerator.create2DCode(loginUrl);

                // Called here on the background thread, so polling is armed before the QR code
                // reaches the screen.
                startTimerTask(lp);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return qrData;
        }

        private void startTimerTask(final String lp) {
            if(mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // The first poll runs 5000 ms after scheduling and later ones 5000 ms after the
            // previous run; each poll blocks the single timer thread, so polls never overlap.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(isFinishing()) {
                        Log.i("MyLoginActivity","activity is finish");
                        cancel();
                        return;
                    }
                    // Snapshot of the counter taken before the blocking poll and compared with the
                    // live value once the reply arrives.
                    int mindex = index;
                    String lpResult = NetworkApi.getStringFromUrlByHttps(lp,null,null);
                    // a newer request has started while this poll was running
                    if (mindex != MyLoginActivity.index) {
                        Log.i("MyLoginActivity","index failed! currentIndex: " + mindex + " ,index: " + MyLoginActivity.index);
                        return;
                    }
                    // A null reply cancels this timer task and asks for a fresh QR code; the new
                    // task bumps index and replaces mTimer.
                    if(lpResult == null) {
                        Log.i("MyLoginActivity","lpResult result is null");
                        cancel();
                        new GetDataTask().execute();
                        return;
                    }
                    Log.i("MyLoginActivity","lp result received");
                    int lpStart = lpResult.indexOf("{");
                    // A reply without a brace leaves the task scheduled, so the next tick polls
                    // again.
                    if (lpStart < 0) {
                        return;
                    }
                    String getData = lpResult.substring(lpStart);
                    try {
                        JSONObject json = new JSONObject(getData);
                        String passToken = json.optString("passToken");
                        String uid = json.optString("userId");
                        Log.i("MyLoginActivity","uid: " + uid);
                        Log.i("MyLoginActivity","passToken received");
                        MiTVAccount.MyAccountManager.INSTANCE.setUserInfo(uid,passToken);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        Log.i("MyLoginActivity","cancel!");
                        cancel();
                        finish();
                    }
                }
            },5000,5000);
        }

        @Override
        protected void onPostExecute(Bitmap qrcode) {
            super.onPostExecute(qrcode);

            // Runs on the UI thread. qrcode is null when the request or parsing failed; the
            // failure page (message set in onCreate) is shown then.
            if (qrcode == null) {
                showFailurePage();
                return;
            }
            MyLoginQRFragment myFragment = new MyLoginQRFragment();
            myFragment.setQRImage(qrcode);
            switchFragment(myFragment);
        }
    }

}
