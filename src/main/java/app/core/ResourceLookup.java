/*
 * Resolves resource ids by name at run time, within the package of the given context.
 */
package app.core;

import android.content.Context;

public class ResourceLookup {

    // 按类型和名称查找资源id，找不到时返回0
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
