/*
 * Rotates a fixed set of three notice strings through the notice TextView on the activity's first
 * page view, changing it every five seconds. The constructor resolves the view and loads the
 * strings. start() schedules a TimerTask on a background Timer thread, and that task hands each
 * text change to the UI thread. stop() cancels the timer that start() created, so it needs a prior
 * start().
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import qrcode.codereader.qrscan.qrreader.codescanner.R;
import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

public class NotifyRotator
{

  TimerTask rotateTask;

  Timer timer;
  /**
   * Position of the next text to show; it is written only by the timer thread and wraps within
   * 0..texts.size()-1.
   */
  private int index = 0;
  private List<String> texts = new ArrayList<>();
  private View pageView;
  private MainPageActivity activity;
  private TextView textView;

  public NotifyRotator(MainPageActivity activity)
  {
    // The notice TextView is looked up on the first page view, so pageViews must already be filled
    // when this constructor runs.
    pageView = activity.pageViews.get(0);
    this.activity = activity;
    textView = pageView.findViewById(R.id.txt_notify);

    texts.clear();
    texts.add(activity.getResources().getText(R.string.notify_str1).toString());
    texts.add(activity.getResources().getText(R.string.notify_str2).toString());
    texts.add(activity.getResources().getText(R.string.notify_str3).toString());
  }

  public void stop()
  {
    timer.cancel();
    timer = null;

  }

  // Shows the next notice text every five seconds.
  public void start()
  {
    timer = new Timer();
    rotateTask = new TimerTask()
    {
      @Override
      public void run()
      {
        try
        {
          // Copied into a final local because the UI runnable runs later, after index has already
          // been advanced below.
          final int shown = index;
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                textView.setText(texts.get(shown));
              }
              catch(Exception e)
              {

              }
            }
          });
          // With three texts, index 2 becomes 3, and 3 >= 3 resets it to 0, so the cycle repeats.
          index = index + 1;
          if(index >= texts.size())
          {
            index = 0;
          }
        }
        catch(Exception e)
        {

        }

      }
    };
    // A zero delay shows the first text at once, and the task then repeats every 5000 ms.
    timer.schedule(rotateTask, 0, 5000);
  }
}
