/*
 * Turns a decoded scan string into a timestamped ScanResult and then acts on it for the main
 * activity. handleResult applies the user's settings from settingsPanel: a history refresh,
 * vibration, clipboard copy and opening links. It then saves the result through scanHelper and
 * shows it with the shared ResultDialogHelper. recordResult only builds the result and shows the
 * dialog. Sharing, clipboard and URI-opening helpers are also used from outside the class.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.sql.Date;
import java.text.SimpleDateFormat;

import qrcode.codereader.qrscan.qrreader.codescanner.R;
import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

public class ResultActions
{

  public ResultDialogHelper dialogHelper = new ResultDialogHelper(this);

  MainPageActivity activity;

  public ResultActions(MainPageActivity activity)
  {
    this.activity = activity;
  }

  private ScanResult buildResult(String text)
  {
    ScanResult sr = new ScanResult();
    if(activity.scanHelper.isNumeric(text))
    {
      sr.format = CodeFormat.BARCODE;
      sr.type = ContentType.NUMBER;
    }
    else
    {
      sr.format = CodeFormat.QRCODE;
      if(text.contains("http://") || text.contains("https://"))
      {
        sr.type = ContentType.URI;
      }
      else
      {
        sr.type = ContentType.TEXT;
      }

    }

    // java.sql.Date extends java.util.Date, so SimpleDateFormat formats it in the default time
    // zone, for example "2000-01-02 03:04:05".
    Date d = new Date(System.currentTimeMillis());
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sr.date = format.format(d);
    sr.text = text;
    return sr;
  }


  /**
   * Builds and shows a result without saving it or applying any settings, and prints any exception
   * the dialog throws.
   */
  public void recordResult(String resultString)
  {
    ScanResult sr = buildResult(resultString);
    try
    {
      dialogHelper.showResult(sr);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }


  public void shareText(String text)
  {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    shareIntent.setType("text/plain");
    // The chooser is titled with the R.string.share resource, so the user picks the target app
    // every time.
    activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.share)));
  }


  void copyToClipboard(String text)
  {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("Label", text);
    // If the clipboard service is unavailable, the copy is skipped silently.
    if(clipboard != null)
    {
      clipboard.setPrimaryClip(clip);
    }
  }

  public void handleResult(String resultString)
  {
    ScanResult sr = buildResult(resultString);

    final SettingsPanel settings = activity.settingsPanel;
    // The soundEnabled flag here only triggers a history refresh, and only when a historyManager
    // exists; this method plays no sound.
    if(settings.soundEnabled)
    {
      if(activity.historyManager != null)
      {
        activity.historyManager.refresh();
      }
    }

    if(settings.vibrateEnabled)
    {
      // PLAY vibrate.
      vibrate();
    }

    if(settings.copyEnabled)
    {
      // copy to clipboard.
      copyToClipboard(resultString);
    }


    // Only results classified as URI by buildResult are opened, so plain text that merely looks
    // like a domain is not opened.
    if(settings.openWebEnabled && sr.type == ContentType.URI)
    {
      // open link .
      openLink(activity, sr.text);
    }

    // The result is saved before the dialog is shown, so a dialog failure, which is swallowed
    // below, does not lose the record.
    activity.scanHelper.saveResult(sr);

    try
    {
      dialogHelper.showResult(sr);
    }
    catch(Exception e)
    {
      // ignore it.
    }
  }

  /**
   * Any failure to start the view activity, such as no app handling the URI, is logged instead of
   * being thrown.
   */
  public static void openUri(Context context, String url)
  {
    try
    {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    catch(Exception e)
    {
      Logger.error(e.toString());
    }
  }

  private void vibrate()
  {
    // Vibrates for 300 ms.
    activity.vibrator.vibrate(300L);
  }

  void openLink(Context context, String url)
  {
    openUri(context, url);
  }
}
