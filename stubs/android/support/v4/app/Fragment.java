// Compile-time stand-in for the old Android Support Library's Fragment (com.android.support, served
// only from Google's own repository, not here). AndPermission 2.0.0-rc12 (com.yanzhenjie:permission)
// overloads AndPermission.with/hasAlwaysDeniedPermission/hasPermissions with this type, and javac
// must see it to choose the Context overloads that SYAUTH calls. Nothing calls the Fragment
// overloads, so this type is never used at run time.
package android.support.v4.app;

/**
 * Empty here, unlike the support library's Fragment.
 */
public class Fragment {
}
