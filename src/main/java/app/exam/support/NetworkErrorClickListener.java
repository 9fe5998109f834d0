package app.exam.support;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ellenia.examapp.Splash_screen;

/**
 * OK of the splash screen's "Internet Connection Error" dialog: dismisses it and checks the network
 * again, which goes on to the sign-in screen or shows the dialog anew.
 */
public class NetworkErrorClickListener implements DialogInterface.OnClickListener {

    public Splash_screen splashScreen;
    public AlertDialog dialog;

    public NetworkErrorClickListener(Splash_screen splashScreen, AlertDialog dialog) {
        this.splashScreen = splashScreen;
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // The old dialog is dismissed first, because checkNetworkAndProceed shows a new one if the
        // network is still down.
        dialog.dismiss();
        splashScreen.checkNetworkAndProceed();
    }
}
