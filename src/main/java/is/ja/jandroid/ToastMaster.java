/*
 * Shows lookup progress and results as toasts. Each toast is either a centered custom layout or
 * plain text, depending on the small-toast setting. The display methods post work to this Handler.
 * The toast built there becomes currentToast and is passed to displayToast. displayToast starts a
 * thread that keeps re-showing that toast until cancelToast runs or a newer toast replaces
 * currentToast. Tapping a custom layout cancels it. Showing a contact also logs a satisfaction
 * event.
 */
package is.ja.jandroid;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import is.ja.log.Event;
import is.ja.log.LogConst;
import is.ja.resultparser.Contact;

public class ToastMaster extends Handler {
  protected static final String TAG = "NafnaBirtir";
  /**
   * Just under LENGTH_SHORT's two seconds, so each re-show comes before the previous one fades.
   */
  private static final int TOAST_SHORT_MILLIS = 1850;
  private Context context;
  /**
   * Volatile because it is written by the building and cancelling code and read by the re-show
   * thread.
   */
  volatile Toast currentToast = null;
  /**
   * Set by cancelToast and cleared by displayToast; read by the re-show loop.
   */
  private volatile boolean cancelToast;

  public ToastMaster(Context context) {
    this.context = context;
  }

  public void display(final String msg, final String pn) {
    post(new Runnable() {
      public void run() {
        Toast t = createToastProgress(msg, pn);
        displayToast(t);
      }
    });
  }

  void display(final Contact contact) {
    String logAction;
    // A not-found result still gets a toast. Only the logged event differs; otherwise the event
    // name is chosen from the contact type.
    if (contact.getErrorCode() == ErrorMessages.NOT_FOUND) {
      Event.log(context, "satisfaction", "dialog-incoming-call-lookup-info-box-no-results")
           .putFrom(contact);
    } else {
      logAction = LogConst.getLogEvent(contact.getType(),
                                       "dialog-incoming-call-lookup-info-box-success-person",
                                       "dialog-incoming-call-lookup-info-box-success-company",
                                       "dialog-incoming-call-lookup-info-box-success-unknown");
      Event.log(context, "satisfaction", logAction).putFrom(contact);
    }
    post(new Runnable() {
      public void run() {
        Toast t = createToast(contact.getName(),
                              contact.getOccupation(),
                              contact.getLastUsedNumber(),
                              contact.getHeimilisfang(),
                              contact.getPost(),
                              !contact.isFresh());
        displayToast(t);
      }
    });
  }

  /**
   * Cancel the currently running toast.
   */
  public void cancelToast() {
    try {
      Thread.currentThread().sleep(200);
    } catch (InterruptedException e) {
    }

    // Stops the re-show loop on its next check.
    cancelToast = true; // To Cancel the timer thread
    if (currentToast != null) {
      currentToast.cancel();
      // Clearing it also breaks the loop's toast == currentToast test.
      currentToast = null;
    }
  }

  private Toast createToastProgress(String msg, String phoneNumber) {
    // Both branches store the new toast in currentToast before returning it.
    if (!Settings.getInstance(context).getUseSmallToast()) {
      Toast toast = new Toast(context);
      toast.setGravity(Gravity.CENTER | Gravity.FILL_HORIZONTAL, 0, 0);
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View layout = li.inflate(R.layout.toast_layout_progress, null);
      layout.setClickable(true);
      layout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          cancelToast();
        }
      });

      TextView toast_name = (TextView) layout.findViewById(R.id.name);
      TextView toastNumber = (TextView) layout.findViewById(R.id.numbers);
      toastNumber.setText(phoneNumber);
      toast.setView(layout);
      toast_name.setText(msg);
      currentToast = toast;
    } else {
      StringBuffer text = new StringBuffer(msg);
      currentToast = Toast.makeText(context, text.toString(), Toast.LENGTH_SHORT);
    }
    return currentToast;
  }

  private Toast createToast(String name, String occupation, String number, String address, String post, boolean wasCached) {
    Log.d("toast", "createToast");
    // post is trimmed once here and used for both layouts.
    String trimmedPost = post != null ? post.trim() : null;

    if (!Settings.getInstance(context).getUseSmallToast()) {
      Toast toast = new Toast(context);
      toast.setGravity(Gravity.CENTER | Gravity.FILL_HORIZONTAL, 0, 0);
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View layout = li.inflate(R.layout.toast_layout, null);
      layout.setClickable(true);
      layout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          cancelToast();
        }
      });

      TextView toast_name = (TextView) layout.findViewById(R.id.name);
      TextView toast_occupation = (TextView) layout.findViewById(R.id.occupation);
      TextView toast_number = (TextView) layout.findViewById(R.id.numbers);
      TextView toast_address = (TextView) layout.findViewById(R.id.address);
      TextView toast_post = (TextView) layout.findViewById(R.id.post);
      View toast_comma = layout.findViewById(R.id.between_address_and_station);

      toast.setView(layout);
      toast_name.setText(name);
      // A blank occupation hides its field instead of leaving an empty line.
      if (occupation != null && occupation.trim().length() > 0) {
        toast_occupation.setText(occupation);
      } else {
        toast_occupation.setVisibility(View.GONE);
      }
      toast_number.setText(Util.formatNumber(number));
      toast_address.setText(address);
      toast_post.setText(trimmedPost);
      // The comma shows only when both address and post are non-blank. Address "Main St 1" with
      // post "101" keeps it; an empty post hides it.
      if (trimmedPost == null || trimmedPost.trim().length() == 0
        || address == null || address.trim().length() == 0) {
        toast_comma.setVisibility(View.GONE);
      }
      currentToast = toast;
    } else {
      // Plain text is the name, then the address and the post on their own lines when non-blank,
      // e.g. "Name\nMain St 1\n101".
      StringBuffer text = new StringBuffer(name);
      if (address != null && address.trim().length() > 0) {
        text.append("\n" + address);
      }
      if (trimmedPost != null && trimmedPost.trim().length() > 0) {
        text.append("\n" + trimmedPost);
      }
      currentToast = Toast.makeText(context, text.toString(), Toast.LENGTH_SHORT);
    }
    return currentToast;
  }
   
  /**
   * Display toast multiple times to allow longer time on screen.
   */
  private void displayToast(final Toast toast) {
    // Resets the flag so that a cancel from an earlier toast does not stop this one.
    cancelToast = false;
    Thread thread = new Thread() {
      public void run() {
        try {
          toast.setDuration(Toast.LENGTH_SHORT);
          // Re-shows the toast every TOAST_SHORT_MILLIS until cancelToast() sets the flag or a
          // later toast replaces it. An exception ends the loop and is only logged.
          while (!cancelToast && toast == currentToast) {
            toast.show();
            this.sleep(TOAST_SHORT_MILLIS);
          }
        } catch (Exception e) {
          Log.e("LongToast", "", e);
        }
      }
    };
    thread.start();
  }
  
}
