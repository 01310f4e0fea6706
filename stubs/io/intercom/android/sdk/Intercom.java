// Stand-in for the support-chat SDK: only the launcher visibility the live screen sets; it keeps
// the value and shows nothing.
package io.intercom.android.sdk;

public class Intercom {
    public enum Visibility { VISIBLE, GONE }

    private static final Intercom CLIENT = new Intercom();
    private Visibility launcherVisibility = Visibility.VISIBLE;

    public static Intercom client() {
        return CLIENT;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }
}
