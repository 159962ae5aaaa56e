/*
 * Drives a three-page scanner screen: a ViewPager holds three inflated layouts, and the bottom tab
 * row and page selection keep their icons in step. Camera work starts in onResume, which registers
 * the surface callback, starts the frame-processing thread and builds one CameraController from
 * that processor, the scan rectangle mapper and the surface holder. surfaceCreated then asks for
 * camera permission and opens the camera. The zoom buttons, zoom seek bar and torch button all act
 * through that controller, and a picked gallery image goes to PhotoDecoder. A rating prompt can
 * appear after creation or through an EventBus RateAppEvent, with its counters and flags kept in
 * Preferences.
 */
package qrcode.codereader.qrscan.qrreader.codescanner.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import qrcode.codereader.qrscan.qrreader.codescanner.R;

import unnamed.Logger;
import unnamed.TabTracker;
import unnamed.CameraController;
import unnamed.SettingsPanel;
import unnamed.HistoryList;
import unnamed.PrefKeys;
import unnamed.RateScheduler;
import unnamed.ScanDatabase;
import unnamed.AppIntents;
import unnamed.RateAppEvent;
import unnamed.ConnectivityChecker;
import unnamed.PhotoDecoder;
import unnamed.Preferences;
import unnamed.ToastUtil;
import unnamed.ScanRectMapper;
import unnamed.ScanFrameProcessor;
import unnamed.ResultActions;
import unnamed.NotifyRotator;
import unnamed.ZoomTouchHandler;

/**
 * Scan page screen, as a Activity type.
 * responsible for responding to button operations to realize the scanning operation;
 * realizes the scanning of picked pictures for decoding operation.
 *
 */
public class MainPageActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Fetched from the system vibrator service in setupMainPage, so it is null until onCreate has
     * run.
     */
    public Vibrator vibrator;
    /**
     * Set once the camera is opened from checkCameraPermission or after a permission grant.
     * onResume reopens the camera only when it is true, and onStop leaves it true so the next
     * resume reopens.
     */
    private boolean cameraOpened = false;
    /**
     * While true, onResume does not reopen the camera even when the scan tab is the tracked tab.
     */
    public boolean scanSuppressed = false;
    /**
     * SurfaceHolder object, used to set the camera preview
     */
    public SurfaceHolder surfaceHolder;
    /**
     * History information recording and management tools
     */
    public HistoryList historyManager = null;
    /**
     * Task processing class, used to deal with the background tasks of the decoding
     */
    ScanFrameProcessor backgroundTask = null;
    /**
     * surfaceview and the list of embedded layout placed in the viewpager
     */
    public List<View> pageViews = new ArrayList<>();
    /**
     * Tracks which tab of the viewpager is shown
     */
    public TabTracker tabTracker = null;
    /**
     * Parameters handed to the camera controller
     */
    public ScanRectMapper scanRectMapper = new ScanRectMapper();
    /**
     * rate dialog
     */
    private AlertDialog rateDialog;
    /**
     * Star count picked in the rate dialog, reset to 0 each time the dialog is shown. Only 5 leads
     * to AppIntents.rateApp; 1 to 4 store RATED after a short wait.
     */
    private int rating;
    /**
     * Created by the first showProgressDialog call and reused afterwards; later calls only change
     * its message.
     */
    protected ProgressDialog progressDialog;
    /**
     * Created on the first onResume, started on every resume, and stopped in both onPause and
     * onStop.
     */
    private NotifyRotator notifyRotator;
    /**
     * Controller of the settings page
     */
    public SettingsPanel settingsPanel = null;
    /**
     * Built during construction, before onCreate, with this activity passed in.
     */
    public ResultActions resultActions = new ResultActions(this);
    /**
     * A ViewPager that can be flipped left and right
     */
    public ViewPager viewPager;

    /**
     * Created on the first onResume and kept for later resumes.
     */
    public ScanDatabase scanHelper = null;
    /**
     * Bottom Navigation Icon
     */
    private ImageView settingsTabIcon;
    private ImageView historyTabIcon;
    private ImageView scanTabIcon;
    /**
     * Use the CameraManager to manage the camera and set the relevant parameters for the camera
     */
    public CameraController scanController = null;

    /**
     * Returns whole days since the stored first-run time by dividing elapsed milliseconds by
     * 86,400,000. A missing key reads as 0, so the elapsed time is then the full current epoch
     * time. A stored time in the future gives a negative gap; it is replaced by now and counted as
     * 0 days.
     */
    private long getDaysSinceFirstRun() {
        long firstRuntime = Preferences.get(PrefKeys.FIRST_RUN_TIME, 0L);
        long elapsedTime = System.currentTimeMillis() - firstRuntime;
        
        if (elapsedTime < 0) {
            Preferences.put(PrefKeys.FIRST_RUN_TIME, System.currentTimeMillis());
            elapsedTime = 0;
        }
        
        // Integer division truncates: 259,200,000 ms, exactly three days, gives 3, while one
        // millisecond less gives 2. This is the threshold maybeShowRateDialog tests.
        return elapsedTime / (1000L * 60 * 60 * 24);
    }

    /**
     * Built once. onResume calls this before reading trackedTab. onClick uses the tracker without
     * a null check, while onPageSelected returns early when it is still null.
     */
    private void initTabTracker() {
        if (tabTracker == null) {
            tabTracker = new TabTracker(this);
        }
    }

    private void initHistoryManager() {
        if (historyManager == null) {
            historyManager = new HistoryList(this);
        }
    }

    /**
     * Schedules the prompt only when all of these hold: not yet rated, prompt count 0 to 2, the
     * device is online, at least three whole days since first run, and RateScheduler reports the
     * schedule due for an interval of 15 times the count. After one cancel the interval passed is
     * 15; after two it is 30. The boolean result is not used by onCreate.
     */
    private boolean maybeShowRateDialog() {
        int rateNum = Preferences.get(PrefKeys.RATE_PROMPT_COUNT, 0);
        boolean rated = Preferences.get(PrefKeys.RATED, false);
        if (!rated && rateNum <= 2 && ConnectivityChecker.isOnline()
                && getDaysSinceFirstRun() >= 3
                && RateScheduler.isDue(PrefKeys.RATE_SCHEDULE, rateNum * 15)) {
            // Handler() with no argument binds to the calling thread's looper, here the main
            // thread from onCreate. makeReminder is true, so a cancel in this dialog raises the
            // prompt count.
            new Handler().postDelayed(()->showRateDialog(true), 500);
            return true;
        }
        return false;
    }

    /**
     * Order matters: bindTabViews must find viewPager before setupViewPager sets its adapter.
     * setupViewPager fills pageViews, which the photo, capture-button and seek-bar setups then
     * read at index 0.
     */
    private void setupMainPage() {
        bindTabViews();
        setupViewPager();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        setupPhotoButton();
        setupCaptureButtons();
        setupZoomSeekBar();
    }

    /**
     * Each zoom button asks the controller to step, and moves the seek bar only when the
     * controller reports that the zoom changed. The listeners use scanController, which is first
     * created in onResume.
     */
    private void setupCaptureButtons() {
        View page1 = pageViews.get(0);
        Button btnsmall = page1.findViewById(R.id.btnsmall);
        if (btnsmall != null) {
            btnsmall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanController.zoomOut()) {
                        syncZoomSeekBar();
                    }
                }
            });
        }
        Button btnlarge = page1.findViewById(R.id.btnlarge);
        if (btnlarge != null) {
            btnlarge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanController.zoomIn()) {
                        syncZoomSeekBar();
                    }
                }
            });
        }
        // The light button goes to this activity's onClick, which handles R.id.btnlight by calling
        // toggleFlashlight.
        page1.findViewById(R.id.btnlight).setOnClickListener(this);
    }

    /**
     * Every progress change is passed straight to setZoom, whether it comes from the user or from
     * setProgress in syncZoomSeekBar or resetZoomSeekBar. syncZoomSeekBar calls setProgress only
     * when the value differs, so an unchanged value causes no repeat call.
     */
    private void setupZoomSeekBar() {
        View page1 = pageViews.get(0);
        SeekBar seekBar = page1.findViewById(R.id.seekline);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    scanController.setZoom(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    //local file recognition
    private void setupPhotoButton() {
        View page1 = pageViews.get(0);
        Button button = page1.findViewById(R.id.btnscan_photo);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 514 is matched in onActivityResult. That method hands the
                    // returned Intent and content resolver to PhotoDecoder only when the result is
                    // RESULT_OK.
                    MainPageActivity.this.startActivityForResult(intent, 514);
                }
            });
        }
    }

    /**
     * Runs on every onResume, before initScanController, because the controller copies
     * surfaceHolder only when it is first built.
     */
    private void setupSurfaceHolder() {
        View v = pageViews.get(0);
        SurfaceView surfaceView = v.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();  // 接受表面的holder，监听表面的创建，销毁，改变
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 这行代码现在已经是deprecated，不再需要设置该属性
    }

    /**
     * The processor and its thread are created only once, so later resumes keep the existing one.
     * This must run before initScanController, which copies backgroundTask into the controller's
     * frameProcessor.
     */
    private void startBackgroundTask() {
        if (backgroundTask == null) {
            backgroundTask = new ScanFrameProcessor(this);
            new Thread(backgroundTask).start();
        }
    }

    /**
     * cameraOpened marks that the camera has been opened through this path or after a grant. Once
     * it is set, later surface creations return here and leave reopening to onResume. Below
     * Android M, the permission is granted at install time, so the camera opens directly. Request
     * code 1001 is matched in onRequestPermissionsResult. The touch handler is attached even while
     * the permission request is pending.
     */
    private void checkCameraPermission() {
        if(cameraOpened) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int has = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (has != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1001);
            } else {
                scanController.openCamera();
                cameraOpened = true;
            }
        } else {
            scanController.openCamera();
            cameraOpened = true;
        }

        // A new ZoomTouchHandler is built and its listener installed on each call that passes the
        // cameraOpened check.
        ZoomTouchHandler zoomTouchHandler = new ZoomTouchHandler(this);
        zoomTouchHandler.initTouchListener();
    }

    /**
     * Builds the controller once from the current frame processor, scan rectangle mapper and
     * surface holder. These are copied only at that moment, so startBackgroundTask and
     * setupSurfaceHolder must have run first, as onResume orders them.
     */
    private void initScanController() {
        if (scanController == null) {
            scanController = new CameraController();
            scanController.frameProcessor = backgroundTask;
            scanController.scanRectMapper = scanRectMapper;
            scanController.surfaceHolder = surfaceHolder;
        }
    }

    /**
     * Sets all three tab icons to their unselected images. The caller then marks one tab:
     * onPageSelected does it directly, and onClick does it through the page change that
     * setCurrentItem causes.
     */
    private void resetTabIcons() {
        scanTabIcon.setImageResource(R.drawable.ic_tab_scan_unselected);
        historyTabIcon.setImageResource(R.drawable.ic_tab_history_unselected);
        settingsTabIcon.setImageResource(R.drawable.ic_tab_settings_unselected);
    }



    private void bindTabViews() {  // 绑定当前page所对应的tabView对象
        // viewPager must be found here before setupViewPager calls setAdapter on it. All three
        // tabs share this activity as click listener, and onClick tells them apart by id.
        viewPager = findViewById(R.id.view_pager);

        LinearLayout tab1 = findViewById(R.id.tab_0);
        tab1.setOnClickListener(this);

        LinearLayout tab2 = findViewById(R.id.tab_1);
        tab2.setOnClickListener(this);

        LinearLayout tab3 = findViewById(R.id.tab_2);
        tab3.setOnClickListener(this);

        scanTabIcon = findViewById(R.id.img_0);
        historyTabIcon = findViewById(R.id.img_1);
        settingsTabIcon = findViewById(R.id.img_2);
    }

    /**
     * List order fixes page positions: the scan page is at 0, the history tab's page at 1, and the
     * page handed to SettingsPanel at 2. Other methods read index 0 for capture views, and
     * onResume reads index 2. This is called only from setupViewPager during onCreate, so the list
     * holds exactly three views.
     */
    private void inflatePageViews() {
        View page1 = getLayoutInflater().inflate(R.layout.activity_capture, null);
        View page2 = getLayoutInflater().inflate(R.layout.activity_his, null);
        View page3 = getLayoutInflater().inflate(R.layout.activity_tool, null);

        pageViews.add(page1);  // 将对应的布局文件填充为View对象
        pageViews.add(page2);
        pageViews.add(page3);
    }

    /**
     * 初始化ViewPager
     */
    private void setupViewPager() {
        inflatePageViews();

        // The pages are prebuilt views. instantiateItem attaches the stored view and returns it as
        // its own key, which isViewFromObject checks by identity. destroyItem only detaches the
        // view and keeps it, so a page's state survives paging away.
        PagerAdapter pagerAdapter = new PagerAdapter() {  // 充当“容器”作用
            public int getCount() {
                return pageViews.size();  // 长度为3，对应3个page
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                View v = pageViews.get(position);  // 0,1,2  index
                container.addView(v);  // added by HOST container
                return v;
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));  // remove by container
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Icons are cleared before the null check, so if no tracker exists yet, all three
                // stay unselected.
                resetTabIcons();
                if (null == tabTracker) return;
                switch (position) {
                    case 0:
                        tabTracker.trackScan();
                        scanTabIcon.setImageResource(R.drawable.ic_tab_scan_selected);
                        break;
                    case 1:
                        tabTracker.trackHistory();
                        historyTabIcon.setImageResource(R.drawable.ic_tab_history_selected);
                        break;
                    case 2:
                        tabTracker.trackSettings();
                        settingsTabIcon.setImageResource(R.drawable.ic_tab_settings_selected);
                        break;
                }
            }
        });
    }

    /**
     * Each star sets rating to its position, paints that many stars yellow and shows the rest
     * plain. For example, tapping the third star sets rating 3 with stars 1 to 3 yellow and 4 and
     * 5 plain. Any tap also makes the positive button clickable at full opacity, undoing the faded
     * state set in showRateDialog. The listeners read rateDialog at tap time; that field is
     * assigned only after this view is built.
     */
    private View createRateView() {
        View rateView = getLayoutInflater().inflate(R.layout.dialog_rate, null);
        ImageView starImage1 = rateView.findViewById(R.id.star_iv1);
        ImageView starImage2 = rateView.findViewById(R.id.star_iv2);
        ImageView starImage3 = rateView.findViewById(R.id.star_iv3);
        ImageView starImage4 = rateView.findViewById(R.id.star_iv4);
        ImageView starImage5 = rateView.findViewById(R.id.star_iv5);

        starImage1.setOnClickListener((v) -> {
            rating = 1;
            starImage1.setImageResource(R.mipmap.ic_star_yellow);
            starImage2.setImageResource(R.mipmap.ic_star);
            starImage3.setImageResource(R.mipmap.ic_star);
            starImage4.setImageResource(R.mipmap.ic_star);
            starImage5.setImageResource(R.mipmap.ic_star);

            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
        });
        starImage2.setOnClickListener((v) -> {
            rating = 2;
            starImage1.setImageResource(R.mipmap.ic_star_yellow);
            starImage2.setImageResource(R.mipmap.ic_star_yellow);
            starImage3.setImageResource(R.mipmap.ic_star);
            starImage4.setImageResource(R.mipmap.ic_star);
            starImage5.setImageResource(R.mipmap.ic_star);

            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
        });
        starImage3.setOnClickListener((v) -> {
            rating = 3;
            starImage1.setImageResource(R.mipmap.ic_star_yellow);
            starImage2.setImageResource(R.mipmap.ic_star_yellow);
            starImage3.setImageResource(R.mipmap.ic_star_yellow);
            starImage4.setImageResource(R.mipmap.ic_star);
            starImage5.setImageResource(R.mipmap.ic_star);

            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
        });
        starImage4.setOnClickListener((v) -> {
            rating = 4;
            starImage1.setImageResource(R.mipmap.ic_star_yellow);
            starImage2.setImageResource(R.mipmap.ic_star_yellow);
            starImage3.setImageResource(R.mipmap.ic_star_yellow);
            starImage4.setImageResource(R.mipmap.ic_star_yellow);
            starImage5.setImageResource(R.mipmap.ic_star);

            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
        });
        starImage5.setOnClickListener((v) -> {
            rating = 5;
            starImage1.setImageResource(R.mipmap.ic_star_yellow);
            starImage2.setImageResource(R.mipmap.ic_star_yellow);
            starImage3.setImageResource(R.mipmap.ic_star_yellow);
            starImage4.setImageResource(R.mipmap.ic_star_yellow);
            starImage5.setImageResource(R.mipmap.ic_star_yellow);

            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
        });

        return rateView;
    }

    /**
     * Execute scan linear animation
     */

    public void startScanLineAnimation() {
        // In RELATIVE_TO_SELF units the line keeps its horizontal position and moves vertically
        // from 5% of its own height above its start to 80% below it. Each pass takes 2000 ms and
        // restarts from the top.
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.05f,
                Animation.RELATIVE_TO_SELF, 0.8f);

        ta.setDuration(2000);
        ta.setRepeatCount(Animation.INFINITE);  // 一直滚动
        ta.setRepeatMode(Animation.RESTART); // 循环重启
        View capturePage = pageViews.get(0); // 第一个scan界面
        ImageView scan_line = capturePage.findViewById(R.id.scan_line_iv);
        if (scan_line != null) {
            scan_line.startAnimation(ta);
        }
    }

    /**
     * reset the status of zoom seekbar
     */
    public void resetZoomSeekBar() {
        // If the bar was not already at 0, setProgress fires onProgressChanged, which passes zoom
        // 0 to the controller.
        SeekBar seekBar = findViewById(R.id.seekline);
        seekBar.setProgress(0);
    }

    /**
     * resets the light button and the zoom seekbar, called when the activity stops
     */
    public void resetScanState() {
        // Only the button image is set to off; CameraController.isTorchOn is left unchanged.
        updateLightButton(false);
        resetZoomSeekBar(); // reinit the range of zoom seekbar
    }

    /**
     * Dismisses the progress dialog if it is showing
     */
    public void dismissProgressDialog() {
        // Any exception from the check or from dismiss is caught and printed, so callers such as
        // the delayed rate callback carry on.
        try {
            if (null != progressDialog && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * clears the previewing flag of the camera controller
     */
    public void resumeScanning() {
        // Only this flag on the controller is cleared; no camera call is made here.
        scanController.previewing = false;
    }

    /**
     * The progress bar of zoom follows the zoom state of the camera controller.
     */
    public void syncZoomSeekBar() {
        // zoomPercent is a double truncated toward zero, so 37.9 shows as 37. The bar moves only
        // when the values differ, and that setProgress feeds the value back through
        // onProgressChanged to setZoom.
        if (null != scanController) {
            double zoomPercent = scanController.zoomPercent;
            SeekBar seekBar = findViewById(R.id.seekline);
            if (seekBar.getProgress() != (int) zoomPercent) {
                seekBar.setProgress((int) zoomPercent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 514 && resultCode == RESULT_OK) {
            PhotoDecoder task = new PhotoDecoder(this);
            task.decode(data, getContentResolver());
        }
    }

    @Override
    public void onClick(View v) {
        // The current page is read first, so tapping the tab already shown does nothing, not even
        // tracking. A page change through setCurrentItem also fires onPageSelected, which marks
        // the new tab's icon.
        int current = viewPager.getCurrentItem();
        switch (v.getId()) {
            case R.id.tab_0:
                if (current != 0) {
                    resetTabIcons();
                    viewPager.setCurrentItem(0);
                    tabTracker.trackScan();
                }
                break;
            case R.id.tab_1:
                if (current != 1) {
                    resetTabIcons();
                    viewPager.setCurrentItem(1);
                    tabTracker.trackHistory();
                }
                break;
            case R.id.tab_2:
                if (current != 2) {
                    resetTabIcons();
                    viewPager.setCurrentItem(2);
                    tabTracker.trackSettings();
                }
                break;
            case R.id.btnlight:
                toggleFlashlight(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);
        // setupMainPage needs the content view set first, because it looks up the pager and tabs
        // in it. The rate check runs once per creation. Registering with the default EventBus lets
        // RateAppEvent reach onEvent until onDestroy unregisters.
        setupMainPage();
        maybeShowRateDialog();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. A yes answer opens the star dialog with makeReminder false, so
     * a cancel there does not raise the prompt count. A no answer offers a feedback email. The
     * flag is stored as soon as the question is shown, whatever the answer, under a literal key
     * rather than a PrefKeys constant.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RateAppEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainPageActivity.this);
        builder.setMessage(R.string.do_you_like_this_app);
        builder.setPositiveButton(R.string.a_yes, (dialog, which) -> {
            showRateDialog(false);
        });
        builder.setNegativeButton(R.string.a_no, (dialog1, which) -> {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(MainPageActivity.this);
            builder2.setMessage(R.string.tell_us_bad_places);
            builder2.setPositiveButton(R.string.feedback, (dialog2, which12) -> {
                AppIntents.sendFeedbackEmail(MainPageActivity.this);
            });
            builder2.setNegativeButton(R.string.a_no, null);
            builder2.show();
        });
        builder.show();
        Preferences.put("already_showed_if_like_app", true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondClickTime = System.currentTimeMillis();
            // A second press counts only within 2000 ms of the recorded one, and -1 means no press
            // has been recorded yet. Presses at t and t+1500 finish the activity; presses at t and
            // t+2500 show the toast again and restart the window. Returning true consumes the back
            // key, so the default handling does not run.
            if (secondClickTime - lastBackPressTime <= 2000 && lastBackPressTime != -1) {
                exitRequested = true;
                finish();
            } else {
                Toast.makeText(this, getResources().getText(R.string.exit_notify),
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the rotator stops here; the camera is released in onStop.
        notifyRotator.stop();
    }

    /**
     * An empty grantResults, as when the request is interrupted, counts as a denial. Denial ends
     * the whole process. If the controller does not exist yet, cameraOpened stays false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (scanController != null) {
                    scanController.openCamera();
                    cameraOpened = true;
                }
            } else {
                System.exit(0);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Each guarded builder below acts only on the first resume, while the surface callback
        // setup and the rotator start run every time. On the scan tab the camera is reopened only
        // when it was opened before and scanning is not suppressed. A first open comes instead
        // from surfaceCreated through checkCameraPermission. Once the controller exists, a later
        // permission grant can open the camera.
        super.onResume();
        startScanLineAnimation();

        if (scanHelper == null) {
            // capture page------->database
            scanHelper = new ScanDatabase(this);
        }

        if (settingsPanel == null) {
            // settings page
            View page3 = pageViews.get(2);
            settingsPanel = new SettingsPanel(this, page3);
        }

        setupSurfaceHolder();
        startBackgroundTask();
        initScanController();
        initHistoryManager();
        initTabTracker();

        // initTabTracker has just run, so the tracker exists here; position 0 is the scan page.
        if (tabTracker.trackedTab == 0) {
            if(cameraOpened && !scanSuppressed) {
                scanController.openCamera();
            }
        }
        if (notifyRotator == null) {
            notifyRotator = new NotifyRotator(this);
        }
        notifyRotator.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the camera, shows the torch icon as off and returns the zoom bar to 0. If any
        // step throws, for example on a null controller or rotator, the exception is logged and
        // the remaining steps are skipped.
        try {
            scanController.release();
            resetScanState();
            notifyRotator.stop();
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        checkCameraPermission();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Epoch milliseconds of the last back press that did not exit, or -1 before any press.
     */
    private long lastBackPressTime = -1;
    public volatile boolean exitRequested = false;  // this is not quit but finish

    /**
     * The dialog of rating
     */
    private void showRateDialog(boolean makeReminder) {
        rating = 0;
        View rateView = createRateView();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_us);
        builder.setMessage(R.string.rate_us_msg);
        builder.setView(rateView);
        builder.setPositiveButton(R.string.to_rate, (dialog, id) -> {
            if (rating != 5) {
                showProgressDialog(getString(R.string.please_wait));
                new Handler().postDelayed(() -> {
                    dismissProgressDialog();
                    Preferences.put(PrefKeys.RATED, true);
                    ToastUtil.showShortToast(getString(R.string.thank_feedback));
                }, 500);
            } else {
                AppIntents.rateApp(this, false);
                ToastUtil.showLongToast(getString(R.string.thanks_five_star));
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if (makeReminder) {
                int rateNum = Preferences.get(PrefKeys.RATE_PROMPT_COUNT, 0);
                Preferences.put(PrefKeys.RATE_PROMPT_COUNT, rateNum + 1);
            }
        });
        builder.setNeutralButton(R.string.advice, (dialog, which) -> {
            AppIntents.sendFeedbackEmail(this);
            Preferences.put(PrefKeys.RATED, true);
        });
        builder.setCancelable(false);
        // getButton returns the dialog's buttons only after show, so the positive button is dimmed
        // and disabled right after this call. The star listeners also read rateDialog, which is
        // assigned here.
        rateDialog = builder.show();
        rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
        rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.5f);
    }

    /**
     * Asks the controller for the opposite of the shared static isTorchOn. The flag and icon flip
     * only when setTorch reports success, so a failed switch leaves both unchanged.
     */
    private void toggleFlashlight(View button) {
        if (scanController.setTorch(!CameraController.isTorchOn)) {
            CameraController.isTorchOn = !CameraController.isTorchOn;
            updateLightButton(CameraController.isTorchOn);
        }
    }

    /**
     * Only the background image changes. The button is looked up by id on the activity, so nothing
     * happens when it is not found.
     */
    public void updateLightButton(boolean isTorchOn) {
        Button button = findViewById(R.id.btnlight);
        if (button != null) {
            button.setBackgroundResource(isTorchOn ? R.mipmap.ic_light_on : R.mipmap.ic_light_off);
        }
    }

    /**
     * The first call creates a non-cancelable dialog. Later calls reuse it, replace its message
     * and show it again.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            createProgressDialog(message, false);
        } else {
            progressDialog.setMessage(message);
        }

        progressDialog.show();
    }

    /**
     * With isCancelable false, neither the back key nor a touch outside closes the dialog; only
     * dismissProgressDialog does.
     */
    private void createProgressDialog(String message, boolean isCancelable) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        progressDialog.setCanceledOnTouchOutside(false);
    }
}
