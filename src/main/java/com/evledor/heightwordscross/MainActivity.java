package com.evledor.heightwordscross;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.easy.adri.EasyFragment;
import com.easy.adri.JavaHelpers;
import com.facebook.CallbackManager;
import com.evledor.heightwordscross.model.Config;
import com.evledor.heightwordscross.model.LevelListModel;
import com.evledor.heightwordscross.model.Player;
import com.evledor.heightwordscross.useful.Billing;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import eightbitlab.com.blurview.BlurView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only activity: a top bar with the back button and the coin count, the screen container and
 * the banner area. Every fragment reads the game state from its public fields.
 */
public class MainActivity extends FragmentActivity {
    public Config mConfig;
    public Player mPlayer;
    public LevelListModel mLevels;
    public Billing mBilling;
    public View mCoinImage;
    public TextView mCoinTextView;
    public Runnable mOnFragmentResult;
    public Runnable mOnFragmentResult2;
    public JavaHelpers.CallBackWithArg<Boolean> mOnFragmentResultCb;
    public JavaHelpers.CallBackWithArg<Boolean> mOnFragmentResultCb2;
    public CallbackManager cbm;

    private int mBackStackCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hideStatusBar();

        // The coin views come first: Player.setCoin writes the count into them.
        mCoinImage = findViewById(R.id.coin_image);
        mCoinTextView = findViewById(R.id.coin_count);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cbm = CallbackManager.Factory.create();

        // The level list comes before Config, whose background download may already update it;
        // Player reads mConfig.
        mLevels = new LevelListModel(getCurrentImages(), getSharedPreferences("unique", MODE_PRIVATE), this);
        mConfig = new Config(this);
        mPlayer = new Player(this);
        mBilling = new Billing(this);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                notifyTopOfStack();
            }
        });

        if (savedInstanceState == null)
            loadHome();
    }

    /**
     * After a pop, tells the fragment that is on top again.
     */
    private void notifyTopOfStack() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (count < mBackStackCount && !fragments.isEmpty()) {
            Fragment top = fragments.get(fragments.size() - 1);
            if (top instanceof EasyFragment)
                ((EasyFragment) top).onTopOfStack();
        }
        mBackStackCount = count;
    }

    /**
     * Pops asynchronously: a fragment closing itself through backClose still reaches the activity
     * right after this call.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    public void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setBackLabelText(String text) {
        ((TextView) findViewById(R.id.back_label)).setText(text);
    }

    public void setupBlurryView(BlurView blurView, View.OnClickListener onClickListener) {
        setupBlurryView(blurView, onClickListener, true);
    }

    /**
     * The backdrop covers the screen behind a popup; with fadeIn it appears progressively. A null
     * listener keeps the one the popup may have set.
     */
    public void setupBlurryView(BlurView blurView, View.OnClickListener onClickListener, boolean fadeIn) {
        blurView.setupWith((ViewGroup) getWindow().getDecorView()).setBlurRadius(10f);
        if (onClickListener != null)
            blurView.setOnClickListener(onClickListener);
        if (fadeIn) {
            blurView.setAlpha(0);
            blurView.animate().alpha(1).setDuration(200).start();
        }
    }

    /**
     * The image list downloaded by Config when there is one, else the bundled list.
     */
    public JSONArray getCurrentImages() {
        String json = getSharedPreferences("unique", MODE_PRIVATE).getString("images", null);
        if (json == null)
            json = Useful.loadJSONFromAsset("config/images.json", this);
        try {
            return new JSONObject(json).getJSONArray("images");
        } catch (JSONException | NullPointerException e) {
            Log.e("MainActivity", "No image list: " + e);
            return new JSONArray();
        }
    }

    public void setLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    /**
     * Empties the back stack and shows a new home screen.
     */
    public HomeFragment loadHome() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        HomeFragment home = HomeFragment.newInstance();
        fm.beginTransaction().replace(R.id.activity_main, home).commit();
        return home;
    }

    public static void trackAdjustEvent(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }

    /**
     * Counts the calls of one series and sends each token whose number equals the count; -1 sends
     * at every call, -2 never, and an empty token sends nothing.
     */
    public static void trackSeriesEvent(Context context, int n1, String t1, int n2, String t2, int n3, String t3,
                                        int n4, String t4, int n5, String t5) {
        SharedPreferences prefs = context.getSharedPreferences("series", Context.MODE_PRIVATE);
        String key = "series-" + t1 + t2 + t3 + t4 + t5;
        int count = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, count).apply();

        int[] numbers = {n1, n2, n3, n4, n5};
        String[] tokens = {t1, t2, t3, t4, t5};
        for (int i = 0; i < numbers.length; i++) {
            if ((numbers[i] == -1 || numbers[i] == count) && !tokens[i].isEmpty())
                trackAdjustEvent(tokens[i]);
        }
    }
}
