/*
 * Checks runtime permissions and, before requesting one, shows a blocking dialog that explains the
 * permission's use. The dialog text is chosen by request code.
 */
package sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

public final class PermissionHelper {

    public static boolean hasPermission(Activity context, String permission) {
        boolean hasPermission;
        try {
            // Any exception from the check counts as not granted instead of propagating.
            int permissionStatus = ContextCompat.checkSelfPermission(context, permission);
            Logger.d("checkSelfPermission: " + permissionStatus);
            hasPermission = permissionStatus == PackageManager.PERMISSION_GRANTED;
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.e(exception.getLocalizedMessage());
            hasPermission = false;
        }
        return hasPermission;
    }

    public static void showRationaleAndRequest(Activity context, final int requestCode, final String permission) {

        Logger.d("requestPermissions requestCode: " + requestCode);
        // An empty permission string returns before any dialog is shown.
        if (permission.equals("")) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("权限使用说明");
        // The text is looked up in messages by requestCode, and a code without an entry gives a
        // null message.
        builder.setMessage(messages.get(requestCode));
        // The dialog cannot be dismissed and has only a confirm button, so the user's only way out
        // leads to the system request. Its result comes back to the activity's
        // onRequestPermissionsResult with the same requestCode.
        builder.setCancelable(false);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.requestPermissions(new String[]{permission}, requestCode);
            }
        });
        builder.show();
    }

    /**
     * This map holds dialog texts for request codes 257 to 260 only.
     */
    public static final PermissionMessages messages = new PermissionMessages();

    public static class PermissionMessages extends HashMap<Integer, String> {{
        put(257, "应用需要【文件读取权限】，用于聊天的时候选择相册图片进行发送");
        put(258, "应用需要【相机权限】，用于聊天的时候选择拍照获取图片并进行发送");
        put(259, "应用需要【文件读取权限】，用于聊天的时候选择本地文件进行发送");
        put(260, "应用需要【文件写入权限】，用于文件下载时保存文件到本地");
    }}
}
