/*
 * Gathers static helpers for URLs, runtime permissions, process and service state, and the local
 * pending-ride table. They share no state, so each can be called on its own.
 */
package cl.teldetor.chofereslinares.ClassesMain;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import java.util.List;

public class Utils {

    // Los espacios de una URL pasan a %20
    public static String removeEspUrl(String url) {
        return url.replace(" ", "%20");
    }

    /**
     * Stops at the first permission that is not granted. With no permissions passed, the loop
     * never runs and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // true cuando ningun proceso de la app esta en primer plano
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list counts as background, so the method then returns true.
        List<ActivityManager.RunningAppProcessInfo> procesos = am.getRunningAppProcesses();
        if (procesos != null) {
            for (ActivityManager.RunningAppProcessInfo proceso : procesos) {
                // A foreground process counts only if its package list names this app's package.
                if (proceso.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && proceso.pkgList != null) {
                    for (String pkg : proceso.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names. On newer Android versions this call reports only
        // the app's own services.
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Vacia la carrera pendiente guardada en la BD local
    public static void borrarCarreraPendiente(SQLiteDatabase bd) {
        // There is no where clause, so every row of carreras_pendientes is removed.
        bd.execSQL("delete from carreras_pendientes");
    }
}
