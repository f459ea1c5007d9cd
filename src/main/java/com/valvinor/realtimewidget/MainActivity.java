package com.valvinor.realtimewidget;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valvinor.global.G;
import com.valvinor.util.IabHelper;
import com.valvinor.util.IabResult;

/**
 * The app's start: a pager of the five favourites pages, one page per supported exchange, the
 * top-100, market-cap and comparison pages, with the ad area below. It owns the state that the
 * pages share (currencies, sort option, billing helper).
 */
public class MainActivity extends AppCompatActivity {
    /** Same order as RateDate.BASE: the pages index both with one index. */
    public static String[] CY_BASE = RateDate.BASE.clone();
    /** Rate of each CY_BASE code against the favourite currency; 0 until the rates arrive. */
    public static double[] CY_RATE = new double[CY_BASE.length];
    public static int[] CY_FLAG = {R.mipmap.flag_usd, R.mipmap.flag_eur, R.mipmap.flag_krw, R.mipmap.flag_jpy,
            R.mipmap.flag_rub, R.mipmap.flag_idr, R.mipmap.flag_gbp};
    /** Sort option 0..5: name desc/asc, price asc/desc, change asc/desc. */
    public static int mSort = 0;
    public static IabHelper mHelper;

    /**
     * The exchanges that get a ticker page: G.SupportedExIdList without Coinbase (3), Bitflyer (10)
     * and Bitstamp (11), for which UtilTick.getTickers fetches no list.
     */
    static final int[] TICK_EX_IDS = {G.EXID_BF, G.EXID_BNC, G.EXID_OKEX, G.EXID_HIT, G.EXID_KK, G.EXID_BTX, G.EXID_PL, G.EXID_BTH, G.EXID_UPT};
    static Fragment[] sPages;
    static String[] sTitles;
    static MyReceiver sScreenReceiver;
    ViewPager mPager;

    static final String[] SORT_NAMES = {"Name Z-A", "Name A-Z", "Price low-high", "Price high-low", "Change low-high", "Change high-low"};
    static final int MENU_CAP = 10, MENU_SETTINGS = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        int nEx = TICK_EX_IDS.length;
        sPages = new Fragment[G.FAV_PAGE_NUM + nEx + 3];
        sTitles = new String[sPages.length];
        for (int i = 0; i < G.FAV_PAGE_NUM; i++) {
            TickViewFav f = new TickViewFav();
            f.mFavPage = i;
            sPages[i] = f;
            sTitles[i] = "Fav " + (i + 1);
        }
        for (int i = 0; i < nEx; i++) {
            TickViewEX f = new TickViewEX();
            f.mExTick = TICK_EX_IDS[i];
            sPages[G.FAV_PAGE_NUM + i] = f;
            sTitles[G.FAV_PAGE_NUM + i] = G.getEXName(f.mExTick);
        }
        int k = G.FAV_PAGE_NUM + nEx;
        sPages[k] = new TickViewGCK();
        sTitles[k] = "Top 100";
        sPages[k + 1] = new TickViewMKC();
        sTitles[k + 1] = "Market Cap.";
        sPages[k + 2] = new TickViewCy2();
        sTitles[k + 2] = "Compare";

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override public Fragment getItem(int position) { return sPages[position]; }
            @Override public int getCount() { return sPages.length; }
            @Override public CharSequence getPageTitle(int position) { return sTitles[position]; }
        });

        mHelper = new IabHelper(this, UtilAds.getKey());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
            }
        });
        if (!UtilAds.proExist(this)) UtilAds.adRequest(this);
        else UtilAds.hideAd(this);

        // SCREEN_ON reaches only receivers registered at run time; it starts the widget's minute refresh.
        if (sScreenReceiver == null) {
            sScreenReceiver = new MyReceiver();
            getApplicationContext().registerReceiver(sScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }

    /** Refreshes the favourites pages that a TickPop change touched; oldPage is -1 for a new entry. */
    public static void updateFavPage(int oldPage, int newPage) {
        update(newPage);
        if (oldPage >= 0 && oldPage != newPage) update(oldPage);
    }

    /** Refreshes the page if it has been created, on screen or not: the pager only detaches the pages off screen. */
    static void update(int page) {
        if (sPages != null && page >= 0 && page < sPages.length && sPages[page].getActivity() != null)
            ((Updatable) sPages[page]).updateTick();
    }

    static void updateAll() {
        for (int i = 0; sPages != null && i < sPages.length; i++) update(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Menu sort = menu.addSubMenu("Sort");
        for (int i = 0; i < SORT_NAMES.length; i++) sort.add(Menu.NONE, i, i, SORT_NAMES[i]);
        menu.add(Menu.NONE, MENU_CAP, 0, "Top " + G.TOP_CAP);
        menu.add(Menu.NONE, MENU_SETTINGS, 0, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id >= 0 && id < SORT_NAMES.length) {
            mSort = id;
            Fragment f = sPages[mPager.getCurrentItem()];
            if (f.isAdded()) ((Updatable) f).updateSortOption();
        } else if (id == MENU_CAP) {
            new CapPop(this).showPopup();
        } else if (id == MENU_SETTINGS) {
            startActivity(new Intent(this, Settings.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The widget's settings (stored as they are under the keys RTWDB reads) and the pages' choices,
     * which go through RTWDB and RTWDBCy2 and refresh the pages.
     */
    public static class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
        static final String[] PAGE_KEYS = {"set_fav_cht", "set_gck_cht", "set_gck_cur", "set_fav_cy"};

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            RTWDB db = RTWDB.getInstance(this);
            String[] now = {"" + db.getFavChartTime(), "" + db.getGCKChartTime(), db.getGCKCur(), RTWDBCy2.getInstance(this).getFavCy()};
            for (int i = 0; i < PAGE_KEYS.length; i++) {
                ListPreference p = (ListPreference) findPreference(PAGE_KEYS[i]);
                p.setValue(now[i]);
                p.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String v = (String) newValue;
            RTWDB db = RTWDB.getInstance(this);
            switch (preference.getKey()) {
                case "set_fav_cht": db.setFavChartTime(Integer.parseInt(v)); break;
                case "set_gck_cht": db.setGCKChartTime(Integer.parseInt(v)); break;
                case "set_gck_cur": db.setGCKCur(v); break;
                default: RTWDBCy2.getInstance(this).setFavCy(v);
            }
            updateAll();
            return true;
        }
    }
}
