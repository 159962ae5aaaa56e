/*
 * Links a settings view to stored preferences. Four switches for sound, vibrate, open-web and copy
 * are loaded from activity.scanHelper at construction, exposed through public booleans, and each
 * change is saved as a "true" or "false" string under its key. Other rows open a star-rating
 * dialog, a privacy page or a feedback email, and a label shows the version name. The constructor
 * binds the switches before loadSettings so that the programmatic setChecked calls there reach
 * listeners that ignore them, which keeps loading from writing values back.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Map;

import qrcode.codereader.qrscan.qrreader.codescanner.R;
import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

public class SettingsPanel {

   private Switch soundSwitch, vibrateSwitch, openWebSwitch, copySwitch;
   /**
    * Read by other code; each starts true and is then overwritten from storage by loadSettings.
    */
   public boolean soundEnabled, vibrateEnabled, openWebEnabled, copyEnabled;
   private AlertDialog rateDialog;
   /**
    * Zero means no star picked yet; reset each time the dialog opens.
    */
   private int rating;

   private MainPageActivity activity;
   private View rootView;

   public SettingsPanel(MainPageActivity activity, View rootView) {
      this.activity = activity;
      this.rootView = rootView;
      // These keys are the names written by persistSwitch and matched by loadSettings, so the
      // three places must agree.
      soundSwitch = bindSwitch(R.id.sw_sound, "sound");
      vibrateSwitch = bindSwitch(R.id.sw_vibrate, "vibrate");
      openWebSwitch = bindSwitch(R.id.sw_open, "openweb");
      copySwitch = bindSwitch(R.id.sw_copy, "copy");
      setupClickListeners();
      loadSettings();
   }


   private void showRateDialog() {
      rating = 0;
      View rateView = createRateView();
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.rate_us);
      builder.setMessage(R.string.rate_us_msg);
      builder.setView(rateView);

      // Ratings 1 to 4 show a wait spinner for 500 ms, then mark the app as rated and thank the
      // user; a rating of 5 opens the app-rating page instead.
      builder.setPositiveButton(R.string.to_rate, (dialog, which) -> {
         if (rating != 5) {
            activity.showProgressDialog(activity.getString(R.string.please_wait));
            new Handler().postDelayed(() -> {
               activity.dismissProgressDialog();
               Preferences.putBoolean(PrefKeys.RATED, true);
               ToastUtil.showLongToast(activity.getString(R.string.thank_feedback));
            }, 500);

         } else {
            AppIntents.rateApp(activity, false);
            ToastUtil.showLongToast(activity.getString(R.string.thanks_five_star));
         }
      });


      builder.setNegativeButton(R.string.cancel, null);

      // Star listeners reach the button through this field, so it must be set before a star can be
      // clicked; show() creates the buttons, which is why they are looked up only afterwards.
      rateDialog = builder.show();
      //默认不可点击“去评价”
      rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
      // Dimmed together with being unclickable; any star click restores both.
      rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.5f);

   }

   /**
    * Star n sets rating to n, paints stars 1 to n yellow and the rest plain, so star 3 gives three
    * yellow and two plain, and then enables the positive button.
    */
   private View createRateView() {

      View rateView = activity.getLayoutInflater().inflate(R.layout.dialog_rate, null);
      ImageView iv1, iv2, iv3, iv4, iv5;
      iv1 = rateView.findViewById(R.id.star_iv1);
      iv2 = rateView.findViewById(R.id.star_iv2);
      iv3 = rateView.findViewById(R.id.star_iv3);
      iv4 = rateView.findViewById(R.id.star_iv4);
      iv5 = rateView.findViewById(R.id.star_iv5);
      iv1.setOnClickListener(v -> {
         rating = 1;
         iv1.setImageResource(R.mipmap.ic_star_yellow);
         iv2.setImageResource(R.mipmap.ic_star);
         iv3.setImageResource(R.mipmap.ic_star);
         iv4.setImageResource(R.mipmap.ic_star);
         iv5.setImageResource(R.mipmap.ic_star);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
      });
      iv2.setOnClickListener(v -> {
         rating = 2;
         iv1.setImageResource(R.mipmap.ic_star_yellow);
         iv2.setImageResource(R.mipmap.ic_star_yellow);
         iv3.setImageResource(R.mipmap.ic_star);
         iv4.setImageResource(R.mipmap.ic_star);
         iv5.setImageResource(R.mipmap.ic_star);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
      });
      iv3.setOnClickListener(v -> {
         rating = 3;
         iv1.setImageResource(R.mipmap.ic_star_yellow);
         iv2.setImageResource(R.mipmap.ic_star_yellow);
         iv3.setImageResource(R.mipmap.ic_star_yellow);
         iv4.setImageResource(R.mipmap.ic_star);
         iv5.setImageResource(R.mipmap.ic_star);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);

      });
      iv4.setOnClickListener(v -> {
         rating = 4;
         iv1.setImageResource(R.mipmap.ic_star_yellow);
         iv2.setImageResource(R.mipmap.ic_star_yellow);
         iv3.setImageResource(R.mipmap.ic_star_yellow);
         iv4.setImageResource(R.mipmap.ic_star_yellow);
         iv5.setImageResource(R.mipmap.ic_star);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
      });
      iv5.setOnClickListener(v -> {
         rating = 5;
         iv1.setImageResource(R.mipmap.ic_star_yellow);
         iv2.setImageResource(R.mipmap.ic_star_yellow);
         iv3.setImageResource(R.mipmap.ic_star_yellow);
         iv4.setImageResource(R.mipmap.ic_star_yellow);
         iv5.setImageResource(R.mipmap.ic_star_yellow);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
         rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
      });
      return rateView;
   }

   private void setupClickListeners() {

      // Tapping a whole row flips its switch; toggleSwitch saves the change itself, because the
      // switch's own listener ignores changes not made by a press.
      rootView.findViewById(R.id.layout1).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            toggleSwitch(soundSwitch);
         }
      });

      rootView.findViewById(R.id.layout2).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            toggleSwitch(vibrateSwitch);
         }
      });
      rootView.findViewById(R.id.layout3).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            toggleSwitch(copySwitch);
         }
      });
      rootView.findViewById(R.id.layout4).setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            toggleSwitch(openWebSwitch);
         }
      });

      rootView.findViewById(R.id.privacy_policy_group)
              .setOnClickListener(i -> AppIntents.openUrl(activity, "http://htmlpreview.github.io/?https://github.com/example-developer/docs/blob/master/Privacy%20Policy.html"));

      rootView.findViewById(R.id.rate_group)
              .setOnClickListener(i -> showRateDialog());
      rootView.findViewById(R.id.feedback_group)
              .setOnClickListener(i -> {


                 AppIntents.sendFeedbackEmail(activity);

              });
      //版本号
      TextView version = rootView.findViewById(R.id.app_version_tv);
      // Set once, when the panel is built.
      version.setText(AppIntents.getVersionName());
   }

   /**
    * Reads the state from the view, not from a parameter, and saves it as the string "true" or
    * "false"; an id outside the four saves the value but updates no flag.
    */
   private void persistSwitch(int id, String name) {
      boolean on = ((Switch) rootView.findViewById(id)).isChecked();
      if (on) {
         activity.scanHelper.saveSetting(name, "true");
      } else {
         activity.scanHelper.saveSetting(name, "false");
      }
      switch (id) {
         case R.id.sw_sound:
            soundEnabled = on;
            break;
         case R.id.sw_vibrate:
            vibrateEnabled = on;
            break;
         case R.id.sw_open:
            openWebEnabled = on;
            break;
         case R.id.sw_copy:
            copyEnabled = on;
            break;
         default:
            break;
      }
   }

   private Switch bindSwitch(final int id, final String name) {
      Switch toggle = rootView.findViewById(id);
      toggle.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a direct press on the switch saves here; changes from setChecked in
            // loadSettings and toggleSwitch return early, and toggleSwitch saves on its own, so
            // each user change is written once.
            if (!buttonView.isPressed()) {
               return;
            }
            persistSwitch(id, name);
         }
      });
      return toggle;
   }

   private void toggleSwitch(Switch toggle) {
      // The flip must come before persistSwitch, since that reads the new checked state from the
      // view.
      toggle.setChecked(!toggle.isChecked());
      switch (toggle.getId()) {
         case R.id.sw_sound:
            persistSwitch(R.id.sw_sound, "sound");
            break;
         case R.id.sw_vibrate:
            persistSwitch(R.id.sw_vibrate, "vibrate");
            break;
         case R.id.sw_open:
            persistSwitch(R.id.sw_open, "openweb");
            break;
         case R.id.sw_copy:
            persistSwitch(R.id.sw_copy, "copy");
            break;
         default:
            break;
      }
   }

   /**
    * Rows lacking a name or a set_value are skipped, names are trimmed, and a later row with the
    * same name overrides an earlier one.
    */
   private void loadSettings() {
      soundEnabled = true;
      vibrateEnabled = true;
      openWebEnabled = true;
      copyEnabled = true;

      List<Map<String, String>> itemList = activity.scanHelper.getSettings();
      // With no stored rows all four options stay on.
      if (itemList.size() > 0) {
         for (Map<String, String> row : itemList) {
            if (row.get("name") != null) {
               String name = row.get("name").trim();
               if (row.get("set_value") != null) {
                  switch (name) {
                     case "sound":
                        soundEnabled = isTrue(row.get("set_value"));
                        break;
                     case "vibrate":
                        vibrateEnabled = isTrue(row.get("set_value"));
                        break;
                     case "openweb":
                        openWebEnabled = isTrue(row.get("set_value"));
                        break;
                     default:
                        // Any name other than the three above lands here, so a row named "copy"
                        // with "false" turns copyEnabled off.
                        copyEnabled = isTrue(row.get("set_value"));
                        break;
                  }
               }
            }
         }
      }
      // These programmatic changes are ignored by the bindSwitch listeners, so loading never
      // writes back.
      soundSwitch.setChecked(soundEnabled);
      vibrateSwitch.setChecked(vibrateEnabled);
      openWebSwitch.setChecked(openWebEnabled);
      copySwitch.setChecked(copyEnabled);
   }


   /**
    * Case-sensitive exact match, so "True" or " true" count as false.
    */
   private boolean isTrue(String value) {
      if (value.equals("true")) {
         return true;
      } else {
         return false;
      }
   }
}
