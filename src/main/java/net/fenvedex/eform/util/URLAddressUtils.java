/*
 * Builds server URLs by joining a server address, the url_mobile string resource, a workspace and
 * a path. Most overloads read the address and workspace from PublicDataContainer.currentServerData
 * on every call, so that data must be set first, and any change to it applies to the next URL
 * built. One overload uses getServerAddress instead and leaves out the workspace. No separators
 * are inserted, so each part must carry its own slashes.
 */
package net.fenvedex.eform.util;

import android.app.Application;
import android.content.Context;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;

public class URLAddressUtils {
    /**
     * The path string is appended as given, after the workspace.
     */
    public static String getURL(Context context, String string) {
        return new StringBuilder(PublicDataContainer.currentServerData.address)
                .append(context.getString(R.string.url_mobile))
                .append(PublicDataContainer.currentServerData.workspace)
                .append(string).toString();
    }

    /**
     * Same as the string overload, but the path is read from the string resource id.
     */
    public static String getURL(Context context, int id) {
        return new StringBuilder(PublicDataContainer.currentServerData.address)
                .append(context.getString(R.string.url_mobile))
                .append(PublicDataContainer.currentServerData.workspace)
                .append(context.getString(id))
                .toString();
    }

    /**
     * The server address: the system property eform.server.address, or the service's own address.
     */
    public static String getServerAddress() {
        return System.getProperty("eform.server.address", "https://www.service.example/app");
    }

    /**
     * Uses getServerAddress() and puts the string before the resource path, not the current server
     * and workspace.
     */
    public static String getURL(Context context, int id, String string) {
        // The order is the address, url_mobile, the given string and then the resource path, with
        // no workspace.
        return getServerAddress() +
                context.getString(R.string.url_mobile) +
                string + context.getString(id);
    }

    public static String getURL(Application application, int id) {
        // Resources are read through the application's base context, so these overloads work where
        // only the Application is at hand.
        Context context = application.getBaseContext();

        return new StringBuilder(PublicDataContainer.currentServerData.address)
                .append(context.getString(R.string.url_mobile))
                .append(PublicDataContainer.currentServerData.workspace)
                .append(context.getString(id))
                .toString();
    }

    public static String getURL(Application application, String string) {
        Context context = application.getBaseContext();

        return new StringBuilder(PublicDataContainer.currentServerData.address)
                .append(context.getString(R.string.url_mobile))
                .append(PublicDataContainer.currentServerData.workspace)
                .append(string).toString();
    }

    /**
     * The template is formatted with the single value before it is appended, so it should hold one
     * %s placeholder; a template "item/%s" with value "7" appends "item/7".
     */
    public static String getFormattingURL(Context context, String string, String value) {
        return new StringBuilder(PublicDataContainer.currentServerData.address)
                .append(context.getString(R.string.url_mobile))
                .append(PublicDataContainer.currentServerData.workspace)
                .append(String.format(string, value)).toString();
    }

    /**
     * As above, but the template comes from the string resource id.
     */
    public static String getFormattingURL(Context context, int id, String value) {
        return new StringBuilder(PublicDataContainer.currentServerData.address)
                .append(context.getString(R.string.url_mobile))
                .append(PublicDataContainer.currentServerData.workspace)
                .append(String.format(context.getString(id), value)).toString();
    }
}
