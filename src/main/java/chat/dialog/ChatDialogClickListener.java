/*
 * Handles the two-choice picker dialog for the chat screen: choice index 0 opens the album through
 * KFChatActivity, and every other index opens the camera.
 */
package chat.dialog;

import android.content.DialogInterface;

import com.example.weblibrary.Activity.KFChatActivity;

public final class ChatDialogClickListener implements DialogInterface.OnClickListener {
    public final KFChatActivity activity;

    public ChatDialogClickListener(KFChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            KFChatActivity.openAlbum(activity);
        } else {
            KFChatActivity.openCamera(activity);
        }
    }
}
