/*
 * Shows how a user's points balance changed since the last visit, as an animated ring and a gain
 * or loss message. retrieveKnetikData takes the email from the launching intent and, on a
 * background thread, runs getAccessToken and then getUserId, which calls getWallet. Along the way
 * the token, its expiry, the account email and the last wallet JSON are read and written through
 * GeneralUtils string storage. getWallet compares the fetched balance with the stored one and
 * hands both to the UI thread. There, startAnimations pulses the image, waits two seconds and
 * sweeps the ring from the old value to the new one, while failures show a long toast and close
 * the screen.
 */
package com.garmeto.garmeto.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.api.ApiClient;
import com.garmeto.garmeto.api.SessionKeys;
import com.garmeto.garmeto.api.model.UserBalance;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.core.AppConfig;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class NestScoreActivity extends AppCompatActivity {
    private static final String TAG = "NestScoreActivity";
    public App mApplication;

    /**
     * Full-circle values for the progress ring, each ten times the previous one; getLimitCategory
     * chooses one from the larger of the two balances.
     */
    private static final int LIMIT_CATEGORY_1 = 100;
    private static final int LIMIT_CATEGORY_2 = 1000;
    private static final int LIMIT_CATEGORY_3 = 10000;
    private static final int LIMIT_CATEGORY_4 = 100000;
    private static final int LIMIT_CATEGORY_5 = 1000000;

    private TextView mScoreText;
    private ImageView mScoreImage, mLeafImage;

    /**
     * Set when the token or user request fails with an exception; each catch block checks the
     * other flag so a run shows only one connectivity toast. Both start false,
     * mGetAccessTokenException through the field default.
     */
    private boolean mGetAccessTokenException, mGetUserIdException = false;

    /**
     * Maps a balance to the next bound above it: below 100 gives 100, 100 to 999 gives 1000, and
     * so on, and anything from 100000 up gives 1000000. For example 250 fails the first inner
     * test's else and returns 1000, so animateCircleProgress draws 250 as a quarter circle.
     */
    private int getLimitCategory(int limitValue) {

        if(limitValue >= LIMIT_CATEGORY_1)
        {
            if(limitValue < LIMIT_CATEGORY_2)
            {
                return LIMIT_CATEGORY_2;
            }
            else
            if(limitValue < LIMIT_CATEGORY_3)
            {
                return LIMIT_CATEGORY_3;
            }
            else
            if(limitValue < LIMIT_CATEGORY_4)
            {
                return LIMIT_CATEGORY_4;
            }
            else
            {
                return LIMIT_CATEGORY_5;
            }
        }
        else
        {
            return LIMIT_CATEGORY_1;
        }
    }

    /**
     * Blanks the stored token and expiry so that the next getAccessToken parses no expiry, keeps 0
     * and requests a new token; the read-back only feeds the log.
     */
    private void clearAccessToken() {
        Log.d(TAG, "[clearAccessToken] entered!!!");
        GeneralUtils.saveString(SessionKeys.accessTokenKey, "");
        GeneralUtils.saveString(SessionKeys.expiryTimeKey, String.valueOf(""));
        String accessToken = GeneralUtils.getString(SessionKeys.accessTokenKey, "");
        String accessTokenExpiry = GeneralUtils.getString(SessionKeys.expiryTimeKey, "");
        Log.d(TAG, "[clearAccessToken] accessToken: " + accessToken);
        Log.d(TAG, "[clearAccessToken] expiryTime: " + accessTokenExpiry);
    }

    /**
     * Refreshes the stored bearer token when it has expired or belongs to another email, leaving
     * it in storage for getUserId and getWallet to read; nothing is returned.
     */
    private void getAccessToken(String address) {
        String accountEmail = GeneralUtils.getString(SessionKeys.accountEmailKey, "");
        Log.d(TAG, "[getAccessToken] stored accountEmail: " + accountEmail);

        // A token stored for a different email is discarded, which forces the request below.
        if(!accountEmail.equals(address)) {
            clearAccessToken();
        }

        String accessToken = GeneralUtils.getString(SessionKeys.accessTokenKey, "");
        String accessTokenExpiry = GeneralUtils.getString(SessionKeys.expiryTimeKey, "");

        // An empty token also clears the expiry, so expiry stays 0 and a request follows.
        if(accessToken.equals("")) {
            clearAccessToken();
        }

        // Expiry is an absolute time in milliseconds; with nothing stored it stays 0, which every
        // current time reaches.
        long expiry = 0;
        if(accessTokenExpiry.length() > 0 && !accessTokenExpiry.isEmpty()) {
            expiry = Long.parseLong(accessTokenExpiry);
        }


        Log.d(TAG, "[getAccessToken] stored accessToken present: " + !accessToken.isEmpty());
        Log.d(TAG, "[getAccessToken] stored expiryTime: " + accessTokenExpiry);
        Log.d(TAG, "[getAccessToken] System.currentTimeMillis(): " + System.currentTimeMillis());

        long currentTime = System.currentTimeMillis();
        // A token whose expiry is still in the future is kept as it is and no request is made.
        if(currentTime >= expiry) {
            ApiClient apiClient = new ApiClient();

            try {
                String urlString = AppConfig.Knetik.HOST + "/oauth/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
                // The email is URL-encoded so characters such as + reach the server unchanged
                // instead of being read as a space.
                urlString += "&username=" + URLEncoder.encode(address, "UTF-8");

                String jsonString = apiClient.postEmpty(urlString);
                Log.d(TAG, "[getAccessToken] Get JSON received");
                JSONObject jsonObject = new JSONObject(jsonString); //Convert the string into JSON Object

                // Get Access Token
                String accessTokenJson = jsonObject.getString("access_token");

                if(accessTokenJson.length() > 0 && !accessTokenJson.equals("")) {
                    Log.d(TAG, "[getAccessToken] accessTokenJson received");

                    // Get Expiry Time for Access Token: expires_in is in seconds
                    long expiresInJson = jsonObject.getLong("expires_in");
                    // expires_in is a count of seconds from now; it becomes an absolute
                    // millisecond time, e.g. 3600 becomes the current time plus 3600000.
                    expiresInJson = expiresInJson * 1000 + System.currentTimeMillis();
                    Log.d(TAG, "[getAccessToken] expiresInJson: " + expiresInJson);

                    // Save accessToken & expiryTime
                    GeneralUtils.saveString(SessionKeys.accessTokenKey, accessTokenJson);
                    GeneralUtils.saveString(SessionKeys.expiryTimeKey, String.valueOf(expiresInJson));

                    // Save this email address
                    GeneralUtils.saveString(SessionKeys.accountEmailKey, address);
                }
                else {
                    Log.d(TAG, "[getAccessToken] failed to retrieve access token!!!");
                    showLongToast("Failed to retrieve your nest scores.  Please check that your email '" + address + "' is correct.");
                }
            } catch (Exception e) {
                // Failures here include network errors, bad JSON and a missing access_token or
                // expires_in field.
                Log.d(TAG, "[getAccessToken] Exception in access token: " + e.toString());

                if(!mGetUserIdException) {
                    showLongToast("Failed to retrieve your nest scores.  Please check your internet connection.");
                    // finish does not stop the background thread, so getUserId still runs
                    // afterwards; this flag keeps it from showing a second toast if it fails too.
                    mGetAccessTokenException = true;
                    finish();
                }
            }
        }
    }

    /**
     * Looks up the account id by email with the stored token and passes it to getWallet. The loop
     * overwrites userId, so with several matches the id of the last one listed is used; an empty
     * content array leaves it empty and closes the screen.
     */
    private void getUserId(String address) {
        ApiClient apiClient = new ApiClient();

        try {
            String accessToken = GeneralUtils.getString(SessionKeys.accessTokenKey, "");
            // Asks for up to 25 users with that email, ordered by id ascending (%3A is an encoded
            // colon).
            String urlString = AppConfig.Knetik.HOST + "/users?filter_email=" + URLEncoder.encode(address, "UTF-8") + "&size=25&page=1&order=id%3AASC";
            String jsonString = apiClient.getJsonWithAuth(urlString, "Bearer " + accessToken);

            Log.d(TAG, "[getUserId] Response: " + jsonString);
            JSONObject jsonObject = new JSONObject(jsonString); //Convert the string into JSON Object

            JSONArray arrayData = jsonObject.getJSONArray("content");
            String userId = "";
            // Get User Id
            for(int i = 0; i < arrayData.length(); i++) {
                JSONObject objectInArray = arrayData.getJSONObject(i);
                userId = objectInArray.get("id").toString();
            }
            Log.d(TAG, "[getUserId] User id: " + userId);

            if(userId.length() > 0 && !userId.equals("")) {
                getWallet(userId);
            }
            else {
                Log.d(TAG, "[getUserId] failed to retrieve user id!!!");
                showLongToast("Failed to retrieve your nest scores.  Please check that your email '" + address + "' is correct.");
                finish();
            }
        } catch (Exception e) {
            // getWallet runs inside this try, so exceptions it does not catch, such as a malformed
            // wallet response, are reported here as a connection problem.
            Log.d(TAG, "[getUserId] Exception in post: " + e.toString());

            if(!mGetAccessTokenException) {
                showLongToast("Failed to retrieve your nest scores.  Please check your internet connection.");
                mGetUserIdException = true;
                finish();
            }
        }
    }

    /**
     * Fetches the current wallet, compares it with the wallet JSON saved on the previous run and
     * starts the animation with both balances rounded to whole points.
     */
    private void getWallet(String userId) {
        ApiClient apiClient = new ApiClient();
        // Final so the Runnable below can capture them.
        final int previousBalance, currentBalance;

        try {
            String accessToken = GeneralUtils.getString(SessionKeys.accessTokenKey, "");
            String walletJson = apiClient.getWithAuth(AppConfig.Knetik.HOST + "/users/" + userId + "/wallets/GOL", "Bearer " + accessToken);
            Log.d(TAG, "[getWallet] walletJson: " + walletJson);

            Gson gson = new Gson();
            UserBalance currentWallet = new UserBalance();
            currentWallet = gson.fromJson(walletJson, UserBalance.class);

            UserBalance previousWallet = new UserBalance();
            String previousWalletJson = GeneralUtils.getString("Wallet","");
            Log.d(TAG, "[getWallet] previousWalletJson: " + previousWalletJson);

            // With no saved wallet, or one saved for a different user, the previous balance is set
            // to the current one, so that visit shows a change of 0.
            if(previousWalletJson.length() > 0 && !previousWalletJson.equalsIgnoreCase("")) {
                previousWallet = gson.fromJson(previousWalletJson, UserBalance.class);
                if(!previousWallet.getUserId().equals(currentWallet.getUserId())) {
                    previousWallet.setBalance(currentWallet.getBalance());
                }
            }
            else {
                previousWallet.setBalance(currentWallet.getBalance());
            }

            // Save current wallet so that it can be compared with values in the next run
            GeneralUtils.saveString("Wallet", walletJson);

            // Rounding to int turns 12.5 into 13 and 12.4 into 12.
            previousBalance = Math.round(previousWallet.getBalance().floatValue());
            currentBalance = Math.round(currentWallet.getBalance().floatValue());

            // The limit comes from the larger balance so both ends of the animation share one
            // scale; e.g. 80 and 150 give 1000.
            final int limit = getLimitCategory(highestValue(previousBalance, currentBalance));

            // Views and animators must be touched on the UI thread, while this method runs on the
            // background thread from retrieveKnetikData.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startAnimations(mScoreText, mLeafImage, mScoreImage, previousBalance, currentBalance, limit);
                }
            });
        }
        catch (IOException e)
        {
            // Only IOException is caught here; other exceptions continue to the catch in
            // getUserId.
            Log.v(TAG, "[getWallet] Exception: " + e.toString());
            showLongToast("Failed to retrieve your nest scores.  Please check the email address you entered is correct.");
            finish();
        }
    }

    /**
     * Returns the larger value; on a tie the second is returned, which is the same number.
     */
    private int highestValue(int firstInteger, int secondInteger) {
        if(firstInteger <= secondInteger) {
            return secondInteger;
        }
        else {
            return firstInteger;
        }
    }

    private void retrieveKnetikData() {

        Bundle extras = getIntent().getExtras();

        // Without intent extras nothing is fetched and the screen stays blank.
        if(extras != null) {
            final String emailAddress = extras.getString("EmailAddress");
            Log.d(TAG, "[retrieveKnetikData] bundled emailAddress: " + emailAddress);

            // The pulse gives feedback while the requests are running.
            animateCirclePulseEffect(mScoreImage);

            // The network calls run off the main thread and in this order, because getUserId reads
            // the token that getAccessToken stores.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    getAccessToken(emailAddress);
                    getUserId(emailAddress);
                }
            };
            thread.start();
        }
    }

    /**
     * Binds the views before retrieveKnetikData, which pulses mScoreImage and later draws into it.
     */
    private void setupUI() {
        TextView screenTitle;

        screenTitle = (TextView) findViewById(R.id.screen_title);
        mScoreText = (TextView) findViewById(R.id.score_text);
        mScoreImage = (ImageView) findViewById(R.id.score_image);
        mLeafImage = (ImageView) findViewById(R.id.leaf_image);
        screenTitle.setText(R.string.nest_score_screen);
        retrieveKnetikData();
    }

    /**
     * Redraws the whole ring for one frame into a new 300 by 300 bitmap: a filled background
     * circle, an arc inset by the stroke width and the value as centered text, green for a gain
     * and red for a loss.
     */
    private void animateCircleProgress(ImageView view, int animatedValue,
                                 boolean rewardGain, int limitCategory) {
        final int width = 300;
        final int height = 300;
        final int radius = 150;
        final int strokeWidth = 10;

        Bitmap bmpCanvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpCanvas);

        Paint paint = new Paint();

        // Paint background of nest score image
        paint.setColor(getResources().getColor(R.color.transparent_white));
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);
        // Radius 150 - 10 = 140 matches the arc's radius, so the fill ends under the middle of the
        // stroke.
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint);

        // Paint track color of animation based on increment or decrement of points
        if(rewardGain) {
            paint.setColor(getResources().getColor(R.color.nest_score_green));
        }
        else {
            paint.setColor(getResources().getColor(R.color.nest_score_red));
        }
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);

        RectF rectF = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // Paint stroke cap for the animation
        paint.setStrokeCap(Paint.Cap.ROUND);
        rectF.set(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);

        // Draw arc from the top, sweeping in proportion to the value within the limit category
        canvas.drawArc (rectF, 270, animatedValue * 360 / limitCategory, false, paint);

        // Paint text of the animation based on increment or decrement of points
        if(rewardGain) {
            paint.setColor(getResources().getColor(R.color.nest_score_green));
        }
        else {
            paint.setColor(getResources().getColor(R.color.nest_score_red));
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text baseline is moved down from the center by a third of the size (60 / 3 = 20 px)
        // so the digits sit roughly centered.
        paint.setTextSize(60);

        // Paint value of animation
        canvas.drawText("" + animatedValue, width / 2, radius + paint.getTextSize() / 3, paint);
        view.setImageBitmap(bmpCanvas);
    }

    /**
     * Scales the view toward 0.9 over 500 ms, then runs four more times in alternating direction,
     * five passes or 2.5 seconds in all; with an odd pass count it ends at 0.9.
     */
    private void animateCirclePulseEffect(ImageView view) {
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", (float) 0.9);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", (float) 0.9);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY);

        objectAnimator.setDuration(500);
        objectAnimator.setRepeatCount(4);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.start();
    }

    /**
     * Sets the earned or lost message and the leaf tint, then animates integers from the previous
     * to the current balance over one second, redrawing the ring on each frame. Equal balances
     * count as a gain, showing "You earned 0 points".
     */
    private void startProgressAnimations(TextView scoreText, ImageView leafImage, final ImageView
            scoreImage, int previousBalance, int currentBalance, final int limitCategory) {

        final boolean rewardGain;

        if(currentBalance >= previousBalance) {
            rewardGain = true;
            int earnedScore = currentBalance - previousBalance;
            String earnedScoreString = "You earned " + String.valueOf(earnedScore) + " points";
            scoreText.setText(earnedScoreString);
            leafImage.setVisibility(View.VISIBLE);
            leafImage.getBackground().setColorFilter(getResources().getColor(R.color.nest_score_green),PorterDuff.Mode.MULTIPLY);
        }
        else {
            rewardGain = false;
            int lostScore = previousBalance - currentBalance;
            String lostScoreString = "You lost " + String.valueOf(lostScore) + " points";
            scoreText.setText(lostScoreString);
            leafImage.setVisibility(View.VISIBLE);
            leafImage.getBackground().setColorFilter(getResources().getColor(R.color.nest_score_red), PorterDuff.Mode.MULTIPLY);
        }

        ValueAnimator animation = ValueAnimator.ofInt(previousBalance, currentBalance);
        animation.setDuration(1000);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value comes back boxed and is turned into an int through its string
                // form.
                animateCircleProgress(scoreImage, Integer.parseInt(valueAnimator.getAnimatedValue().toString()), rewardGain, limitCategory);
            }
        });

        animation.start();

    }

    /**
     * Pulses the score image again, then starts the ring animation after 2000 ms; the final copies
     * let the anonymous timer capture the views.
     */
    private void startAnimations(TextView scoreText, ImageView leafImage, final ImageView
            scoreImage, final int previousBalance, final int currentBalance, final int limitCategory) {
        final TextView finalScoreText = scoreText;
        final ImageView finalLeafImage = leafImage;

        animateCirclePulseEffect(scoreImage);

        // Only onFinish matters; the one-second ticks are ignored.
        new CountDownTimer(2000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                startProgressAnimations(finalScoreText, finalLeafImage, scoreImage, previousBalance, currentBalance, limitCategory);
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "[onCreate] entered!!!");
        // The layout must be set before setupUI looks up its views.
        setContentView(R.layout.activity_nest_score);

        mApplication = (App) getApplicationContext();
        setupUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[onDestroy] entered!!!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "[onResume] entered!!!");
        App.setCurrentActivity(this);
    }

    /**
     * Both toast helpers post to the UI thread so the background request thread can call them.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NestScoreActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Used by each failure path in this class.
     */
    private void showLongToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NestScoreActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
