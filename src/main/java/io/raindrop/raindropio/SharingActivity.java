/*
 * Shows and edits the members of one collection in a DialogPlus list whose header, footer and rows
 * are built in onCreate. The collection id comes from the launching intent's "id" extra and goes
 * into every API path. loadMembers fills the shared data list from the collaborators endpoint and
 * hands it to the adapter. changeRole then edits that list locally, while the unshare button
 * reloads it from the server. levelDialog holds whichever AlertDialog, role editor or invite form,
 * was created last, so that dialog's listeners can close it. Dismissing, cancelling or backing out
 * of the main dialog finishes the activity.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import io.raindrop.raindropio.helpers.DialogListAdapter;
import io.raindrop.raindropio.helpers.DialogListItem;
import io.raindrop.raindropio.helpers.NuProgressDialog;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingActivity extends AppCompatActivity {

    /**
     * Collection id taken from the intent; -1 when the bundle lacks "id", and that value is still
     * placed in the request paths.
     */
    int cId = -1;
    /**
     * Role used by the next invite; changed only by the invite dialog's choice list, and starts as
     * "member" to match that list's preselected index 0.
     */
    String inviteRole = "member";
    /**
     * Backing list for the adapter; list positions from clicks and from editMemberDialog index
     * straight into it.
     */
    ArrayList<DialogListItem> data;
    DialogListAdapter mList;
    View rootView;
    /**
     * Reassigned by both editMemberDialog and inviteMoreDialog, so it always refers to the dialog
     * created most recently.
     */
    AlertDialog levelDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry an extras bundle, since getExtras() is dereferenced directly; the
        // -1 default covers only a missing key.
        cId = getIntent().getExtras().getInt("id", -1);
        data = new ArrayList<DialogListItem>();

        final TextView title = (TextView) getLayoutInflater().inflate(R.layout.dialog_header, null);
        title.setText(R.string.members);

        final View footer = getLayoutInflater().inflate(R.layout.sharing_activity_footer, null);

        // Built over the still-empty list; rows appear once loadMembers gets a response.
        mList = new DialogListAdapter(this, data);

        DialogPlusBuilder builder = DialogPlus.newDialog(this)
                .setContentWidth(Helpers.dialogPlusWidth(this))
                .setAdapter(mList)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, final Object item, View view, final int position) {
                        // DialogPlus already gives the position without the header row.
                        final DialogListItem i = mList.getItem(position);
                        // Rows keep only the localised role label, not the code, so the owner is
                        // detected by comparing labels; tapping the owner row does nothing.
                        if (!i.getRightText().equals(getText(R.string.role_owner).toString())) {
                            editMemberDialog(position);
                        }
                    }
                })
                .setHeader(title)
                .setFooter(footer)
                .setExpanded(true);

        // Responsive dialog positions
        int gravity = Gravity.BOTTOM;
        // Tablets get a centred dialog, other devices one anchored to the bottom.
        if (Helpers.isTablet(this)) {
            gravity = Gravity.CENTER;
        }

        // Kept so the anonymous listeners can reach the activity, where this would refer to the
        // listener.
        final Activity activity = this;
        // All three exits, dismiss, cancel and back, finish the activity, so closing the list
        // dialog ends the screen.
        final DialogPlus dialog = builder.setGravity(gravity)
                .setCancelable(true)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .create();

        dialog.show();

        // Read after show() and used later as the Snackbar anchor for invite results.
        rootView = dialog.getHolderView();

        // Footer actions
        // OK button
        Button footerOK = (Button) footer.findViewById(R.id.ok);
        footerOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing fires the dismiss listener above, which finishes the activity.
                dialog.dismiss();
            }
        });

        // Unshare button
        Button footerUnshare = (Button) footer.findViewById(R.id.unshare);
        footerUnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestParams params = new RequestParams();
                // The unshare request carries no parameters. After it succeeds, the list reloads
                // whether "result" is true or false; only a missing "result" key skips both the
                // Snackbar and the reload.
                ApiClient.update("collection/" + cId + "/unshare", params, new ApiClient.callback() {
                    @Override
                    public void onSuccess(int s, Header[] h, JSONObject json) {
                        try {
                            if (json.getBoolean("result")) {
                                Snackbar.make(footer, R.string.unshareSuccess, Snackbar.LENGTH_SHORT).show();
                            }
                            loadMembers();
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure() {
                        ApiClient.onFailure();
                    }
                });
            }
        });

        // Invite button
        Button footerInvite = (Button) footer.findViewById(R.id.invite);
        footerInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteMoreDialog();
            }
        });

        // First load; the dialog is already on screen, empty, until this response arrives.
        loadMembers();
    }

    // Load members
    public void loadMembers() {
        ApiClient.get("collection/" + cId + "/collaborators", null, new ApiClient.callback() {
            @Override
            public void onSuccess(int s, Header[] h, JSONObject json) {
                try {
                    // A response without "items" leaves the current rows untouched; only one that
                    // has it clears and rebuilds the list.
                    if (json.has("items")) {
                        data.clear();
                        JSONArray items = json.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            // Each row keeps the user _id as text, which changeRole later parses
                            // as an int, and shows the localised role label rather than the code.
                            // A JSON error partway leaves the rows added so far.
                            data.add(new DialogListItem(
                                    items.getJSONObject(i).getString("_id"),
                                    items.getJSONObject(i).getString("fullName"),
                                    getRoleString(items.getJSONObject(i).getString("role")),
                                    R.drawable.icon_account
                            ));
                            mList.updateData(data);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    // Role to string
    public String getRoleString(String id) {
        // Maps an API role code to its localised label; an unknown code gives "", for example
        // "admin" yields an empty label.
        String role = "";
        switch (id) {
            case "owner":
                role = getText(R.string.role_owner).toString();
                break;
            case "viewer":
                role = getText(R.string.role_viewer).toString();
                break;
            case "member":
                role = getText(R.string.role_member).toString();
                break;
        }
        return role;
    }

    // String to role
    public String getRoleCode(String title) {
        // Reverse mapping for the two editable roles only. The owner label, or any other text,
        // gives "", which editMemberDialog reads as not member and so preselects viewer.
        String code = "";
        if (getText(R.string.role_viewer).toString().equals(title)) {
            code = "viewer";
        } else if (getText(R.string.role_member).toString().equals(title)) {
            code = "member";
        }
        return code;
    }

    // Edit member
    public void editMemberDialog(final int index) {
        // The order fixes the index mapping used in the switch below: 0 is member, 1 is viewer.
        final CharSequence[] items = {getText(R.string.role_member).toString(), getText(R.string.role_viewer).toString()};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(data.get(index).getTitle());

        // Index 0 is preselected only when the row's label maps back to "member". Picking an entry
        // sends the change at once and closes the dialog, even if the same role is picked again.
        builder.setSingleChoiceItems(items, getRoleCode(data.get(index).getRightText()).equals("member") ? 0 : 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        changeRole(index, "member");
                        break;
                    case 1:
                        changeRole(index, "viewer");
                        break;
                }
                levelDialog.dismiss();
            }
        });

        // OK only closes the dialog, since a role change is already sent when an entry is picked.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // Remove sends an empty access level, which changeRole's success callback treats as
        // deleting the row.
        builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                changeRole(index, "");
            }
        });

        // Stored in the field because the choice listener above, created before the dialog exists,
        // dismisses it through this reference.
        levelDialog = builder.create();
        levelDialog.show();
    }

    /**
     * Sends the new role for the member at index, where "" means remove. The row id must be
     * decimal integer text, or parseInt throws before any request is made. On success the row is
     * dropped or relabelled locally, without reloading and without reading the response body.
     */
    public void changeRole(final int index, final String role) {
        RequestParams params = new RequestParams();
        params.put("userId", Integer.parseInt(data.get(index).getId()));
        params.put("accesslevel", role);
        ApiClient.update("collection/" + cId + "/role", params, new ApiClient.callback() {
            @Override
            public void onSuccess(int s, Header[] h, JSONObject json) {
                if (role.equals("")) {
                    data.remove(index);
                } else {
                    data.get(index).setRightText(getRoleString(role));
                }
                mList.updateData(data);
            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    // Invite more
    public void inviteMoreDialog() {
        // Same order as in editMemberDialog: index 0 is member, 1 is viewer, matching the switch
        // below.
        final CharSequence[] items = {
                getText(R.string.role_member).toString(),
                getText(R.string.role_viewer).toString()
        };

        View inputWrap = getLayoutInflater().inflate(R.layout.invite_input, null);

        final EditText input = (EditText) inputWrap.findViewById(R.id.email);

        // Any editor action from the email field, such as the keyboard's send key, sends the
        // invite with the currently chosen role.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                sendInvitesToEmail(input.getText().toString(), inviteRole);
                // By the time the user can type, levelDialog already holds this invite dialog,
                // because it is assigned before show().
                levelDialog.dismiss();
                return true;
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.withAccessLevel);
        alert.setView(inputWrap);

        // Picking an entry only records the role in inviteRole; nothing is sent until the send
        // button or an editor action.
        alert.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        inviteRole = "member";
                        break;
                    case 1:
                        inviteRole = "viewer";
                        break;
                }
            }
        });

        alert.setPositiveButton(R.string.sendInvites, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The raw field text is sent, untrimmed and unchecked here, so an empty field
                // still makes a request.
                sendInvitesToEmail(input.getText().toString(), inviteRole);
                levelDialog.dismiss();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                levelDialog.dismiss();
            }
        });

        levelDialog = alert.create();
        levelDialog.show();

        // Focus is given after show(), so typing goes straight into the email field.
        input.requestFocus();
    }

    //Send invite
    public void sendInvitesToEmail(final String email, final String access_level) {
        // A new progress dialog is created for each invite, and its own callback closes it.
        final NuProgressDialog pd = new NuProgressDialog(this);
        pd.show();

        // The email and role are sent as encoded query parameters.
        RequestParams params = new RequestParams();
        params.put("emails", email);
        params.put("accesslevel", access_level);
        // Results are shown on rootView, the list dialog's holder, because the invite AlertDialog
        // has already been dismissed by the time a response arrives.
        ApiClient.get("collection/" + cId + "/invite", params, new ApiClient.callback() {
            @Override
            public void onSuccess(int s, Header[] h, JSONObject json) {
                try {
                    if (json.getBoolean("result")) {
                        // The message is the localised prefix, a space, then the address exactly
                        // as it was sent.
                        Snackbar.make(rootView, getText(R.string.invitesSendTo) + " " + email, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(rootView, R.string.error, Snackbar.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                }
                // Closed after the result is shown, and also after a JSON error, because the catch
                // falls through to here.
                pd.dismiss();
            }

            @Override
            public void onFailure() {
                // The progress dialog is closed before the shared failure handler runs.
                pd.dismiss();
                ApiClient.onFailure();
            }
        });
        
    }

    // Disable default activity animation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero for both animations removes the transition of the finish that super has just
        // requested.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also done on pause, so leaving through finish() in the dialog listeners runs without an
        // animation too.
        overridePendingTransition(0, 0);
    }
}
