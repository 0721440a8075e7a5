/*
 * Options screen built from R.xml.preferences. reflesh rewrites the summaries so each shows its
 * stored value, with a unit where one applies; it runs once after loading and again on every
 * preference change. The change listener is registered in onResume and removed in onPause, so live
 * refreshes happen only while the screen is in front.
 */
package jp.org.fensafen.clearmind.arstlink;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class OptionPreference extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        reflesh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**リスナーを生成*/
    private SharedPreferences.OnSharedPreferenceChangeListener listener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {

        // The listener is held in a field because SharedPreferences keeps registered listeners
        // only weakly; a listener created inline could be collected and stop firing.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            reflesh();
        }

    };

    /**プリファレンスの表示を更新*/
    private void reflesh() {
        // Each key must exist in the XML as the cast type, or the cast or the setSummary call
        // fails. Example: a stored "5" shows as "  5秒".
        ListPreference lp1 = (ListPreference) getPreferenceScreen()
            .findPreference("wait_accept_sec");
        lp1.setSummary("  " + lp1.getValue() + "秒");

        ListPreference lp2 = (ListPreference) getPreferenceScreen()
            .findPreference("cnt_hfp_swiching_retry");
		// A value of "0" shows "  なし"; any other count gets a unit, so "3" shows "  3回".
		if (lp2.getValue().equals("0")) lp2.setSummary("  なし");
		else lp2.setSummary("  " + lp2.getValue() + "回");

        ListPreference lp3 = (ListPreference) getPreferenceScreen()
            .findPreference("count_retry_before_waitcmp");
        lp3.setSummary("  " + lp3.getValue() + "回");

        EditTextPreference ep1 = (EditTextPreference) getPreferenceScreen()
            .findPreference("scale_touch_x");
        // The text is shown as entered with a percent sign, so the seeded "100" shows as "
        // 100%".
        ep1.setSummary("      " + ep1.getText() + "%");

        EditTextPreference ep2 = (EditTextPreference) getPreferenceScreen()
            .findPreference("scale_touch_y");
        ep2.setSummary("      " + ep2.getText() + "%");

        // The vector adjustments and the button codes are shown without a unit, for example the
        // seeded "1.025" or "172".
        EditTextPreference ep3 = (EditTextPreference) getPreferenceScreen()
                .findPreference("ns_vec_adjust");
        ep3.setSummary("      " + ep3.getText());

        EditTextPreference ep4 = (EditTextPreference) getPreferenceScreen()
                .findPreference("ew_vec_adjust");
        ep4.setSummary("      " + ep4.getText());

        EditTextPreference ep5 = (EditTextPreference) getPreferenceScreen()
                .findPreference("home_btn_code");
        ep5.setSummary("      " + ep5.getText());

        EditTextPreference ep6 = (EditTextPreference) getPreferenceScreen()
                .findPreference("menu_btn_code");
        ep6.setSummary("      " + ep6.getText());

        EditTextPreference ep7 = (EditTextPreference) getPreferenceScreen()
                .findPreference("back_btn_code");
        ep7.setSummary("      " + ep7.getText());
    }
}
