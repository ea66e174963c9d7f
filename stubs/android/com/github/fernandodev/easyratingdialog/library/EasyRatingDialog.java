// Stand-in for fernandodev easy-rating-dialog: EasyRatingDialog.
package com.github.fernandodev.easyratingdialog.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class EasyRatingDialog {

    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    private Context context;
    private SharedPreferences sp;

    public EasyRatingDialog(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("easy_rating_dialog", Context.MODE_PRIVATE);
    }

    public void onStart() {
        sp.edit().putInt("launch_count", sp.getInt("launch_count", 0) + 1).apply();
    }

    public void showIfNeeded() {
        if (sp.getBoolean("done", false) || sp.getInt("launch_count", 0) < LAUNCHES_UNTIL_PROMPT) {
            return;
        }

        new AlertDialog.Builder(context)
            .setTitle("Rate this app")
            .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
            .setCancelable(false)
            .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putBoolean("done", true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                }
            })
            .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putInt("launch_count", 0).apply();
                }
            })
            .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putBoolean("done", true).apply();
                }
            })
            .show();
    }
}
