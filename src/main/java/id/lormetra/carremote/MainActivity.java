/*
 * Turns the phone into a car remote by sending BLE advertisements, and builds all of its screens
 * in code. Each send packs the stored 5-byte identity and one command byte into a frame and
 * advertises it until a stop timer or a release ends it; successful starts are written to
 * ActionJournal. Four tabs (remote, settings, history, about) share one render method that throws
 * away and rebuilds the whole view tree whenever state changes, so the view fields are only valid
 * until the next render. Theme, accent, plate and identity are kept in the "remote"
 * SharedPreferences. Every navigation, theme change or pause calls stop first, so a send never
 * outlives the screen that started it.
 */
package id.lormetra.carremote;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.text.LineBreaker;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Fixed colours for the dark and light palettes; applyPalette copies one set into the mutable
     * colour fields, and the Hero and about logo always use DARK_MAIN_BG whatever the theme.
     */
    private static final int DARK_MAIN_BG = 0xff101214;
    private static final int DARK_MAIN_SURFACE = 0xff191c1f;
    private static final int DARK_MAIN_BORDER = 0xff292d31;
    private static final int DARK_MAIN_TEXT = 0xfff1f2f3;
    private static final int DARK_MAIN_TOP = 0xff1c2023;
    private static final int LIGHT_MAIN_BG = 0xfff4f6f8;
    private static final int LIGHT_MAIN_SURFACE = 0xffffffff;
    private static final int LIGHT_MAIN_BORDER = 0xffd8dfe5;
    private static final int LIGHT_MAIN_TEXT = 0xff17212b;
    private static final int LIGHT_MAIN_TOP = 0xffedf1f4;

    /**
     * Main-thread handler used only to post and cancel stopTask, so stop always runs on the UI
     * thread alongside touch handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Diagnostic log kept in memory only; record trims it and the settings screen copies it to the
     * clipboard.
     */
    private final StringBuilder logs = new StringBuilder();
    private Typeface regular, bold, mdi;
    private TextView status, logView, bleLabel;
    private View stopAction;
    private Bitmap studioCar, carPhoto;
    /**
     * Current palette colours, set by applyPalette from the dark flag and read by every builder
     * during render.
     */
    private int ink, muted, bg, surface, border, top;
    private LinearLayout shell, content;
    private SharedPreferences prefs;
    private ActionJournal journal;
    private BluetoothAdapter adapter;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback callback;
    private boolean active;
    /**
     * tab selects the page (0 remote, 1 settings, 2 history, 3 about); settingsPage selects the
     * settings sub-page (0 list, 1 theme, 2 connection, 3 location and notifications); historyPage
     * is the zero-based page of five history entries.
     */
    private int tab = 0, accent, settingsPage, historyPage;
    private boolean dark;
    /**
     * Five raw bytes decoded from the hex string stored under "identity"; start copies them in
     * front of the command byte.
     */
    private byte[] identity;
    /**
     * Time of the first back press on the remote tab, or 0 when no exit is pending; navigation and
     * onPause reset it so a stale press cannot close the app.
     */
    private long lastBackPress;
    /**
     * Posted after each send to end advertising; start, stop and the hold handlers remove it
     * before re-posting so that only one pending stop exists.
     */
    private final Runnable stopTask = () -> stop("Pengiriman selesai.");
    /**
     * Parallel to colorNames: index i here matches name i there, and themeSettings lays the six
     * entries out as two rows of three.
     */
    private final int[] colors = {0xff3eb9c7, 0xff0d9488, 0xff7c3aed,
            0xffe85d35, 0xffdb2777, 0xff334155};
    private final String[] colorNames = {
            "Ocean", "Emerald", "Violet", "Sunset", "Rose", "Graphite"
    };
    /**
     * Ids of history entries whose details are open; saved across recreation in
     * onSaveInstanceState and cleared whenever the history page changes.
     */
    private final HashSet<Integer> expandedHistory = new HashSet<>();

    @Override
    public void onCreate(Bundle saved) {
        // Preferences are read before super.onCreate because the theme has to be chosen and set
        // before the activity's window is created.
        prefs = getSharedPreferences("remote", MODE_PRIVATE);
        dark = useDarkTheme();
        setTheme(dark ? R.style.HcrTheme : R.style.HcrLightTheme);
        super.onCreate(saved);
        applyPalette();
        regular = Typeface.createFromAsset(getAssets(), "Poppins-Regular.ttf");
        bold = Typeface.createFromAsset(getAssets(), "Poppins-SemiBold.ttf");
        mdi = Typeface.createFromAsset(getAssets(), "materialdesignicons-webfont.ttf");
        // Falls back to the first swatch when no accent has been saved yet.
        accent = prefs.getInt("hcr_accent", colors[0]);
        String savedId = prefs.getString("identity", null);
        // On first launch a random 5-byte identity is generated and stored as 10 hex characters;
        // commit writes it synchronously so it is on disk before first use.
        if (savedId == null) {
            byte[] value = new byte[5];
            new SecureRandom().nextBytes(value);
            savedId = hex(value);
            prefs.edit().putString("identity", savedId).commit();
        }
        // Decodes the stored hex two characters at a time, so "0A1B2C3D4E" gives bytes 0x0A, 0x1B,
        // 0x2C, 0x3D, 0x4E; the loop assumes the stored string is at least 10 characters long.
        identity = new byte[5];
        for (int i = 0; i < 5; i++)
            identity[i] = (byte) Integer.parseInt(savedId.substring(i * 2, i * 2 + 2), 16);
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // adapter stays null on a device without a Bluetooth service, and ready and check treat
        // that as not ready.
        adapter = manager == null ? null : manager.getAdapter();
        // Restores the tab, sub-pages and opened history entries after recreation, for example
        // after a rotation or a theme change.
        if (saved != null) {
            tab = saved.getInt("tab", 0);
            settingsPage = saved.getInt("settingsPage", 0);
            historyPage = saved.getInt("historyPage", 0);
            ArrayList<Integer> ids = saved.getIntegerArrayList("expandedHistory");
            if (ids != null) expandedHistory.addAll(ids);
        }
        // The change callback redraws only while the history tab is showing and the activity is
        // still alive, so journal updates never touch a destroyed window.
        journal = new ActionJournal(this, () -> {
            if (tab == 2 && !isFinishing() && !isDestroyed()) render();
        });
        // The history extra only applies on a fresh start; after recreation the restored tab wins.
        // onNewIntent handles the extra for a running activity.
        if (saved == null && getIntent().getBooleanExtra("hcr_history", false)) tab = 2;
        // The studio image is the Hero's fallback when no car photo has been saved.
        studioCar = BitmapFactory.decodeResource(getResources(), R.drawable.car_studio);
        loadPhoto();
        render();
        // The header is appended after the first render, so nothing recorded during that render
        // comes before it in the diagnostics.
        logs.append("HCR 2.22.10.2026.3 • Android ")
                .append(Build.VERSION.RELEASE).append(" • ")
                .append(Build.MODEL).append('\n');
    }

    /**
     * A stored "dark" always wins, "light" always loses, and any other value follows the system
     * night mode. For example, "auto" at night gives true.
     */
    private boolean useDarkTheme() {
        String theme = prefs.getString("hcr_theme", "auto");
        return theme.equals("dark") || !theme.equals("light") &&
                (getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Must run after dark is set and before any view is built, because every builder reads these
     * fields.
     */
    private void applyPalette() {
        if (dark) {
            ink = DARK_MAIN_TEXT;
            muted = 0xff929699;
            bg = DARK_MAIN_BG;
            surface = DARK_MAIN_SURFACE;
            border = DARK_MAIN_BORDER;
            top = DARK_MAIN_TOP;
        } else {
            ink = LIGHT_MAIN_TEXT;
            muted = 0xff5d6872;
            bg = LIGHT_MAIN_BG;
            surface = LIGHT_MAIN_SURFACE;
            border = LIGHT_MAIN_BORDER;
            top = LIGHT_MAIN_TOP;
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 18dp becomes 18 ×
     * 2.75 + 0.5 = 50 pixels.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * The white mask uses the same corner radius as the content, so the 0x22000000 ripple stays
     * inside the rounded shape.
     */
    private void ripple(View view, int color, int radius) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000),
                shape(color, radius), shape(0xffffffff, radius)));
    }

    private LinearLayout col() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private LinearLayout row() {
        LinearLayout v = new LinearLayout(this);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    /**
     * Shared text factory; font padding is turned off and 4dp of extra line spacing is added, so
     * stacked labels line up with the gap spacers.
     */
    private TextView text(String value, int sp, int color, boolean strong) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(strong ? bold : regular);
        v.setIncludeFontPadding(false);
        v.setLineSpacing(dp(4), 1);
        return v;
    }

    /**
     * Renders the glyph from Icons.get(name) in the icon font; it is hidden from accessibility, so
     * callers put the content description on the clickable parent.
     */
    private TextView icon(String name, int sp, int color) {
        TextView v = text(Icons.get(name), sp, color, false);
        v.setTypeface(mdi);
        v.setGravity(Gravity.CENTER);
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return v;
    }

    /**
     * Vertical spacer: a 1px-wide empty view whose height is the gap in dp.
     */
    private void gap(LinearLayout parent, int value) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value)));
    }

    /**
     * Adds a page title, with an optional muted body, followed by fixed spacing; it always writes
     * into the current content column.
     */
    private void section(String title, String body) {
        gap(content, 22);
        content.addView(text(title, 20, ink, true));
        if (body != null) {
            gap(content, 6);
            content.addView(text(body, 12, muted, false));
        }
        gap(content, 14);
    }

    /**
     * Adds a padded, rounded, bordered column to parent and returns it so callers can fill it in.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout value = col();
        value.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable back = shape(surface, 22);
        back.setStroke(dp(1), border);
        value.setBackground(back);
        parent.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return value;
    }

    /**
     * Rebuilds the whole screen. The view fields are cleared first so that record does not write
     * into views from the previous tree; the tab builders set them again as they create them.
     */
    private void render() {
        status = logView = bleLabel = null;
        stopAction = null;
        shell = col();
        shell.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bg, bg}));
        // Pads the root by the system window insets so the header and nav bar stay clear of the
        // status and navigation bars.
        shell.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                    i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
            return i;
        });
        getWindow().setStatusBarColor(top);
        getWindow().setNavigationBarColor(bg);
        // Light themes need dark status and navigation bar icons; 0 clears those flags for the
        // dark theme.
        getWindow().getDecorView().setSystemUiVisibility(
                dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The root is attached before its children are added; the header, scrolling content and
        // nav bar are then appended in that order.
        setContentView(shell);

        LinearLayout header = row();
        header.setPadding(dp(22), dp(12), dp(22), dp(10));
        // On the remote tab the left button opens settings; on every other tab it acts as back.
        TextView back = icon(tab == 0 ? "cog-outline" : "arrow-left", 23, ink);
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setContentDescription(tab == 0 ? "Pengaturan" : "Kembali");
        // Inside a settings sub-page the first back returns to the settings list; otherwise it
        // switches tabs, from 0 to 1 or from anything else to 0.
        back.setOnClickListener(v -> {
            if (tab == 1 && settingsPage != 0) { settingsPage = 0; render(); }
            else navigate(tab == 0 ? 1 : 0);
        });
        LinearLayout titleBox = col();
        titleBox.setGravity(Gravity.CENTER);
        TextView title = text("HCR", 19, ink, true);
        title.setLetterSpacing(.22f);
        title.setGravity(Gravity.CENTER);
        titleBox.addView(title);
        header.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_launcher);
        mark.setPadding(dp(7), dp(7), dp(7), dp(7));
        header.addView(mark, new LinearLayout.LayoutParams(dp(48), dp(48)));
        mark.setContentDescription("Tentang Halo Car Remote");
        mark.setOnClickListener(v -> navigate(3));
        shell.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        shell.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        content = col();
        content.setPadding(dp(24), 0, dp(24), dp(20));
        scroll.addView(content);
        // Only one page builder runs per render, and each appends to the content column just
        // created.
        if (tab == 0) remote();
        else if (tab == 1) settings();
        else if (tab == 2) history();
        else about();
        LinearLayout nav = row();
        nav.setPadding(dp(16), dp(8), dp(16), dp(8));
        String[] labels = {"Remote", "Pengaturan", "Riwayat", "Tentang"};
        String[] icons = {"car-key", "cog-outline", "history", "information-outline"};
        // Builds the four nav items; the selected tab gets full ink, a bold label and an accent
        // underline, while the others get muted colours and a transparent line.
        for (int i = 0; i < 4; i++) {
            LinearLayout item = col();
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(8), 0, dp(8));
            item.addView(icon(icons[i], 22, i == tab ? ink : muted));
            gap(item, 5);
            TextView label = text(labels[i], 9, i == tab ? ink : muted, i == tab);
            label.setGravity(Gravity.CENTER);
            item.addView(label);
            gap(item, 6);
            View line = new View(this);
            // A transparent line is still added to unselected items, so every item keeps the same
            // height.
            line.setBackground(shape(i == tab ? accent : Color.TRANSPARENT, 2));
            item.addView(line, new LinearLayout.LayoutParams(dp(18), dp(2)));
            nav.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            item.setContentDescription(labels[i]);
            // Copies the loop index into an effectively final local so the click lambda can use
            // it.
            int page = i;
            item.setOnClickListener(v -> navigate(page));
        }
        shell.addView(nav);
    }

    /**
     * Clicking the current tab does nothing. Any real move first stops a running send and clears
     * the pending exit press and the settings sub-page.
     */
    private void navigate(int target) {
        if (target == tab) return;
        stop(null);
        lastBackPress = 0;
        settingsPage = 0;
        // Entering history always starts at the first page with all entries collapsed.
        if (target == 2) {
            historyPage = 0;
            expandedHistory.clear();
        }
        tab = target;
        render();
    }

    /**
     * Builds the remote tab: plate and edit button, car image, Bluetooth status pill, the three
     * hold-to-send buttons, the status line, the stop action and shortcut rows.
     */
    private void remote() {
        gap(content, 8);
        LinearLayout topBox = row();
        topBox.addView(text(prefs.getString("hcr_plate", ""), 16, ink, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView edit = icon("pencil-outline", 20, muted);
        topBox.addView(edit, new LinearLayout.LayoutParams(dp(48), dp(48)));
        edit.setContentDescription("Ubah foto dan plat kendaraan");
        edit.setOnClickListener(v -> profile());
        content.addView(topBox);

        Hero hero = new Hero();
        int screen = getResources().getDisplayMetrics().heightPixels;
        float density = getResources().getDisplayMetrics().density;
        // Converts the screen height to dp so the clamp below works in density-independent units.
        float heightDp = screen / density;
        // Hero takes a quarter of the screen height, kept between 155dp and 220dp.
        int heroHeight = Math.max(155, Math.min(220, (int) (heightDp * .25f)));
        // For example, a 760dp-tall screen gives 760 × 0.25 = 190dp, while a 560dp screen gives
        // 140dp, which is raised to 155dp.
        content.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, dp(heroHeight)));
        hero.setContentDescription("Kendaraan. Ketuk untuk mengganti foto.");
        hero.setOnClickListener(v -> profile());

        LinearLayout ble = row();
        ble.setGravity(Gravity.CENTER);
        ble.setPadding(dp(16), dp(12), dp(16), dp(12));
        ble.setMinimumHeight(dp(48));
        GradientDrawable pill = shape(dark ? 0xff25292c : 0xffffffff, 12);
        pill.setStroke(dp(1), border);
        ble.setBackground(pill);
        ble.addView(icon("bluetooth", 18, accent), new LinearLayout.LayoutParams(dp(28), dp(24)));
        // Shows the readiness of the phone side only; record and onResume change this label later.
        bleLabel = text(ready() ? "Bluetooth siap" : "Aktifkan Bluetooth", 12, ink, false);
        bleLabel.setGravity(Gravity.CENTER);
        ble.addView(bleLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ble.addView(icon("chevron-right", 18, muted),
                new LinearLayout.LayoutParams(dp(28), dp(24)));
        ble.setContentDescription("Periksa Bluetooth");
        ble.setOnClickListener(v -> check());
        LinearLayout.LayoutParams bleParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bleParams.setMargins(dp(24), dp(20), dp(24), dp(24));
        bleParams.gravity = Gravity.CENTER;
        content.addView(ble, bleParams);

        LinearLayout buttons = row();
        buttons.setGravity(Gravity.CENTER);
        // Each control passes its own command byte to bindHold, which hands it to start while the
        // button is held; only "Kunci" is drawn as the primary, accent-coloured button.
        buttons.addView(roundControl("Kunci", "lock-outline",
                0x80, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        buttons.addView(roundControl("Buka kunci", "lock-open-outline",
                0x40, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        buttons.addView(roundControl("Cari mobil", "bell-ring-outline",
                0x10, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        content.addView(buttons);
        gap(content, 16);
        // Starts from lastMessage, so the latest status survives the rebuild that render does.
        status = text(lastMessage, 10, muted, false);
        status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        // The stop action is visible only while a send is active; record updates its visibility on
        // each new message.
        stopAction = action("stop-circle-outline", "Hentikan", false, () -> stop("Pengiriman dihentikan."));
        stopAction.setVisibility(active ? View.VISIBLE : View.GONE);
        content.addView(stopAction);
        gap(content, 22);
        divider(content);
        settingRow(content, "shield-key-outline", "Kunci keluarga", null, this::remoteCode);
        divider(content);
        settingRow(content, "history", "Riwayat", null, () -> navigate(2));
    }

    private void divider(LinearLayout parent) {
        View value = new View(this);
        value.setBackgroundColor(border);
        parent.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
    }

    /**
     * Builds one round hold-to-send button with a caption; the button is 64dp on screens narrower
     * than 360dp and 74dp otherwise.
     */
    private LinearLayout roundControl(String title, String iconName, int command, boolean primary) {
        LinearLayout wrap = col();
        wrap.setGravity(Gravity.CENTER);
        int width = getResources().getConfiguration().screenWidthDp;
        int size = width < 360 ? 64 : 74;
        TextView icon = icon(iconName, 28, primary ? accent : ink);
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                dark ? new int[]{primary ? 0xff2c393c : 0xff282c30,
                        primary ? 0xff1c2529 : 0xff171a1d} :
                        new int[]{primary ? 0xffe2f3f5 : 0xffffffff,
                                primary ? 0xffd2e9ec : 0xffe8edf1});
        face.setCornerRadius(dp(100));
        // Only the primary button gets the coloured outline; the others use the palette border.
        face.setStroke(dp(1), primary ? 0xff568084 : border);
        icon.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44ffffff), face, null));
        icon.setElevation(dp(3));
        wrap.addView(icon, new LinearLayout.LayoutParams(dp(size), dp(size)));
        // Sending is wired through touch events rather than clicks, so the command is sent while
        // the finger is down.
        bindHold(icon, command, title);
        gap(wrap, 10);
        TextView label = text(title, 11, ink, false);
        label.setGravity(Gravity.CENTER);
        wrap.addView(label);
        return wrap;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindHold(View view, int command, String title) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setContentDescription(title + ". Tekan dan tahan untuk mengirim.");
        // An empty click listener, so performClick on release has a listener to call.
        view.setOnClickListener(v -> { });
        view.setOnTouchListener(new View.OnTouchListener() {
            // State of one press; pressed is cleared the first time the press ends, so a release
            // or cancel is handled only once.
            boolean pressed;
            long begin;

            @Override public boolean onTouch(View target, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = true;
                        begin = SystemClock.elapsedRealtime();
                        // Keeps the enclosing ScrollView from taking over the gesture while a
                        // command is being held.
                        target.getParent().requestDisallowInterceptTouchEvent(true);
                        target.setPressed(true);
                        target.animate().scaleX(.97f).scaleY(.97f).setDuration(90).start();
                        target.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        // Sending starts at the moment of touch-down, not on release.
                        start(command);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The release visuals run for every up event; the send timing below only
                        // applies when this press has not already been cancelled.
                        release(target);
                        if (pressed) {
                            pressed = false;
                            target.performClick();
                            if (active) {
                                // Keep sending for at least one second from the moment of the press.
                                handler.removeCallbacks(stopTask);
                                long elapsed = SystemClock.elapsedRealtime() - begin;
                                // For example, a 300ms hold keeps sending for 700ms more, while a
                                // 2-second hold gets a delay of 0 and stops straight away.
                                handler.postDelayed(stopTask, Math.max(0, 1_000 - elapsed));
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Moving the finger outside the view's bounds cancels the send at once
                        // instead of waiting for release.
                        if (pressed && (event.getX() < 0 || event.getY() < 0 ||
                                event.getX() > target.getWidth() || event.getY() > target.getHeight())) {
                            pressed = false;
                            release(target);
                            stop("Pengiriman dibatalkan.");
                        }
                        return true;
                    // The system cancelled the gesture, for example when a parent took it, so
                    // sending stops immediately.
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        release(target);
                        stop("Pengiriman dibatalkan.");
                        return true;
                    default:
                        return true;
                }
            }
        });
        // Screen readers cannot hold, so an accessibility click starts the command and schedules
        // the stop for exactly one second later.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    start(command);
                    if (active) {
                        handler.removeCallbacks(stopTask);
                        handler.postDelayed(stopTask, 1_000);
                    }
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    /**
     * Undoes the pressed visuals and gives touch handling back to the parent ScrollView.
     */
    private void release(View view) {
        view.setPressed(false);
        view.animate().scaleX(1).scaleY(1).setDuration(100).start();
        view.getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * On light themes the accent is darkened to 55% per channel for legible text; Ocean 0x3eb9c7
     * becomes RGB (34, 101, 109).
     */
    private int accentText() {
        return dark ? accent : Color.rgb(
                (int) (Color.red(accent) * 0.55),
                (int) (Color.green(accent) * 0.55),
                (int) (Color.blue(accent) * 0.55));
    }

    /**
     * Weighted luminance from the RGB channels picks dark or white text for the accent. Ocean
     * gives 13.2 + 132.3 + 14.4 ≈ 160 > 145, so dark text; Violet gives about 85, so white.
     */
    private int onAccent() {
        double luminance = .2126 * Color.red(accent) + .7152 *
                Color.green(accent) + .0722 * Color.blue(accent);
        return luminance > 145 ? 0xff091319 : 0xffffffff;
    }

    /**
     * Builds a button whose label is an icon glyph, three spaces and the title; primary buttons
     * are filled with the accent, others with the surface colour.
     */
    private TextView action(String iconName, String title, boolean primary, Runnable callback) {
        TextView view = text(Icons.get(iconName) + "   " + title, 13,
                primary ? onAccent() : accentText(), true);
        SpannableString label = new SpannableString(view.getText());
        // Applies the icon font to the glyph prefix only (from 0 to the glyph length), so the
        // title keeps the bold text font.
        label.setSpan(new MetricAffectingSpan() {
            @Override public void updateDrawState(TextPaint tp) { tp.setTypeface(mdi); }
            @Override public void updateMeasureState(TextPaint tp) { tp.setTypeface(mdi); }
        }, 0, Icons.get(iconName).length(), 0);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(16), dp(14), dp(16));
        ripple(view, primary ? accent : surface, 16);
        view.setOnClickListener(v -> callback.run());
        return view;
    }

    /**
     * Sub-pages 1 to 3 each draw their own page and return early; page 0 draws the settings list.
     */
    private void settings() {
        if (settingsPage == 1) { section("Tampilan", null); themeSettings(); return; }
        if (settingsPage == 2) { section("Koneksi remote", null); bluetoothSettings(); return; }
        if (settingsPage == 3) { section("Lokasi & notifikasi", null); privacySettings(); return; }
        section("Pengaturan", null);

        settingRow(content, "car-side", "Kendaraan",
                "Foto & plat nomor", this::profile);
        divider(content);
        settingRow(content, "shield-key-outline", "Kunci keluarga",
                null, this::remoteCode);
        divider(content);
        settingRow(content, "bluetooth", "Koneksi remote",
                "Bluetooth & Learning Code", () -> openSettings(2));
        divider(content);
        settingRow(content, "palette-outline", "Tampilan",
                "Gelap, terang & warna aksen", () -> openSettings(1));
        divider(content);
        settingRow(content, "map-marker-outline", "Lokasi & notifikasi",
                "Izin & pencatatan aktivitas", () -> openSettings(3));
        divider(content);
        settingRow(content, "information-outline", "Tentang HCR",
                null, () -> navigate(3));

        gap(content, 24);
        // Copies the whole in-memory diagnostic log, including the version and device header, as
        // plain text.
        content.addView(action("content-copy", "Salin diagnostik", false, () -> {
            ClipboardManager board = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            board.setPrimaryClip(ClipData.newPlainText("HCR diagnostics", logs.toString()));
            toast("Log diagnostik disalin");
        }));
    }

    /**
     * Changes the sub-page without stopping a send, unlike navigate.
     */
    private void openSettings(int page) {
        settingsPage = page;
        render();
    }

    /**
     * Builds the theme mode radio group and the accent grid. A mode change recreates the activity,
     * while an accent change only re-renders.
     */
    private void themeSettings() {
        LinearLayout card = card(content);
        card.addView(text("Mode tampilan", 15, ink, true));
        gap(card, 12);
        RadioGroup choices = new RadioGroup(this);
        String[] names = {"Gelap", "Terang", "Otomatis"};
        String[] values = {"dark", "light", "auto"};
        String selectedTheme = prefs.getString("hcr_theme", "auto");
        for (int i = 0; i < 3; i++) {
            String value = values[i];
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setText(names[i]);
            button.setTextColor(ink);
            button.setTextSize(13);
            button.setTypeface(regular);
            button.setMinHeight(dp(48));
            button.setButtonTintList(ColorStateList.valueOf(dark ? accent : 0xff286774));
            choices.addView(button, new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The checked state comes from the stored value, so with nothing stored "Otomatis" is
            // checked.
            button.setChecked(selectedTheme.equals(value));
            button.setOnClickListener(v -> {
                // Choosing the theme that is already stored does nothing, so no needless recreate
                // happens.
                if (value.equals(prefs.getString("hcr_theme", "auto"))) {
                    return;
                }
                stop(null);
                // commit writes synchronously so that onCreate, which runs on recreate, reads the
                // new theme.
                prefs.edit().putString("hcr_theme", value).commit();
                recreate();
            });
        }
        card.addView(choices);
        gap(card, 8);
        card.addView(text("Otomatis mengikuti tema perangkat.", 11, muted, false));

        gap(content, 14);
        card = card(content);
        card.addView(text("Aksen", 15, ink, true));
        gap(card, 18);

        // Two rows of three cover all six swatches: row 0 holds indices 0 to 2 and row 1 holds 3
        // to 5.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = row();
            for (int i = row * 3; i < row * 3 + 3; i++) {
                int index = i;
                LinearLayout wrap = col();
                wrap.setGravity(Gravity.CENTER);
                wrap.setPadding(0, dp(8), 0, dp(8));
                // The selected swatch shows a check mark and an accent, bold name; this is found
                // by matching the stored int against the colour table.
                TextView swatch = icon(accent == colors[index] ? "check" : "palette-outline", 23, 0xffffffff);
                swatch.setBackground(shape(colors[index], 16));
                wrap.addView(swatch, new LinearLayout.LayoutParams(dp(48), dp(48)));
                gap(wrap, 8);
                wrap.addView(text(colorNames[index], 10,
                        accent == colors[index] ? accent : muted, accent == colors[index]));
                wrap.setContentDescription("Warna " + colorNames[index] +
                        (accent == colors[index] ? ", terpilih" : ""));
                // The accent is only a colour change, so a render is enough and no recreate is
                // needed; any running send is stopped first.
                wrap.setOnClickListener(v -> {
                    stop(null);
                    accent = colors[index];
                    prefs.edit().putInt("hcr_accent", accent).apply();
                    render();
                });
                line.addView(wrap, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            card.addView(line);
        }
    }

    /**
     * Builds the connection page: a readiness check row, the Learning Code hold button, a status
     * line and the pairing guide.
     */
    private void bluetoothSettings() {
        gap(content, 14);
        LinearLayout card = card(content);
        settingRow(card, "bluetooth", "Bluetooth", "Periksa izin dan kesiapan HP", this::check);
        gap(card, 14);
        card.addView(text("Learning Code", 15, ink, true));
        gap(card, 7);
        card.addView(text("Tahan 2 detik, lepaskan, lalu tekan Lock + Unlock pada remote fisik.", 11, muted, false));
        gap(card, 16);
        // The action's own click callback is empty; bindHold replaces the behaviour with
        // hold-to-send for its command byte.
        TextView learning = action("shield-key-outline", "Tahan • Learning Code", true, () -> {});
        bindHold(learning, 0x17, "Learning Code");
        card.addView(learning);
        gap(content, 18);
        // This page has its own status line, so record shows results from check and Learning Code
        // here too.
        status = text(lastMessage, 11, muted, false);
        content.addView(status);
        gap(content, 18);
        card = card(content);
        card.addView(text("Panduan menghubungkan", 16, ink, true));
        gap(card, 16);
        guideStep(card, "1", "Siapkan perangkat",
                "Dekatkan HP ke mobil. Siapkan remote fisik yang sudah berfungsi. Pastikan HP mendukung Bluetooth Low Energy advertising.");
        guideStep(card, "2", "Aktifkan Bluetooth",
                "Ketuk Bluetooth di atas. Izinkan akses Perangkat di sekitar jika diminta, lalu aktifkan Bluetooth. Lanjutkan setelah status Bluetooth siap.");
        guideStep(card, "3", "Jalankan Learning Code",
                "Tekan dan tahan tombol Learning Code sekitar 2 detik, lalu lepaskan. Segera tekan Lock dan Unlock bersamaan pada remote fisik sesuai prosedur receiver mobil Anda.");
        guideStep(card, "4", "Uji kontrol",
                "Buka tab Remote. Tekan dan tahan Kunci, lalu Buka kunci. Periksa respons mobil secara langsung. Status Bluetooth siap hanya menunjukkan HP siap mengirim, bukan konfirmasi mobil sudah terhubung.");
        guideStep(card, "5", "Gunakan HP keluarga",
                "Jika HP lain sudah dapat mengontrol mobil, salin kode melalui Kunci keluarga di HP tersebut. Impor kode pada HP ini, lalu uji kontrol. Tidak perlu Learning Code ulang bila receiver menerima identitas yang sama.");
        gap(card, 4);
        card.addView(text("Jika belum berhasil", 14, ink, true));
        gap(card, 8);
        card.addView(text("Periksa izin Bluetooth, jarak HP, dan daya receiver. Hentikan pengiriman dari HP lain sebelum mencoba. Jika masih gagal, ikuti prosedur learning bawaan receiver; respons dan waktu learning dapat berbeda antarperangkat.", 12, muted, false));
        gap(card, 12);
        card.addView(text("HCR mengirim perintah melalui BLE advertising. Tidak perlu memilih atau memasangkan mobil melalui daftar perangkat Bluetooth Android. Pertahankan kode yang sudah berfungsi; gunakan Learning Code hanya saat diperlukan.", 12, muted, false));
    }

    /**
     * Adds one numbered guide step: a badge in the top colour next to a bold title and a muted
     * body.
     */
    private void guideStep(LinearLayout parent, String number, String title, String body) {
        LinearLayout step = row();
        step.setGravity(Gravity.TOP);
        TextView badge = text(number, 12, ink, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(shape(top, 10));
        step.addView(badge, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout bodyCol = col();
        bodyCol.setPadding(dp(12), 0, 0, 0);
        bodyCol.addView(text(title, 13, ink, true));
        gap(bodyCol, 6);
        bodyCol.addView(text(body, 12, muted, false));
        step.addView(bodyCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        parent.addView(step, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(parent, 18);
    }

    /**
     * Shows the two journal toggles, the current permission state from ActionJournal, and buttons
     * to request permissions or open the app's system settings.
     */
    private void privacySettings() {
        gap(content, 14);
        final LinearLayout card = card(content);
        card.addView(text("Lokasi & notifikasi", 15, ink, true));
        gap(card, 8);
        card.addView(text("Lokasi HP saat perintah dikirim.", 11, muted, false));
        gap(card, 14);
        // Both preferences default to on, matching the defaults that requestJournalPermissions
        // reads.
        addToggle(card, "Sertakan lokasi pada riwayat", "hcr_location", true);
        addToggle(card, "Notifikasi aktivitas remote", "hcr_notifications", true);
        gap(card, 10);
        // Reflects the permissions as they were at render time; onResume re-renders this tab so
        // the text is current after returning from system settings.
        String state = "Lokasi: " + (journal.hasLocation() ? "diizinkan" : "belum diizinkan") +
                " • Notifikasi: " + (journal.hasNotifications() ? "diizinkan" : "belum diizinkan");
        card.addView(text(state, 10, muted, false));
        gap(card, 12);
        card.addView(action("map-marker-outline", "Atur izin lokasi & notifikasi", true,
                this::requestJournalPermissions));
        gap(card, 8);
        card.addView(action("cog-outline", "Buka pengaturan izin HP", false, () ->
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())))));
    }

    /**
     * Dialog for sharing the identity: it copies this phone's code or imports another phone's code
     * after a second confirmation.
     */
    private void remoteCode() {
        LinearLayout box = col();
        box.setPadding(dp(24), dp(12), dp(24), dp(8));
        box.addView(text("Kode ini memberi akses remote ke mobil. Bagikan hanya kepada keluarga tepercaya.",
                12, muted, false));
        gap(box, 16);
        box.addView(action("content-copy", "Salin kode HP ini", true, () -> {
            // The shared code is "HCR1-" followed by the 10 hex characters of the identity.
            ClipData code = ClipData.newPlainText("HCR remote", "HCR1-" + hex(identity));
            // From API 33 the clip is marked sensitive, so the system clipboard preview can hide
            // its content.
            if (Build.VERSION.SDK_INT >= 33) {
                PersistableBundle description = new PersistableBundle();
                description.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                code.getDescription().setExtras(description);
            }
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(code);
            toast("Kode remote disalin");
        }));
        gap(box, 24);
        box.addView(text("Gunakan kode dari HP lain", 14, ink, true));
        gap(box, 8);
        EditText input = new EditText(this);
        input.setTextColor(ink);
        input.setHintTextColor(muted);
        input.setSingleLine(true);
        input.setTypeface(regular);
        input.setTextSize(14);
        input.setHint("HCR1-XXXXXXXXXX");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Upper-cases typed text and caps it at 32 characters; the format itself is checked on
        // import.
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(32)});
        box.addView(input);
        gap(box, 8);
        box.addView(text("Impor mengganti identitas remote HP ini. Simpan kode lama jika masih dibutuhkan.",
                11, muted, false));
        ScrollView wrap = new ScrollView(this);
        wrap.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Kode remote keluarga")
                .setView(wrap)
                .setNegativeButton("Tutup", null)
                .setPositiveButton("Impor kode", null)
                .create();
        // The positive button is overridden after show, so invalid input shows an error and the
        // dialog stays open instead of closing.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A null result is treated as invalid input; any other result is compared with and
            // stored as the 10-character identity hex.
            String normalized = RemoteIdentity.normalize(input.getText().toString());
            if (normalized == null) {
                input.setError("Gunakan HCR1- diikuti 10 karakter 0–9 / A–F");
                return;
            }
            // Importing the code already in use is refused, so no confirmation and no re-render
            // happen.
            if (normalized.equals(hex(identity))) {
                toast("Kode ini sudah digunakan");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Ganti kode remote?")
                    .setMessage("Kode lama HP ini akan diganti. Pastikan kode berasal dari HP yang sudah bekerja dengan mobil Anda.")
                    .setNegativeButton("Batal", null)
                    .setPositiveButton("Gunakan kode", (ignored, which) -> {
                        // Any send is stopped before the identity changes, so a running
                        // advertisement never mixes identities.
                        stop(null);
                        // The new identity only takes effect in memory once it has been written;
                        // if the commit fails the old identity stays.
                        if (!prefs.edit().putString("identity", normalized).commit()) {
                            toast("Kode gagal disimpan");
                            return;
                        }
                        identity = RemoteIdentity.decode(normalized);
                        dialog.dismiss();
                        render();
                        toast("Kode digunakan. Uji remote di dekat mobil.");
                    }).show();
        }));
        dialog.show();
    }

    /**
     * Builds a tappable list row with an icon, a title, an optional subtitle and a chevron; the
     * content description joins title and subtitle.
     */
    private void settingRow(LinearLayout parent, String iconName, String title,
            String subtitle, Runnable callback) {
        LinearLayout item = row();
        item.setPadding(0, dp(19), 0, dp(19));
        item.addView(icon(iconName, 24, ink), new LinearLayout.LayoutParams(dp(34), dp(40)));
        LinearLayout box = col();
        box.setPadding(dp(14), 0, dp(8), 0);
        box.addView(text(title, 14, ink, true));
        if (subtitle != null) {
            gap(box, 5);
            box.addView(text(subtitle, 10, muted, false));
        }
        item.addView(box, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        item.addView(icon("chevron-right", 24, 0xff737a80));
        item.setOnClickListener(v -> callback.run());
        item.setFocusable(true);
        item.setContentDescription(title + (subtitle == null ? "" : ", " + subtitle));
        parent.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Dialog to edit the plate and manage the car photo; the plate is saved only when "Simpan" is
     * pressed.
     */
    private void profile() {
        LinearLayout box = col();
        box.setPadding(dp(22), dp(8), dp(22), dp(8));
        box.addView(text("Plat nomor", 12, muted, false));
        EditText input = new EditText(this);
        input.setTypeface(regular);
        input.setSingleLine(true);
        input.setTextColor(ink);
        input.setTextSize(17);
        input.setHint("AB 1234 HCR");
        // Plates are upper-cased and limited to 20 characters.
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        input.setText(prefs.getString("hcr_plate", ""));
        box.addView(input);
        gap(box, 12);
        box.addView(action("camera-plus-outline", carPhoto == null ? "Tambahkan foto mobil" :
                "Ganti foto mobil", false, this::pickPhoto));
        if (carPhoto != null) {
            gap(box, 8);
            box.addView(action("image-remove", "Hapus foto", false, () -> {
                // Deletes the stored photo file and clears the bitmap; render makes the Hero fall
                // back to the studio image.
                new File(getFilesDir(), "hcr-car.jpg").delete();
                carPhoto = null;
                render();
                toast("Foto mobil dihapus");
            }));
        }
        new AlertDialog.Builder(this)
                .setTitle("Profil kendaraan")
                .setView(box)
                .setNegativeButton("Tutup", null)
                .setPositiveButton("Simpan", (d, w) -> {
                    // The plate is trimmed before saving, so a blank entry stores an empty string
                    // and the remote tab shows no plate.
                    prefs.edit().putString("hcr_plate", input.getText().toString().trim()).apply();
                    render();
                    toast("Profil kendaraan disimpan");
                }).show();
    }

    /**
     * Opens the system document picker for any image type; the result returns to onActivityResult
     * with request code 81.
     */
    private void pickPhoto() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.setType("image/*");
        request.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(request, 81);
        } catch (ActivityNotFoundException e) {
            toast("Pemilih foto tidak tersedia di HP.");
        }
    }

    /**
     * Loads the saved photo, halving resolution until both sides are at most 1600px. A 4000×3000
     * file goes from sample 1 to 2 (2000 wide, still too large) to 4 (1000×750). A missing file or
     * decode error leaves carPhoto null.
     */
    private void loadPhoto() {
        try {
            BitmapFactory.Options sizeOnly = new BitmapFactory.Options();
            sizeOnly.inJustDecodeBounds = true;
            File file = new File(getFilesDir(), "hcr-car.jpg");
            BitmapFactory.decodeFile(file.getAbsolutePath(), sizeOnly);
            sizeOnly.inSampleSize = 1;
            while (sizeOnly.outWidth / sizeOnly.inSampleSize > 1_600 ||
                    sizeOnly.outHeight / sizeOnly.inSampleSize > 1_600) sizeOnly.inSampleSize *= 2;
            sizeOnly.inJustDecodeBounds = false;
            carPhoto = BitmapFactory.decodeFile(file.getAbsolutePath(), sizeOnly);
        } catch (Exception e) {
            carPhoto = null;
        }
    }

    /**
     * Only handles a successful result for request 81 that carries a URI; anything else returns
     * without a message.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 81 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri selected = data.getData();
        toast("Menyiapkan foto mobil…");

        // Copying, decoding, rotating and re-encoding run off the UI thread; results go back
        // through runOnUiThread.
        new Thread(() -> {
            File temporary = new File(getCacheDir(), "hcr-import.tmp");
            File output = new File(getFilesDir(), "hcr-car-new.jpg");
            try {
                // Copies the stream into a cache file, aborting once more than 40 MiB have been
                // read, so an oversized image fails before it is decoded.
                final long limit = 40L * 1024L * 1024L;
                try (InputStream input = getContentResolver().openInputStream(selected);
                        OutputStream copied = new FileOutputStream(temporary)) {
                    if (input == null) throw new IOException("Foto tidak dapat dibaca");
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        if (total > limit) throw new IOException("Ukuran foto maksimal 40 MB");
                        copied.write(buffer, 0, count);
                    }
                }

                BitmapFactory.Options sizeOnly = new BitmapFactory.Options();
                sizeOnly.inJustDecodeBounds = true;
                // A bounds-only decode gives the size without allocating pixels; a width or height
                // of 0 or less means the file is not a decodable image.
                BitmapFactory.decodeFile(temporary.getPath(), sizeOnly);
                if (sizeOnly.outWidth <= 0 || sizeOnly.outHeight <= 0) {
                    throw new IOException("Format foto tidak didukung");
                }
                sizeOnly.inSampleSize = 1;
                // Same halving rule as loadPhoto, so a saved photo is never larger than 1600px on
                // either side.
                while (sizeOnly.outWidth / sizeOnly.inSampleSize > 1_600 ||
                        sizeOnly.outHeight / sizeOnly.inSampleSize > 1_600) {
                    sizeOnly.inSampleSize *= 2;
                }

                sizeOnly.inJustDecodeBounds = false;
                Bitmap source = BitmapFactory.decodeFile(temporary.getPath(), sizeOnly);
                if (source == null) throw new IOException("Foto tidak dapat dibuka");

                // Builds a matrix that undoes the EXIF orientation, so the JPEG written below
                // comes out upright without the tag.
                Matrix orientation = new Matrix();
                int turn = new ExifInterface(temporary.getPath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (turn) {
                    case ExifInterface.ORIENTATION_ROTATE_90: orientation.setRotate(90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: orientation.setRotate(180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: orientation.setRotate(270); break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: orientation.setScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: orientation.setScale(1, -1); break;
                    // Transpose and transverse are a rotation combined with a horizontal mirror.
                    case ExifInterface.ORIENTATION_TRANSPOSE: orientation.setRotate(90); orientation.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: orientation.setRotate(270); orientation.postScale(-1, 1); break;
                    default: break;
                }
                // Normal or unknown orientations leave the identity matrix, and the decoded bitmap
                // is kept as is.
                if (!orientation.isIdentity()) {
                    source = Bitmap.createBitmap(source, 0, 0,
                            source.getWidth(), source.getHeight(), orientation, true);
                }

                // Writes the new photo to a separate file first, so a failed write leaves the
                // current hcr-car.jpg unchanged.
                try (FileOutputStream saved = new FileOutputStream(output)) {
                    if (!source.compress(Bitmap.CompressFormat.JPEG, 90, saved)) {
                        throw new IOException("Foto gagal disimpan");
                    }
                }
                // The rename replaces the shown photo in one step; if it returns false the import
                // counts as failed.
                if (!output.renameTo(new File(getFilesDir(), "hcr-car.jpg"))) {
                    throw new IOException("Foto gagal disimpan");
                }
                // The activity may have been closed while the thread ran; in that case the new
                // file is kept but no UI is touched.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    loadPhoto();
                    render();
                    toast("Foto mobil diperbarui");
                });
            } catch (Exception | OutOfMemoryError e) {
                runOnUiThread(() -> toast("Tidak dapat memakai foto ini. Coba foto JPG yang lebih kecil."));
            } finally {
                temporary.delete();
                if (output.exists()) output.delete();
            }
        }).start();
    }

    /**
     * Binds a switch to a boolean preference; turning location off also calls journal.pause.
     */
    private void addToggle(LinearLayout parent, String label, String key, boolean defaultValue) {
        Switch value = new Switch(this);
        value.setText(label);
        value.setTextSize(11);
        value.setTypeface(regular);
        value.setTextColor(ink);
        value.setPadding(0, dp(12), 0, dp(12));
        value.setChecked(prefs.getBoolean(key, defaultValue));
        value.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            if (!checked && key.equals("hcr_location")) journal.pause();
        });
        parent.addView(value);
    }

    /**
     * Asks only for permissions whose feature is enabled and not yet granted. Notifications are
     * only requested on API 33+, where they need a runtime grant.
     */
    private void requestJournalPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if (prefs.getBoolean("hcr_location", true) && !journal.hasLocation()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (prefs.getBoolean("hcr_notifications", true) && Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // When nothing is left to ask for, the app's system settings page opens so the user can
        // change grants there.
        if (permissions.isEmpty()) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Lokasi & notifikasi HCR")
                    .setMessage("Lokasi HP dicatat saat Anda mengirim perintah kunci atau buka kunci. Pilih izin lokasi saat aplikasi digunakan. Notifikasi menampilkan perintah, lokasi dan waktu. Tanpa izin ini, tombol remote tetap berfungsi.")
                    .setNegativeButton("Nanti", null)
                    .setPositiveButton("Lanjutkan", (d, w) -> requestPermissions(
                            permissions.toArray(new String[0]), 82)).show();
        }
    }

    /**
     * Shows five journal entries per page, each as a card with delete, optional details and a map
     * link, followed by a range label, pager buttons and a clear-all action.
     */
    private void history() {
        section("Riwayat", null);
        JSONArray entries = journal.entries();
        // pages is the last valid page index; for 12 entries it is (12 − 1) / 5 = 2, so pages 0 to
        // 2, and for 0 entries it is 0.
        int pages = Math.max(0, (entries.length() - 1) / 5);
        // Clamps a restored or stale page into range, for example when entries were deleted while
        // the page was being shown.
        historyPage = Math.max(0, Math.min(historyPage, pages));
        int start = historyPage * 5;
        int end = Math.min(start + 5, entries.length());
        // The empty card is shown only with no entries; start and end are then both 0, so the loop
        // below adds nothing.
        if (entries.length() == 0) {
            LinearLayout empty = card(content);
            empty.addView(icon("history", 44, accent));
            gap(empty, 16);
            empty.addView(text("Belum ada aktivitas", 16, ink, true));
        }
        for (int i = start; i < end; i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                // Expansion is keyed by the entry id, not its position, so it stays with the entry
                // when others are deleted.
                int id = entry.optInt("id");
                boolean expanded = expandedHistory.contains(id);
                LinearLayout item = card(content);
                LinearLayout top = row();
                // Entries with command 0x80 get the lock icon; every other command gets the unlock
                // icon.
                top.addView(icon(entry.optInt("command") == 0x80 ?
                        "lock-outline" : "lock-open-outline", 25, accent),
                        new LinearLayout.LayoutParams(dp(32), dp(40)));
                TextView label = text(entry.optString("title"), 12, ink, true);
                label.setPadding(dp(8), 0, dp(4), 0);
                top.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                TextView delete = icon("delete-outline", 22, muted);
                top.addView(delete, new LinearLayout.LayoutParams(dp(48), dp(48)));
                delete.setContentDescription("Hapus aktivitas " + entry.optString("title") +
                        ", " + ActionJournal.when(entry));
                delete.setFocusable(true);
                delete.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // Deletion asks for confirmation and drops the id from the expanded set before
                // removing the entry; this handler does not call render itself.
                delete.setOnClickListener(v -> new AlertDialog.Builder(this)
                        .setTitle("Hapus aktivitas?")
                        .setMessage(ActionJournal.when(entry))
                        .setNegativeButton("Batal", null)
                        .setPositiveButton("Hapus", (d, w) -> {
                            expandedHistory.remove(id);
                            journal.delete(id);
                        }).show());
                item.addView(top);
                gap(item, 8);
                item.addView(text(ActionJournal.when(entry), 11, muted, false));
                // Details (plate, location label and map link) are only built for expanded
                // entries.
                if (expanded) {
                    String plate = entry.optString("plate", "");
                    if (!plate.isEmpty()) {
                        gap(item, 12);
                        item.addView(text(plate, 13, ink, true));
                    }
                    gap(item, 12);
                    item.addView(text(ActionJournal.locationLabel(entry), 12, ink, false));
                    // The map link needs a stored latitude; it opens a geo: URI with the
                    // coordinates as both target and query, and shows a toast if no map app
                    // handles it.
                    if (entry.has("lat")) {
                        gap(item, 8);
                        item.addView(action("map-marker-outline", "Lihat di peta", false, () -> {
                            String coordinates = entry.optDouble("lat") + "," +
                                    entry.optDouble("lon");
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("geo:" + coordinates + "?q=" + coordinates)));
                            } catch (ActivityNotFoundException e) {
                                toast("Aplikasi peta tidak tersedia");
                            }
                        }));
                    }
                }
                gap(item, 10);
                TextView toggle = text(expanded ? "Tutup detail" : "Baca selengkapnya", 11,
                        dark ? accent : 0xff286774, true);
                toggle.setMinHeight(dp(48));
                toggle.setGravity(Gravity.CENTER_VERTICAL);
                // Toggles this entry's id and redraws, which flips expanded for the new card.
                toggle.setOnClickListener(v -> {
                    if (expanded) expandedHistory.remove(id); else expandedHistory.add(id);
                    render();
                });
                item.addView(toggle);
                gap(content, 12);
            }
        }
        if (entries.length() > 0) {
            // One-based range; on page 2 of 12 entries it reads "11–12 dari 12".
            TextView range = text((start + 1) + "–" + end + " dari " + entries.length(), 11, muted, false);
            range.setGravity(Gravity.CENTER);
            content.addView(range);
            gap(content, 12);
            LinearLayout pager = row();
            // The previous button only appears after the first page and the next button only when
            // entries remain past end; both collapse all entries when changing page.
            if (historyPage > 0) pager.addView(action("arrow-left", "Sebelumnya", false, () -> {
                historyPage--; expandedHistory.clear(); render();
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (end < entries.length()) pager.addView(action("chevron-right", "Selanjutnya", false, () -> {
                historyPage++; expandedHistory.clear(); render();
            }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            content.addView(pager);
            gap(content, 16);
            content.addView(text("Lokasi menunjukkan posisi HP. Catatan pengiriman bukan konfirmasi status pintu.", 10, muted, false));
            gap(content, 16);
            content.addView(action("delete-outline", "Hapus semua", false, () ->
                    new AlertDialog.Builder(this).setTitle("Hapus semua riwayat?")
                            .setMessage("Semua catatan dan notifikasi aktivitas HCR akan dihapus dari HP ini.")
                            .setNegativeButton("Batal", null)
                            .setPositiveButton("Hapus", (d, w) -> {
                                // Resets paging and expansion before clearing, so the emptied list
                                // starts from page 0.
                                historyPage = 0; expandedHistory.clear(); journal.clear();
                            }).show()));
        }
    }

    /**
     * When the running activity gets an intent carrying the history extra, it switches to the
     * first history page; other intents are only stored.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("hcr_history", false)) {
            stop(null);
            historyPage = 0;
            tab = 2;
            render();
        }
    }

    /**
     * Builds the static about page: logo, a card of info rows and a font credit line.
     */
    private void about() {
        gap(content, 24);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.hcr_logo);
        mark.setBackground(shape(DARK_MAIN_BG, 22));
        mark.setPadding(dp(16), dp(12), dp(16), dp(12));
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(mark, new LinearLayout.LayoutParams(MATCH_PARENT, dp(120)));
        gap(content, 28);
        LinearLayout card = card(content);
        card.addView(text("Contoh Studio", 23, ink, true));
        gap(card, 22);
        info(card, "map-marker-outline", "Jalan Contoh 12,\nKota Contoh,\nProvinsi Contoh");
        gap(card, 20);
        info(card, "email-outline", "halo@contoh-studio.example");
        gap(card, 20);
        info(card, "information-outline", "Versi 2.22.10.2026.3");
        gap(content, 24);
        content.addView(text("Poppins · Material Design Icons", 10, muted, false));
    }

    /**
     * Adds an icon and a multi-line value; wrapping is forced on with the simple break strategy,
     * so each line is broken as typed.
     */
    private void info(LinearLayout parent, String iconName, String value) {
        LinearLayout item = row();
        item.setGravity(Gravity.TOP);
        item.addView(icon(iconName, 21, accent), new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView line = text(value, 12, ink, false);
        line.setPadding(dp(10), dp(2), 0, dp(4));
        line.setSingleLine(false);
        line.setHorizontallyScrolling(false);
        line.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
        item.addView(line, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        parent.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passive readiness check with no prompts; any exception, such as a missing permission, counts
     * as not ready.
     */
    private boolean ready() {
        try {
            return adapter != null && permissions() && adapter.isEnabled() &&
                    adapter.getBluetoothLeAdvertiser() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Below API 31 no runtime Bluetooth permission is checked; from 31 both advertise and connect
     * must be granted.
     */
    private boolean permissions() {
        return Build.VERSION.SDK_INT < 31 ||
                checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Active check used before every send. It prompts for whatever is missing (permission with
     * request 7, or enabling the adapter), records the reason and returns false; on success it
     * also caches the advertiser.
     */
    private boolean check() {
        if (!permissions()) {
            // The result comes back in onRequestPermissionsResult, which runs check again when the
            // grant succeeded.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT}, 7);
            record("Meminta izin Perangkat di sekitar. Setelah disetujui, tekan Periksa lagi.");
            return false;
        }
        if (adapter == null) {
            record("HP tidak memiliki adaptor Bluetooth.");
            return false;
        }
        try {
            if (!adapter.isEnabled()) {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                record("Aktifkan Bluetooth lalu Periksa lagi.");
                return false;
            }
            advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                record("BLE advertiser tidak tersedia.");
                return false;
            }
            record("Bluetooth siap untuk mengirim perintah.");
            return true;
        } catch (SecurityException e) {
            record("Izin Bluetooth ditolak: " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts advertising one command. Any earlier send is stopped first, and a failed check ends
     * here with its message already recorded.
     */
    private void start(int command) {
        // Captured before stop and check, so the journal stores the time of the press rather than
        // the time advertising started.
        long commandTime = System.currentTimeMillis();
        stop(null);
        if (!check()) return;
        // Identity bytes followed by the command byte, wrapped into the RF frame sent as manufacturer data.
        byte[] pdu = {(byte) 192, (byte) 193, (byte) 194, (byte) 195, (byte) 196};
        // Six bytes: identity in bytes 0 to 4 and the command in byte 5.
        byte[] raw = new byte[6];
        System.arraycopy(identity, 0, raw, 0, 5);
        raw[5] = (byte) command;
        byte[] frame = new byte[16];
        // The 16-byte frame is passed to BLEUtil.getRfPayload together with both arrays and their
        // lengths, and is then advertised unchanged.
        BLEUtil.getRfPayload(pdu, pdu.length, raw, raw.length, frame);
        // Advertising is limited to 15 seconds by the platform as well; stopTask is posted with
        // the same delay below.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(15_000).build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(0xfff0, frame).build();
        // Each send gets a new callback. The callback != this checks ignore results from a send
        // that a later stop or start has already replaced.
        callback = new AdvertiseCallback() {
            @Override public void onStartSuccess(AdvertiseSettings ignored) {
                if (callback != this) return;
                record("Perintah sedang dikirim. Periksa respons mobil.");
                // Only sends that actually started get a journal entry; failures are only written
                // to the log.
                journal.record(command, commandTime);
            }
            @Override public void onStartFailure(int error) {
                if (callback != this) return;
                active = false;
                callback = null;
                handler.removeCallbacks(stopTask);
                String[] errors = {"Error tidak dikenal", "Data terlalu besar",
                        "Slot advertiser penuh", "Sudah aktif",
                        "Error internal Bluetooth", "Fitur tidak didukung HP"};
                // Codes 1 to 5 index the array directly, in the order of the AdvertiseCallback
                // failure constants; anything else reports "Error tidak dikenal".
                String message = error >= 1 && error <= 5 ? errors[error] : errors[0];
                record("GAGAL BLE " + error + ": " + message);
            }
        };
        // Set before startAdvertising so that record, called inside the try, already shows the
        // stop action and the sending label.
        active = true;
        try {
            advertiser.startAdvertising(settings, data, callback);
            handler.postDelayed(stopTask, 15_000);
            logs.append("CMD ").append(String.format(Locale.ROOT, "%02X", command)).append('\n');
            record("Mengirim perintah…");
        } catch (Exception e) {
            active = false;
            callback = null;
            record("Gagal memulai: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    /**
     * Safe to call repeatedly: it cancels the timer, stops only when a callback exists, and always
     * clears the state; a null message records nothing.
     */
    private void stop(String message) {
        handler.removeCallbacks(stopTask);
        if (callback != null && advertiser != null) {
            try { advertiser.stopAdvertising(callback); }
            catch (Exception e) { record("Stop: " + e.getMessage()); }
        }
        // Cleared even when stopAdvertising threw, so a late onStartSuccess from this send is
        // ignored.
        callback = null;
        active = false;
        if (message != null) record(message);
    }

    /**
     * Last status text, reused by the status views that render rebuilds.
     */
    private String lastMessage = "Tekan & tahan";

    /**
     * Logs a timestamped message and refreshes whichever status views exist now; fields cleared by
     * render are skipped.
     */
    private void record(String message) {
        lastMessage = message;
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        logs.append(time).append(' ').append(message).append('\n');
        // Once the log passes 16,000 characters, the oldest 8,000 are dropped, which keeps it
        // between about 8,000 and 16,000.
        if (logs.length() > 16_000) logs.delete(0, 8_000);
        if (status != null) status.setText(message);
        if (stopAction != null) stopAction.setVisibility(active ? View.VISIBLE : View.GONE);
        if (bleLabel != null) bleLabel.setText(active ? "Mengirim perintah" :
                ready() ? "Bluetooth siap" : "Siapkan Bluetooth");
    }

    /**
     * Formats bytes as upper-case hex; the & 255 avoids sign extension, so byte −1 becomes "FF"
     * rather than "FFFFFFFF".
     */
    private static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        for (byte b : value) output.append(String.format(Locale.ROOT, "%02X", b & 255));
        return output.toString();
    }

    /**
     * Back first leaves a settings sub-page, then returns to the remote tab, and only there arms
     * the double-press exit.
     */
    @Override public void onBackPressed() {
        if (tab == 1 && settingsPage != 0) {
            lastBackPress = 0;
            settingsPage = 0;
            render();
        } else if (tab != 0) {
            lastBackPress = 0;
            navigate(0);
        } else {
            // A second back press within two seconds closes the app.
            long now = SystemClock.elapsedRealtime();
            // For example, presses at 10,000ms and 11,500ms exit, while a second press at 12,500ms
            // only re-arms the timer.
            if (lastBackPress == 0 || now - lastBackPress > 2_000) {
                lastBackPress = now;
                toast("Tekan kembali sekali lagi untuk keluar");
            } else {
                stop(null);
                finish();
            }
        }
    }

    /**
     * Stores the navigation state that onCreate reads back; the expanded ids are copied into a
     * list because the bundle needs an ArrayList.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("historyPage", historyPage);
        outState.putIntegerArrayList("expandedHistory", new ArrayList<>(expandedHistory));
        outState.putInt("settingsPage", settingsPage);
        outState.putInt("tab", tab);
        super.onSaveInstanceState(outState);
    }

    /**
     * Leaving the screen always ends a send and disarms the exit press; the null check on journal
     * covers a pause before onCreate reached it.
     */
    @Override protected void onPause() {
        lastBackPress = 0;
        stop(null);
        if (journal != null) journal.pause();
        super.onPause();
    }

    /**
     * Request 7 comes from check, and request 82 comes from requestJournalPermissions.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // When the grant succeeded, the check runs again so its status message updates without
        // another tap.
        if (request == 7) {
            if (permissions()) check();
            else record("Izinkan Perangkat di sekitar agar remote dapat digunakan.");
        }
        // Re-renders so the permission text on the privacy page reflects the new grants.
        if (request == 82) {
            render();
            toast("Pengaturan izin diperbarui. Remote tetap bisa digunakan tanpa izin lokasi.");
        }
    }

    /**
     * If the effective theme changed while the activity was away (for example the system night
     * mode under "auto"), the activity is recreated and nothing else runs.
     */
    @Override protected void onResume() {
        super.onResume();
        if (prefs != null && dark != useDarkTheme()) {
            stop(null);
            recreate();
            return;
        }
        // The settings and history tabs show permission state and journal entries that can change
        // outside the app, so they are rebuilt on resume.
        if (journal != null && (tab == 1 || tab == 2)) render();
        if (bleLabel != null) bleLabel.setText(ready() ? "Bluetooth siap" : "Siapkan Bluetooth");
    }

    /**
     * Draws the vehicle image area: a dark radial glow with the saved photo or the studio image
     * fitted inside, and the studio image faded at its edges.
     */
    private class Hero extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Hero() {
            super(MainActivity.this);
            // The rounded background plus clipToOutline clips all drawing to a 20dp rounded shape.
            setBackground(shape(DARK_MAIN_BG, 20));
            setClipToOutline(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            // A soft glow centred slightly below the middle, fading to transparent at 56% of the
            // width.
            paint.setShader(new RadialGradient(width * .5f, height * .53f, width * .56f,
                    new int[]{0xff353c40, 0x00101214}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
            // A saved photo takes precedence; if neither bitmap exists only the glow is drawn.
            Bitmap image = carPhoto == null ? studioCar : carPhoto;
            if (image == null) return;
            canvas.save();
            Path clip = new Path();
            // The clip is inset 4dp at the top and bottom with 18dp corners, inside the view's own
            // rounded outline.
            clip.addRoundRect(new RectF(0, dp(4), width, height - dp(4)), dp(18), dp(18), Path.Direction.CW);
            canvas.clipPath(clip);
            // Fit-centre scaling: a 2000×800 image in a 1000×500 view uses min(0.5, 0.625) = 0.5,
            // giving 1000×400 drawn from y = 50 to 450.
            float scale = Math.min(width / image.getWidth(), height / image.getHeight());
            float drawWidth = image.getWidth() * scale, drawHeight = image.getHeight() * scale;
            // The offscreen layer lets the DST_IN masks below fade only the bitmap, not the glow
            // underneath.
            int layer = canvas.saveLayer(0, 0, width, height, null);
            canvas.drawBitmap(image, null, new RectF((width - drawWidth) / 2, (height - drawHeight) / 2,
                    (width + drawWidth) / 2, (height + drawHeight) / 2), paint);
            if (carPhoto == null) {
                // Fade the edges of the studio image into the background.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                paint.setShader(new LinearGradient(0, 0, 0, height, new int[]{0x00ffffff, 0xffffffff, 0xffffffff, 0x00ffffff},
                        new float[]{0, .18f, .82f, 1}, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, width, height, paint);
                paint.setShader(new LinearGradient(0, 0, width, 0, new int[]{0x00ffffff, 0xffffffff, 0xffffffff, 0x00ffffff},
                        new float[]{0, .10f, .90f, 1}, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, width, height, paint);
                paint.setShader(null);
                paint.setXfermode(null);
            }
            // Restores the layer first and then the clip save, undoing them in the reverse order
            // of the saves.
            canvas.restoreToCount(layer);
            canvas.restore();
        }
    }
}
