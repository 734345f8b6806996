/*
 * Shows a menu screen that opens other screens, logs the user out and sends feedback. onCreate
 * applies the app font and the about text and turns on the action bar's up arrow. Each navigation
 * handler starts its target screen with a slide-in animation; About also closes this screen.
 * Logout asks for confirmation first, then stops the update service and starts DoLogout in a new,
 * cleared task. Feedback opens an e-mail chooser, or shows a dialog on TV or box devices or when
 * no e-mail app exists.
 */
package com.gardatix.apicalls;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Tools extends BaseActivity {

    static ActionBar actionbar;

    // layout items
    TextView mytext;

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.tools_layout);
        ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
        Globals.setFontForAllTextViewsInHierarchy(vg);

        mytext = (TextView) findViewById(R.id.settings_aboutvilynx);
        mytext.setText(getString(R.string.settings_aboutvilynx));

        // Actionbar
        actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        actionbar.setDisplayShowTitleEnabled(true);

    }// oncreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create menu
        getSupportMenuInflater().inflate(R.layout.tools_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // The logout handler ignores its view argument, so null is passed.
        View none = null;

        int itemId = item.getItemId();
        // Logout from the menu goes through the same confirmation dialog as the button.
        if (itemId == R.id.tools_menu_logout) {
            onClickDoLogout(none);
        } else if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.fade_out);
        } else {
            // Anything not handled here goes to the base class, whose result is returned.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onClickGoClouds(View v) {

        Intent i = new Intent(this, ViewClouds.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);

    }

    public void onClickGoSocial(View v) {

        Intent i = new Intent(this, ViewSocial.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);

    }

    public void onClickGoFriends(View v) {

        Intent i = new Intent(this, ManageFriends.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);

    }

    public void onClickGoSettings(View v) {

        Intent i = new Intent(this, ManageSettings.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    public void onClickGoAbout(View v) {

        Intent i = new Intent(this, AboutGardatix.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        // Closes this screen, so going back from About does not return here.
        finish();

    }


    public void onClickGoIntro(View button) {

        Intent i = new Intent(this, Intro.class);
        // Records the help view in analytics before opening the intro.
        Globals.mMixpanel.track("Display User Help", null);
        // The "from" extra tells Intro which screen opened it.
        i.putExtra("from", "Tools");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);


    }

    public void onClickGoBack(View button) {// when pressing on go back

        // Starts Home as a new activity instead of finishing, so this screen stays in the back
        // stack.
        Intent i = new Intent(this, Home.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.fade_out);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.fade_out);
    }

    public void onClickDoLogout(View button) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(getString(R.string.logout_dialogtitle));
        myAlertDialog.setMessage(getString(R.string.logout_dialogmessage));
        myAlertDialog.setPositiveButton(getString(R.string.dialog_accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // do logout
                        // stop service Updateservice if user disconnect
                        Globals.context.stopService(Globals.UpdateService);
                        // logout app
                        Intent i = new Intent(Tools.this, DoLogout.class);
                        // NEW_TASK with CLEAR_TOP removes the activities above DoLogout, and
                        // NO_ANIMATION suppresses the transition.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                        Tools.this.finish();
                    }
                });

        // Cancel only closes the dialog; the user stays logged in.
        myAlertDialog.setNegativeButton(getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // do nothing
                    }
                });
        myAlertDialog.show();

    }

    /**
     * Opens an e-mail client to send feedback, or shows a dialog where that is not possible.
     */
    public void onClickSendFeedback(View button) {
        // TV and box devices skip the e-mail attempt and go straight to the explanatory dialog.
        if (Globals.isTV == false && Globals.isMagicbox == false) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle e-mail.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
            i.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.tools_feedback_emailsubject));
            try {
                startActivity(Intent.createChooser(i,
                        getString(R.string.tools_feedback_waiting)));
            } catch (ActivityNotFoundException ex) {
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
                myAlertDialog
                        .setTitle(getString(R.string.tools_feedback_dialogtitle));
                myAlertDialog
                        .setMessage(getString(R.string.tools_feedback_dialogmessage));
                myAlertDialog.setPositiveButton(
                        getString(R.string.dialog_accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                myAlertDialog.show();
            }
        } else {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog
                    .setTitle(getString(R.string.tools_feedback_dialogtitle));
            myAlertDialog
                    .setMessage(getString(R.string.tools_feedback_dialogmessage));
            myAlertDialog.setPositiveButton(
                    getString(R.string.dialog_accept),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // On TV or box devices, accepting the dialog also closes this screen.
                            Tools.this.finish();
                        }
                    });
            myAlertDialog.show();
        }
    }// onclick

    @Override
    public void onPause() {
        super.onPause();
    }

}
