// Stand-in for the support library's ContextCompat (obfuscated as a): b(context, permission) is the permission check.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class a {
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
