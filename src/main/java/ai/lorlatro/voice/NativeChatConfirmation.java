/*
 * Shows a confirmation dialog for account deletion when the action's type is deleteAccount, and
 * for logout for any other type. The title, body and buttons come from labels, with built-in
 * fallbacks. Only the positive button passes the original action map to onConfirm; the negative
 * button just closes the dialog.
 */
package ai.lorlatro.voice;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;
import java.util.function.Consumer;

final class NativeChatConfirmation {

  static void show(
    Activity activity,
    NativeChatPolicy.Labels labels,
    Map<String, String> action,
    Consumer<Map<String, String>> onConfirm
  ) {
    var destructive = "deleteAccount".equals(action.get("type"));
    new AlertDialog.Builder(activity)
      .setTitle(labels.t(
        destructive ? "auth.delete_account.title" : "native.logout.title",
        destructive ? "永久删除账号?" : "退出登录?"))
      .setMessage(labels.t(
        destructive ? "auth.delete_account.body" : "native.logout.body",
        destructive
          ? "会永久删除你的账号和全部数据(聊天、语音、AI 记忆、连接的设备、用量),不可恢复,所有设备立即登出。如有订阅请另去取消。"
          : "只在这台设备退出登录,你的账号和云端聊天记录都还在。"))
      .setNegativeButton(labels.t("native.confirm.keep", "再想想"), null)
      .setPositiveButton(labels.t(
        destructive ? "auth.delete_account.confirm" : "auth.logout",
        destructive ? "永久删除" : "退出登录"), (dialog, which) -> onConfirm.accept(action))
      .show();
  }
}
