/*
 * Builds a right-to-left sound settings screen in code, with no layout resource, and wraps it in a
 * ScrollView. Each switch and the tone picker write to the SharedPreferences from LavSounds.prefs,
 * then call LavSounds.applySettings and show a toast, so the write always comes before the apply
 * call. The "sections" intent extra decides whether the merchant and driver switches are visible,
 * while the tone and vibration controls are shared by both. The field p must be set in onCreate
 * before sw or pickTone run, because both read and write through it.
 */
package com.jalberel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// شاشة إعدادات الأصوات — لكل قسم (تاجر / سواق) إعداد مستقل
public class SettingsActivity extends Activity {

    /**
     * This preferences handle is shared by every listener, and it is assigned first in onCreate
     * because sw reads it while it builds the switches.
     */
    private SharedPreferences p;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        p = LavSounds.prefs(this);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(20), dp(22), dp(24));
        root.setBackgroundColor(0xFFFFFFFF);

        TextView back = new TextView(this);
        back.setText("‹ رجوع");
        back.setTextSize(16); back.setTextColor(0xFF14508C);
        back.setPadding(0, 0, 0, dp(10));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        root.addView(back);

        TextView title = new TextView(this);
        title.setText("🔔 إعدادات الأصوات");
        title.setTextSize(21); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF14202E);
        root.addView(title);
        TextView sub = new TextView(this);
        sub.setText("تحكم في صوت إشعارات التاجر والسواق، حتى والشاشة مقفولة.");
        sub.setTextSize(14); sub.setTextColor(0xFF5B6B7D);
        sub.setPadding(0, dp(6), 0, dp(16));
        root.addView(sub);

        // نحدد أي أقسام تظهر
        String sections = getIntent().getStringExtra("sections");
        // A missing or empty extra shows both sections.
        if (sections == null || sections.length() == 0) sections = "merchant,driver";
        // This is plain substring matching, so order and separators do not matter. For example,
        // "merchant" alone shows the merchant switch and hides the driver switch.
        boolean showMerchant = sections.contains("merchant");
        boolean showDriver = sections.contains("driver");

        // تاجر
        View swMerchant = sw("صوت إشعارات التاجر 🛒", "طلب جديد، إشعارات حساب التاجر", "merchant_sound");
        root.addView(swMerchant);
        // سواق
        View swDriver = sw("صوت إشعارات السواق 🚚", "طلب متاح للتوصيل، إلغاء طلب مقبول", "driver_sound");
        root.addView(swDriver);
        // Both switches are always built and added, and only their visibility changes. GONE makes
        // a hidden switch take no space.
        if (!showMerchant) swMerchant.setVisibility(View.GONE);
        if (!showDriver) swDriver.setVisibility(View.GONE);

        // النغمة + الاهتزاز المشترك
        TextView gh = new TextView(this);
        gh.setText("النغمة");
        gh.setTextSize(16); gh.setTypeface(Typeface.DEFAULT_BOLD); gh.setTextColor(0xFF14202E);
        gh.setPadding(0, dp(18), 0, dp(4));
        root.addView(gh);
        final Button toneBtn = new Button(this);
        // The button text comes from LavSounds.toneLabel, so it shows the stored tone before the
        // user picks one.
        toneBtn.setText(LavSounds.toneLabel(this));
        toneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickTone(toneBtn); }
        });
        root.addView(toneBtn);
        root.addView(sw("الاهتزاز", "مع إشعارات التاجر والسواق", "notif_vibrate"));

        // إعدادات النظام
        Button sys = new Button(this);
        sys.setText("فتح إعدادات إشعارات النظام");
        sys.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // This opens the system notification page for this package. Any failure, such
                    // as no activity to handle the intent, is swallowed, so the tap then does
                    // nothing.
                    Intent it = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    it.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(it);
                } catch (Throwable t) {}
            }
        });
        // The button spans the full width.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp2.setMargins(0, dp(18), 0, 0);
        root.addView(sys, lp2);

        TextView note = new TextView(this);
        note.setText("ملحوظة: لو كتمت صوت التطبيق كله من إعدادات النظام، الإعدادات دي مش هتقدر تعلّي صوته تاني.");
        note.setTextSize(12.5f); note.setTextColor(0xFF8B99A8);
        note.setPadding(0, dp(16), 0, 0);
        root.addView(note);

        // يعرض نسخة التطبيق الحالية
        TextView ver = new TextView(this);
        String verTxt = "نسخة التطبيق: غير معروفة";
        // If the package lookup throws, the placeholder "unknown version" text stays.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            verTxt = "نسخة التطبيق: " + pi.versionName + " (" + pi.versionCode + ")";
        } catch (Throwable ignored) {}
        ver.setText(verTxt);
        ver.setTextSize(12f); ver.setTextColor(0xFFAEB9C6);
        ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, dp(20), 0, 0);
        root.addView(ver);

        ScrollView sc = new ScrollView(this);
        sc.addView(root);
        setContentView(sc);
    }

    /**
     * Converts density-independent pixels to whole pixels for this screen, dropping any fraction.
     * For example, at density 2.75, dp(22) gives 60.5, which becomes 60.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /**
     * Returns a vertical wrapper that holds a switch and a gray caption under it. The switch
     * starts from p's boolean for key, or true when the key is unset, so every sound starts
     * enabled.
     */
    private View sw(final String label, String sub, final String key) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, dp(10), 0, dp(2));
        Switch s = new Switch(this);
        s.setText(label); s.setTextSize(16); s.setTextColor(0xFF14202E);
        s.setChecked(p.getBoolean(key, true));
        s.setPadding(0, 0, 0, dp(2));
        // The listener is attached after setChecked, so loading the stored value does not trigger
        // a save or a toast.
        s.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once, so applySettings on the next
                // line already sees the new value.
                p.edit().putBoolean(key, isChecked).apply();
                LavSounds.applySettings(SettingsActivity.this);
                toastSaved();
            }
        });
        TextView t = new TextView(this);
        t.setText(sub); t.setTextSize(12.5f); t.setTextColor(0xFF8B99A8);
        wrap.addView(s); wrap.addView(t);
        return wrap;
    }

    private void pickTone(final Button btn) {
        final String[] keys = new String[]{"default", "ringtone", "alarm"};
        final String[] labels = new String[]{"نغمة الإشعارات الافتراضية", "نغمة الرنين", "نغمة المنبه"};
        final String cur = LavSounds.tone(this);
        // The row to pre-select is found by matching the stored key. A missing or unknown value
        // falls back to row 0, the default notification tone.
        int sel = 0; for (int i = 0; i < keys.length; i++) if (keys[i].equals(cur)) sel = i;
        new android.app.AlertDialog.Builder(this)
                .setTitle("اختار النغمة")
                .setSingleChoiceItems(labels, sel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        try {
                            // Maps the tapped row to a ringtone type: 1 is ringtone, 2 is alarm,
                            // and anything else is notification. The preview plays that type's
                            // default sound, and any error is ignored so the choice is still
                            // saved.
                            int t = (w == 1) ? RingtoneManager.TYPE_RINGTONE : (w == 2) ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION;
                            Ringtone r = RingtoneManager.getRingtone(SettingsActivity.this, RingtoneManager.getDefaultUri(t));
                            if (r != null) r.play();
                        } catch (Throwable ig) {}
                        // keys and labels are parallel arrays, so index w picks both the stored
                        // key and the button text.
                        p.edit().putString("notif_tone", keys[w]).apply();
                        LavSounds.applySettings(SettingsActivity.this);
                        btn.setText(labels[w]);
                        toastSaved();
                        // The dialog closes on the first tap. The cancel button closes it without
                        // changing the stored tone.
                        d.dismiss();
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * Shown after every saved change, from both the switches and the tone picker.
     */
    private void toastSaved() { Toast.makeText(this, "اتحفظت الإعدادات ✅", Toast.LENGTH_SHORT).show(); }
}
