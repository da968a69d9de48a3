/*
 * Gates optional permission features on the app's package name. resolveDecision returns a valid
 * "sovereign" Decision only for the package com.galnerio.client.runtime.sovereign, and an invalid
 * "unknown" one otherwise. isPermitted then looks the feature id up in the set for the decision's
 * channel, and isAllowed chains the two. hasManageStoragePermission separately checks whether the
 * manifest requests all-files access.
 */
package com.galnerio.client.runtime;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GalnerioDistributionPolicy {
    /**
     * Feature ids the sovereign channel may use; LinkedHashSet keeps their listed order when
     * iterated.
     */
    public static final Set<String> sovereignPermissions = new LinkedHashSet<>(Arrays.asList("all_files", "screen_overlay", "device_admin_lock", "exact_alarm", "full_screen_intent", "battery_optimization"));
    /**
     * The play channel permits no feature.
     */
    public static final Set<String> playPermissions = Collections.emptySet();

    public static boolean isAllowed(Context context, String permissionId) {
        return isPermitted(resolveDecision(context), permissionId);
    }

    /**
     * Fails closed: an invalid identity, or any channel other than play or sovereign, returns
     * false. effectiveChannel must not be null, or equals throws. Example: a sovereign decision
     * with "exact_alarm" returns true, while "camera" returns false.
     */
    public static boolean isPermitted(Decision decision, String str) {
        Set<String> set;
        if (!decision.identityValid) {
            return false;
        }
        String str2 = decision.effectiveChannel;
        if (str2.equals("play")) {
            set = playPermissions;
        } else if (str2.equals("sovereign")) {
            set = sovereignPermissions;
        } else {
            return false;
        }
        return set.contains(str);
    }

    public static Decision resolveDecision(Context context) {
        String packageName = context.getPackageName();
        if (!packageName.equals("com.galnerio.client.runtime.sovereign")) {
            // Any other package gets channel "unknown" and an invalid identity, so isPermitted
            // refuses every feature.
            return new Decision(packageName, "unknown", false, false, "distribution_package_mismatch");
        }
        return new Decision(packageName, "sovereign", true, true, "available");
    }

    public static boolean hasManageStoragePermission(Context context) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; the array is
            // null when the manifest requests none.
            String[] strArr = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return strArr != null && Arrays.asList(strArr).contains("android.permission.MANAGE_EXTERNAL_STORAGE");
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Result of resolveDecision; in both of its branches allowsAllFiles equals identityValid.
     */
    public static final class Decision {
        public final String packageName;
        public final String effectiveChannel;
        public final boolean identityValid;
        public final boolean allowsAllFiles;
        public final String reason;

        public Decision(String packageName, String effectiveChannel, boolean identityValid, boolean allowsAllFiles, String reason) {
            this.packageName = packageName;
            this.effectiveChannel = effectiveChannel;
            this.identityValid = identityValid;
            this.allowsAllFiles = allowsAllFiles;
            this.reason = reason;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof Decision) {
                    Decision decision = (Decision) obj;
                    // Fields are compared with equals, so a Decision built with a null string
                    // field throws here.
                    if (this.packageName.equals(decision.packageName) && this.effectiveChannel.equals(decision.effectiveChannel) && this.identityValid == decision.identityValid && this.allowsAllFiles == decision.allowsAllFiles && this.reason.equals(decision.reason)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // -1169223470 is the hash code of the declared channel "sovereign".
            int result = (this.packageName.hashCode() + -1169223470 * 31) * 31;
            result = (this.effectiveChannel.hashCode() + result) * 31;
            result = (Boolean.hashCode(this.identityValid) + result) * 31;
            result = (Boolean.hashCode(this.allowsAllFiles) + result) * 31;
            return this.reason.hashCode() + result;
        }

        @Override
        public final String toString() {
            // declared_channel is printed as fixed text, not read from a field.
            return "Decision(declared_channel=sovereign, package_name=" + this.packageName
                    + ", effective_channel=" + this.effectiveChannel
                    + ", identity_valid=" + this.identityValid
                    + ", allows_all_files=" + this.allowsAllFiles
                    + ", reason=" + this.reason + ")";
        }
    }
}
