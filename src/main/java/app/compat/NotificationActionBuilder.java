package app.compat;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import app.graphics.IconTypeResolver;

import com.cysarel.R;

import java.lang.reflect.InvocationTargetException;

public final class NotificationActionBuilder {

    public IconCompat icon;
    public final CharSequence title;
    public final PendingIntent intent;
    public boolean ready;
    public final Bundle extras;
    public int resourceId;
    public final boolean autoCancel;

    /**
     * Every action gets the same drawable icon and a new empty extras bundle. Once the constructor
     * ends, autoCancel and ready are always true.
     */
    public NotificationActionBuilder(String title, PendingIntent intent) {
        IconCompat iconType = IconCompat.b(R.drawable.background);
        Bundle iconCompat = new Bundle();
        this.ready = true;
        this.icon = iconType;
        int type = iconType.a;
        // When type is -1, the real type is looked up from iconObject.
        if (type == -1) {
            Object iconObject = iconType.b;
            // From API 28 the lookup uses IconTypeResolver. Older releases call getType by
            // reflection, and each caught reflection failure is logged and leaves type at -1.
            if (Build.VERSION.SDK_INT >= 28) {
                type = IconTypeResolver.getType(iconObject);
            } else {
                try {
                    type = (Integer) iconObject.getClass().getMethod("getType", new Class[0]).invoke(iconObject, new Object[0]);
                } catch (IllegalAccessException e) {
                    Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                    type = -1;
                } catch (InvocationTargetException e) {
                    Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                    type = -1;
                } catch (NoSuchMethodException e) {
                    Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                    type = -1;
                }
            }
        }
        // Type 2 is a resource icon; keep its resource id.
        if (type == 2) {
            this.resourceId = iconType.c();
        }
        // The title is stored only after StringHelper.normalize has run on it.
        this.title = StringHelper.normalize(title);
        this.intent = intent;
        this.extras = iconCompat;
        this.autoCancel = true;
        this.ready = true;
    }
}
