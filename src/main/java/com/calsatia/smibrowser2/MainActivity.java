/*
 * Runs one full-screen activity that shows a configured host page in a WebView and stacks overlay
 * panels over it (scan buffer, password, exit, license, message, debug, selection, config editor,
 * clone QR code, camera and a loading blocker), each built from tagged views inside one
 * FrameLayout. Start-up waits until the measured layout matches the display. It then sizes
 * everything on a 26 by 10 grid, builds every panel once and loads the cached URL. Bar buttons,
 * keys and touches become string IDs in the global handlers; Process_Input routes them by current
 * panel, and Base_Event_Handler dispatches them to the action methods. Scanned text, from the
 * camera or typed into the scan buffer, either changes the configuration or is replayed as key
 * events into the focused field. State shared across these paths lives in the activity fields:
 * msCurrentPanel, miState, the timers, and the panel order in Panel_List, which decides which
 * popup is on top.
 */
package com.calsatia.smibrowser2;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.Image;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity
{
    /**
     * Loaded in onCreate before anything else is built, because the trace level, theme, bar mode,
     * F-key count, host URL and scan settings are all read from it.
     */
    cCONFIG Configuration;
    /**
     * License checker used by Check_License at start-up and by the license popup; it also holds
     * the nag flag tested by Fkey_Pressed.
     */
    cLICENSE License;
    /**
     * Built from the configured locale; supplies the prompt texts for bar buttons and popup
     * headers.
     */
    cTRANSLATION Translation;
    /**
     * Created only in Load_Sounds, which runs in onCreate when no permission had to be requested,
     * or otherwise from onRequestPermissionsResult; it is released in onDestroy.
     */
    SoundPool soundPool;
    /**
     * Preferences private to this activity; the cached page URL is stored under the key "URL".
     */
    SharedPreferences sharedPreferences;

    /**
     * Vertical scroller sized miMainViewWidth by miMainViewHeight; it holds mMainLayout, so a tall
     * panel such as the config editor can scroll inside it.
     */
    NestedScrollView mMainView;
    /**
     * The only web view, placed on the WEB panel; onDestroy destroys it and clears the reference.
     */
    CustomWebView mWebView;
    /**
     * Registry of panels and their fields, all kept as tagged child views of mMainLayout, so
     * lookups go by tag rather than by stored references.
     */
    cPANEL Panel_List;
    /**
     * Layout from the XML whose measured width and height drive every size; Create_Views adds the
     * main view and then the bar view to it.
     */
    LinearLayout mScrollingLayout;
    /**
     * Root of the content view; the insets listener pads it and Set_Bar_Colors paints it, so the
     * padded strip matches the bar.
     */
    FrameLayout mRootLayout;
    /**
     * FrameLayout in which every panel is stacked; the last visible child counts as the top panel
     * in getCurrentPanel.
     */
    FrameLayout mMainLayout;
    /**
     * Horizontal scroller for the button bar, so buttons wider than the screen in total can still
     * be reached.
     */
    HorizontalScrollView mBarView;
    NestedScrollView mScrollingView;
    /**
     * Row of bar buttons; it is emptied and refilled whenever the bar switches between the normal
     * set and the config set.
     */
    LinearLayout mBarLayout;
    /**
     * Entry field of the scan-buffer popup; its text is handed to PROCESS_SCAN when Enter is
     * pressed there.
     */
    cFLD mScanBuffer;
    /**
     * Set when the CameraX provider future completes, so it stays null until the first scan
     * starts, which is why Camera_End checks it.
     */
    ProcessCameraProvider mCameraProvider;
    /**
     * Single-thread executor that runs frame analysis; each camera start makes a new one and
     * Camera_End shuts it down.
     */
    ExecutorService mAnalysisExecutor;
    /**
     * ML Kit barcode client of the current camera session, closed in Camera_End.
     */
    BarcodeScanner mBarcodeScanner;
    /**
     * CameraX preview surface sized to the full main view on the camera panel.
     */
    PreviewView mCameraView;
    /**
     * Transparent view over the preview that draws the aiming cross and turns touches into scan
     * on/off events.
     */
    CustomOverlay mTransparentOverlay;

    /**
     * Holds one of the STATE_ constants; set on page start and finish, when the editor opens, and
     * on destroy.
     */
    int miState;
    /**
     * Which text the config editor works on (SETTINGS, JSCRIPT or CSS); read by the editor start,
     * reset, save, export and config bar builders.
     */
    int miSelection;
    /**
     * Trace gate from the configuration: most start-up traces need 4, scan data 5, events and
     * focus 6, camera 7, keys, insets and vibration 8, and the text watcher 9.
     */
    int miTraceLevel;
    /**
     * Main and bar background and the two button colours just below come from fixed colour
     * resources; the remaining colours are looked up in Set_Colors under theme-suffixed names.
     */
    int miMainBackground;
    int miBarBackground;
    int miScreenColor;
    int miTextForegroundColor;
    int miTextBackgroundColor;
    int miInvertedTextForegroundColor;
    int miInvertedTextBackgroundColor;
    int miInputForegroundColor;
    int miInputBackgroundColor;
    int miInvertedInputForegroundColor;
    int miInvertedInputBackgroundColor;
    int miButtonForeground;
    int miButtonBackground;
    int miButtonForegroundColor;
    int miButtonBackgroundColor;
    int miInvertedButtonForegroundColor;
    int miInvertedButtonBackgroundColor;
    int miHighlightColor;
    int miSelectColor;
    /**
     * Size of the main view in pixels; it is the base of the 26 by 10 grid that places every popup
     * field.
     */
    int miMainViewWidth;
    int miMainViewHeight;
    /**
     * Bar size; its height is 10% of the layout height and also sets the grid edge, the font size
     * and the button height.
     */
    int miBarViewWidth;
    int miBarViewHeight;
    int miLockBColor;
    /**
     * Colour given to the blocker's progress bar in Lock.
     */
    int miLockHColor;
    /**
     * Alert colour used for popup borders and for the bar while scanned configuration data is
     * pending.
     */
    int miAlertColor;
    /**
     * Insets saved by the window-insets listener; isValid_Height compares them with the display
     * size before any screen is built.
     */
    int miTopInset;
    int miLeftInset;
    int miRightInset;
    int miBottomInset;
    /**
     * Sound IDs returned by SoundPool.load; Load_Sounds replaces each one when a matching file
     * exists in the Download folder.
     */
    int miSound1;
    int miSound2;
    int miSound3;
    /**
     * Number of 100 ms start-up polls so far; it only appears in the dimensions trace.
     */
    int miCounter;
    /**
     * Tag of the panel that currently owns input; Process_Input routes on it, and Select_Field
     * moves focus only when the field's panel matches it.
     */
    String msCurrentPanel;
    /**
     * All trace text since configuration load, capped in Trace and shown on the debug popup.
     */
    String msDebugBuffer;

    /**
     * Reloads the cached URL when the keep-alive time passes without another page finishing.
     */
    CountDownTimer mKeepAliveTimer;
    /**
     * Delays showing the blocker's progress bar by one second after a page starts loading.
     */
    CountDownTimer mLockTimer;
    /**
     * Polls every 100 ms until the layout height is valid, then builds the screens.
     */
    CountDownTimer mWaitTimer;

    boolean mbBlockScroll;
    /**
     * Set by Check_License; a host license takes precedence over a device license in
     * Popup_License.
     */
    boolean mbHostLicenseFound;
    boolean mbLicenseFound;
    /**
     * True only while a camera frame may be accepted as a scan; a touch-down on the overlay clears
     * it, and so does the first accepted barcode.
     */
    boolean mbProcessScan;
    /**
     * True while the camera panel is up; onPause and Config_Pressed end the camera, and
     * License_Pressed is ignored, while it is set.
     */
    boolean mbScanning;
    /**
     * Keeps a multi-finger touch from toggling the keyboard more than once before the gesture
     * ends.
     */
    boolean mbDoubleTouch;

    /**
     * msStyleSheet and msJavaScript hold Base64 copies for injection into pages; the Text versions
     * hold the same content as plain text for the editor.
     */
    String msStyleSheet;
    String msStyleSheetText;
    String msJavaScript;
    String msJavaScriptText;

    /**
     * Two sets of layout metrics filled in Set_Fonts; the helpers here read index 1.
     */
    struct_font [] Font;

    /**
     * All three typefaces are system defaults, set in Set_Fonts.
     */
    Typeface mFontBold;
    Typeface mFontRegular;
    Typeface mFontAdmin;

    /**
     * Event codes for Base_Event_Handler; each value only has to differ from the others.
     */
    final static private int STARTUP = 1;
    final static private int SHUTDOWN = 2;
    final static private int TAB_PRESSED = 3;
    final static private int FKEY_PRESSED = 18;

    /**
     * Events raised by bar buttons through Process_Input.
     */
    final static private int SCAN_PRESSED = 4;
    final static private int CONFIG_PRESSED = 5;
    final static private int LICENSE_PRESSED = 6;
    final static private int DEBUG_PRESSED = 7;
    final static private int RESET_WEB_PRESSED = 8;
    final static private int RESET_CONFIG_PRESSED = 10;
    final static private int SAVE_CONFIG_PRESSED = 11;
    final static private int EXIT_CONFIG_PRESSED = 12;
    final static private int IMPORT_CONFIG_PRESSED = 13;
    final static private int EXPORT_CONFIG_PRESSED = 14;
    final static private int CLONE_CONFIG_PRESSED = 15;

    /**
     * Raised by the web client around page loads to show and hide the blocker panel.
     */
    final static private int LOCK = 20;
    final static private int UNLOCK = 21;

    /**
     * POPUP_START and POPUP_END take the panel tag as parameter; PROCESS_SCAN takes the scanned
     * text.
     */
    final static private int POPUP_START = 23;
    final static private int POPUP_END = 24;
    final static private int PROCESS_SCAN = 36;
    final static private int FINISH = 37;

    /**
     * Enter or button events raised by Process_Input for the matching popup.
     */
    final static private int SCAN_BUFFER_ENTER_PRESSED = 30;
    final static private int PASSWORD_ENTER_PRESSED = 31;
    final static private int EXIT_ENTER_PRESSED = 32;
    final static private int LICENSE_ENTER_PRESSED = 33;
    final static private int DEBUG_ENTER_PRESSED = 34;
    final static private int SELECTION_ENTER_PRESSED = 35;

    /**
     * Values for miState.
     */
    final static private int STATE_INITIALIZING = 0;
    final static private int STATE_WAITING_FOR_RESPONSE = 1;
    final static private int STATE_WAITING_FOR_INPUT = 3;
    final static private int STATE_CONFIGURATION = 4;
    final static private int STATE_FINISHED = 5;

    /**
     * Panel tags; the same strings name the panels in Panel_List and are compared with
     * msCurrentPanel.
     */
    final static private String CAMERA = "Camera";
    final static private String EXIT = "Exit";

    final static private String WEB = "Webpage";
    final static private String BLOCKER = "Blocker";
    final static private String SCAN_BUFFER = "Scan_Buffer";
    final static private String PASSWORD = "Password";
    final static private String LICENSE = "License";
    final static private String MESSAGE = "Message";
    final static private String DEBUG = "Debug";
    final static private String SELECTION = "Selection";
    final static private String CONFIG = "Config";
    final static private String CLONE = "Clone";

    /**
     * Values for miSelection, the text the editor works on.
     */
    final static private int CSS = 3;
    final static private int JSCRIPT = 2;
    final static private int SETTINGS = 1;

    /**
     * Grid the popups are laid out on: main width in 26 columns and height in 10 rows; 260
     * (ROWS*COLS) is also the wrap span in Next_Open_Field.
     */
    final static private int ROWS = 10;
    final static private int COLS = 26;

    //-----------------------------------------------------------------------------
    //
    //                       A C T I V I T Y  S T A R T  U P
    //
    //-----------------------------------------------------------------------------

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // Edge-to-edge drawing is enabled before super.onCreate so the window draws behind the
        // system bars; the insets listener below pads the root to compensate.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Allow Network Use In Main Activity

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The permissive policy applies to the thread that sets it, here the main thread, so
        // network and disk calls made from UI code run without StrictMode penalties.
        StrictMode.setThreadPolicy(policy);

        // Turning off light appearance makes the system bar icons draw light, to show on the dark
        // bar colours.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);

        // Load View and Preferences

        setContentView(R.layout.activity_main);

        // Setup orientation of screen

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // With the sensor ignored, the orientation stays fixed, so the grid that is sized once at
        // start-up is not thrown off by rotation; the screen is also kept on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getPreferences gives a preferences file tied to this activity class, in private mode.
        sharedPreferences = getPreferences(MODE_PRIVATE);

        // Init Global Variables

        Font = new struct_font[2];
        // Insets stay zero until the listener first runs; isValid_Height rejects all-zero insets
        // unless the device has a menu key, so start-up waits for that pass.
        miLeftInset = 0;
        miTopInset = 0;
        miRightInset = 0;
        miBottomInset = 0;
        miCounter = 0;

        mKeepAliveTimer = null;
        mLockTimer = null;
        mWaitTimer = null;
        msStyleSheet = "";
        msStyleSheetText = "";
        msJavaScript = "";
        msJavaScriptText = "";
        mbBlockScroll = true;

        // Configuration must load before License, Translation and the trace level are used;
        // Load_Configuration also resets the buffer that Trace appends to.
        Configuration = new cCONFIG(this);
        Load_Configuration();

        License = new cLICENSE(this);
        // Translation needs the locale that was just loaded, so it is built after
        // Load_Configuration.
        Translation = new cTRANSLATION(Configuration.Locale());
        mKeepAliveTimer = null;
        mLockTimer = null;
        mWaitTimer = null;
        miState = STATE_INITIALIZING;
        mbProcessScan = false;
        mbScanning = false;
        mbDoubleTouch = false;
        // The web panel starts as the input owner until a popup takes over.
        msCurrentPanel = WEB;

        mRootLayout = findViewById(R.id.root);
        mScrollingView = findViewById(R.id.ScrollingView);
        mScrollingLayout = findViewById(R.id.ScrollingLayout);

        // Setup Inset Listeners

        ViewCompat.setOnApplyWindowInsetsListener(mRootLayout, (v, insets) ->
        {
            // Cutout, system bars and keyboard are combined, so the root shrinks when the soft
            // keyboard opens; the bottom inset then includes the keyboard height.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

            miTopInset = systemBars.top;
            miLeftInset = systemBars.left;
            miBottomInset = systemBars.bottom;
            miRightInset = systemBars.right;

            if (miTraceLevel >= 8) Trace("<<INSETS>> l=" + miLeftInset + " t=" + miTopInset + " r=" + miRightInset + " b=" + miBottomInset);
            // Insets are returned as consumed so child views do not apply them a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // Result launchers must be registered while the activity is being created, before it
        // starts; that is why this runs here rather than when a button is pressed.
        Create_Activity_Launchers ();

        boolean bPermissionsFound = true;

        // True means a permission request was shown; sounds are then loaded from
        // onRequestPermissionsResult, after the answer, so the Download overrides can be read.
        if (CheckAndRequestPermissions()) bPermissionsFound = false;
        if (bPermissionsFound) Load_Sounds ();

        // Start-up continues through the wait timer, because nothing has been measured yet at this
        // point and sizing must wait for layout.
        Event_Handler(STARTUP);
    }

    //-------------------------------------------------------------
    //
    //                L O A D   C O N F I G U R A T I O N
    //
    //-------------------------------------------------------------

    private void Load_Configuration ()
    {
        // The debug buffer is reset after the load and before the trace level is read, so the
        // first trace lands in an empty buffer.
        Configuration.Load();
        msDebugBuffer = "";

        miTraceLevel = Configuration.DebugLevel();

        if (miTraceLevel >= 4) Trace("CONFIGURATION LOAD COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //            C H E C K   A N D   R E Q U E S T   P E R M I S S I O N S
    //
    //------------------------------------------------------------------------------------

    private boolean CheckAndRequestPermissions() {

        // Runtime permissions exist only from API 23; on older versions the method reports that
        // nothing was requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            List<String> list = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // READ_MEDIA_AUDIO exists only from API 33, so it is requested only there.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= 33) {
                list.add(Manifest.permission.READ_MEDIA_AUDIO);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Camera permission is asked only when the device reports a camera feature.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    list.add(Manifest.permission.CAMERA);
                }
            }

            if (!list.isEmpty()) {

                if (miTraceLevel >= 4) Trace("<<START UP>> PERMISSIONS REQUESTED");
                // Request code 1111 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, list.toArray(new String[0]), 1111);
                // True means a request was made, whatever the user later answers.
                return true;

            }
        }

        if (miTraceLevel >= 4) Trace("<<START UP>> CHECK PERMISSIONS COMPLETED");
        return false;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Sounds are loaded whatever the grant results are; Load_Sounds catches its own
        // exceptions.
        if (requestCode == 1111)
	    {
            if (miTraceLevel >= 4) Trace("PERMISSION RESULTS RECEIVED");
            Load_Sounds ();
	    }
    }

    //------------------------------------------------------------------------------------
    //
    //                                  O N   P A U S E
    //
    //------------------------------------------------------------------------------------

    @Override
    protected void onPause() 
    {
        super.onPause();
        // The camera is ended when the activity leaves the foreground; this also hides the camera
        // panel and restores focus below it.
        if (mbScanning) Camera_End ();
    }

    //------------------------------------------------------------------------------------
    //
    //                                  F I N I S H
    //
    //------------------------------------------------------------------------------------

    @Override
    public void finish()
    {
        // The keyboard is closed after finishing so that it does not stay on screen over whatever
        // follows.
        super.finish();
        if (miTraceLevel >= 4) Trace("<<FINISH>> APPLICATION CLOSING");
        Keyboard_Close();
    }
    
    //------------------------------------------------------------------------------------
    //
    //                                 O N   D E S T R O Y
    //
    //------------------------------------------------------------------------------------

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        if (miTraceLevel >= 4) Trace("<<DESTROY> APPLICATION ENDED ");

        // The state is marked finished and the timers are cancelled so that their callbacks no
        // longer touch views of a destroyed activity.
        miState = STATE_FINISHED;

        if (mKeepAliveTimer != null) mKeepAliveTimer.cancel();
        if (mLockTimer != null) mLockTimer.cancel();
        if (mWaitTimer != null) mWaitTimer.cancel();
        if (soundPool != null) soundPool.release();

        if (mWebView != null)
        {
            // The WebView is destroyed to release its resources, and the reference is cleared.
            mWebView.destroy();
            mWebView = null;
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                                  O N   K E Y   U P
    //
    //------------------------------------------------------------------------------------

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        // Back on key-up opens the exit confirmation instead of the default finish; returning true
        // consumes it. Fields with Global_KeyPress_Handler catch back themselves first.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Event_Handler(SHUTDOWN, "");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    //------------------------------------------------------------------------------------
    //
    //                         R E L O A D   E V E R Y T H I N G
    //
    //------------------------------------------------------------------------------------

    void Reload_Everything (String sParm)
    {
        // "+" keeps the cached URL, so the rebuilt activity reopens the same page when keep-alive
        // is on. Anything else clears it, and Create_Web_Screen then stores the configured host
        // because the cached value is empty. A long press on the config EXIT button sends "+".
        if (sParm.equals("+"))
	    {
            if (miTraceLevel >= 4) Trace("<<RESET>> CACHE URL FOR NEXT LOAD ");
	    }
	    else
	    {
            SaveCachedURL ("");
            if (miTraceLevel >= 4) Trace("<<RESET>> CLEAR CACHED URL ");
	    }

        if (miTraceLevel >= 4) Trace("<<RELOAD>>");

        Keyboard_Close();
        // recreate destroys and rebuilds the activity, so onCreate runs again with freshly loaded
        // configuration, scripts and styles.
        recreate();
    }

    //------------------------------------------------------------------------------------
    //
    //                                 S T A R T   U P
    //
    //------------------------------------------------------------------------------------

    private void Startup ()
    {
        // Screens are created only once the layout height matches the screen and insets

        Create_Screens_Delay_Timer ();
    }

    //------------------------------------------------------------------------------------
    //
    //                    C R E A T E   S C R E E N S   D E L A Y   T I M E R
    //
    //------------------------------------------------------------------------------------

    private void Create_Screens_Delay_Timer ()
    {
        // The previous poll is cancelled so that only one wait timer is pending.
        if (mWaitTimer != null) mWaitTimer.cancel();

        // A one-shot 100 ms timer; when the check fails, onFinish schedules a new one, so polling
        // continues every 100 ms until the layout is valid.
        mWaitTimer = new CountDownTimer (100, 100)
        {
            public void onTick(long millisUntilFinished) {}

            public void onFinish ()
            {
                mWaitTimer = null;
                // Counts polls: a trace showing counter=3 means the screens were built on the
                // third tick, about 300 ms after start-up.
                miCounter++;
                if (isValid_Height ()) Create_Screens ();
                else Create_Screens_Delay_Timer ();
            }
        }.start();
    }

    //------------------------------------------------------------------------------------
    //
    //                                C R E A T E   S C R E E N S
    //
    //------------------------------------------------------------------------------------

    private void Create_Screens ()
    {
        // Setup Various Aspects of Program

        Set_Dimensions();               // from layout on screen
        // Order matters: sizes first because fonts use them, fonts before any field is placed,
        // colours before the views because Create_Views reads miScreenColor, and views before the
        // panels because Panel_List is created there.
        Set_Fonts();                    // create font sets
        Set_Colors ();                  // encode colors
        Create_Views();                 // creates views from layout on screen
        // The web screen is added first, so it is the lowest panel; popups added afterwards sit
        // above it in the frame.
        Create_Web_Screen ();
        Create_Blocker_Screen ();
        Create_Camera_Screen ();
        Create_Scan_Buffer_Screen ();
        Create_Password_Screen ();
        Create_Exit_Screen ();
        Create_License_Screen ();
        Create_Message_Screen ();
        Create_Debug_Screen ();
        Create_Selection_Screen();
        Create_Config_Screen ();
        Create_Clone_Screen ();

        // The bar comes after the panels; its buttons use Font[1] and translated prompts, and
        // Show_Web_Screen then loads the cached URL.
        Create_Scrolling_Bar();
        Show_Web_Screen ();

        // Input is accepted before the license check, which may open the license popup on top of
        // the web page.
        miState = STATE_WAITING_FOR_INPUT;

        Check_License ();

        if (miTraceLevel >= 4) Trace("<<START UP>> COMPLETED");
    }

    //-----------------------------------------------------------------------------
    //
    //                        I S   V A L I D   H E I G H T
    //
    //-----------------------------------------------------------------------------

    private boolean isValid_Height ()
    {
        // getRealSize includes the system bars, so once insets are applied the layout height plus
        // top and bottom insets must equal it. Example: a 2400-pixel display with insets 80 and
        // 120 needs a layout 2200 high.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        int iHeight;

        display.getRealSize(point);
        iHeight = point.y;

        // A mismatch means layout or insets are not final yet, so the timer tries again.
        if ((mScrollingLayout.getHeight() + miTopInset + miBottomInset) != iHeight) return false;   // doesn't match, so retry.

        // This checks for Floating Keyboard - more than 3x of system bars

        if (miBottomInset > (miTopInset * 3)) return false;
        // The line before rejects a bottom inset more than three times the top, for example top 80
        // with a keyboard-sized bottom of 700 (over 240). All-zero side and bottom insets are
        // accepted only on devices with a permanent menu key.
        if (miBottomInset == 0 && miLeftInset == 0 && miRightInset == 0)
	    {
            // All insets zero is only accepted with a permanent menu key

            if (!ViewConfiguration.get(this).hasPermanentMenuKey()) return false;
	    }
        return true;
    }

    //------------------------------------------------------------------------------------
    //
    //                                L O A D   S O U N D S
    //
    //------------------------------------------------------------------------------------

    private void Load_Sounds ()
    {
        // Sonification usage plays the tones as UI feedback rather than media.
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Up to three sounds can play at once.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(audioAttrib)
                .build();

        // The bundled sounds are loaded first; each ID is replaced below if a matching file is
        // found.
        miSound1 = soundPool.load(this, R.raw.error, 1);    // Error Sound
        miSound2 = soundPool.load(this, R.raw.normal, 1);   // Non Error Sound
        miSound3 = soundPool.load(this, R.raw.saperror, 1);

        try
        {

            // The public Download folder is checked for the three named .mp3 files; any that exist
            // replace the bundled sounds.
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            File fError = new File(root.toString() + "/error.mp3");

            if (fError.exists()) {
                // The bundled sample is unloaded before the file is loaded, so the pool does not
                // keep both, and the new ID replaces the old one.
                soundPool.unload(miSound1);
                miSound1 = soundPool.load(fError.toString(), 1);
                if (miTraceLevel >= 4) Trace("<<START UP>> DOWNLOADING error.mp3 SOUND. file=" + fError.toString());
            }

            File fNormal = new File(root.toString() + "/normal.mp3");

            if (fNormal.exists()) {
                soundPool.unload(miSound2);
                miSound2 = soundPool.load(fNormal.toString(), 1);
                if (miTraceLevel >= 4) Trace("<<START UP>> DOWNLOADING normal.mp3 SOUND. file=" + fNormal.toString());
            }

            File fSapError = new File(root.toString() + "/saperror.mp3");

            if (fSapError.exists()) {
                soundPool.unload(miSound3);
                miSound3 = soundPool.load(fSapError.toString(), 1);
                if (miTraceLevel >= 4) Trace("<<START UP>> DOWNLOADING saperror.mp3 SOUND. file=" + fSapError.toString());
            }

            if (miTraceLevel >= 4) Trace("<<START UP>> LOAD SOUNDS COMPLETED");

        }
        catch (Exception e)
        {
            if (miTraceLevel >= 4) Trace("<<START UP>> LOAD SOUNDS ERROR: " + e.toString());
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                                S E T   D I M E N S I O N S
    //
    //------------------------------------------------------------------------------------

    private void Set_Dimensions ()
    {
        // get screen dimensions

        int iWidth = mScrollingLayout.getWidth();
        // The scrolling layout has been measured by now, because isValid_Height checked its height
        // before this runs.
        int iHeight = mScrollingLayout.getHeight();

        miBarViewWidth = iWidth;
        // Example: a 1080 by 2000 layout gives a 1080 by 200 bar and, with Bar() equal to 0, a
        // 1080 by 1800 main view. With any other Bar() value the main view takes the full 2000 and
        // the bar view is still added after it.
        miBarViewHeight =  (int)((float)iHeight * 0.1f);

        miMainViewWidth = iWidth;
        if (Configuration.Bar() == 0)  miMainViewHeight = iHeight - miBarViewHeight;
        else miMainViewHeight = iHeight;

        if (miTraceLevel >= 4) Trace ("<<START UP>> SET DIMENSIONS COMPLETED. Root= " + iWidth + " x " + iHeight + " Main= " + miMainViewWidth + " x " + miMainViewHeight + " Bar= " + miBarViewWidth + " x " + miBarViewHeight + " counter=" + miCounter);
    }

    //------------------------------------------------------------------------------------
    //
    //                                   C R E A T E   V I E W S
    //
    //------------------------------------------------------------------------------------

    private void Create_Views ()
    {
        // The scroller is not focusable, so focus goes to the fields inside the panels.
        mMainView = new NestedScrollView (this);
        mMainView.setFocusableInTouchMode(false);
        mMainView.setFocusable(false);
        // LinearLayout params match the scrolling layout; the main view is added first and the bar
        // view second.
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(miMainViewWidth, miMainViewHeight);
        mScrollingLayout.addView(mMainView, mainParams);
        mMainView.setBackgroundColor(miScreenColor);

        mBarView = new HorizontalScrollView (this);
        mBarView.setFocusableInTouchMode(false);
        mBarView.setFocusable(false);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(miBarViewWidth, miBarViewHeight);
        mScrollingLayout.addView(mBarView, barParams);

        // A NestedScrollView takes a single child, so all panels share this one frame.
        mMainLayout = new FrameLayout (this);
        mMainView.addView(mMainLayout);

        // The panel list adds every panel to mMainLayout, so panels overlap in the frame.
        Panel_List = new cPANEL(this, mMainLayout);

        mBarLayout = new LinearLayout (this);
        mBarLayout.setGravity(Gravity.TOP);
        mBarView.addView(mBarLayout);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE VIEWS COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                                   S E T   F O N T S
    //
    //------------------------------------------------------------------------------------

    private void Set_Fonts ()
    {
        mFontAdmin = Typeface.defaultFromStyle(Typeface.NORMAL);
        mFontRegular = Typeface.defaultFromStyle(Typeface.NORMAL);
        mFontBold = Typeface.defaultFromStyle(Typeface.BOLD);

        // Example with a 1080 by 1800 main view and a 200-pixel bar: edge 12, column unit 1080/26
        // = 41, so 26 columns use 1066 pixels.
        int iEdge = (int)((float)miBarViewHeight * 0.06f);
        int iScaleUnitX = miMainViewWidth / COLS;
        // The 14 unused pixels are split on both sides, giving iPadX = 12 + 7 = 19.
        int iPadX = iEdge + ((miMainViewWidth - (iScaleUnitX * COLS)) / 2);
        // Rows divide the height less two edges: (1800 - 24) / 10 = 177 pixels per row.
        int iScaleUnitY = (miMainViewHeight - (iEdge * 2))  / ROWS;
        // The admin font is 31% of the bar height, 62 pixels in the example, or 55% (110) in
        // landscape.
        int iAdminFontSize = (int)((float)miBarViewHeight * 0.31f);

        if (miMainViewWidth > miMainViewHeight) iAdminFontSize = (int)((float)miBarViewHeight * 0.55f);

        Font [0] = new struct_font();
        Font [0].sName = "ADMIN_COMPRESSED";
        Font [0].typeface = mFontAdmin;
        Font [0].iEdge = iEdge;
        Font [0].iScaleUnitX = iScaleUnitX;
        Font [0].iScaleUnitY = iScaleUnitY;           
        Font [0].iPadX = iPadX;
        Font [0].iPadY = iEdge;
        // Field height is a row less one edge (177 - 12 = 165), which leaves a gap between rows.
        Font [0].iFieldHeight = Font[0].iScaleUnitY - Font[0].iEdge;
        Font [0].iFontHeight = iAdminFontSize;
        Font [0].fScaleX = 1.0f;

        Font [1] = new struct_font();
        Font [1].sName = "ADMIN";
        Font [1].typeface = mFontAdmin;
        Font [1].iEdge = iEdge;
        Font [1].iScaleUnitX = iScaleUnitX;
        Font [1].iScaleUnitY = iScaleUnitY;           
        Font [1].iPadX = iPadX;
        Font [1].iPadY = iEdge;
        Font [1].iFieldHeight = Font[1].iScaleUnitY - Font[1].iEdge;
        Font [1].iFontHeight = iAdminFontSize;
        Font [1].fScaleX = 1.0f;

        if (miTraceLevel >= 4) Trace("<<START UP>> SET FONTS COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                                  S E T   C O L O R S
    //
    //------------------------------------------------------------------------------------

    private void Set_Colors ()
    {
        // Load color tags

        Resources resources = getResources();
        String sPackageName = getPackageName();

        String sTheme = Configuration.Theme();
        String sTmp = "1";

        // Themes "1" to "4" map to that digit as the suffix; any other value uses no suffix.
        // Example: theme "7" reads "ScreenColor", theme "3" reads "ScreenColor3".
        if (!sTheme.equals("1")) sTmp = "";
        if (sTheme.equals("2")) sTmp = "2";
        if (sTheme.equals("3")) sTmp = "3";
        if (sTheme.equals("4")) sTmp = "4";

        // These four come from fixed resources and do not change with the theme.
        miMainBackground = ContextCompat.getColor(this, R.color.main_background);
        miBarBackground = ContextCompat.getColor(this, R.color.bar_background);
        miButtonForeground = ContextCompat.getColor(this, R.color.button_foreground);
        miButtonBackground = ContextCompat.getColor(this, R.color.button_background);

        // getIdentifier finds the resource by name at run time and gives 0 when there is none, for
        // which getColor throws, so every theme suffix needs all of these names defined.
        miScreenColor = ContextCompat.getColor(this, resources.getIdentifier("ScreenColor" + sTmp, "color", sPackageName));
        miTextForegroundColor = ContextCompat.getColor(this, resources.getIdentifier("TextForegroundColor" + sTmp, "color", sPackageName));
        miTextBackgroundColor = ContextCompat.getColor(this, resources.getIdentifier("TextBackgroundColor" + sTmp, "color", sPackageName));
        miInvertedTextForegroundColor = ContextCompat.getColor(this, resources.getIdentifier("InvertedTextForegroundColor" + sTmp, "color", sPackageName));
        miInvertedTextBackgroundColor = ContextCompat.getColor(this, resources.getIdentifier("InvertedTextBackgroundColor" + sTmp, "color", sPackageName));
        miInputForegroundColor = ContextCompat.getColor(this, resources.getIdentifier("InputForegroundColor" + sTmp, "color", sPackageName));
        miInputBackgroundColor = ContextCompat.getColor(this, resources.getIdentifier("InputBackgroundColor" + sTmp, "color", sPackageName));
        miInvertedInputForegroundColor = ContextCompat.getColor(this, resources.getIdentifier("InvertedInputForegroundColor" + sTmp, "color", sPackageName));
        miInvertedInputBackgroundColor = ContextCompat.getColor(this, resources.getIdentifier("InvertedInputBackgroundColor" + sTmp, "color", sPackageName));
        miButtonForegroundColor = ContextCompat.getColor(this, resources.getIdentifier("ButtonForegroundColor" + sTmp, "color", sPackageName));
        miButtonBackgroundColor = ContextCompat.getColor(this, resources.getIdentifier("ButtonBackgroundColor" + sTmp, "color", sPackageName));
        miInvertedButtonForegroundColor = ContextCompat.getColor(this, resources.getIdentifier("InvertedButtonForegroundColor" + sTmp, "color", sPackageName));
        miInvertedButtonBackgroundColor = ContextCompat.getColor(this, resources.getIdentifier("InvertedButtonBackgroundColor" + sTmp, "color", sPackageName));
        miHighlightColor = ContextCompat.getColor(this, resources.getIdentifier("HighlightColor" + sTmp, "color", sPackageName));
        miSelectColor = ContextCompat.getColor(this, resources.getIdentifier("SelectColor" + sTmp, "color", sPackageName));

        miLockBColor = ContextCompat.getColor(this, resources.getIdentifier("LockBColor" + sTmp, "color", sPackageName));
        miLockHColor = ContextCompat.getColor(this, resources.getIdentifier("LockHColor" + sTmp, "color", sPackageName));

        miAlertColor = ContextCompat.getColor(this, resources.getIdentifier("AlertColor" + sTmp, "color", sPackageName));

        if (miTraceLevel >= 4) Trace("<<START UP>> SET COLORS COMPLETED, THEME=" + sTheme);
    }

    //------------------------------------------------------------------------------------
    //
    //                             S E T   B A R   C O L O R S
    //
    //------------------------------------------------------------------------------------

    private void Set_Bar_Colors (int color)
    {
        // One colour is used for the bar, the root padding and the navigation bar, so they read as
        // one strip.
        mBarLayout.setBackgroundColor(color);
        mRootLayout.setBackgroundColor(color);
        getWindow().setNavigationBarColor(color);

        // setHorizontalScrollbarThumbDrawable exists only from API 29.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            // Custom scrollbar thumb from the resource file

            Drawable mThumbDrawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.custom_scrollbar_thumb, null);
            mBarView.setHorizontalScrollbarThumbDrawable(mThumbDrawable);
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    //
    //                                            C H E C K   L I C E N S E
    //
    //-----------------------------------------------------------------------------------------------------------

    private void Check_License ()
    {
        mbHostLicenseFound = false;
        mbLicenseFound = false;

        // A valid host license wins: the nag is turned off and the device license is not checked.
        if (License.isHost_License_Valid (Configuration.Host(), Configuration.Host_License()))
        {
            if (miTraceLevel >= 4) Trace("<<START UP>> VALID HOST LICENSE FOUND ");
            mbHostLicenseFound = true;
            License.SetNagFlag(false);
            return;
        }

        // Without a host license, a valid stored device license also turns off the nag; if neither
        // exists, the license popup opens.
        if (License.isLicense_Valid ())
        {
            if (miTraceLevel >= 4) Trace("<<START UP>> VALID LICENSE FOUND ");
            mbLicenseFound = true;
            License.SetNagFlag(false);
            return;
        }

        // no valid license - pop up license screen

        Popup_License("");
    }

    //------------------------------------------------------------------------------------
    //
    //                                S C R E E N   S E T U P
    //
    //------------------------------------------------------------------------------------

    private cPanelLayout Add_Panel (String name, String type, String field, int color)
    {
        // The panel starts invisible; POPUP_START, or setPanelVisible for the web screen, shows it
        // later.
        cPanelLayout panel = Panel_List.addPanel(name);
        Panel_List.setPanelInvisible(name);
        Panel_List.setType(name, type);
        // The initial current field is the one Popup_Start selects, for example "No" on the exit
        // panel or "-1" for panels with no open field.
        Panel_List.setCurrentField(name, field);
        panel.setBackgroundColor(color);
        // Taps on the bare panel toggle the soft keyboard, and the handler consumes them.
        panel.setOnTouchListener(Keyboard_Toggle_Handler);
        // The panel is not focusable, so focus lands on its fields.
        panel.setFocusable(false);
        panel.setFocusableInTouchMode(false);
        return panel;
    }

    private Button Add_Bar_Button (String ID, String title, int iMode)
    {
        int width;
        // Buttons are 98% of the bar height.
        int height = (int)((float)miBarViewHeight * 0.98f);

        // Widths in sixths of the bar width: with a 1080 bar, mode 1 gives 180, mode 2 gives 270,
        // mode 3 gives 360 and mode 4 gives 450 pixels.
        if (iMode == 4) width = (int)((float)miBarViewWidth * 0.1667f * 2.5f);
        else if (iMode == 3) width = (int)((float)miBarViewWidth * 0.1667f * 2.0f);
        else if (iMode == 2) width = (int)((float)miBarViewWidth * 0.1667f * 1.5f);
        else width = (int)((float)miBarViewWidth * 0.1667f);

        Button button = new Button (this);
        // With no transformation method, the caption keeps its case instead of the default button
        // styling.
        button.setTransformationMethod(null);
        button.setGravity(Gravity.CENTER);
        // The tag is the ID that Process_Input dispatches on, such as "$F3" or "#SCAN".
        button.setTag(ID);
        button.setText(title);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Font [1].iFontHeight);

        button.setTextScaleX(1.0f / 1.0f);
        button.setPadding(0, 0, 0, 0);
        button.setEnabled(true);
        // The button is not focusable, so a press does not take focus from the field that F-keys
        // and scans are meant for.
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        // All bar buttons share one handler, which passes the tag together with the current panel
        // and its current field.
        button.setOnClickListener(Global_Click_Handler);
        mBarLayout.addView(button, width, height);
        return button;
    }

    //------------------------------------------------------------------------------------
    //
    //                                E N T E R   A D M I N   G U I S
    //
    //------------------------------------------------------------------------------------

    private void Add_Admin_Box (String panel, int iBox, int iBackground, int width, int height, int lines)
    {
        // Width is in columns and height and lines are in grid rows. Example (22, 2, 3) on the
        // 1080 by 1800 grid: x0 = 89, y0 = 543, inner width 902, and y1 = Admin_Y_Position(2) =
        // 366.
        int iEdge = Font [1].iEdge;
        int x0 = Admin_Center (width, 0);
        int y0 = Admin_Y_Position (lines);
        int x1 = Admin_Field_Width (width);
        int y1 = Admin_Y_Position (height);

        cFLD fld0, fld1;

        // The outer box extends one edge beyond the inner box on the left, right and top, forming
        // a border in the box colour; in the example it is placed at (77, 531) with size 926 by
        // 378.
        fld0 = (cFLD)Panel_List.addField(panel, "fldBox0", "FLD");
        Set_Field_Type (fld0, "FIXED");
        fld0.setLocation(x0 - iEdge, y0 - iEdge);
        fld0.setSize(x1 + iEdge + iEdge, y1 + iEdge);
        fld0.setBackColor (iBox);

        // The inner box sits at (89, 543), 902 by 354, with its bottom edge matching the border's.
        fld1 = (cFLD)Panel_List.addField(panel, "fldBox1", "FLD");
        Set_Field_Type (fld1, "FIXED");
        fld1.setLocation(x0, y0);
        fld1.setSize(x1, y1 - iEdge);
        fld1.setBackColor (iBackground);
    }

    private cFLD Add_Admin_Text (String panel, String field, String prompt, int x, int y)
    {
        // Example: a 22-column header on row 3 goes at (89, 543), 902 by 165 pixels, in 80-pixel
        // text (62 × 1.3).
        int x0 = Admin_Center (x, 0);
        int y0 = Admin_Y_Position (y);
        int x1 = Admin_Field_Width (x);
        int y1 = Font [1].iFieldHeight;

        cFLD fld = (cFLD)Panel_List.addField(panel, field, "FLD");
        fld.setLocation(x0, y0);
        fld.setSize(x1, y1);
        // The distance is the field's tab-order key; Next_Open_Field compares it, but it only
        // counts for ENTRY and BUTTON fields.
        fld.setDistance(Admin_Distance (x0, y0));
        fld.setTypeface(Font [1].typeface);
        fld.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((float)Font[1].iFontHeight * 1.3f));
        fld.setTextScaleX(Font[1].fScaleX);
        fld.setGravity(Gravity.CENTER);
        fld.setText(prompt);
        // Set_Field_Type applies colours by type, so the colours set after it override those
        // defaults.
        Set_Field_Type (fld, "FIXED");
        fld.setBackColor (miButtonBackground);
        fld.setForeColor (0xFF000000);
        return fld;
    }

    private cFLD Add_Admin_Input (String panel, String field, String prompt, int x, int y, boolean bPassword)
    {
        int x0 = Admin_Center (x, 0);
        int y0 = Admin_Y_Position (y);
        int x1 = Admin_Field_Width (x);
        int y1 = Font [1].iFieldHeight;

        cFLD fld = (cFLD)Panel_List.addField(panel, field, "FLD");
        fld.setLocation(x0, y0);
        fld.setSize(x1, y1);
        fld.setDistance(Admin_Distance (x0, y0));
        fld.setTypeface(Font [1].typeface);
        fld.setTextSize(TypedValue.COMPLEX_UNIT_PX, Font [1].iFontHeight);
        fld.setTextScaleX(Font[1].fScaleX);
        // Sixteen characters by default, the length Process_License_Enter expects; the scan buffer
        // raises it afterwards.
        fld.setMaxLength(16);
        fld.setGravity(Gravity.CENTER);
        fld.setText(prompt);
        if (bPassword)
	    {
            fld.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // A password entry shows masked characters.
            fld.setEchoCharacters (false);
	    }
        Set_Field_Type (fld, "ENTRY");
        return fld;
    }

    private cFLD Add_Admin_Button (String panel, String field, String prompt, int x, int y, int align)
    {
        // Alignment 0 centres the button. A negative value places its right edge |align| columns
        // left of centre, and a positive value places its left edge that many columns right of
        // centre. Example: (8, 4, -2) spans 130 to 458 and (8, 4, 2) spans 622 to 950, about 540
        // with a four-column gap.
        int x0 = Admin_Center (x, align);
        int y0 = Admin_Y_Position (y);
        int x1 = Admin_Field_Width (x);
        int y1 = Font [1].iFieldHeight;

        cFLD fld = (cFLD)Panel_List.addField(panel, field, "FLD");
        fld.setLocation(x0, y0);
        fld.setSize(x1, y1);
        fld.setDistance(Admin_Distance (x0, y0));
        fld.setTypeface(Font [1].typeface);
        fld.setTextSize(TypedValue.COMPLEX_UNIT_PX, Font [1].iFontHeight);
        fld.setTextScaleX(Font[1].fScaleX);
        // The second call sets the scale to 1.0 whatever Font[1] holds.
        fld.setTextScaleX(1.0f);
        fld.setGravity(Gravity.CENTER);
        fld.setText(prompt);
        Set_Field_Type (fld, "BUTTON");
        return fld;
    }

    private cIMG Add_Admin_Barcode (String panel, String field, int x, int w, int y)
    {
        int iEdge = Font [1].iEdge;
        int x0 = Admin_Center (x, 0);
        int y0 = Admin_Y_Position (y);
        int x1 = Admin_Field_Width (x);
        // Height comes from w rows through Admin_Y_Position, so w = 1 gives 189 pixels, padding
        // included.
        int y1 = Admin_Y_Position (w);

        // if full width, center

        if (x == w)
        {
            // When width and height units are equal, the image becomes a centred square as wide as
            // it is tall. Example: (3, 3, 4) gives side 543 at x = (1080 - 543) / 2 = 268.
            x0 = (miMainViewWidth - y1) / 2;
            x1 = y1;
        }

        cIMG img = (cIMG)Panel_List.addField(panel, field, "IMG");
        // The drawable is a placeholder until a generated bitmap is set.
        img.setImageResource(R.drawable.barcode);
        img.setLocation(x0, y0);
        img.setSize(x1, y1 - iEdge - iEdge);

        return img;
    }

    private cFLD Add_Multi_Line_Text (String panel, String field, String prompt)
    {
        int iEdge = Font [1].iEdge;
        // The text spans 25 columns starting on row 1, and is 8 rows high less two edges.
        int x0 = Admin_Center (25, 0);
        int y0 = Admin_Y_Position (1);
        int x1 = Admin_Field_Width (25);
        int y1 = Admin_Y_Position (8) - (iEdge * 2);

        cFLD fld = (cFLD)Panel_List.addField(panel, field, "FLD");
        fld.setLocation(x0, y0);
        fld.setSize(x1, y1);
        fld.setDistance(0);
        fld.setGravity(Gravity.TOP | Gravity.LEFT);
        fld.setTypeface(Font [1].typeface);
        fld.setTextSize(TypedValue.COMPLEX_UNIT_PX, Font [1].iFontHeight);
        fld.setTextScaleX(0.75f);
        fld.setMaxLines(Integer.MAX_VALUE);
        // The length limit is set high so the whole debug buffer can be shown.
        fld.setMaxLength(1000000);
        fld.setText(prompt);
        Set_Field_Type (fld, "MULTI_LINE_TEXT");
        fld.setBackColor (0xFFFFFFFF);
        fld.setForeColor (0xFF000000);

        return fld;
    }

    private cFLD Add_Multi_Line_Input (String panel, String field, String prompt)
    {
        int iEdge = Font [1].iEdge;
        int x0 = Admin_Center (24, 0);
        int y0 = Admin_Y_Position (1);
        int x1 = Admin_Field_Width (24);
        int y1 = Admin_Y_Position (9);
        int maxlength = 500000;

        cFLD fld = (cFLD)Panel_List.addField(panel, field, "FLD");
        // Full width and wrap-content height let the editor grow with its text, so the main scroll
        // view scrolls over it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        // The top margin starts the editor on row 1, leaving row 0 for the header.
        params.topMargin = y0;
        fld.setLayoutParams(params);
        fld.setDistance(0);
        fld.setGravity(Gravity.TOP | Gravity.LEFT);
        fld.setTypeface(Font [1].typeface);
        fld.setTextSize(TypedValue.COMPLEX_UNIT_PX, Font [1].iFontHeight);
        fld.setTextScaleX(1.0f);
        fld.setMaxLines(Integer.MAX_VALUE);
        fld.setMaxLength(maxlength);
        fld.setText(prompt);
        Set_Field_Type (fld, "MULTI_LINE_INPUT");
        fld.setTextColor ( 0xFF000000);
        fld.setBackgroundColor (0xFFFFFFFF);

        return fld;
    }

    private cFLD Add_ParkFocus (String panel)
    {
        // The tag "-1" matches what Next_Open_Field returns when no field qualifies. This HIDDEN
        // field is never picked in tab order, but it is focusable and carries the key handler, so
        // keys still reach Process_Input while it holds focus.
        Panel_List.addField(panel, "-1", "FLD");
        cFLD fld = (cFLD)Panel_List.getField(panel, "-1");
        fld.setLocation(0, 0);
        // A 1 by 1 pixel field in transparent colours cannot be seen.
        fld.setSize(1, 1);
        fld.setDistance(0);
        fld.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1);
        fld.setMaxLength(1);
        fld.setText("");
        Set_Field_Type (fld, "HIDDEN");
        return fld;
    }

    //------------------------------------------------------------------------------------
    //
    //                        C R E A T E   S C R O L L I N G   B A R
    //
    //------------------------------------------------------------------------------------

    private void Create_Scrolling_Bar ()
    {
        Set_Bar_Colors(miBarBackground);

        // The old buttons are removed first so that switching from the config bar does not add
        // buttons twice.
        if (mBarLayout.getChildCount() > 0) mBarLayout.removeAllViews();
        int iCount = Configuration.ShowFkeys();

	    // The F-key count is clamped to 0 to 24; a configured 30 gives 24 and -2 gives none.
	    if (iCount < 1) iCount = 0;
	    if (iCount > 24) iCount = 24;

        // IDs "$F1" to "$Fn" become FKEY_PRESSED with the digits only.
        for (int i = 1; i < iCount+1; i++) Add_Bar_Button("$F" + String.valueOf(i), "F" + String.valueOf(i), 1);
        Add_Bar_Button("$TAB", "TAB", 2);
        // The scan button appears only when the camera is enabled; a long press sends "#SCAN+".
        if (Configuration.Camera() > 0) Add_Bar_Button("#SCAN", Translation.Prompt("SCAN"), 4).setOnLongClickListener(LongClick_Button_Handler);
        Add_Bar_Button("#CONFIG", Translation.Prompt("CONFIG"), 4);
        Add_Bar_Button("#LICENSE", Translation.Prompt("LICENSE"), 4);
        Add_Bar_Button("#RESET_WEB", Translation.Prompt("RESET"), 4);
        // The debug button appears only when the configured debug level is above 0.
        if (Configuration.DebugLevel() > 0) Add_Bar_Button("#DEBUG", "(!)", 2);

        // The bar scrolls back to its first button after a rebuild.
        mBarView.scrollTo(0, 0);
        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE SCROLLING BAR COMPLETED. FKeys=" + iCount);
    }

    //------------------------------------------------------------------------------------
    //
    //                    C R E A T E   S C R O L L I N G   C O N F I G   B A R
    //
    //------------------------------------------------------------------------------------

    private void Create_Scrolling_Config_Bar ()
    {
        Set_Bar_Colors(miBarBackground);

        if (mBarLayout.getChildCount() > 0) mBarLayout.removeAllViews();

        Add_Bar_Button("#RESET", Translation.Prompt("RESET"), 3);
        Add_Bar_Button("#SAVE", Translation.Prompt("SAVE"), 3);
        // A long press on EXIT sends "#EXIT+", which keeps the cached URL across the reload.
        Add_Bar_Button("#EXIT", Translation.Prompt("EXIT"), 3).setOnLongClickListener(LongClick_Button_Handler);

        Add_Bar_Button("#IMPORT", Translation.Prompt("IMPORT"), 3);
        Add_Bar_Button("#EXPORT", Translation.Prompt("EXPORT"), 3);
        // CLONE is offered only while editing settings.
        if (miSelection == SETTINGS)  Add_Bar_Button("#CLONE", Translation.Prompt("CLONE"), 3);

        mBarView.scrollTo(0, 0);
        if (miTraceLevel >= 4) Trace("<<CONFIGURATION>> CREATE SCROLLING CONFIG BAR COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                    C R E A T E   W E B   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Web_Screen ()
    {
        Add_Panel(WEB, "WEB", "webview", miScreenColor);
        Add_ParkFocus (WEB);

        // Style and script are loaded before any page loads, because injection runs when each page
        // finishes.
        Load_CSS ();
        Load_JScript();

        // The web view covers the full main view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (miMainViewWidth, (int)((float)miMainViewHeight * 1.00f));
        params.leftMargin = 0;
        params.topMargin = 0;

        mWebView = (CustomWebView) Panel_List.addField(WEB, "webview", "WEBVIEW");
        mWebView.setLayoutParams(params);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.isFocusableInTouchMode();
        // A two-finger touch toggles the keyboard; single touches pass through to the page.
        mWebView.setOnTouchListener(Handler_Double_Touch_Keyboard_Toggle);
        // The client raises LOCK and UNLOCK around loads, injects style and script, and restarts
        // the keep-alive timer.
        mWebView.setWebViewClient(new SSLTolerentWebViewClient());
        // Cache and history are cleared on every build, so a reload starts fresh.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled (true);
        // Text zoom is a percentage from the configuration.
        settings.setTextZoom (Configuration.FontScale());

        Panel_List.setPanelVisible(WEB);

        // A blank local page loads first; injection and keep-alive skip that URL, and the real
        // page loads later from Show_Web_Screen.
        mWebView.loadUrl("file:///android_asset/blank.html");

        // With keep-alive off, or with nothing cached, the host is cached, so Show_Web_Screen
        // opens the host. With keep-alive on, the last saved page is reused.
        if (Configuration.KeepAlive() == 0 || LoadCachedURL().length() == 0) SaveCachedURL(Configuration.Host());
    
        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE WEB SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                    C R E A T E   B L O C K E R   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Blocker_Screen ()
    {
        // Half-transparent white covers the page during a load and takes its touches.
        Add_Panel(BLOCKER, "POPUP", "-1", 0x80FFFFFF);
        Add_ParkFocus (BLOCKER);

        cPRB PrBar = (cPRB)Panel_List.addField(BLOCKER, "PrBar", "PRB");
        // The progress bar is a square 20% of the main height, centred; on a 1080 by 1800 view it
        // is 360 pixels at (360, 720).
        int iSize = (int)((float)miMainViewHeight * 0.20f);
        PrBar.setLocation(miMainViewWidth/2 - iSize/2, miMainViewHeight/2 - iSize/2);
        PrBar.setSize(iSize, iSize);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE BLOCKER SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                      C R E A T E   S C A N   B U F F E R   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Scan_Buffer_Screen ()
    {
        Add_Panel(SCAN_BUFFER, "POPUP", "ScanBuffer", 0x80FFFFFF);
        Add_ParkFocus (SCAN_BUFFER);

        // The black box spans the full 25 columns from row 2.
        Add_Admin_Box (SCAN_BUFFER, 0xFF000000, 0xFF000000, 25, 2, 2);
        // The barcode strip is 25 columns wide and one row high, on row 3.
        Add_Admin_Barcode (SCAN_BUFFER, "Barcode", 25, 1, 3);
        mScanBuffer = Add_Admin_Input (SCAN_BUFFER, "ScanBuffer", "", 25, 2, false);
        // The buffer accepts 8000 characters instead of the default 16, to hold long scans.
        mScanBuffer.setMaxLength(8000);
        mScanBuffer.setTextSize(TypedValue.COMPLEX_UNIT_PX, Font [1].iFontHeight);
        mScanBuffer.setTextScaleX(1.0f / 1.0f);
        mScanBuffer.setTextColor(0xFFFFFFFF);
        mScanBuffer.setBackgroundColor( 0xFF000000);
        mScanBuffer.setSelectAllOnFocus(false);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE SCAN BUFFER SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                         C R E A T E   C A M E R A   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Camera_Screen ()
    {
        cPanelLayout panel = Add_Panel (CAMERA, "POPUP", "-1", 0x80FFFFFF);
        Add_ParkFocus (CAMERA);

        // Add Camera View

        mCameraView = new PreviewView (this);
        // The view must be added to the RelativeLayout panel first, so getLayoutParams returns the
        // RelativeLayout params that the cast below expects.
        panel.addView(mCameraView);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
        params.height = miMainViewHeight;
        params.width = miMainViewWidth;
        mCameraView.setLayoutParams(params);

        // Tag lookups and the tab search call getTag().toString() on every child of a panel, so
        // this view needs a tag.
        mCameraView.setTag("Camera_View");

        // The overlay is added after the preview, so it is drawn above it and receives touches
        // first.
        mTransparentOverlay = new CustomOverlay (this);
        panel.addView(mTransparentOverlay);
        mTransparentOverlay.setBackgroundColor(0);
        // Touching the overlay pauses and resumes the acceptance of scans.
        mTransparentOverlay.setOnTouchListener(Handler_Touch_Camera);

        mTransparentOverlay.setTag("Transparent_Overlay");

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE CAMERA SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                         C R E A T E   P A S S W O R D   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Password_Screen ()
    { 
        Add_Panel (PASSWORD, "POPUP", "Input", 0x80FFFFFF);
        Add_ParkFocus (PASSWORD);

        // An alert-coloured border with a white inside covers rows 3 and 4.
        Add_Admin_Box (PASSWORD, miAlertColor, 0xFFFFFFFF, 22, 2, 3);
        Add_Admin_Text (PASSWORD, "fldHeader", Translation.Prompt("PASSWORD"), 22, 3);
        // A 20-column masked entry on row 4, inside the 22-column box.
        Add_Admin_Input (PASSWORD, "Input", "", 20, 4, true);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE PASSWORD SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                              C R E A T E   E X I T   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Exit_Screen ()
    {
        Add_Panel (EXIT, "POPUP", "No", 0x80FFFFFF);
        Add_ParkFocus (EXIT);

        Add_Admin_Box (EXIT, miAlertColor, 0xFFFFFFFF, 24, 2, 3);
        Add_Admin_Text (EXIT, "fldHeader", Translation.Prompt("EXIT"), 24, 3);
        // Yes sits two columns left of centre and No two columns right; in the sample grid they
        // span 130 to 458 and 622 to 950.
        Add_Admin_Button (EXIT, "Yes", Translation.Prompt("YES"), 8, 4, -2);
        Add_Admin_Button (EXIT, "No", Translation.Prompt("NO"), 8, 4, 2);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE EXIT SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                        C R E A T E   L I C E N S E   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_License_Screen ()
    {
        Add_Panel (LICENSE, "POPUP", "Input", 0x80FFFFFF);
        Add_ParkFocus (LICENSE);

        // The box spans rows 1 to 7 and 24 columns.
        Add_Admin_Box (LICENSE, miAlertColor, 0xFFFFFFFF, 24, 7, 1);
        cFLD fldHeader1 = Add_Admin_Text (LICENSE, "fldHeader1", Translation.Prompt("LICENSE"), 23, 1);
        cFLD fldHeader2 = Add_Admin_Text (LICENSE, "fldHeader2", "", 24, 2);
        cFLD fldHeader3 = Add_Admin_Text (LICENSE, "fldHeader3", "", 24, 3);
        // Equal width and height units make the device-ID QR code a centred square starting on row
        // 4.
        Add_Admin_Barcode (LICENSE, "QRcode", 3, 3, 4);
        // The key entry sits on row 7; Process_License_Enter accepts 16 characters.
        Add_Admin_Input (LICENSE, "Input", "", 22, 7, false);

        // The headers get white backgrounds to match the inside of the box.
        fldHeader1.setBackColor (0xFFFFFFFF);
        fldHeader2.setBackColor (0xFFFFFFFF);
        fldHeader3.setBackColor (0xFFFFFFFF);
        fldHeader3.setTextSize(TypedValue.COMPLEX_UNIT_PX, Font [1].iFontHeight);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE LICENSE SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                        C R E A T E   M E S S A G E    S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Message_Screen ()
    {
        Add_Panel (MESSAGE, "POPUP", "Button", 0x80FFFFFF);
        Add_ParkFocus (MESSAGE);

        Add_Admin_Box (MESSAGE, miAlertColor, 0xFFFFFFFF, 25, 2, 3);
        Add_Admin_Text (MESSAGE, "fldHeader", "MESSAGE", 25, 3);
        // Alignment 0 centres the OK button.
        Add_Admin_Button (MESSAGE, "Button", Translation.Prompt("OK"), 8, 4, 0);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE MESSAGE SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                        C R E A T E   D E B U G   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Debug_Screen ()
    {
        Add_Panel (DEBUG, "POPUP", "Export", 0x80FFFFFF);
        Add_ParkFocus (DEBUG);

        // The box covers all 10 rows from row 0 with a button-coloured inside.
        Add_Admin_Box (DEBUG, miAlertColor, miButtonBackground, 25, 10, 0);
        Add_Admin_Text (DEBUG, "fldHeader", Translation.Prompt("DEBUG"), 25, 0).setBackgroundColor(miButtonBackground);
        // Clear and Export sit on row 9, one column either side of centre: 89 to 499 and 581 to
        // 991 in the sample grid.
        Add_Admin_Button (DEBUG, "Clear", Translation.Prompt("CLEAR"), 10, 9, -1);
        Add_Admin_Button (DEBUG, "Export", Translation.Prompt("EXPORT"), 10, 9, 1);
        Add_Multi_Line_Text (DEBUG, "Input", "");

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE DEBUG SCREEN COMPLETED");
    }

   //------------------------------------------------------------------------------------
    //
    //                        C R E A T E   S E L E C T I O N   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Selection_Screen ()
    {
        // The panel is opaque, so nothing behind it shows while a choice is made.
        Add_Panel (SELECTION, "POPUP", "Btn1", 0xFFFFFFFF);
        Add_ParkFocus (SELECTION);

        Add_Admin_Box (SELECTION, miAlertColor, 0xFFFFFFFF, 22, 4, 2);
        Add_Admin_Text (SELECTION, "fldHeader", Translation.Prompt("CONFIG"), 22, 2).setBackgroundColor(miButtonBackground);
        // The three buttons lie on rows 3 to 5. Their tab keys in the sample grid are 81, 107 and
        // 132, so TAB from Btn3 wraps to Btn1.
        Add_Admin_Button (SELECTION, "Btn1", "SETTINGS", 20, 3, 0);
        Add_Admin_Button (SELECTION, "Btn2", "JSCRIPT", 20, 4, 0);
        Add_Admin_Button (SELECTION, "Btn3", "CSS", 20, 5, 0);

        if (miTraceLevel >= 4) Trace("<<CONFIGURATION>> CREATE SELECT SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                        C R E A T E   C O N F I G   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Config_Screen ()
    {
        String sTitle = getString(R.string.app_name) + getString(R.string.app_ver);
        sTitle = sTitle.toUpperCase();

        // The editor panel has no park field; its current field is the editor itself.
        Add_Panel (CONFIG, "ADMIN", "fldConfig", 0xFFFFFFFF);

        Add_Multi_Line_Input (CONFIG, "fldConfig", "");
        Add_Admin_Text (CONFIG, "fldHeader", sTitle, 26, 0);

        if (miTraceLevel >= 4) Trace("<<CONFIGURATION>> CREATE CONFIG SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                        C R E A T E   C L O N E   S C R E E N
    //
    //------------------------------------------------------------------------------------

    private void Create_Clone_Screen ()
    {
        Add_Panel (CLONE, "POPUP", "Button", 0x80FFFFFF);
        Add_ParkFocus (CLONE);

        Add_Admin_Box (CLONE, miAlertColor, 0xFFFFFFFF, 25, 6, 1);
        Add_Admin_Text (CLONE, "fldHeader", Translation.Prompt("CLONE"), 25, 1).setBackgroundColor(miButtonBackground);
        // A 4 by 4 column square QR code below the header, centred because the units are equal.
        Add_Admin_Barcode (CLONE, "QRcode", 4, 4, 2);
        Add_Admin_Button (CLONE, "Button", Translation.Prompt("OK"), 8, 6, 0);

        if (miTraceLevel >= 4) Trace("<<START UP>> CREATE CLONE SCREEN COMPLETED");
    }

    //------------------------------------------------------------------------------------
    //
    //                           P O P   U P   S C A N   B U F F E R
    //
    //------------------------------------------------------------------------------------

    private void Popup_Scan_Buffer ()
    {
        // The buffer is cleared and shown without Popup_Start, so no field highlight runs. Setting
        // msCurrentPanel sends the Enter key here, and the focus goes straight to the buffer.
        mScanBuffer.setFldText("");
        Panel_List.setCurrentPanel(SCAN_BUFFER);
        Panel_List.setPanelVisible(SCAN_BUFFER);
        msCurrentPanel = SCAN_BUFFER;
        mScanBuffer.requestFocus();
    }

    //------------------------------------------------------------------------------------
    //
    //                                  P O P U P   P A S S W O R D
    //
    //------------------------------------------------------------------------------------

    private void Popup_Password ()
    {
        cFLD fld = (cFLD)Panel_List.getField(PASSWORD, "Input");
        // The password is cleared every time so an earlier attempt does not remain.
        fld.setFldText("");
        Event_Handler(POPUP_START, PASSWORD);
    }

    //------------------------------------------------------------------------------------
    //
    //                                P O P    U P   E X I T
    //
    //------------------------------------------------------------------------------------

    private void Popup_Exit () 
    {
        Event_Handler(POPUP_START, EXIT);
        // No is reselected each time, even if Yes was chosen last.
        Select_Field(EXIT, "No");
    }

    //------------------------------------------------------------------------------------
    //
    //                               P O P U P    L I C E N S E
    //
    //------------------------------------------------------------------------------------

    private void Popup_License (String msKey)
    {
        // Hide Keyboard

        Keyboard_Close();

        // Get Fields for Update

        cFLD fldHeader1 = (cFLD)Panel_List.getField(LICENSE, "fldHeader1");
        // All fields are fetched up front, because the same texts are updated both before and
        // after the lookups.
        cFLD fldHeader2 = (cFLD)Panel_List.getField(LICENSE, "fldHeader2");
        cFLD fldHeader3 = (cFLD)Panel_List.getField(LICENSE, "fldHeader3");
        cFLD fld = (cFLD)Panel_List.getField(LICENSE, "Input");
        cIMG img = (cIMG)Panel_List.getField(LICENSE, "QRcode");

        String sMsg1 = "";
        String sMsg2 = "";

	    // host license takes precedence
	    
        if (mbHostLicenseFound)
        {
            if (miTraceLevel >= 4) Trace("<<LICENSING>> VALID HOST LICENSE FOUND");

            // With a host license, only its expiry is shown; the device-license lookups are
            // skipped.
            fldHeader1.setText("HOST " + Translation.Prompt("LICENSE_FOUND"));
            fldHeader2.setText(License.Get_ExpiryDate(Configuration.Host_License()));
            fldHeader3.setText("");

            // Clear field and set focus

            fld.setFldText("");
            Event_Handler(POPUP_START, LICENSE);
            return;
        }

        fldHeader1.setText(Translation.Prompt("LICENSE"));
        // A searching message is shown, and the popup is made visible, before the lookups, which
        // may take time.
        fldHeader2.setText("---" + Translation.Prompt("SEARCHING") + "---");
        fldHeader3.setText("");
        fld.setFldText("");

        Event_Handler(POPUP_START, LICENSE);

	    // Any key that is not exactly 16 characters is replaced by the Android ID lookup; the
	    // callers here pass "", so the Android ID is always used.
	    if (msKey.length() != 16) msKey = License.Find_AndroidID();
        License.Set_UID(msKey);

        // Lookup order: a license already found, then one from MDM, then one from the license URL.
        // The first success turns off the nag, and total failure turns it on.
        if (mbLicenseFound)
        {
            if (miTraceLevel >= 4) Trace("<<LICENSING>> VALID LICENSE FOUND");

            License.SetNagFlag(false);
            sMsg1 = Translation.Prompt("LICENSE_GOOD");
            sMsg2 = License.Get_ExpiryDate(License.Get_Key());
        }
        else if (License.Load_MDM_License ())
        {
            if (miTraceLevel >= 4) Trace("<<LICENSING>> LICENSE PROVIDED FROM MDM");

            License.SetNagFlag(false);
            mbLicenseFound = true;
            sMsg1 = "MDM " + Translation.Prompt("LICENSE_FOUND");
            sMsg2 = License.Get_ExpiryDate(License.Get_Key());
        }
        else if (License.Load_Web_License (Configuration.LicenseURL()))
        {
            if (miTraceLevel >= 4) Trace("<<LICENSING>> LICENSE PROVIDED FROM WEB");

            License.SetNagFlag(false);
            mbLicenseFound = true;
            sMsg1 = "WEB " + Translation.Prompt("LICENSE_FOUND");
            sMsg2 = License.Get_ExpiryDate(License.Get_Key());
        }
        else
        {
            if (miTraceLevel >= 4) Trace("<<LICENSING>> NO LICENSE FOUND");

            License.SetNagFlag(true);
            sMsg1 = Translation.Prompt("LICENSE_BAD");
        }

        // Update Screen

        fldHeader1.setText(sMsg1);
        fldHeader2.setText(sMsg2);
        fldHeader3.setText("ID=" + License.DeviceID());

        // load license image

        img.setImageBitmap(encodeAsBitmap(License.DeviceID(), img.iYsize));
    }

    //------------------------------------------------------------------------------------
    //
    //                                 P O P U P    M E S S A G E
    //
    //------------------------------------------------------------------------------------

    private void Popup_Message (String msg)
    {
        cFLD fldHeader = (cFLD)Panel_List.getField(MESSAGE, "fldHeader");
        fldHeader.setText(msg);
        // Shows the text, then opens the popup with its OK button selected.
        Event_Handler(POPUP_START, MESSAGE);
    }

    //------------------------------------------------------------------------------------
    //
    //                               P O P U P    D E B U G
    //
    //------------------------------------------------------------------------------------

    private void Popup_Debug ()
    {
        Keyboard_Close();
        cFLD fld = (cFLD) Panel_List.getField(DEBUG, "Input");
        // The field gets a snapshot of the buffer; later traces are not added until the popup
        // opens again.
        fld.setText(msDebugBuffer);
        // The caret goes to the end so the newest lines are in view.
        fld.setSelection(fld.getText().length());
        Event_Handler(POPUP_START, DEBUG);
        Select_Field(DEBUG, "Export");
    }

    //------------------------------------------------------------------------------------
    //
    //                               P O P U P    S E L E C T I O N
    //
    //------------------------------------------------------------------------------------

    private void Popup_Selection ()
    {
        Event_Handler(POPUP_START, SELECTION);
        Select_Field(SELECTION, "Btn1");
    }

    //------------------------------------------------------------------------------------
    //
    //                               P O P U P    C L O N E
    //
    //------------------------------------------------------------------------------------

    private void Popup_Clone (String msg)
    {
        cIMG img = (cIMG)Panel_List.getField(CLONE, "QRcode");
        Bitmap bitmap = encodeAsBitmap(msg, img.iYsize);
        // A null bitmap means the text could not be encoded, so the device beeps and the popup
        // does not open.
        if (bitmap == null)
	    {
            host_bell_command (1);      // too much for one QR code
            return;
	    }
        img.setImageBitmap(bitmap);
        Event_Handler(POPUP_START, CLONE);
    }

    //--------------------------------------------------------------------------------
    //
    //                           E N C O D E   A S   B I T M A P
    //
    //--------------------------------------------------------------------------------

    Bitmap encodeAsBitmap(String str, int iSize)
    {
        Bitmap bitmap;
        QRCodeWriter writer = new QRCodeWriter();
        try
        {
            // ZXing returns a matrix at least iSize square, larger only if the code needs more
            // modules. Asking for 519 gives 519 by 519, or 269,361 pixels.
            BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, iSize, iSize);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
            {
                int offset = y * width;
                for (int x = 0; x < width; x++)
                {
                    // Set modules become opaque black and the rest opaque white.
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Null on an encoding failure lets callers detect text that is too large.
        return  null;
    }

    //------------------------------------------------------------------------------------
    //
    //                         P R O C E S S   S C A N   B U F F E R   E N T E R
    //
    //------------------------------------------------------------------------------------

    private void Process_Scan_Buffer_Enter ()
    {
        // The popup closes first so focus returns to the field below it; the scan is then typed
        // into that field, since key events go to the focused view.
        Event_Handler(POPUP_END, SCAN_BUFFER);
        Event_Handler(PROCESS_SCAN, mScanBuffer.getText().toString());
    }

    //------------------------------------------------------------------------------------
    //
    //                           P R O C E S S   P A S S W O R D   D A T A
    //
    //------------------------------------------------------------------------------------

    private void Process_Password_Enter ()
    {
        cFLD fld;

        fld = (cFLD) Panel_List.getField(PASSWORD, "Input");
        // An exact string match with the configured lock opens the selection screen.
        if (Configuration.Lock().equals(fld.getText().toString()))
	    {
            // Selection is shown before the password panel is hidden, so Restore_Focus in
            // POPUP_END finds selection as the top visible panel.
            Popup_Selection();
            Event_Handler(POPUP_END, PASSWORD);
	    }
        else
	    {
            // A wrong password beeps and selects all the input so the next try replaces it.
            host_bell_command(1);
            fld.selectAll();
	    }
    }

    //------------------------------------------------------------------------------------
    //
    //                           P R O C E S S   E X I T   D A T A
    //
    //------------------------------------------------------------------------------------

    private void Process_Exit_Enter (String sParm)
    {
        if (sParm.equals("No"))
	    {
            Select_Field(EXIT, "No");
            Event_Handler(POPUP_END, EXIT);
	    }

        // Yes finishes the activity; No only closes the popup.
        if (sParm.equals("Yes"))
	    {
            Select_Field(EXIT, "Yes");
            Event_Handler(FINISH);
	    }
    }

    //------------------------------------------------------------------------------------
    //
    //                          P R O C E S S   L I C E N S E   D A T A
    //
    //------------------------------------------------------------------------------------

    private void Process_License_Enter ()
    {
        boolean bOK = false;
        cFLD fld = (cFLD)Panel_List.getField(LICENSE, "Input");

        // Only a 16-character key is tried; a key that saves is accepted and turns off the nag.
        if (fld.length() == 16)
	    {
            bOK = License.Save_License (License.DeviceID(), fld.getText().toString());
            if (bOK)
	        {
                mbLicenseFound = true;
                License.SetNagFlag(false);
	        }
	    }

        if (bOK)
	    {
            Event_Handler(POPUP_END, LICENSE);
            return;
	    }

        // Empty input closes the popup without changing the license.
        if (fld.length() == 0)
	    {
            Event_Handler(POPUP_END, LICENSE);
            return;
	    }

        // Any other length, or a rejected key, beeps and selects the text for correction.
        host_bell_command (1);
        fld.selectAll();
    }

    //------------------------------------------------------------------------------------
    //
    //                          P R O C E S S   D E B U G   D A T A
    //
    //------------------------------------------------------------------------------------

    private void Process_Debug_Enter (String sParm)
    {
        if (sParm.equals("Export"))
        {
            Select_Field(DEBUG, "Export");
            Export_Debug_File();
        }

        if (sParm.equals("Clear"))
	    {
            Select_Field(DEBUG, "Clear");
            // Clears both the buffer and the displayed text.
            msDebugBuffer = "";
            cFLD fld = (cFLD) Panel_List.getField(DEBUG, "Input");
            fld.setText(msDebugBuffer);
	    }
    }

    //------------------------------------------------------------------------------------
    //
    //                      P R O C E S S   S E L E C T I O N   D A T A
    //
    //------------------------------------------------------------------------------------

    private void Process_Selection_Enter (String sParm)
    {
        // An unknown parameter keeps the previous miSelection, but the editor still opens.
        switch (sParm)
	    {
            case "Btn1":
                Select_Field(SELECTION, "Btn1");
                miSelection = SETTINGS;
                break;

            case "Btn2":
                Select_Field(SELECTION, "Btn2");
                miSelection = JSCRIPT;
                break;

            case "Btn3":
                Select_Field(SELECTION, "Btn3");
                miSelection = CSS;
                break;
	    }

        Config_Start();
    }

    //---------------------------------------------------------
    //
    //                       V I B R A T E
    //
    //---------------------------------------------------------

    private void Vibrate (int time)
    {
        // Vibration runs only when the VIBRATE permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
        {
            Vibrator v;

            // VibratorManager exists from API 31; older versions use the legacy service.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v =vibratorManager.getDefaultVibrator();
                if (miTraceLevel >= 8) Trace("VIBRATION* MANAGER USED");
            }
            else
            {
                v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (miTraceLevel >= 8) Trace("VIBRATION* LEGACY SERVICE USED");
            }

            // VibrationEffect exists from API 26; before that the duration-only call is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                if (v != null) v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
                if (miTraceLevel >= 8) Trace("VIBRATION STARTED*");
            }
            else
            {
                if (v != null) v.vibrate(time);
            }

            if (miTraceLevel >= 8) Trace("VIBRATION STARTED* - LEGACY MODE");
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                        A D M I N   Y   P O S I T I O N
    //
    //------------------------------------------------------------------------------------

    private int Admin_Y_Position (int y)
    {
        // Example: row 3 is at 12 + 177 × 3 = 543 pixels on the sample grid.
        return Font [1].iPadY + (Font [1].iScaleUnitY * y);
    }

    //------------------------------------------------------------------------------------
    //
    //                       A D M I N    X    P O S I T I O N
    //
    //------------------------------------------------------------------------------------

    private int Admin_X_Position (int x)
    {
        // Example: column 3 is at 19 + 41 × 3 = 142 pixels on the sample grid.
        return Font [1].iPadX + (Font [1].iScaleUnitX * x);
    }

    //------------------------------------------------------------------------------------
    //
    //                          A D M I N   F I E L D   W I D T H
    //
    //------------------------------------------------------------------------------------

    private int Admin_Field_Width (int x)
    {
        // Zero or negative widths give 1 pixel, so a field never gets a zero size.
        if (x < 1) return 1;
        return Font [1].iScaleUnitX * x;
    }

    //------------------------------------------------------------------------------------
    //
    //                             A D M I N   C E N T E R
    //
    //------------------------------------------------------------------------------------

    private int Admin_Center (int xs, int align)
    {
        // See Add_Admin_Button for the three alignment cases; with align 0, a 24-column field on
        // the sample grid starts at 540 - 492 = 48.
        int mid = miMainViewWidth/2;

        if (align < 0) return mid - (Font [1].iScaleUnitX * (xs + Math.abs(align)));
        if (align > 0) return mid + (Font [1].iScaleUnitX * align);
        return mid - ((Font [1].iScaleUnitX * xs) / 2);
    }

    //------------------------------------------------------------------------------------
    //
    //                           A D M I N   D I S T A N C E
    //
    //------------------------------------------------------------------------------------

    private int Admin_Distance (int x, int y)
    {
        // A row-major tab key: rows count 26 units each and columns one unit within a row.
        // Example: Yes at (130, 720) gives 187200 / 1800 = 104 plus 3380 / 1080 = 3, total 107; No
        // at (622, 720) gives 104 + 14 = 118.
        return (y * ROWS*COLS) / miMainViewHeight  + (x * COLS) / miMainViewWidth;
    }

    //------------------------------------------------------------------------------------
    //
    //                               F I E L D   H E I G H T
    //
    //------------------------------------------------------------------------------------

    private int Field_Height ()
    {
        // Example: 75% of a 200-pixel bar is 150 pixels.
        return (int)((float)miBarViewHeight * 0.75f);
    }

    //------------------------------------------------------------------------------------
    //
    //                                K E Y B O A R D   T O G G L E
    //
    //------------------------------------------------------------------------------------

    private void Keyboard_Toggle ()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard for the window that holds the root layout.
        imm.toggleSoftInputFromWindow (mRootLayout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
    }

    //------------------------------------------------------------------------------------
    //
    //                                 K E Y B O A R D   C L O S E
    //
    //------------------------------------------------------------------------------------

    private void Keyboard_Close ()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the root layout's window.
        imm.hideSoftInputFromWindow (mRootLayout.getApplicationWindowToken(), 0);
    }

    //---------------------------------------------------------------------------------
    //
    //                           C O M B I N E   B Y T E S
    //
    //---------------------------------------------------------------------------------

    private byte [] combine_bytes (byte [] a, byte [] b)
    {
        // Puts a first and then b; lengths 3 and 5 give an 8-byte array.
        int length = a.length + b.length;
        byte [] combined = new byte [length];
        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);
        return combined;
    }

    //---------------------------------------------------------------------------------
    //
    //                       E X T R A C T   B Y T E S
    //
    //---------------------------------------------------------------------------------

    private byte []  extract_bytes(byte [] a, int offset, int length)
    {
        byte [] keep = new byte [length];

        // System.arraycopy throws when offset plus length runs past the end of a.
        System.arraycopy (a, offset, keep, 0, length);
        return keep;
    }

    //---------------------------------------------------------------------------------
    //
    //                         N E X T   O P E N   F I E L D
    //
    //---------------------------------------------------------------------------------

    private String Next_Open_Field (String sPanel, String sField, String sDirection)
    {
        int i;

        cPanelLayout panel = Panel_List.getPanel(sPanel);

        // An unknown panel gives "-1", the park field's tag.
        if (panel == null) return "-1";

        int iDistance;
        int iTmp;
        // The lowest distance starts at 261, one above the longest wrap (260), so even the current
        // field itself can be chosen.
        int iDistanceLow = (ROWS * COLS) + 1;
        int iCurrentDistance = 0;
        int iDirection = 1;

        // When sField is not an open field, for example "-1", the search starts from key 0.
        if (isValid_Field (sPanel, sField))
	    {
            iCurrentDistance = ((cFLD)Panel_List.getField(sPanel, sField)).getDistance();
	    }

        if (sDirection.equals("-")) iDirection = -1;
        String sNextField = "-1";

        // Check all Fields for Next One

        for (i=0; i<panel.getChildCount(); i++)
	    {
            View v = panel.getChildAt(i);
            // Only ENTRY and BUTTON fields are candidates.
            if (isValid_Field(sPanel, v.getTag().toString()))
	        {
                iTmp = ((cFLD)v).getDistance();
                iDistance = (iTmp - iCurrentDistance) * iDirection;

                // Keys at or behind the current one wrap by 260, which makes the order circular.
                // Example from No (118) going forward: Yes gives -11, then 249, and No gives 0,
                // then 260, so Yes is chosen.
                if (iDistance <= 0) iDistance = (ROWS * COLS)+iDistance;
                // The strict comparison keeps the first child found when two keys tie.
                if (iDistance < iDistanceLow)
	            {
                    iDistanceLow = iDistance;
                    sNextField = v.getTag().toString();
	            }
	        }
	    }
        return sNextField;
    }

    //------------------------------------------------------------------------------------
    //
    //                               I S   V A L I D   F I E L D
    //
    //------------------------------------------------------------------------------------

    private boolean isValid_Field (String sPanel, String sField)
    {
        // Empty names are rejected before the lookup.
        if (sPanel.isEmpty()) return false;
        if (sField.isEmpty()) return false;

        View view = Panel_List.getField(sPanel, sField);

        if (view == null) return false;
        // Only cFLD fields of type ENTRY or BUTTON can take the selection.
        if (view instanceof cFLD)
        {
            if (((cFLD)view).getType().equals("ENTRY")) return true;
            if (((cFLD)view).getType().equals("BUTTON")) return true;
        }
        return false;
    }

    //------------------------------------------------------------------------------------
    //
    //                               S E L E C T   F I E L D
    //
    //------------------------------------------------------------------------------------

    private void Select_Field (String sPanel, String sField)
    {
        String sCurrentField;
        boolean bNewField;
        boolean bOldField;

        // Four cases: both fields open moves the highlight; only the new one open highlights it; a
        // closed target is replaced by the first open field, searching forward from key 0, with
        // the old highlight removed; neither open picks that first field.
        bNewField = isValid_Field (sPanel, sField);
        sCurrentField = Panel_List.getCurrentField(sPanel);
        bOldField = isValid_Field (sPanel, sCurrentField);

        if (bOldField && bNewField )
	    {
            No_Highlight ((cFLD)Panel_List.getField(sPanel, sCurrentField));
            Highlight ((cFLD)Panel_List.getField(sPanel, sField));
	    }
        else if (!bOldField && bNewField) Highlight ((cFLD)Panel_List.getField(sPanel, sField));
        else if (bOldField && !bNewField )
	    {
            // If the panel has no open field, this yields "-1", whose highlight does nothing and
            // whose focus goes to the park field.
            sField = Next_Open_Field (sPanel, "-1", "+");
            No_Highlight ((cFLD)Panel_List.getField(sPanel, sCurrentField));
            Highlight ((cFLD)Panel_List.getField(sPanel, sField));
	    }
        else
	    {
            sField = Next_Open_Field (sPanel, "-1", "+");
            Highlight ((cFLD)Panel_List.getField(sPanel, sField));
	    }

        // The choice is stored so the next Popup_Start or Restore_Focus returns to it.
        Panel_List.setCurrentField(sPanel, sField);
        // Focus moves only when the panel owns input, so setting up a hidden panel does not take
        // focus.
        if (msCurrentPanel.equals(sPanel)) Panel_List.getField(sPanel, sField).requestFocus();

        if (miTraceLevel >= 6) Trace("<<SELECT FIELD>> Old field= + " + sCurrentField + " New field=" + sField + " panel=" + sPanel);
    }

    //------------------------------------------------------------------------------------
    //
    //                                S A F E   F O C U S
    //
    //------------------------------------------------------------------------------------

    private void Safe_Focus ()
    {
        // Parks focus on the web panel's hidden field before a panel is hidden, so focus does not
        // stay on a view that is being hidden.
        View v = Panel_List.getField(WEB, "-1");
        v.requestFocus();
    }

    //------------------------------------------------------------------------------------
    //
    //                             R E S T O R E   F O C U S
    //
    //------------------------------------------------------------------------------------

    private  void Restore_Focus (String caller)
    {
        // The top visible panel becomes the input owner and its stored field gets focus.
        cPanelLayout panel = Panel_List.getCurrentPanel();

        msCurrentPanel = panel.getTag().toString();
        String sField = Panel_List.getCurrentField (msCurrentPanel);
        View v = Panel_List.getField(msCurrentPanel, sField);

        // A missing field is traced with the caller's name, and focus is left unchanged.
        if (NullTest (v,  "Restore_Focus" + " field=" + sField + " panel=" + msCurrentPanel + " called from:"+caller)) return;
        v.requestFocus();

        if (miTraceLevel >= 6) Trace("<<RESTORE FOCUS>> field=" + sField + " panel=" + msCurrentPanel + " called from:"+caller);
    }

    //------------------------------------------------------------------------------------
    //
    //                          H O S T   B E L L     C O M M A N D
    //
    //------------------------------------------------------------------------------------

    private void host_bell_command (int sound)
    {
        // Beep 3 also vibrates on every call. Beep above 0 plays the error sound for 1, and Beep
        // above 1 plays the normal sound for 2. Example: Beep 1 with sound 2 is silent; Beep 2
        // plays both sounds without vibration.
        if (Configuration.Beep() == 3) Vibrate(250);
        if (Configuration.Beep() > 0 && (sound == 1)) soundPool.play (miSound1, 1.0f,1.0f,0,0,1.0f);
        if (Configuration.Beep() > 1 && (sound == 2)) soundPool.play (miSound2, 1.0f,1.0f,0,0,1.0f);
    }

    //------------------------------------------------------------------------------------
    //
    //                                N U L L   T E S T
    //
    //------------------------------------------------------------------------------------

    private boolean NullTest (View v, String msg)
    {
        // Returns true when the view is null, after tracing the caller's text at level 1 or
        // higher.
        if (v==null)
	    {
            if (miTraceLevel >= 1) Trace ("<<ERROR>> Unexpected Null Value, function=" + msg);
            return true;
	    }
        return false;
    }

    //------------------------------------------------------------------------------------
    //
    //                                T R A C E --- LogCat
    //
    //------------------------------------------------------------------------------------

    private void Trace (String msg)
    {
        // Every trace goes to logcat, whether or not the buffer is full.
        Log.i("SmiTerm", msg);

        // The buffer stops growing after 2,000,000 characters; the check runs before appending, so
        // the last line may go slightly over.
        if (msDebugBuffer.length() < 2000000)
        {
            // Each line starts with two spaces and the time, for example "  14:05:09 ", and ends
            // with CR LF.
            String sTimeStamp = "  " + new SimpleDateFormat ("HH:mm:ss", Locale.getDefault()).format(new Date()) + " ";
            msDebugBuffer = msDebugBuffer + sTimeStamp + msg + "\r\n";
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                               P R O C E S S   I N P U T
    //
    //------------------------------------------------------------------------------------

    private void Process_Input (String id, String panel, String field)
    {
        if (miTraceLevel >= 6) Trace("<<PROCESS INPUT>>  ID=" + id + " panel=" + panel + " field=" + field);

        // IDs starting with "#" come from bar buttons and are handled whatever panel is current.
        if (id.startsWith("#"))
        {
            if (id.equals("#SCAN")) {Event_Handler(SCAN_PRESSED, ""); return;}
            if (id.equals("#SCAN+")) {Event_Handler(SCAN_PRESSED, "+"); return;}
            if (id.equals("#CONFIG")) {Event_Handler(CONFIG_PRESSED); return;}
            if (id.equals("#LICENSE")) {Event_Handler(LICENSE_PRESSED); return;}
            if (id.equals("#DEBUG")) {Event_Handler(DEBUG_PRESSED); return;}
            if (id.equals("#RESET_WEB")) {Event_Handler(RESET_WEB_PRESSED); return;}

            if (id.equals("#RESET")) {Event_Handler(RESET_CONFIG_PRESSED); return;}
            if (id.equals("#SAVE")) {Event_Handler(SAVE_CONFIG_PRESSED); return;}

            if (id.equals("#EXIT")) {Event_Handler(EXIT_CONFIG_PRESSED, ""); return;}
            if (id.equals("#EXIT+")) {Event_Handler(EXIT_CONFIG_PRESSED, "+"); return;}
            if (id.equals("#IMPORT")) {Event_Handler(IMPORT_CONFIG_PRESSED); return;}
            if (id.equals("#EXPORT")) {Event_Handler(EXPORT_CONFIG_PRESSED); return;}
            if (id.equals("#CLONE")) {Event_Handler(CLONE_CONFIG_PRESSED); return;}
        }
        else if (panel.equals(WEB))
        {
            // The "$F" prefix is stripped, so "$F13" becomes "13" for Fkey_Pressed.
            if (id.startsWith("$F")) {Event_Handler(FKEY_PRESSED, id.substring(2)); return;}
            if (id.equals("$BACK")) {Event_Handler(SHUTDOWN); return;}
            if (id.equals("$ESC")) {Event_Handler(SHUTDOWN); return;}
            if (id.equals("$TAB")) {Event_Handler(TAB_PRESSED, panel, field, "+"); return;}
        }
        else if (panel.equals(BLOCKER))
        {
            if (id.equals("$BACK")) {Event_Handler(SHUTDOWN); return;}
            if (id.equals("$ESC")) {Event_Handler(SHUTDOWN); return;}
        }
        else if (panel.equals(SCAN_BUFFER))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, SCAN_BUFFER); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, SCAN_BUFFER); return;}
            // "$F0" is Enter, produced by the key handler.
            if (id.equals("$F0")) {Event_Handler(SCAN_BUFFER_ENTER_PRESSED); return;}
        }
        else if (panel.equals(PASSWORD))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, PASSWORD); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, PASSWORD); return;}
            if (id.equals("$F0")) {Event_Handler(PASSWORD_ENTER_PRESSED); return;}
        }
        else if (panel.equals(EXIT))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, EXIT); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, EXIT); return;}
            // field is the panel's current field, so Enter acts on the selected Yes or No.
            if (id.equals("$F0")) {Event_Handler(EXIT_ENTER_PRESSED, field); return;}
            if (id.equals("$TAB")) {Event_Handler(TAB_PRESSED, panel, field, "+"); return;}
            if (id.equals("$LEFT")) {Event_Handler(TAB_PRESSED, panel, field, "-"); return;}
            if (id.equals("$RIGHT")) {Event_Handler(TAB_PRESSED, panel, field, "+"); return;}
            if (id.equals("$UP")) {Event_Handler(TAB_PRESSED, panel, field, "-"); return;}
            if (id.equals("$DOWN")) {Event_Handler(TAB_PRESSED, panel, field, "+"); return;}

            // A touch on a button sends the button's tag itself as the ID.
            if (id.equals("Yes")) {Event_Handler(EXIT_ENTER_PRESSED, "Yes"); return;}
            if (id.equals("No")) {Event_Handler(EXIT_ENTER_PRESSED, "No"); return;}
        }
        else if (panel.equals(LICENSE))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, LICENSE); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, LICENSE); return;}
            if (id.equals("$F0")) {Event_Handler(LICENSE_ENTER_PRESSED); return;}
        }
        else if (panel.equals(MESSAGE))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, MESSAGE); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, MESSAGE); return;}
            if (id.equals("$F0")) {Event_Handler(POPUP_END, MESSAGE); return;}
            if (id.equals("Button")) {Event_Handler(POPUP_END, MESSAGE); return;}
        }
        else if (panel.equals(DEBUG))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, DEBUG); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, DEBUG); return;}
            if (id.equals("$F0")) {Event_Handler(DEBUG_ENTER_PRESSED, field); return;}
            if (id.equals("$TAB")) {Event_Handler(TAB_PRESSED, panel, field, "+"); return;}
            if (id.equals("$LEFT")) {Event_Handler(TAB_PRESSED, panel, field, "-"); return;}
            if (id.equals("$RIGHT")) {Event_Handler(TAB_PRESSED, panel, field, "+"); return;}
            if (id.equals("$UP")) {Event_Handler(TAB_PRESSED, panel, field, "-"); return;}
            if (id.equals("$DOWN")) {Event_Handler(TAB_PRESSED, panel, field, "+"); return;}

            if (id.equals("Clear")) {Event_Handler(DEBUG_ENTER_PRESSED, "Clear"); return;}
            if (id.equals("Export")) {Event_Handler(DEBUG_ENTER_PRESSED, "Export"); return;}
        }
        else if (panel.equals(SELECTION))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, SELECTION); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, SELECTION); return;}
            if (id.equals("Btn1")) {Event_Handler(SELECTION_ENTER_PRESSED, "Btn1"); return;}
            if (id.equals("Btn2")) {Event_Handler(SELECTION_ENTER_PRESSED, "Btn2"); return;}
            if (id.equals("Btn3")) {Event_Handler(SELECTION_ENTER_PRESSED, "Btn3"); return;}
        }
        else if (panel.equals(CLONE))
        {
            if (id.equals("$BACK")) {Event_Handler(POPUP_END, CLONE); return;}
            if (id.equals("$ESC")) {Event_Handler(POPUP_END, CLONE); return;}
            if (id.equals("$F0")) {Event_Handler(POPUP_END, CLONE); return;}
            if (id.equals("Button")) {Event_Handler(POPUP_END, CLONE); return;}
        }
        else if (panel.equals(CAMERA))
        {
            // The camera panel is closed by Camera_End directly, so the camera also stops.
            if (id.equals("$BACK")) {Camera_End(); return;}
            if (id.equals("$ESC")) {Camera_End(); return;}
        }
        else if (panel.equals(CONFIG))
        {
            // Back in the editor opens the exit confirmation rather than leaving the editor.
            if (id.equals("$BACK")) {Event_Handler(SHUTDOWN); return;}
            if (id.equals("$ESC")) {Event_Handler(SHUTDOWN); return;}
        }
        else
	    {
            // Only IDs for an unknown panel are traced; unmatched IDs on a known panel are dropped
            // without a trace.
            if (miTraceLevel >= 6) Trace("<<PROCESS INPUT>> NO MATCH FOUND. panel=" + panel + " tag=" + id);
	    }
    }

    //------------------------------------------------------------------------------------
    //
    //                            E V E N T    H A N D L E R
    //
    //------------------------------------------------------------------------------------

    private void Event_Handler (int iEvent, String parm1, String parm2, String parm3)
    {
        // The shorter overloads pad the missing parameters with "".
        Base_Event_Handler (iEvent, parm1, parm2, parm3);
    }

    private void Event_Handler (int iEvent, String parm1, String parm2)
    {
        Base_Event_Handler (iEvent, parm1, parm2, "");
    }

    private void Event_Handler (int iEvent, String parm1)
    {
        Base_Event_Handler (iEvent, parm1, "", "");
    }

    private void Event_Handler (int iEvent)
    {
        Base_Event_Handler (iEvent, "", "", "");
    }

    private void Base_Event_Handler (int iEvent, String parm1, String parm2, String parm3)
    {
        // Every exception from a handler is caught and traced, so one failing action does not end
        // the activity; unknown event codes do nothing.
        try
	    {
            switch (iEvent)
            {
                case STARTUP:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> START UP");
                    Startup();
                    return;

                case SHUTDOWN:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> SHUTDOWN");
                    Popup_Exit ();
                    return;

                case TAB_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> TAB OR ARROW KEY PRESSED. panel=" + parm1 + " field=" + parm2 + " direction=" + parm3);
                    Tab_Pressed (parm1, parm2, parm3);
                    return;

                case SCAN_PRESSED:
                    if (miTraceLevel >= 6) Trace ("<<EVENT HANDLER>> SCAN PRESSED " + parm1);
                    Scan_Pressed (parm1);
                    return;

                case CONFIG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> CONFIG PRESSED");
                    Config_Pressed ();
                    return;

                case LICENSE_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> LICENSE PRESSED ");
                    License_Pressed ();
                    return;

                case DEBUG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> DEBUG PRESSED ");
                    Debug_Pressed ();
                    return;

                case RESET_WEB_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> RESET WEB SESSION PRESSED");
                    Reload_Everything ("");
                    return;

                case RESET_CONFIG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> RESET CONFIGURATION");
                    Reset_Config ();
                    return;

                case SAVE_CONFIG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> SAVE CONFIGURATION");
                    Save_Config ();
                    return;

                case EXIT_CONFIG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> EXIT CONFIGURATION, parm=" + parm1);
                    Config_End (parm1);
                    return;

                case IMPORT_CONFIG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> IMPORT CONFIGURATION");
                    Import_Config ();
                    return;

                case EXPORT_CONFIG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> EXPORT CONFIGURATION");
                    Export_Config ();
                    return;

                case CLONE_CONFIG_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> CLONE CONFIGURATION");
                    Clone_Config();
                    return;

                case FKEY_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> FKEY PRESSED.  Fkey=" + parm1);
                    Fkey_Pressed (parm1);
                    return;

                case LOCK:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> LOCK");
                    Lock ();
                    return;

                case UNLOCK:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> UNLOCK");
                    Unlock ();
                    return;

                case POPUP_START:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> POPUP START. Panel=" + parm1);
                    Popup_Start (parm1);
                    return;

                case POPUP_END:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> POPUP END. Panel=" + parm1);
                    Popup_End (parm1);
                    return;

                case PROCESS_SCAN:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> PROCESS SCAN.  data=" + parm1);
                    Process_Scan (parm1);
                    return;

                case FINISH:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> FINISH");
                    finish();
                    return;

                case SCAN_BUFFER_ENTER_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> SCAN BUFFER ENTER PRESSED");
                    Process_Scan_Buffer_Enter();
                    return;

                case PASSWORD_ENTER_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> PASSWORD ENTER PRESSED");
                    Process_Password_Enter();
                    return;

                case EXIT_ENTER_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> EXIT ENTER PRESSED. field=" + parm1);
                    Process_Exit_Enter (parm1);
                    return;

                case LICENSE_ENTER_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> LICENSE ENTER PRESSED");
                    Process_License_Enter();
                    return;

                case DEBUG_ENTER_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> DEBUG ENTER PRESSED. field=" + parm1);
                    Process_Debug_Enter (parm1);
                    return;

                case SELECTION_ENTER_PRESSED:
                    if (miTraceLevel >= 6) Trace("<<EVENT HANDLER>> SELECT ENTER PRESSED. field=" + parm1);
                    Process_Selection_Enter (parm1);
                    return;
            }
	    }
        catch (Exception e)
	    {
            if (miTraceLevel >= 1) Trace("<<ERROR>> EVENT HANDLER - UNHANDLED EXCEPTION \n\n" + e.toString());
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                               F K E Y   P R E S S E D
    //
    //------------------------------------------------------------------------------------

    private void Fkey_Pressed (String sKey)
    {
        // Without a license, a message pops up but the key is still sent; otherwise the normal
        // sound plays.
        if (License.Nag()) Popup_Message(Translation.Prompt("LICENSE_BAD"));
        else host_bell_command (2);

        // Only key-down events are sent; "0" maps to Enter, and "1" to "12" map to F1 to F12.
        if (sKey.equals( "0")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); return;}
        if (sKey.equals( "1")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)); return;}
        if (sKey.equals( "2")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2)); return;}
        if (sKey.equals( "3")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3)); return;}
        if (sKey.equals( "4")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4)); return;}
        if (sKey.equals( "5")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5)); return;}
        if (sKey.equals( "6")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6)); return;}
        if (sKey.equals( "7")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7)); return;}
        if (sKey.equals( "8")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F8)); return;}
        if (sKey.equals( "9")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9)); return;}
        if (sKey.equals( "10")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10)); return;}
        if (sKey.equals( "11")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F11)); return;}
        if (sKey.equals( "12")) {mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12)); return;}

        // F13 - F24 are sent as shifted F1 - F12

        if (sKey.equals( "13")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, 1)); return;}
        if (sKey.equals( "14")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2, 0, 1)); return;}
        if (sKey.equals( "15")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3, 0, 1)); return;}
        if (sKey.equals( "16")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4, 0, 1)); return;}
        if (sKey.equals( "17")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5, 0, 1)); return;}
        if (sKey.equals( "18")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6, 0, 1)); return;}
        if (sKey.equals( "19")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7, 0, 1)); return;}
        if (sKey.equals( "20")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F8, 0, 1)); return;}
        if (sKey.equals( "21")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9, 0, 1)); return;}
        if (sKey.equals( "22")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10, 0, 1)); return;}
        if (sKey.equals( "23")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F11, 0, 1)); return;}
        if (sKey.equals( "24")) {mWebView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12, 0, 1)); return;}
    }

    //------------------------------------------------------------------------------------
    //
    //                              T A B   P R E S S E D
    //
    //------------------------------------------------------------------------------------

    private void Tab_Pressed (String sPanel, String sField, String sDirection)
    {
        // On the web panel, Tab is sent as a down and up pair, so the page moves its own focus.
        if (msCurrentPanel.equals(WEB))
        {
            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
            mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
            if (miTraceLevel >= 6) Trace("<<TAB>> send to webpage");
            return;
        }

        // On popups, the next open field in the given direction is selected.
        String sNextField = Next_Open_Field (sPanel, sField, sDirection);
        Select_Field (sPanel, sNextField);
        if (miTraceLevel >= 6) Trace("<<TAB>> from field=" + sField + " to field=" + sNextField + " panel=" + sPanel);
    }

    //------------------------------------------------------------------------------------
    //
    //                                  L O C K
    //
    //------------------------------------------------------------------------------------

    private void Lock ()
    {
        cPRB PrBar = (cPRB)Panel_List.getField(BLOCKER, "PrBar");

        // The progress bar is coloured and hidden, and the half-transparent blocker covers the
        // page.
        PrBar.setColor(miLockHColor);
        PrBar.setVisibility (View.INVISIBLE);
        Panel_List.setPanelVisible (BLOCKER);

        // A pending timer is cancelled so a new page start restarts the one-second delay.
        if (mLockTimer != null) mLockTimer.cancel();

        mLockTimer = new CountDownTimer (1000, 1000)
        {
            public void onTick(long millisUntilFinished) {}
            public void onFinish ()
            {
                // After one second the spinner appears, so short loads show only the veil.
                mLockTimer = null;
                PrBar.setVisibility (View.VISIBLE);
            }
        }.start();
    }

    //------------------------------------------------------------------------------------
    //
    //                               U N L O C K
    //
    //------------------------------------------------------------------------------------

    private void Unlock ()
    {
        // The blocker is hidden and focus goes back to the top visible panel's field.
        Panel_List.setPanelInvisible(BLOCKER);
        Restore_Focus("Unlock");
    }

    //------------------------------------------------------------------------------------
    //
    //                          C O N F I G    P R E S S E D
    //
    //------------------------------------------------------------------------------------

    private void Config_Pressed ()
    {
        // The camera is ended first so its panel does not stay above the editor.
        if (mbScanning) Camera_End ();
        // An empty lock skips the password prompt.
        if (Configuration.Lock().isEmpty()) Popup_Selection();
        else Popup_Password();
    }

    //------------------------------------------------------------------------------------
    //
    //                             C O N F I G   S T A R T
    //
    //------------------------------------------------------------------------------------

    private void Config_Start ()
    {
        // The lock timer is cancelled so the blocker's spinner does not appear while editing.
        if (mLockTimer != null) mLockTimer.cancel();
        miState = STATE_CONFIGURATION;

        String sTitle="";
        cFLD fldHeader = (cFLD)Panel_List.getField(CONFIG, "fldHeader");
        cFLD fldConfig = (cFLD)Panel_List.getField(CONFIG, "fldConfig");

	    // SETTINGS shows the stored configuration text at full width; scripts and styles use 0.75
	    // horizontal scale so more code fits on a line.
	    switch (miSelection)
	    {
            case SETTINGS:
                sTitle = getString(R.string.app_name) + getString(R.string.app_ver);
                fldHeader.setText(sTitle.toUpperCase());
                fldConfig.setText (Configuration.Read_Config());
                fldConfig.setTextScaleX(1.0f);
                break;

            case JSCRIPT:
                fldHeader.setText("JSCRIPT");
                fldConfig.setText (msJavaScriptText);
                fldConfig.setTextScaleX(0.75f);
                break;

            case CSS:
                fldHeader.setText("CSS");
                fldConfig.setText (msStyleSheetText);
                fldConfig.setTextScaleX(0.75f);
                break;
	    }

        // The bar switches to the editor's buttons.
        Create_Scrolling_Config_Bar();
   
        Panel_List.setCurrentPanel(CONFIG);
        Panel_List.setPanelVisible(CONFIG);
        msCurrentPanel = CONFIG;
        fldConfig.requestFocus();
        fldConfig.setSelection(0);

        // Every other panel, the web view included, is hidden, so only the editor is visible.
        Panel_List.setAllOtherPanelsInvisible(CONFIG);

        // The scroll is posted so it runs after the new layout pass, leaving the editor at its
        // top.
        mMainView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mMainView.scrollTo(0,0);
            }
        });
    }

    //------------------------------------------------------------------------------------
    //
    //                               C O N F I G   E N D
    //
    //------------------------------------------------------------------------------------
 
    private void Config_End (String sParm)
    {
        // Leaving the editor rebuilds the activity, so saved changes take effect; "+" keeps the
        // cached URL.
        Reload_Everything (sParm);
    }

    //------------------------------------------------------------------------------------
    //
    //                          L I C E N S E   P R E S S E D
    //
    //------------------------------------------------------------------------------------

    private void License_Pressed ()
    {
        // Ignored while scanning.
        if (mbScanning) return;
        Popup_License ("");
    }

    //------------------------------------------------------------------------------------
    //
    //                             P O P U P   S T A R T
    //
    //------------------------------------------------------------------------------------

    private void Popup_Start (String panel)
    {
        // bringToFront makes this the last child, so it is drawn on top and getCurrentPanel
        // returns it.
        Panel_List.setCurrentPanel(panel);
        Panel_List.setPanelVisible(panel);
        msCurrentPanel = panel;

        // The panel's stored field is reselected, which highlights it and focuses it.
        String field = Panel_List.getCurrentField(panel);
        Select_Field(panel, field);
    }

    //------------------------------------------------------------------------------------
    //
    //                              P O P U P   E N D
    //
    //------------------------------------------------------------------------------------

    private void Popup_End (String panel)
    {
        // Focus is parked before hiding, and Restore_Focus then picks the next visible panel down
        // and makes it the input owner.
        Safe_Focus();
        Panel_List.setPanelInvisible(panel);
        Restore_Focus("Popup_end");
    }

    //------------------------------------------------------------------------------------
    //
    //                               D E B U G    P R E S S E D
    //
    //------------------------------------------------------------------------------------

    private void Debug_Pressed ()
    {
        Popup_Debug();
    }

    //------------------------------------------------------------------------------------
    //
    //                          E X P O R T   D E B U G   F I L E
    //
    //------------------------------------------------------------------------------------

    private void Export_Debug_File ()
    {
        // Opens the system create-document picker; the result launcher writes the debug text to
        // the chosen file.
        Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createIntent.addCategory(Intent.CATEGORY_OPENABLE);
        createIntent.setType("text/plain");
        createIntent.putExtra(Intent.EXTRA_TITLE, "Debug.txt");
        try
        {
            // Launch failures, such as no app able to handle the intent, are traced instead of
            // thrown.
            mDebugWriteActivityResultLauncher.launch(createIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (miTraceLevel >= 6) Trace("EXPORT DEBUG INTENT ERROR: " + e.toString());
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                           R E S E T   C O N F I G
    //
    //------------------------------------------------------------------------------------

    private void Reset_Config ()
    {
        cFLD fldConfig = (cFLD)Panel_List.getField(CONFIG, "fldConfig");

	    // Defaults are loaded into the editor only; nothing is written until SAVE.
	    switch (miSelection)
	    {
	        case SETTINGS:
	            fldConfig.setText (Configuration.Load_Default());
	            break;

	        case JSCRIPT:
                 fldConfig.setText (Load_Default_JScript());
	            break;

	        case CSS:
                fldConfig.setText (Load_Default_CSS());
	            break;

            default:return;
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                             S A V E   C O N F I G
    //
    //------------------------------------------------------------------------------------

    private void Save_Config ()
    {
        // A remote configuration blocks saving the settings only; scripts and styles can still be
        // saved.
        if (Configuration.RemoteConfig() && miSelection == SETTINGS)
	    {
            host_bell_command(1);
            Popup_Message (Translation.Prompt("CONFIG_LOCKED"));
            return;
        }

        cFLD fldConfig = (cFLD)Panel_List.getField(CONFIG, "fldConfig");

        switch (miSelection)
	    {
            case SETTINGS:
                // The editor text is written as the new configuration; it takes effect on the next
                // reload.
                Configuration.Write_Config (fldConfig.getText().toString());
                return;

            case JSCRIPT:
                Save_JScript (fldConfig.getText().toString());
                return;

            case CSS:
                Save_CSS (fldConfig.getText().toString());
                return;
	    }
    }

    //------------------------------------------------------------------------------------
    //
    //                                I M P O R T   C O N F I G
    //
    //------------------------------------------------------------------------------------

    private void Import_Config ()
    {
        // Opens the document picker for any file type; the result launcher puts the file's text
        // into the editor.
        Intent getIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getIntent.setType("*/*");
        try
        {
            mFileReadActivityResultLauncher.launch(getIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (miTraceLevel >= 6) Trace("IMPORT CONFIG INTENT ERROR: " + e.toString());
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                            R E A D   F I L E   C O N T E N T
    //
    //------------------------------------------------------------------------------------

    private String readFileContent(Uri uri) throws IOException
    {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String currentline;
        // A separator is appended after every line, including the last, so "a" then "b" reads back
        // as "a\nb\n" with the platform separator.
        String line = System.getProperty("line.separator");
        while ((currentline = reader.readLine()) != null) stringBuilder.append(currentline + line);
        inputStream.close();
        return stringBuilder.toString();
    }

    //------------------------------------------------------------------------------------
    //
    //                            E X P O R T   C O N F I G
    //
    //------------------------------------------------------------------------------------

    private void Export_Config ()
    {
        String filename;

        // The suggested file name depends on what is being edited, with a fallback for any other
        // value.
        switch (miSelection)
	    {
        case SETTINGS:
            filename = "SmiBrowser.txt";
            break;

        case JSCRIPT:
            filename = "SmiBrowser.js";
            break;

        case CSS:
            filename = "SmiBrowser.css";
            break;

        default: filename = "Config.txt";
	    }

        Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createIntent.addCategory(Intent.CATEGORY_OPENABLE);
        createIntent.setType("text/plain");
        createIntent.putExtra(Intent.EXTRA_TITLE, filename);

        try
        {
            // The chosen location receives the editor's current text, which need not have been
            // saved.
            mFileWriteActivityResultLauncher.launch(createIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (miTraceLevel >= 6) Trace("EXPORT CONFIG INTEND ERROR: " + e.toString());
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                              W R I T E   F I L E   C O N T E N T
    //
    //------------------------------------------------------------------------------------

    private void writeFileContent (Uri uri, String sContent)
    {
        try
        {
            // Mode "w" opens the document for writing.
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            // getBytes uses the platform default charset, UTF-8 on Android.
            fileOutputStream.write(sContent.getBytes());
            fileOutputStream.close();
            pfd.close();
            if (miTraceLevel >= 6) Trace("FILE EXPORTED");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            if (miTraceLevel >= 6) Trace("EXPORT WRITE ERROR FILE NOT FOUND: " + e.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (miTraceLevel >= 6) Trace("EXPORT WRITE IO ERROR: " + e.toString());
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                            C L O N E   C O N F I G
    //
    //------------------------------------------------------------------------------------

    private void Clone_Config ()
    {
        cFLD fldConfig = (cFLD)Panel_List.getField(CONFIG, "fldConfig");
        // The editor text is wrapped between the scan prefix and a CLONE marker and shown as a QR
        // code.
        Popup_Clone(Configuration.ScanPrefix() + "<CLONE," + fldConfig.getText().toString() + ">");
    }

    //------------------------------------------------------------------------------------
    //
    //                             C R E A T E   A C T I V I T Y   L A U N C H E R S
    //
    //------------------------------------------------------------------------------------

    private ActivityResultLauncher<Intent> mDebugWriteActivityResultLauncher,
                                           mFileReadActivityResultLauncher,
                                           mFileWriteActivityResultLauncher;

    private void Create_Activity_Launchers ()
    {
        mDebugWriteActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult (ActivityResult result)
                {
                    // A cancelled picker gives no data, and then nothing is written.
                    if (result != null)
                    {
                        Intent data = result.getData();

                        if (data != null)
                        {
                            Uri uri = data.getData();
                            // The debug field's text is written, not the live buffer.
                            cFLD fld = (cFLD) Panel_List.getField(DEBUG, "Input");
                            String content = fld.getText().toString();
                            writeFileContent(uri, content);

                            if (miTraceLevel >= 6) Trace("<<DEBUG>> DATA EXPORTED");
                        }
                    }
                }
            }
        );

        mFileReadActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult (ActivityResult result)
                {

                    if (result != null)
                    {
                        Intent data = result.getData();

                        if (data != null)
                        {
                            try
                            {
                                Uri uri = data.getData();
                                DocumentFile documentFile = DocumentFile.fromSingleUri (MainActivity.this, uri);
                                String type = documentFile.getType();
                                String content = readFileContent (uri);

                                if (miTraceLevel >= 6) Trace("IMPORT DATA RECEIVED: " + content);

                                cFLD fld = (cFLD) Panel_List.getField(CONFIG, "fldConfig");
                                // The imported text replaces the editor contents; it is not saved
                                // until SAVE.
                                fld.UnFilteredSetText(content);
                                if (miTraceLevel >= 6) Trace("<<CONFIGURATION>> DATA IMPORTED");
                            }
                            catch (IOException e)
                            {
                                if (miTraceLevel >= 6) Trace("<<CONFIGURATION>> IMPORT DATA IO ERROR: " + e.toString());
                            }
                        }
                    }
                }
            }
        );

        mFileWriteActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    if (result != null)
                    {
                        Intent data = result.getData();

                        if (data != null)
                        {
                            Uri uri = data.getData();
                            // The editor's current text is exported.
                            cFLD fld = (cFLD) Panel_List.getField(CONFIG, "fldConfig");
                            String content = fld.getText().toString();
                            writeFileContent(uri, content);

                            if (miTraceLevel >= 6) Trace("<<CONFIGURATION>> DATA EXPORTED");
                        }
                    }
                }
            }
        );
    }

    //------------------------------------------------------------------------------------
    //
    //                                SCAN   P R O C E S S
    //
    //------------------------------------------------------------------------------------

    private void Process_Scan (String sData)
    {
        if (miTraceLevel >= 5) Trace("<<SCANNED DATA>> Processing: " + sData);

	    // Empty scans are ignored.
	    if (sData.length() < 1) return;

        // The configuration classifies the scan. "VALID", "WRITE" and "CANCEL" are configuration
        // commands; any other result means the text is typed into the current field.
        String sCommand = Configuration.update_config (sData);

        if (sCommand.equals("VALID"))
	    {
            // A remote configuration refuses every scanned configuration command, with a beep and
            // a message.
            if (Configuration.RemoteConfig())
	        {
                host_bell_command(1);
                Popup_Message (Translation.Prompt("CONFIG_LOCKED"));
                return;
	        }

            if (miTraceLevel >= 4) Trace("<<SCANNED DATA>> Configuration Data Found: " + sData);
            // The alert-coloured bar marks scanned configuration data until a write or a cancel.
            Set_Bar_Colors (miAlertColor);
	    }
        else if (sCommand.equals("WRITE"))
	    {
            if (Configuration.RemoteConfig())
	        {
                host_bell_command(1);
                Popup_Message (Translation.Prompt("CONFIG_LOCKED"));
                return;
	        }

            if (miTraceLevel >= 4) Trace("<<SCANNED DATA>> Write Configuration Updates and Restart");
            Set_Bar_Colors (miAlertColor);
            // Write reloads with the cached URL cleared, so the new configuration opens its host.
            Reload_Everything ("");
	    }
        else if (sCommand.equals("CANCEL"))
	    {
            if (Configuration.RemoteConfig())
	        {
                host_bell_command(1);
                Popup_Message (Translation.Prompt("CONFIG_LOCKED"));
                return;
	        }

            if (miTraceLevel >= 4) Trace("<<SCANNED DATA>> Cancel Configuration Updates");
            // Cancel restores the normal bar colour.
            Set_Bar_Colors (miBarBackground);
	    }
        else Stuff_Field(sData);
    }

    //------------------------------------------------------------------------------------
    //
    //                                S T U F F   F I E L D
    //
    //------------------------------------------------------------------------------------

    private void Stuff_Field (String sData)
    {
        if (msCurrentPanel.equals(WEB))
        {
            // On the web page, the focused element's text is selected first, so the scan replaces
            // it.
            mWebView.evaluateJavascript("document.activeElement.select();", null);
        }

        char ch;
        int i;
        // The virtual keyboard map turns each character into the key events that would type it.
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (i=0; i < sData.length(); i++)
	    {
            // Characters are handled one at a time so that only the ones the map cannot type use
            // the clipboard.
            String s = sData.substring(i, i+1);
            char[] buff = s.toCharArray();

            // Characters without key events are pasted through the clipboard
            KeyEvent[] events = keyCharacterMap.getEvents(buff);

            // getEvents returns null for a character with no key sequence; that character is
            // pasted instead.
            if (events == null)
	        {
                ch = buff[0];
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label for text", s);

                // flag clipboard contents as sensitive data

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
	            {
                    ClipDescription description = clip.getDescription();
                    PersistableBundle extras = new PersistableBundle();
                    // On API 33 and later, the clip is marked sensitive so the system hides its
                    // preview.
                    extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                    description.setExtras(extras);
	            }

                clipboard.setPrimaryClip(clip);
                // A paste key event inserts the clipboard text into the focused view.
                events = new KeyEvent[]{new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE, 0, 0)};
                if (miTraceLevel >= 8) Trace("<<NON-PRINTABLE>>" + (int) ch);
	        }

            for (int j=0; j<events.length; j++)
	        {
                // Activity-level dispatch sends the events to the focused view.
                dispatchKeyEvent (events[j]);
	        }
	    }

        int iValue = Configuration.ScanAppendFkey();

        // Values 1 to 12 end the scan with that F-key: 5 + 130 = 135, which is KEYCODE_F5. Zero,
        // negative values and anything above 12 send Enter.
        if (iValue > 0 && iValue < 13)
	    {
            iValue = iValue + 130;
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, iValue));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, iValue));
	    }
        else
	    {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	    }

        // The keyboard is closed a little later, after the replayed keys have been handled.
        Keyboard_Close_Delayed();
    }

    void Keyboard_Close_Delayed ()
    {
        // A background thread waits 250 ms before closing the keyboard, so the UI thread is not
        // blocked.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                    try
                    {
                        Thread.sleep(250);
                        Keyboard_Close();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
            }
        });

        thread.start();
    }

    //------------------------------------------------------------------------------------
    //
    //                   S C A N   P R E S S E D   A N D   H A N D L I N G
    //
    //------------------------------------------------------------------------------------

    private void Scan_Pressed (String sParm)
    {
        // With the camera disabled in the configuration, scan requests do nothing.
        if (Configuration.Camera() < 1) return;

        // "" clears the overlay and accepts scans; "+" veils it and pauses acceptance. The camera
        // starts only if it is not already running.
        if (sParm.equals(""))
	    {
            mTransparentOverlay.setBackgroundColor(0x0);
            mbProcessScan = true;
            if (!mbScanning) scanBarcode();
	    }
        else
	    {
            mTransparentOverlay.setBackgroundColor(0x80FFFFFF);
            mbProcessScan = false;
            if (!mbScanning) scanBarcode();
	    }
    }

    private void scanBarcode ()
    {

        // Get Permission for Camera

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
	    {
            // Without a camera feature, a toast explains why nothing happens.
            if (miTraceLevel >= 7) Trace("<<BARCODE>> ERROR: NO CAMERA AVAILABLE");
            Toast.makeText(getApplicationContext(), "NO CAMERA AVAILABLE", Toast.LENGTH_LONG).show();
            return;
	    }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
	    {
            // Camera permission is checked again here, since it may have been denied at start-up.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
	        {
                if (miTraceLevel >= 7) Trace("<<BARCODE>> ERROR: NO PERMISSION TO USE CAMERA");
                Toast.makeText(getApplicationContext(), "NO PERMISSION TO USE CAMERA", Toast.LENGTH_LONG).show();
                return;
	        }
	    }

        Camera_Start();
    }

    void Camera_Start()
    {
        // The flag is set before the popup opens, so callers see scanning as active at once.
        mbScanning = true;
        Event_Handler(POPUP_START, CAMERA);
        // The CameraX binding finishes asynchronously, after the panel is already visible.
        DefineCameraProvider ();
    }

    void Camera_End()
    {
        // The flag is cleared first so late frames and callbacks see scanning as over.
        mbScanning = false;
        // Closing the popup also restores focus to the panel below.
        Event_Handler(POPUP_END, CAMERA);
        if (mCameraProvider != null) mCameraProvider.unbindAll();   // none until CameraX has started
        if (mAnalysisExecutor != null) mAnalysisExecutor.shutdown();
        if (mBarcodeScanner != null) mBarcodeScanner.close();
    }

    private void DefineCameraProvider ()
    {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so binding and the field assignments happen on
        // the UI thread.
        cameraProviderFuture.addListener(()
        ->
        {
            try
	        {
                BarcodeScanner scanner = BarcodeScanning.getClient();
                // The scanner is kept in a field so Camera_End can close it.
                mBarcodeScanner = scanner;

                // Used to bind the lifecycle of cameras to the lifecycle owner
                mCameraProvider = cameraProviderFuture.get();
                // Earlier use cases are unbound so a new start does not bind twice.
                mCameraProvider.unbindAll();

                // Select back camera
                CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

                // Image Analysis
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
                // A fresh single-thread executor per start means frames are analysed one at a
                // time.
                mAnalysisExecutor = Executors.newSingleThreadExecutor();
                // Each frame goes to processImageProxy, which must close the proxy.
                imageAnalysis.setAnalyzer(mAnalysisExecutor, imageProxy -> processImageProxy(scanner, imageProxy));

                // Preview
                Preview preview = new Preview.Builder().build();
                // The preview feeds the PreviewView on the camera panel.
                preview.setSurfaceProvider(mCameraView.getSurfaceProvider());

                // Bind to lifecycle
                mCameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);

	        }
            catch (ExecutionException e)
	        {
                // Errors from the provider future are traced, and the panel stays open without a
                // preview.
                if (miTraceLevel >= 7) Trace("<<BARCODE>> Execution Error " + e.toString());
	        }
            catch (InterruptedException e)
	        {
                if (miTraceLevel >= 7) Trace("<<BARCODE>> Interrupt Error " + e.toString());
	        }
            }, ContextCompat.getMainExecutor(this));
    }

    private void processImageProxy (BarcodeScanner barcodeScanner, ImageProxy imageProxy)
    {
        // A proxy without an image is closed at once so the next frame can arrive.
        Image mediaImage = imageProxy.getImage();
        if (mediaImage != null)
	    {
            // The rotation tells ML Kit how to turn the image upright before decoding.
            int iRotation = imageProxy.getImageInfo().getRotationDegrees();
            InputImage image = InputImage.fromMediaImage(mediaImage, iRotation);

            barcodeScanner.process(image).addOnSuccessListener(new OnSuccessListener<List<Barcode>>()
            {
                @Override
                public void onSuccess (List<Barcode> barcodes)
	            {
                    // While acceptance is paused by a touch-down, results are dropped but the
                    // frame is still closed.
                    if (mbProcessScan)
	                {
                        for (int i=0; i<barcodes.size(); i++)
	                    {
                            Barcode barcode = barcodes.get(i);
                            // Only a barcode that covers the image centre, under the aiming cross,
                            // counts.
                            if (isBarcodeOnCenter (barcode, image.getWidth(), image.getHeight(), iRotation))
	                        {
                                if (miTraceLevel >= 7) Trace("<<BARCODE>> Found: " + barcode.getRawValue() + " Rot=" + iRotation);

                                String text = barcode.getRawValue();
                                runOnUiThread(new Runnable()
	                            {
                                    @Override
                                    public void run()
	                                {
                                        // The flag is checked again on the UI thread, so when
                                        // several barcodes were queued only the first is
                                        // processed.
                                        if (mbProcessScan)
	                                    {
                                            // The camera ends before processing, so focus is back
                                            // on the field below when the text is typed.
                                            Camera_End ();
                                            Event_Handler(PROCESS_SCAN, text);
                                            mbProcessScan = false;
	                                    }
	                                }
                                });
	                        }
	                    }
	                }
                    // The proxy is closed after the result so that analysis moves on to the next
                    // frame.
                    imageProxy.close();
	            }
            }).addOnFailureListener(new OnFailureListener()
	        {
                @Override
                public void onFailure(Exception e)
	            {
                    if (miTraceLevel >= 7) Trace("<<BARCODE>> ERROR: " + e.toString());
                    // A failed decode also closes the proxy so that analysis continues.
                    imageProxy.close();
	            }
            });
	    }
        else imageProxy.close();
    }

    boolean isBarcodeOnCenter (Barcode barcode, int width, int height, int iRotation)
    {
        // The boxes are in upright coordinates, so a 90 or 270 degree frame swaps its sides.
        // Example: a 640 by 480 frame at 90 becomes 480 by 640, with its centre at (240, 320).
        if (iRotation == 90 || iRotation == 270)
	    {
            int temp = width;
            width = height;
            height = temp;
	    }

        float x0 = .5f * width;
        float y0 = .5f * height;
        Rect bounds = barcode.getBoundingBox();
        RectF rect = new RectF(bounds);
        float top = rect.top;
        float bottom = rect.bottom;
        float left = rect.left;
        float right = rect.right;

        // Strict comparisons mean a centre lying exactly on the box edge does not count. Example:
        // a box from 100 to 400 horizontally and 200 to 450 vertically contains (240, 320).
        return (x0 > left) && (x0 < right) && (y0 > top) && (y0 < bottom);
    }

    public class CustomOverlay extends View
    {
        private final Paint paint = new Paint();

        public CustomOverlay(Context context)
        {
            super(context);

            // Set the color and style of the paint object for the lines
            paint.setColor( 0xFFFF0000);
            // Stroke style draws outlines only, so the preview stays visible through the cross.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            // Calculate the center coordinates
            float x0 = (float)miMainViewWidth * 0.50f;
            float y0 = (float)miMainViewHeight * 0.50f;

            float fBox = (float)miMainViewWidth * 0.01f;
            float fOffset = (float)miMainViewWidth * 0.25f;

            // In landscape, sizes are based on the height, so the cross scales with the shorter
            // side.
            if (miMainViewWidth > miMainViewHeight)
	        {
	            fBox = (float)miMainViewHeight * 0.01f;
	            fOffset = (float)miMainViewHeight * 0.25f;
	        }

            Rect rect = new Rect ((int)(x0-fBox), (int)(y0-fBox), (int)(x0+fBox), (int)(y0+fBox));
            canvas.drawRect(rect, paint);
            canvas.drawLine((int)(x0-fOffset), (int)y0, (int)(x0+fOffset), (int)y0, paint);
            canvas.drawLine((int)(x0), (int)(y0-fOffset), (int)(x0), (int)(y0+fOffset), paint);
        }
    }

    //------------------------------------------------------------------------------------
    //
    //                         S E T   F I E L D   T Y P E
    //
    //------------------------------------------------------------------------------------

    private void Set_Field_Type (cFLD fld, String sType)
    {
        // A null field is traced and skipped.
        if (NullTest (fld, "Set_Field_Type")) return;

        if (sType==null)
	    {
            if (miTraceLevel >= 2) Trace ("<<ERROR>> Null String trapped in Set_Field_Type");
            return;
	    }

        // Disable automatic handwriting input

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	    {
            // On API 33 and later, automatic handwriting input is turned off for every type.
            fld.setAutoHandwritingEnabled(false);
	    }

	    // OFF: no focus, no input and no listeners.
	    if (sType.equals("OFF"))
	    {
            fld.setSelectAllOnFocus(false);
            fld.setFocusable(false);
            fld.setFocusableInTouchMode(false);
            fld.setInputType(InputType.TYPE_NULL);
            fld.setOnTouchListener(null);
            fld.setOnKeyListener(null);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            fld.setFilters(new InputFilter[]{});
	    }
        else if (sType.equals("FIXED"))
	    {
            fld.setSelectAllOnFocus(false);
            fld.setFocusable(false);
            fld.setFocusableInTouchMode(false);
            fld.setInputType(InputType.TYPE_NULL);
            fld.setOnTouchListener(Keyboard_Toggle_Handler);
            fld.setOnKeyListener(null);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            fld.setFilters(new InputFilter[]{});
	    }
	    else if (sType.equals("ENTRY"))
        {
            // ENTRY: focusable; the text is selected on focus, the key handler turns keys into
            // IDs, and a watcher enforces the prefix and length rules.
            fld.setFocusable(true);
            fld.setFocusableInTouchMode(true);
            fld.setSelectAllOnFocus(true);
            fld.setCursorVisible(true);
            fld.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
            fld.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            fld.setOnTouchListener(Global_Touch_Handler);
            fld.setOnKeyListener(Global_KeyPress_Handler);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            // Any earlier watcher is stopped before a fresh one bound to this field starts.
            fld.StartWatcher(new CustomWatcher(fld));
            fld.setFilters(new InputFilter[]{});
	    }
    	else if (sType.equals("SYSTEM"))
	    {
            fld.setFocusable(true);
            fld.setFocusableInTouchMode(true);
            fld.setSelectAllOnFocus(true);
            fld.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
            fld.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            fld.setOnTouchListener(Global_Touch_Handler);
            fld.setOnKeyListener(Global_KeyPress_Handler);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            fld.StartWatcher(new CustomWatcher(fld));
            fld.setFilters(new InputFilter[]{});
	    }
    	else if (sType.equals("BUTTON"))
	    {
            // BUTTON: focusable without a cursor; its watcher undoes every edit.
            fld.setFocusable(true);
            fld.setFocusableInTouchMode(true);
            fld.setSelectAllOnFocus(false);
            fld.setCursorVisible(false);
            fld.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
            fld.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            fld.setOnTouchListener(Global_Touch_Handler);
            fld.setOnKeyListener(Global_KeyPress_Handler);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            fld.StartWatcher(new CustomWatcher(fld));
            fld.setFilters(new InputFilter[]{});
	    }
	    else if (sType.equals("HIDDEN"))
	    {
            // HIDDEN: the park field, focusable and receiving keys; a tap toggles the keyboard.
            fld.setFocusable(true);
            fld.setFocusableInTouchMode(true);
            fld.setSelectAllOnFocus(false);
            fld.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
            fld.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            fld.setOnTouchListener(Keyboard_Toggle_Handler);
            fld.setOnKeyListener(Global_KeyPress_Handler);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            fld.StartWatcher(new CustomWatcher(fld));
            fld.setFilters(new InputFilter[]{});
	    }
        else if (sType.equals("MULTI_LINE_INPUT"))
        {
            // MULTI_LINE_INPUT: the editor, with no watcher; only back and escape are intercepted,
            // so Enter inserts new lines.
            fld.setFocusable(true);
            fld.setFocusableInTouchMode(true);
            fld.setSelectAllOnFocus(false);
            fld.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            fld.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            fld.setSingleLine(false);
            fld.setOnTouchListener(null);
            fld.setOnKeyListener(Back_Key_Handler);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            fld.setFilters(new InputFilter[]{});
        }
        else if (sType.equals("MULTI_LINE_TEXT"))
        {
            // MULTI_LINE_TEXT: read-only and scrollable through Touch_Contents_Handler.
            fld.setSelectAllOnFocus(false);
            fld.setFocusable(false);
            fld.setFocusableInTouchMode(false);
            fld.setInputType(InputType.TYPE_NULL);
            fld.setSingleLine(false);
            fld.setOnTouchListener(Touch_Contents_Handler);
            fld.setOnKeyListener(null);
            fld.setOnLongClickListener(null);
            fld.StopWatcher();
            fld.setFilters(new InputFilter[]{});
        }
        else
        {
            // An unknown type is traced, but it is still stored and given colours below.
            if (miTraceLevel >= 1) Trace("<<ERROR>> Attempt to set invalid Field Type.  Type=" + sType);
        }

        // The stored type drives isValid_Field, highlighting, the watcher and the key handler.
        fld.setType(sType);
        Set_Field_Color (fld, 16, 16);
    }

	//------------------------------------------------------------------------------------
	//
	//                           S E T   F I E L D  C O L O R
	//
	//------------------------------------------------------------------------------------

    private void Set_Field_Color (cFLD fld, int foreground, int background)
    {
        int color;

        if (NullTest (fld, "Set_Field_Color")) return;
        String sType = fld.getType();

        // Inverted fields use the inverted colours of their type. HIDDEN is transparent, and any
        // type not listed gets black on white.
        if (fld.isInverted())
	    {
            if (sType.equals("HIDDEN")) color = Color.TRANSPARENT;
            else if (sType.equals("FIXED")) color = miInvertedTextForegroundColor;
            else if (sType.equals("SYSTEM")) color = miInvertedInputForegroundColor;
            else if (sType.equals("ENTRY")) color = miInvertedInputForegroundColor;
            else if (sType.equals("BUTTON")) color = miInvertedButtonForegroundColor;
            else  color = Color.BLACK;

            fld.setForeColor (color);

            if (sType.equals("HIDDEN")) color = Color.TRANSPARENT;
            else if (sType.equals("FIXED")) color = miInvertedTextBackgroundColor;
            else if (sType.equals("SYSTEM")) color = miInvertedInputBackgroundColor;
            else if (sType.equals("ENTRY")) color = miInvertedInputBackgroundColor;
            else if (sType.equals("BUTTON")) color = miInvertedButtonBackgroundColor;
            else  color = Color.WHITE;

            fld.setBackColor (color);
	    }
        else
	    {
            if (sType.equals("HIDDEN")) color = Color.TRANSPARENT;
            else if (sType.equals("FIXED")) color = miTextForegroundColor;
            else if (sType.equals("SYSTEM")) color = miInputForegroundColor;
            else if (sType.equals("ENTRY")) color = miInputForegroundColor;
            else if (sType.equals("BUTTON")) color = miButtonForegroundColor;
            else  color = Color.BLACK;

            fld.setForeColor (color);

            if (sType.equals("HIDDEN")) color = Color.TRANSPARENT;
            else if (sType.equals("FIXED")) color = miTextBackgroundColor;
            else if (sType.equals("SYSTEM")) color = miInputBackgroundColor;
            else if (sType.equals("ENTRY")) color = miInputBackgroundColor;
            else if (sType.equals("BUTTON")) color = miButtonBackgroundColor;
            else  color = Color.WHITE;

            fld.setBackColor (color);
	    }
    }

    //------------------------------------------------------------------------------------
    //
    //                             H I G H L I G H T
    //
    //------------------------------------------------------------------------------------

    private void Highlight (cFLD fld) 
    {
        if (fld == null)
	    {
            if (miTraceLevel >= 2) Trace("<<ERROR>> Null field trapped in Highlight");
            return;
	    }

        // An ENTRY field gets black text on the highlight colour, all its text selected so typing
        // replaces it, and scrolling reset to its start.
        if (fld.getType().equals("ENTRY"))
	    {
            fld.setTextColor (0xFF000000);
            fld.setBackgroundColor (miHighlightColor);
            fld.setHighlightColor (miSelectColor);
            fld.selectAll();
            fld.setScrollX(0);
	    }
        else if (fld.getType().equals("BUTTON"))
	    {
            // A BUTTON field gets black text on a highlight-coloured drawable background.
            fld.setTextColor (0xFF000000);
            fld.setDrawableBackColor (miHighlightColor);
	    }
    }

    //----------------------------------------------------------------------------------------------
    //
    //                                    N O    H I G H L I G H T
    //
    //----------------------------------------------------------------------------------------------

    private void No_Highlight (cFLD fld)
    {
        if (fld == null)
	    {
            if (miTraceLevel >= 2) Trace("<<ERROR>> Null field trapped in No_Hightlight");
            return;
	    }

        if (fld.getType().equals("ENTRY"))
	    {
            // The colours stored by Set_Field_Color come back.
            fld.setTextColor (fld.getForeColor());
            fld.setBackgroundColor (fld.getBackColor());
            // Moving the caret to the start clears the selection.
            fld.setSelection(0);
	    }
        if (fld.getType().equals("BUTTON"))
	    {
            fld.setTextColor (fld.getForeColor());
            fld.setDrawableBackColor (fld.getBackColor());
	    }
    }

    //----------------------------------------------------------------------------------------------------
    //
    //                                        K E E P   A L I V E
    //
    //----------------------------------------------------------------------------------------------------

    public void KeepAliveTimer(String url)
    {
        // Keep-alive 0 disables the timer and the URL caching.
        if (Configuration.KeepAlive() == 0) return;

        // Each finished page restarts the timer, so it only fires after a full idle period.
        if (mKeepAliveTimer != null) mKeepAliveTimer.cancel();
        // The blank start page is neither cached nor timed.
        if (url.equals("file:///android_asset/blank.html")) return;

        // The finished URL is cached so a reload returns to this page.
        SaveCachedURL (url);

        // The period is the configured value in milliseconds; ticks are ignored.
        mKeepAliveTimer = new CountDownTimer(Configuration.KeepAlive(), 1000)
        {
            public void onTick(long millisUntilFinished) {}

            public void onFinish ()
            {
                mKeepAliveTimer = null;
                if (miTraceLevel >= 4) Trace("<<KEEP ALIVE SENT>> ");
                // Reloading the cached page finishes another load, which restarts the timer, so
                // the cycle repeats while the app sits idle.
                Show_Web_Screen();
            }
        }.start();
    }

    //----------------------------------------------------------------------------------------------------
    //
    //                      L O A D   C A C H E D   U R L   F R O M   S H A R E D   P R E F S
    //
    //----------------------------------------------------------------------------------------------------

    public String LoadCachedURL()
    {
        // Without a stored value, the configured host is returned; a stored "" comes back as "".
        String sValue = sharedPreferences.getString ("URL", Configuration.Host());
        if (miTraceLevel >= 4) Trace("LOAD CACHED URL = " + sValue);
        return sValue;
    }

    //----------------------------------------------------------------------------------------------------
    //
    //                               S A V E   C A C H E D   U R L
    //
    //----------------------------------------------------------------------------------------------------

    public void SaveCachedURL (String sValue)
    {
        if (miTraceLevel >= 4) Trace("SAVED URL = " + sValue);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString ("URL", sValue);
        // apply writes asynchronously; the in-memory value is updated at once.
        editor.apply();
    }

    //-----------------------------------------------------------------------------
    //
    //                               S A V E   C S S
    //
    //-----------------------------------------------------------------------------

    public void Save_CSS (String content)
    {
        if (content == null) return;
        try {
            // The file is overwritten in private storage; Load_CSS prefers it over the bundled
            // asset.
            BufferedWriter outputStreamWriter = new BufferedWriter (new OutputStreamWriter(openFileOutput("smiStyle", Context.MODE_PRIVATE)));
            outputStreamWriter.write(content);
            outputStreamWriter.close();
            if (miTraceLevel >= 6) Trace("<<STYLE SHEET>> SAVED");
        } 
        catch (Exception e)
	    {
            e.printStackTrace();
            if (miTraceLevel >= 6) Trace("<<STYLE SHEET>> SAVE ERROR: " + e.toString());
        }
    }

    //-----------------------------------------------------------------------------
    //
    //                            S A V E   J S C R I P T
    //
    //-----------------------------------------------------------------------------

    public void Save_JScript (String content)
    {
        if (content == null) return;
        try {
            // The file is overwritten in private storage; Load_JScript prefers it over the bundled
            // asset.
            BufferedWriter outputStreamWriter = new BufferedWriter (new OutputStreamWriter(openFileOutput("smiScript", Context.MODE_PRIVATE)));
            outputStreamWriter.write(content);
            outputStreamWriter.close();
            if (miTraceLevel >= 6) Trace("<<JAVA SCRIPT>> SAVED");
        } 
        catch (Exception e)
	    {
            e.printStackTrace();
            if (miTraceLevel >= 6) Trace("<<JAVA SCRIPT>> SAVE ERROR: " + e.toString());
        }
    }

    //-----------------------------------------------------------------------------
    //
    //                           L O A D   D E F A U L T   C S S
    //
    //-----------------------------------------------------------------------------

    public String Load_Default_CSS ()
    {
        if (miTraceLevel >= 6) Trace("<<CSS>> LOAD DEFAULT");

        String text = "";
        try
	    {
            InputStream is = getAssets().open("style.css");
            // The buffer is sized from available() and filled with one read.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            text = new String(buffer, StandardCharsets.US_ASCII);
            if (miTraceLevel >= 6) Trace("<<CSS>> DEFAULT FILE LOADED");
	    }
        catch (Exception e)
	    {
            if (miTraceLevel >= 6) Trace("<<CSS>> LOAD ERROR: " + e.toString());
	    }
        // Returns "" if the asset cannot be read.
        return text;
    }

	//-----------------------------------------------------------------------------
	//
	//                    L O A D   D E F A U L T   J S C R I P T
	//
	//-----------------------------------------------------------------------------

    public String Load_Default_JScript ()
    {
        if (miTraceLevel >= 6) Trace("<<JSCRIPT>> LOAD DEFAULT");

        String text = "";
        try
	    {
            InputStream is = getAssets().open("script.js");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            text = new String(buffer, StandardCharsets.US_ASCII);
            if (miTraceLevel >= 6) Trace("<<JAVA SCRIPT>> DEFAULT FILE LOADED");
	    }
	    catch (Exception e)
	    {
            if (miTraceLevel >= 6) Trace("<<JSCRIPT>> LOAD ERROR: " + e.toString());
	    }
        // Returns "" if the asset cannot be read.
        return text;
    }

    //-----------------------------------------------------------------------------
    //
    //                               L O A D   C S S
    //
    //-----------------------------------------------------------------------------

    public void Load_CSS ()
    {
        msStyleSheetText = "";
        msStyleSheet = "";

        byte[] buffer = null;
        InputStream is = null;

        try
	    {
            // A saved style sheet is used first; otherwise the bundled default.
            File file = new File(getFilesDir().getAbsolutePath() + "/smiStyle");
            if (file.exists())
	        {
                is = new FileInputStream(file);
                buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                if (miTraceLevel >= 6) Trace("<<STYLE SHEET>> FILE LOADED");
	        }
            else
	        {
                is = getAssets().open("style.css");
                buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                if (miTraceLevel >= 6) Trace("<<CSS>> DEFAULT FILE LOADED");
            }

            // The plain text is kept for the editor and Base64 for injection, so quotes and new
            // lines cannot break the injected string.
            msStyleSheetText = new String(buffer, StandardCharsets.UTF_8);
            msStyleSheet = Base64.encodeToString(buffer, Base64.NO_WRAP);
	    }
        catch (Exception e)
	    {
            // On failure both strings stay "", and inject_CSS then skips every page.
            if (miTraceLevel >= 6) Trace("<<STYLE SHEET>> LOAD ERROR: " + e.toString());
	    }
    }

	//-----------------------------------------------------------------------------
	//
	//                         L O A D   J S C R I P T
	//
	//-----------------------------------------------------------------------------

    public void Load_JScript ()
    {
        msJavaScriptText = "";
        msJavaScript = "";

        byte[] buffer = null;
        InputStream is = null;

        try
	    {
            // A saved script is used first; otherwise the bundled default.
            File file = new File(getFilesDir().getAbsolutePath() + "/smiScript");
            if (file.exists())
	        {
                is = new FileInputStream(file);
                buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                if (miTraceLevel >= 6) Trace("<<JAVA SCRIPT>> FILE LOADED");
	        }
            else
	        {
                is = getAssets().open("script.js");
                buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                if (miTraceLevel >= 6) Trace("<<JAVA SCRIPT>> DEFAULT FILE LOADED");
	        }

            // The generated block is added before the script, so it is part of both the injected
            // code and the text shown in the editor.
            buffer = Add_JScript (buffer);

            msJavaScriptText = new String(buffer, StandardCharsets.UTF_8);
            msJavaScript = Base64.encodeToString(buffer, Base64.NO_WRAP);
	    }
        catch (Exception e)
	    {
            // On failure both strings stay "", and inject_JScript then skips every page.
            if (miTraceLevel >= 6) Trace("<<JSCRIPT>> LOAD ERROR: " + e.toString());
	    }
    }

    //-----------------------------------------------------------------------------
    //
    //                    A D D   A U T O M A T I C   J S C R I P T
    //
    //-----------------------------------------------------------------------------

    public byte [] Add_JScript (byte [] old_buffer)
    {
        // Configured percentages become factors, for example 150 gives 1.5.
        float fx = (float)Configuration.ScaleX() / 100.0f;
        float fy = (float)Configuration.ScaleY() / 100.0f;
        float mfx = (float)Configuration.Scale() / 100.0f;
        float mfy = (float)Configuration.Scale() / 100.0f;

        // Scale 0 picks automatic factors from the view's aspect ratio. On 1080 by 1800, fy = 1800
        // × 1.25 / 1080 ≈ 2.083, and mfy = 1800 × 1.7142857 / 1080 ≈ 2.857.
        if (Configuration.Scale() == 0)
	    {
            mfx = 1.7142857f;
            mfy = (float)miMainViewHeight * 1.7142857f / (float)miMainViewWidth;

            fx = 1.25f;
            fy = (float)miMainViewHeight * 1.25f / (float)miMainViewWidth;

	    }

        String msValue="";

        // The whole page is scaled from its top-left corner only when both factors are positive.
        if (fx > 0.0f && fy > 0.0f)
	    {
            msValue =  msValue + "// ============================= \n";
            msValue =  msValue + "//  Automatically Generated    \n";
            msValue =  msValue + "// =============================  \n";
            msValue =  msValue + "// SCALE PAGE  \n";
            msValue =  msValue + "document.body.style.transformOrigin = '0 0'; ";
            // String.valueOf prints floats with a decimal point, such as "1.25", which JavaScript
            // reads as a number.
            msValue =  msValue + "document.body.style.transform = 'scale(" + String.valueOf(fx) + "," + String.valueOf(fy) + ")'; ";
	    }
	    else
	    {
            msValue =  msValue + "// ============================= \n";
            msValue =  msValue + "//  Automatically Generated    \n";
            msValue =  msValue + "// =============================  \n";
	    }

        // Login pages with the named class are scaled about their centre instead, which overrides
        // the page scale.
        if (mfx > 0.0f && mfy > 0.0f)
	    {
            msValue =  msValue + "\n// SCALE MOBILE LOGIN  \n";
            msValue =  msValue + "var myText = document.getElementsByClassName('MobileLoginScreen'); ";
            msValue =  msValue + "if (myText.length > 0) ";
            msValue =  msValue + "{ ";
            msValue =  msValue + "document.body.style.transformOrigin = 'center center'; ";
            msValue =  msValue + "document.body.style.transform = 'scale(" + String.valueOf(mfx) + "," + String.valueOf(mfy) + ")'; ";
            msValue =  msValue + "} ";
	    }

        // Each override is written only when its configured value is non-empty, and its text is
        // escaped for a single-quoted string.
        if (Configuration.Title().length() > 0)
	    {
            msValue =  msValue + "\n// OVERRIDE TITLE  \n";
            msValue =  msValue + "var myTitleText = document.getElementsByClassName('MobileLoginBldTxt'); ";
            msValue =  msValue + "if (myTitleText.length > 0) myTitleText[0].innerHTML = '" + escape_js(Configuration.Title()) + "';  ";
	    }

        if (Configuration.System().length() > 0)
	    {
            msValue =  msValue + "\n// OVERRIDE SYSTEM  \n";
            msValue =  msValue + "if (document.MobileLoginForm.elements['sysid'] != null) document.MobileLoginForm.elements['sysid'].value = '" + escape_js(Configuration.System()) + "';  ";
	    }

        if (Configuration.Client().length() > 0)
	    {
            msValue =  msValue + "\n// OVERRIDE CLIENT  \n";
            msValue =  msValue + "if (document.MobileLoginForm.elements['sap-client'] != null) document.MobileLoginForm.elements['sap-client'].value = '" + escape_js(Configuration.Client()) + "';  ";
	    }

        // The marker line separates the generated block from the stored script in the editor.
        msValue =  msValue + "\n// ============================= ";
        msValue =  msValue + "\n//  delete above before saving   ";
        msValue =  msValue + "\n// =============================  \n";

        byte [] new_buffer = msValue.getBytes();

        // The generated bytes come first, then the stored script.
        new_buffer = combine_bytes (new_buffer, old_buffer);

        return new_buffer;
    }

    // Escapes a value for use inside a single quoted JavaScript string

    private String escape_js (String value)
    {
        // Backslashes are doubled before quotes are escaped, so a backslash added for a quote is
        // not doubled again. Example: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    //-----------------------------------------------------------------------------
    //
    //                              I N J E C T   C S S
    //
    //-----------------------------------------------------------------------------

    private void inject_CSS (String url)
    {

        // The blank page is skipped, and so is an empty style.
        if (url.equals("file:///android_asset/blank.html")) return;
        if (msStyleSheet.isEmpty()) return;

        try
	    {
            // A javascript: URL runs in the current page and adds a style element to its head;
            // atob decodes the Base64 text. This runs after every page finish.
            mWebView.loadUrl("javascript:(function() {"+
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.innerHTML = window.atob('" + msStyleSheet + "');" +
                "parent.appendChild(style)" +
                "})()");
	    }
        catch (Exception e)
	    {
            if (miTraceLevel >= 1) Trace("<<ERROR>> INJECT CSS - UNHANDLED EXCEPTION \n\n" + e.toString());
        }
    }

	//-----------------------------------------------------------------------------------
	//
	//                                       I N J E C T   J S C R I P T
	//
	//-----------------------------------------------------------------------------------

    private void inject_JScript(String url)
    {
        if (url.equals("file:///android_asset/blank.html")) return;
        // The blank page is skipped, and so is an empty script.
        if (msJavaScriptText.isEmpty()) return;

        try
	    {
            // The same javascript: URL method adds a script element that runs the decoded code in
            // the page.
            mWebView.loadUrl("javascript:(function() {"+
                "var parent = document.getElementsByTagName('head').item(0);" +
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.innerHTML = window.atob('" + msJavaScript + "');" +
                "parent.appendChild(script)" +
                "})()");
        }
        catch (Exception e)
	    {
            if (miTraceLevel >= 1) Trace("<<ERROR>> INJECT JSCRIPT - UNHANDLED EXCEPTION \n\n" + e.toString());
        }
    }
    //-----------------------------------------------------------------------------
    //
    //                            S H O W   W E B   S C R E E N
    //
    //-----------------------------------------------------------------------------

    private void Show_Web_Screen ()
    {
        // Loads the cached URL, or the host if nothing is cached, and gives the web view focus.
        mWebView.loadUrl(LoadCachedURL());
        mWebView.requestFocus();
    }

    //------------------------------------------------------------------------------------
    //
    //                                   P A N E L S
    //
    //------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------
	//
	//                                     c P A N E L
	//
	//-----------------------------------------------------------------------------------

    private class cPANEL
    {
	    //--------------------------------------------------------------------------
	    //
	    //                         c P A N E L    C o n s t r u c t o r
	    //
	    //--------------------------------------------------------------------------
	    
        private cPANEL (Context mKeep_this, FrameLayout mRoot_Layout)
        {
            // The context is used to build each panel and field view.
            keep_this = mKeep_this;
            root_layout = mRoot_Layout;
        }

	    //----------------------------------------------------------------------------
	    //
	    //                        G E T   R o o t   L A Y O U T
	    //
	    //----------------------------------------------------------------------------

        private FrameLayout getRootLayout ()
        {
            return root_layout;
        }

	    //----------------------------------------------------------------------------
	    //
	    //                              F I N D   T A G
	    //
	    //----------------------------------------------------------------------------
	    
        private View FindTag (ViewGroup v, String tag)
        {
            // A null group or an empty tag finds nothing.
            if (v==null) return null;
            if (tag.isEmpty()) return null;

            int i;
            // The search runs from the last child back, so the most recently added match is found
            // first.
            for (i=v.getChildCount()-1; i >= 0; i--)
	        {
                // Every child must carry a tag, because getTag().toString() is called on each one.
                if (v.getChildAt(i).getTag().toString().equals(tag))
	            {
                    return v.getChildAt(i);
	            }
	        }
            return null;
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                            P A N E L   L I S T   M A I N T E N A N C E
	    //
	    //-----------------------------------------------------------------------------
    
        private cPanelLayout addPanel (String sName)
        {
            // An empty name creates no panel.
            if (sName.isEmpty()) return null;
            // A panel with the same name is removed first, so names stay unique.
            deletePanel (sName);

            cPanelLayout panel = new cPanelLayout (keep_this);

            // New panels start invisible and tagged with their name.
            panel.setVisibility(View.INVISIBLE);
            panel.setTag(sName);
            // Appended last, the new panel sits on top of those added before it.
            root_layout.addView(panel);
            return panel;
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                            D E L E T E   P A N E L
	    //
	    //-----------------------------------------------------------------------------
    
        private void deletePanel (String sName)
        {
            cPanelLayout panel = getPanel (sName);
            if (panel==null) return;

            // Only the panel view is removed; its fields go with it.
            root_layout.removeView(panel);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                           G E T   P A N E L
	    //
	    //-----------------------------------------------------------------------------
    
        private cPanelLayout getPanel (String sName)
        {
            return (cPanelLayout) FindTag (root_layout, sName);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                          S E T   P A N E L    I N V I S I B L E
	    //
	    //-----------------------------------------------------------------------------

        private void setPanelInvisible (String sName)
        {
            cPanelLayout panel = getPanel (sName);
            if (panel==null) return;
            // Unknown names are ignored.
            panel.setVisibility(View.INVISIBLE);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                   S E T    A L L   P A N E L S    I N V I S I B L E
	    //
	    //-----------------------------------------------------------------------------

        private void setAllOtherPanelsInvisible (String sName)
        {
            int i;
            for (i=root_layout.getChildCount()-1; i >= 0; i--)
	        {
                // Every panel except the named one is hidden, the web panel included.
                if (!root_layout.getChildAt(i).getTag().toString().equals(sName))
	            {
                    root_layout.getChildAt(i).setVisibility(View.INVISIBLE);
	            }
	        }
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                            S E T   P A N E L    V I S I B L E
	    //
	    //-----------------------------------------------------------------------------
    
        private void setPanelVisible (String sName)
        {
            cPanelLayout panel = getPanel (sName);
            if (panel==null) return;

            // Unknown names are ignored.
            panel.setVisibility(View.VISIBLE);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                        S E T   C U R R E N T   P A N E L
	    //
	    //-----------------------------------------------------------------------------

        private void setCurrentPanel (String sName)
        {
            cPanelLayout panel = getPanel (sName);
            if (panel==null) return;

            // bringToFront moves the panel to the end of the child list, which both draws it on
            // top and makes it the first match in getCurrentPanel.
            panel.bringToFront();
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                        G E T    C U R R E N T   P A N E L
	    //
	    //-----------------------------------------------------------------------------

        private cPanelLayout getCurrentPanel ()
        {
            int i;

            // Topmost visible panel is the last child

            for (i=root_layout.getChildCount()-1; i >= 0; i--)
	        {
                // Returns the last visible child, or null when every panel is hidden.
                View view = root_layout.getChildAt(i);
                if (view.getVisibility() == View.VISIBLE) return (cPanelLayout) root_layout.getChildAt(i);
	        }
            return null;
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                       A D D   F I E L D   T O   P A N E L
	    //
	    //-----------------------------------------------------------------------------

        private View addField(String sPanelName, String sFieldName, String sType)
        {
            // An empty name or an unknown panel gives null and adds nothing.
            if (sFieldName.isEmpty()) return null;

            cPanelLayout panel = getPanel(sPanelName);
            if (panel==null) return null;

            // A field with the same name is removed first, so tags stay unique within the panel.
            deleteField (sPanelName, sFieldName);
            View view;

            // The type string picks the view class; unknown types get a plain View.
            switch (sType)
	        {
	            case "BUTTON":
	                view = new Button(keep_this);
	                break;

	             case "FLD":
	                 view = new cFLD(keep_this);
	                 break;

                case "PRB":
                    view = new cPRB(keep_this);
                    break;

                case "IMG":
                    view = new cIMG(keep_this);
                    break;

	            case "WEBVIEW":
                    view = new CustomWebView (keep_this);
	                break;

                default:
                    view = new View(keep_this);
                    break;
            }

            panel.addView(view);
            // The tag is set after adding the view, and it is what every lookup and handler uses
            // as the field ID.
            view.setTag(sFieldName);
            return view;
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                          D E L E T E   F I E L D
	    //
	    //-----------------------------------------------------------------------------

        private void deleteField (String sPanelName, String sFieldName)
        {
            cPanelLayout panel = getPanel(sPanelName);
            if (panel==null) return;

            View field = getField (sPanelName, sFieldName);
	        if (field==null) return;

            // Unknown panels and fields are ignored.
            panel.removeView(field);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                          G E T   F I E L D
	    //
	    //-----------------------------------------------------------------------------

        private View getField(String sPanelName, String sFieldName)
        {
            cPanelLayout panel = getPanel(sPanelName);
            if (panel==null) return null;

            // Null when the panel or the field does not exist.
            return FindTag (panel, sFieldName);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                       P A N E L   V A R I A B L E   S T O R A G E
	    //
	    //-----------------------------------------------------------------------------
    
        private void setType (String sPanelName, String sType)
        {
            cPanelLayout panel = getPanel(sPanelName);
            if (panel==null) return;

            // Unknown panels are ignored.
            panel.setType(sType);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                               G E T    T Y P E
	    //
	    //-----------------------------------------------------------------------------

        private String getType (String sPanelName)
        {
            cPanelLayout panel = getPanel(sPanelName);
            if (panel==null) return null;

            // Null for an unknown panel.
            return panel.getType();
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                       S E T   C U R R E N T   F I E L D
	    //
	    //-----------------------------------------------------------------------------

        private void setCurrentField (String sPanelName, String sFieldName)
        {
            cPanelLayout panel = getPanel(sPanelName);
            if (panel==null) return;
            // Unknown panels are ignored.
            panel.setCurrentField(sFieldName);
        }

	    //-----------------------------------------------------------------------------
	    //
	    //                      G E T   C U R R E N T   F I E L D
	    //
	    //-----------------------------------------------------------------------------

        private String getCurrentField (String sPanelName)
        {
            cPanelLayout panel = getPanel(sPanelName);
            if (panel==null) return null;
            // Null for an unknown panel.
            return panel.getCurrentField();
        }

	//------------------------------------------------------------------------------------
    //
    //                                c P A N E L    D A T A
    //
    //------------------------------------------------------------------------------------

    Context keep_this;
    /**
     * Set once in the constructor; the frame that holds every panel.
     */
    FrameLayout root_layout;
}

	//------------------------------------------------------------------------------------
    //
    //                             c P A N E L   L A Y O U T
    //
    //------------------------------------------------------------------------------------

    private class cPanelLayout extends RelativeLayout
    {
        /**
         * A RelativeLayout, so fields are placed by margins from setLocation or their layout
         * params.
         */
        private cPanelLayout (Context context)
        {
            super (context);
        }
    
        private void setType (String sType)
        {
            this.sType = sType;
        }
    
        private String getType ()
        {
            return sType;
        }
    
        private void setCurrentField (String sField)
        {
            this.sCurrentField = sField;
        }

        private String getCurrentField ()
        {
            return sCurrentField;
        }

        /**
         * The type and current field start as ""; Add_Panel sets both right after creation.
         */
        String sType = "";
        String sCurrentField = "";
    }

	//------------------------------------------------------------------------------------
	//
	//                                     S T R U C T   F O N T
	//
	//------------------------------------------------------------------------------------

    private class struct_font
    {
        /**
         * Grid metrics in pixels: edge gap, column and row units, left and top padding, field
         * height and font size.
         */
        String sName;
        Typeface typeface;
        float fScaleX;
        int iEdge;
        int iScaleUnitX;
        int iScaleUnitY;
        int iPadX;
        int iPadY;
        int iFieldHeight;
        int iFontHeight;
	}

	//------------------------------------------------------------------------------------
	//
	//                       C U S T O M   W A T C H E R
	//
	//------------------------------------------------------------------------------------

    private class CustomWatcher implements TextWatcher
    {
        /**
         * Each watcher is bound to one field and tracks its text from before the change.
         */
        private cFLD fld;
        private String sBefore;
        /**
         * Set before the watcher's own replace call, so the change event that call triggers is
         * ignored once.
         */
        private boolean bBlock = false;

        public CustomWatcher (cFLD mfld)
        {
            fld = mfld;
        }

        @Override
        public void beforeTextChanged (CharSequence s, int i, int i1, int i2)
	    {
            // The field text is saved before every change, so any rule below can restore it.
            sBefore = fld.getText().toString();
        }

        @Override
        public void onTextChanged (CharSequence s, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged (Editable editable)
	    {
            // A blocked pass clears the flag, so only that one event is skipped.
            if (bBlock || fld.isWatcherBlocked())
	        {
                if (miTraceLevel >= 9) Trace ("<<WATCHER>> Blocked!. before='" + sBefore + "' after='" + editable.toString() + "' fld=" + fld.getTag().toString());
                bBlock = false;
                return;
	        }

            if (miTraceLevel >= 9) Trace ("<<WATCHER>> Fired! before='" + sBefore + "' after='" + editable.toString() + "' fld=" + fld.getTag().toString() + " panel=" + msCurrentPanel);

            String sAfter = editable.toString();
            boolean bLimit = false;

            // A one-character scan prefix typed anywhere in the field opens the scan buffer, and
            // the field keeps its old text.
            if (Configuration.ScanPrefix().length() == 1 && sAfter.contains(Configuration.ScanPrefix()))
	        {
                Popup_Scan_Buffer();
                bBlock = true;
                editable.replace(0, editable.length(), sBefore);
                return;
	        }

            // Button captions cannot be edited; every change is undone.
            if (fld.getType().equals("BUTTON"))
	        {
                bBlock = true;
                editable.replace(0, editable.length(), sBefore);
                return;
	        }

            // Growth past the limit from a field that was already full is undone. Example with
            // limit 16: 16 characters plus one typed gives 17, so the 16 are restored.
            if (sAfter.length() > fld.getMaxLength() && sBefore.length() == fld.getMaxLength())
	        {
                bBlock = true;
                editable.replace(0, editable.length(), sBefore);
                return;
	        }

            // Otherwise the text is cut to the limit. Example: 10 characters plus a pasted 10
            // gives 20, cut to 16. The replace fires the watcher again, but the new length is
            // within the limit.
            if (sAfter.length() > fld.getMaxLength())
	        {
                sAfter = sAfter.substring (0, fld.getMaxLength());
                bLimit = true;
	        }

	        if (bLimit) editable.replace (0, editable.length(), sAfter);
        }
    }

	//------------------------------------------------------------------------------------
	//
	//                        S S L   T O L E R E N T   W E B V I E W   C L I E N T
	//
	//------------------------------------------------------------------------------------

    private class SSLTolerentWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted (WebView view, final String url, final Bitmap favicon)
	    {
            super.onPageStarted(view, url, favicon);
            // A page start marks the app as waiting and raises LOCK to show the blocker.
            miState = STATE_WAITING_FOR_RESPONSE;

            Event_Handler(LOCK);
        }

        @Override
        public void onPageFinished(WebView view,  String url)
	    {
            super.onPageFinished(view, url);

            // When a page finishes, style and script are injected, keep-alive restarts, and the
            // blocker is removed.
            inject_CSS (url);
            inject_JScript (url);
            KeepAliveTimer (url);
            Event_Handler(UNLOCK);
            miState = STATE_WAITING_FOR_INPUT;
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	    {
            int cCode = event.getKeyCode();
            int uCode = event.getUnicodeChar(event.getMetaState());

            // A key the page did not handle, with Unicode value 126, opens the scan buffer; others
            // are only traced.
            if (uCode == 126) Popup_Scan_Buffer();
	        else
	        {
                if (miTraceLevel >= 4) Trace(" UNHANDLED KEY EVENT: (" + String.valueOf(cCode) + " " + String.valueOf(uCode) + ")");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	    {
            // Crypto 1 lets loads continue despite certificate errors; any other value shows the
            // reason and cancels the load.
            if (Configuration.Crypto() == 1)
	        {
	            // Configured to proceed despite certificate errors

                handler.proceed();
            }
            else
	        {
                String message;

                switch (error.getPrimaryError())
	            {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;

		            case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;

		            case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;

		            case SslError.SSL_UNTRUSTED:
		                message = "The certificate authority is not trusted.";
		                break;

                    default:
                        message = "SSL Certificate error.";
                        break;
	            }

                // The toast and the trace name the first error reported for the certificate.
                Toast.makeText(getApplicationContext(), "SSL Certificate Error: " + message, Toast.LENGTH_LONG).show();
                if (miTraceLevel >= 1) Trace("<<ERROR>> SSL CERTIFICATE ERROR: " + message);
                handler.cancel();
	        }

            // The state goes back to waiting for input whether the load continues or is cancelled.
            miState = STATE_WAITING_FOR_INPUT;
        }
    }

	//------------------------------------------------------------------------------------
    //
    //                    G L O B A L   H A N D L E R S
    //
    //------------------------------------------------------------------------------------

	//---------------------------------------------------------------------------------
	//
	//                             G L O B A L   C L I C K   H A N D L E R
	//
	//---------------------------------------------------------------------------------

    private final View.OnClickListener Global_Click_Handler = new View.OnClickListener ()
    {
        @Override
        public void onClick (final View view)
	    {
            // The bar button's tag is passed with the current panel and its stored field, because
            // the bar has no field of its own.
            Process_Input(view.getTag().toString(), msCurrentPanel, Panel_List.getCurrentField (msCurrentPanel));
        }
    };

	//---------------------------------------------------------------------------------
	//
	//                            G L O B A L   T O U C H   H A N D L E R
	//
	//---------------------------------------------------------------------------------

    private final View.OnTouchListener Global_Touch_Handler = new View.OnTouchListener ()
    {
        @Override
        public boolean onTouch(final View view, final MotionEvent event)
	    {
            // Input is sent on touch-up, with the field's own tag as both the ID and the field.
            if (MotionEvent.ACTION_UP == event.getAction())
	        {
                Process_Input(view.getTag().toString(), msCurrentPanel, view.getTag().toString());
	        }

            // Button touches are consumed, so buttons never show a caret or open the keyboard;
            // other fields keep their normal touch handling.
            if (((cFLD)view).getType().equals("BUTTON")) return true;
            else return false;
        }
    };

	//---------------------------------------------------------------------------------
	//
	//                            G L O B A L   K E Y   H A N D L E R
	//
	//---------------------------------------------------------------------------------

    private final View.OnKeyListener Global_KeyPress_Handler = new View.OnKeyListener ()
    {
        @Override
        public boolean onKey (final View view, final int keyCode, final KeyEvent keyEvent)
	    {
            if (miTraceLevel >= 8) Trace ("<<KEY PRESS>>  KEYCODE:" + String.valueOf(keyCode));

            // The field's tag travels with every key ID, so Enter on Exit knows whether Yes or No
            // was selected.
            String ID = view.getTag().toString();

            // Each key is acted on at key-up, but both down and up are consumed so the field does
            // not see them.
            if (keyCode == KeyEvent.KEYCODE_ENTER)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$F0", msCurrentPanel, ID);
                return true;
	        }

            // Key codes 131 to 142 are F1 to F12. With Shift, code minus 118 gives 13 to 24, so
            // shifted F3 (133) becomes "$F15".
            if (keyCode > 130 && keyCode < 143)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
		        {
                    if (keyEvent.isShiftPressed()) Process_Input("$F" + String.valueOf(keyCode-118), msCurrentPanel, ID);
		    	    else Process_Input("$F" + String.valueOf(keyCode-130), msCurrentPanel, ID);
		        }
                return true;
	        }

            // Codes 326 to 336 map to 13 to 23 by subtracting 313; for example, 330 becomes
            // "$F17".
            if (keyCode > 325 && keyCode < 337)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
		        {
                    Process_Input("$F" + String.valueOf(keyCode-313), msCurrentPanel, ID);
		        }
                return true;
	        }

            // Back and escape become "$BACK" and "$ESC", which close popups or, on the web panel,
            // open the exit confirmation.
            if (keyCode == KeyEvent.KEYCODE_BACK)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$BACK", msCurrentPanel, ID);
                return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_ESCAPE)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$ESC", msCurrentPanel, ID);
                return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_TAB)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$TAB", msCurrentPanel, ID);
		        return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$DOWN", msCurrentPanel, ID);
		        return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$UP", msCurrentPanel, ID);
                return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
	        {
                cFLD fld = (cFLD)view;
                // Inside an entry, Left moves the caret while it is not at the start; at position
                // 0 it becomes "$LEFT" navigation.
                if (fld.getSelectionStart() > 0 && fld.getType().equals("ENTRY")) return false;
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$LEFT", msCurrentPanel, ID);
		        return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
	        {
                cFLD fld = (cFLD)view;
                // Inside an entry, Right moves the caret until the end; at the end it becomes
                // "$RIGHT" navigation.
                if (fld.getSelectionStart() < fld.getText().length() && fld.getType().equals("ENTRY")) return false;
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$RIGHT", msCurrentPanel, ID);
		        return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_DEL)
	        {
                cFLD fld = (cFLD)view;
                // Delete is consumed for everything except entries, so button captions and the
                // park field keep their text.
                return !fld.getType().equals("ENTRY");
            }

            // All other keys go to the field for normal typing.
            return false;
        }
    };

	//---------------------------------------------------------------------------------
	//
	//                            K E Y B O A R D   T O G G L E   H A N D L E R
	//
	//---------------------------------------------------------------------------------

    private final View.OnTouchListener Keyboard_Toggle_Handler = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch (final View view, final MotionEvent event)
	    {
            // The keyboard is toggled on touch-up only.
            if (MotionEvent.ACTION_UP == event.getAction())
	       {
                Keyboard_Toggle();
	        }

            // Every touch is consumed, so fixed fields and panel backgrounds pass nothing on.
            return true;
        }
    };

	//---------------------------------------------------------------------------------
	//
    //                     B A C K   B U T T O N   H A N D L E R
	//
	//---------------------------------------------------------------------------------

    private final View.OnKeyListener Back_Key_Handler = new View.OnKeyListener ()
    {
        @Override
        public boolean onKey (final View view, final int keyCode, final KeyEvent keyEvent)
	    {
            String ID = view.getTag().toString();

            // Only back and escape are intercepted in the editor; Enter and the other keys keep
            // their editing behaviour.
            if (keyCode == KeyEvent.KEYCODE_BACK)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$BACK", msCurrentPanel, ID);
                return true;
	        }

            if (keyCode == KeyEvent.KEYCODE_ESCAPE)
	        {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) Process_Input("$ESC", msCurrentPanel, ID);
                return true;
	        }
            // Every other key goes to the editor.
            return false;
        }
    };

	//------------------------------------------------------------------------------------
	//
	//                          H A N D L E R   T O U C H   C A M E R A
	//
	//------------------------------------------------------------------------------------

    private final View.OnTouchListener Handler_Touch_Camera = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch (final View view, final MotionEvent event)
	    {
            // A finger down veils the preview and pauses acceptance.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
	        {
	            Event_Handler(SCAN_PRESSED, "+");
	        }

            // Lifting the finger clears the veil, and the next centred barcode is accepted.
            if (MotionEvent.ACTION_UP == event.getAction())
	        {
                Event_Handler(SCAN_PRESSED, "");
	        }

            // The overlay consumes every touch, so the preview below gets none.
            return true;
        }
    };

	//------------------------------------------------------------------------------------
	//
	//                     T O U C H   C O N T E N T S   H A N D L E R
	//
	//------------------------------------------------------------------------------------

    private final View.OnTouchListener Touch_Contents_Handler = new View.OnTouchListener ()
    {
        @Override
        public boolean onTouch (View view, MotionEvent event)
	    {
            // The parent may not intercept, so dragging scrolls the text itself and not the main
            // view.
            view.getParent().requestDisallowInterceptTouchEvent (true);
            int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
            // Ordinary touches go to the field's own handling.
            if (actionMasked != MotionEvent.ACTION_SCROLL) return false;

            // Mouse-wheel scroll events let the parent intercept again and are consumed.
            view.getParent().requestDisallowInterceptTouchEvent (false);
            return true;
        }
    };

	//------------------------------------------------------------------------------------
	//
	//                    L O N G   C L I C K   B U T T O N   H A N D L E R
	//
	//------------------------------------------------------------------------------------

    private final View.OnLongClickListener LongClick_Button_Handler = new View.OnLongClickListener ()
    {
        @Override
        public boolean onLongClick (final View view)
	    {
            // A "+" is added to the tag, so a long press on SCAN or EXIT sends "#SCAN+" or
            // "#EXIT+".
            Process_Input(view.getTag().toString() + "+", msCurrentPanel, view.getTag().toString());
            // Returning false leaves the long press marked as not consumed.
            return false;
        }
    };

	//------------------------------------------------------------------------------------
	//
    //                  H A N D L E R   D O U B L E   T O U C H   K E Y B O A R D   T O G G L E
	//
	//------------------------------------------------------------------------------------

    private final View.OnTouchListener Handler_Double_Touch_Keyboard_Toggle = new View.OnTouchListener ()
    {
        @Override
        public boolean onTouch (View view, MotionEvent motionEvent)
	    {
            // The pointer count covers every finger on the screen during this event.
            final int touchCount = motionEvent.getPointerCount();

            // The first multi-finger event toggles the keyboard and is consumed; later events in
            // the same gesture do not toggle it again.
            if (touchCount > 1 && !mbDoubleTouch)
	        {
                Keyboard_Toggle();
                mbDoubleTouch = true;
                return true;
	        }
            // The gesture ends on ACTION_UP, which allows the next two-finger touch to toggle
            // again; single touches reach the page.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) mbDoubleTouch = false;
            return false;
        }
    };

	//------------------------------------------------------------------------------------
	//
	//                   C U S T O M   W E B V I E W   O V E R R I D E
	//
	//------------------------------------------------------------------------------------

    public class CustomWebView extends NestedWebView
    {
        public CustomWebView(Context context)
	    {
            super(context);
        }

        public CustomWebView(Context context, AttributeSet attrs)
	    {
            super(context, attrs);
        }

        public CustomWebView(Context context, AttributeSet attrs, int defStyle)
	    {
            super(context, attrs, defStyle);
        }

        //Override Auto Scroll Feature

        @Override
        public boolean requestRectangleOnScreen(Rect rect, boolean immediate)
	    {
            // Returning false refuses the WebView's requests to bring a rectangle on screen, so
            // focusing a page element does not scroll the surrounding views.
            return false;
        }
    };
}
