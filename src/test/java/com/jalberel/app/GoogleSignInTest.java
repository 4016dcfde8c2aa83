/*
 * Robolectric tests for the app's native Google sign-in and its registration form. A trigger link,
 * a page-start or popup navigation, or the bridge's googleLogin makes the app sign out and open
 * the account picker with request code 1004. The picked id token then goes to the site inside an
 * evaluated fetch script, and the test feeds the site's reply back through googleBridgeResult or
 * googleRegisterResult. The helpers install a fake Play services package, answer the picker with a
 * token, and reach the registration form that a needs_registration reply opens.
 */
package com.jalberel.app;

import static com.jalberel.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 19 and 20: native Google sign-in and the registration form. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * The query that marks a page-level Google sign-in link. The tests pass it to
     * shouldOverrideUrlLoading, onPageStarted and the popup's client.
     */
    private static final String TRIGGER = "https://shop.example/?SuperSocializerAuth=Google";

    /**
     * Registers a package under the Play services name with the shadow package manager. The test
     * without Play services skips this call, so it reaches the problem dialog instead of the
     * picker.
     */
    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** The account picker the app opened after signing out. */
    private static Intent picker(MainActivity a) {
        // The looper is drained first so the posted sign-out runs and the picker is started before
        // it is popped. The 1004 check makes any other pending activity-for-result fail here.
        idle();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1004, r.requestCode);
        return r.intent;
    }

    /**
     * Answers the picker with OK and the email, the display name "Ali" and the given token. That
     * display name is what later prefills the registration form's name field.
     */
    private static void pick(MainActivity a, String token) {
        shadowOf(a).receiveResult(picker(a), Activity.RESULT_OK, new Intent()
                .putExtra("email", "ali@mail.example").putExtra("display_name", "Ali").putExtra("id_token", token));
    }

    @Test
    public void aGoogleLinkSignsInNativelyAndLoadsTheLoginUrl() throws Exception {
        installPlayServices();
        MainActivity a = launch();
        WebView w = web(a);
        // A true return means the app took over this navigation instead of letting the WebView
        // load the trigger.
        assertTrue(shadow(w).getWebViewClient().shouldOverrideUrlLoading(w, TRIGGER));
        idle();
        // The three breadcrumbs must appear next to each other in this order, which shows that the
        // sign-out comes before the prompt.
        assertTrue(read("boot.log").contains("gsi_intercept\ngsi_signout_before_prompt\ngsi_prompt_shown\n"));
        assertEquals("com.google.android.gms", shadowOf(a).peekNextStartedActivityForResult().intent.getPackage());
        pick(a, "tok123");
        String js = shadow(w).getLastEvaluatedJavascript();
        // The token reaches the site only inside this evaluated fetch to the google-login
        // endpoint.
        assertTrue(js.contains("fetch('/wp-json/jalberel-app/v1/google-login'") && js.contains("id_token:'tok123'"));
        // The reply's login_url has JSON-escaped slashes, and the activity is expected to load the
        // unescaped URL.
        bridge(a).googleBridgeResult(200, "{\"ok\":true,\"login_url\":\"https:\\/\\/shop.example\\/my-account\\/\"}");
        assertEquals("https://shop.example/my-account/", shadow(w).getLastLoadedUrl());

        w.loadUrl("https://shop.example/cart/");
        bridge(a).googleLogin("https://shop.example/cart/");
        pick(a, "tok2");
        // A login_url on a foreign host is not loaded, so the last loaded URL stays the cart page
        // loaded just before.
        bridge(a).googleBridgeResult(200, "{\"ok\":true,\"login_url\":\"https:\\/\\/evil.example\\/\"}");
        assertEquals("https://shop.example/cart/", shadow(w).getLastLoadedUrl());
    }

    @Test
    public void pageStartAndPopupTriggersStartTheNativeSignIn() {
        installPlayServices();
        MainActivity a = launch();
        WebView w = web(a);
        shadow(w).getWebViewClient().onPageStarted(w, TRIGGER, null);
        assertNotNull(picker(a));
        WebView popup = popup(w);
        assertTrue(shadow(popup).getWebViewClient().shouldOverrideUrlLoading(popup, TRIGGER));
        assertNotNull(picker(a));
    }

    @Test
    public void withoutPlayServicesTheProblemDialogReloadsTheTriggerOnceInTheWebView() {
        MainActivity a = launch();
        WebView w = web(a);
        bridge(a).googleLogin("https://shop.example/cart/");
        AlertDialog d = dialog();
        // Without Play services no picker opens. The problem dialog shows error code 1 and the
        // support text instead.
        assertTrue(message(d).contains("كود الخطأ: 1 "));
        assertTrue(message(d).contains("ابعت الكود ده لدعم مرسال"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button reloads the trigger with the page the sign-in started from appended
        // as a URL-encoded super_socializer_redirect_to parameter.
        String trigger = TRIGGER + "&super_socializer_redirect_to=https%3A%2F%2Fshop.example%2Fcart%2F";
        assertEquals(trigger, shadow(w).getLastLoadedUrl());
        WebViewClient c = shadow(w).getWebViewClient();
        c.onPageStarted(w, trigger, null);
        // The first onPageStarted for the reloaded trigger is let through once, so d is still the
        // latest dialog. The second onPageStarted is intercepted again and opens a new one.
        assertSame("the reload goes through", d, dialog());
        c.onPageStarted(w, trigger, null);
        assertNotSame("a later trigger is taken over again", d, dialog());
    }

    @Test
    public void cancelClosesQuietlyAFailureShowsItsCodeAndABadReplyShowsIt() {
        installPlayServices();
        MainActivity a = launch();
        bridge(a).googleLogin("https://shop.example/");
        // A cancelled picker with null data must show no dialog at all.
        shadowOf(a).receiveResult(picker(a), Activity.RESULT_CANCELED, null);
        assertNull(dialog());

        bridge(a).googleLogin("https://shop.example/");
        // An OK result that carries status 10 instead of a token shows that status as the error
        // code, together with the setup message.
        shadowOf(a).receiveResult(picker(a), Activity.RESULT_OK, new Intent().putExtra("status", 10));
        assertTrue(message(dialog()).contains("كود الخطأ: 10 "));
        assertTrue(message(dialog()).contains("إعداد الدخول محتاج مراجعة"));

        bridge(a).googleLogin("https://shop.example/");
        pick(a, "tok3");
        bridge(a).googleBridgeResult(500, "{\"code\":\"db_down\"}");
        // A non-200 reply puts the HTTP status and the raw body into the dialog message.
        assertTrue(message(dialog()).contains("رد الموقع: 500 {\"code\":\"db_down\"}"));
    }

    /**
     * Shared setup: a 200 reply with ok false and code needs_registration opens the registration
     * form while token tok9 is held.
     */
    private static MainActivity registering() {
        installPlayServices();
        MainActivity a = launch();
        bridge(a).googleLogin("https://shop.example/");
        pick(a, "tok9");
        bridge(a).googleBridgeResult(200, "{\"ok\":false,\"code\":\"needs_registration\"}");
        return a;
    }

    /**
     * A null name leaves the field as it is (prefilled or typed before), so only the phone
     * changes. The error lookup matches the first TextView whose text or hint contains the word
     * shared by both validation messages.
     */
    private static String submit(AlertDialog form, String name, String phone) {
        View root = form.getWindow().getDecorView();
        if (name != null) find(root, EditText.class, "اكتب اسمك").setText(name);
        find(root, EditText.class, "01xxxxxxxxx").setText(phone);
        find(root, Button.class, "تسجيل ودخول").performClick();
        idle();
        TextView err = find(root, TextView.class, "كامل");
        // Returns null once the form is dismissed, which is how the tests detect an accepted
        // submission.
        return form.isShowing() && err != null ? err.getText().toString() : null;
    }

    @Test
    public void registrationChecksTheFormSendsItAndReopensOnRefusal() {
        MainActivity a = registering();
        AlertDialog form = dialog();
        assertEquals("Ali", find(form.getWindow().getDecorView(), EditText.class, "اكتب اسمك").getText().toString());
        // The name "A" is rejected as incomplete, then the phone "0100 12". The phone "+20 100 123
        // 4567" passes, and its spaces and plus sign reach the script unchanged.
        assertEquals("اكتب الاسم كامل.", submit(form, "A", ""));
        assertTrue(submit(form, "Ali Hassan", "0100 12").startsWith("اكتب رقم الموبايل كامل"));
        assertNull(submit(form, null, "+20 100 123 4567"));
        String js = shadow(web(a)).getLastEvaluatedJavascript();
        assertTrue(js.contains("fetch('/wp-json/jalberel-app/v1/google-register'"));
        assertTrue(js.contains("id_token:'tok9',name:'Ali Hassan',phone:'+20 100 123 4567'"));

        // A 409 phone_taken reply opens a new form that keeps the typed phone and shows the
        // taken-number text. A later 400 invalid_name reply shows the name error in the same way.
        bridge(a).googleRegisterResult(409, "{\"code\":\"phone_taken\"}");
        AlertDialog again = dialog();
        assertNotSame(form, again);
        View root = again.getWindow().getDecorView();
        assertEquals("+20 100 123 4567", find(root, EditText.class, "01xxxxxxxxx").getText().toString());
        assertNotNull(find(root, TextView.class, "مسجل لحساب تاني"));
        assertNull(submit(again, null, "01001234567"));
        bridge(a).googleRegisterResult(400, "{\"code\":\"invalid_name\"}");
        assertNotNull(find(dialog().getWindow().getDecorView(), TextView.class, "الاسم مش مظبوط"));
        assertNull(submit(dialog(), null, "01001234567"));
        bridge(a).googleRegisterResult(200, "{\"ok\":true,\"login_url\":\"https:\\/\\/shop.example\\/welcome\\/\"}");
        assertEquals("https://shop.example/welcome/", shadow(web(a)).getLastLoadedUrl());
    }

    @Test
    public void cancellingRegistrationDropsTheToken() {
        MainActivity a = registering();
        AlertDialog form = dialog();
        find(form.getWindow().getDecorView(), TextView.class, "إلغاء").performClick();
        idle();
        // After a cancel, a needs_registration reply still opens the form, but submitting reports
        // "no id token", because cancelling dropped the stored token.
        bridge(a).googleBridgeResult(200, "{\"code\":\"needs_registration\"}");
        assertNull(submit(dialog(), "Ali Hassan", "01001234567"));
        assertTrue(message(dialog()).contains("رد الموقع: no id token"));
    }
}
