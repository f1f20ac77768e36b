/*
 * Adapts an existing PackageManager so that code expecting a PackageManager can be handed a
 * subclass whose methods, by default, pass each call straight to that instance. Every override
 * here hands its arguments, unchanged and in the same order, to the wrapped manager and returns
 * its result. None of them caches, converts or handles errors, so exceptions and null results
 * reach the caller exactly as the delegate produced them. The only state is the one wrapped
 * reference, fixed at construction. Because the class is open, a subclass can replace single
 * methods while all the others keep forwarding.
 */
package com.ixtafen.ads

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ChangedPackages
import android.content.pm.FeatureInfo
import android.content.pm.InstrumentationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.SharedLibraryInfo
import android.content.pm.VersionedPackage
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.UserHandle

import androidx.annotation.RequiresApi

/**
 * A [PackageManager] that forwards every call to the wrapped [packageManager].
 */
@Suppress("ABSTRACT_CLASS_MEMBER_NOT_IMPLEMENTED")
internal open class PackageManagerWrapper(private val packageManager: PackageManager) : PackageManager() {
    /**
     * Compares signing certificates by package name and returns the delegate's signature-match
     * code untouched. The uid-based overload further down is a separate override, so replacing one
     * in a subclass leaves the other forwarding as before.
     */
    override fun checkSignatures(packageName1: String, packageName2: String): Int {
        return packageManager.checkSignatures(packageName1, packageName2)
    }

    /**
     * RequiresApi is a lint marker only: it asks callers to be on API 20 or higher. The wrapper
     * adds no runtime SDK check of its own before calling the delegate.
     */
    @RequiresApi(20)
    override fun getActivityBanner(activityName: ComponentName): Drawable? {
        return packageManager.getActivityBanner(activityName)
    }

    /**
     * Unlike the banner and logo variants, the icon lookup is declared non-null. A
     * NameNotFoundException thrown by the delegate for an unknown component is not caught here and
     * reaches the caller.
     */
    override fun getActivityIcon(activityName: ComponentName): Drawable {
        return packageManager.getActivityIcon(activityName)
    }

    override fun getActivityLogo(activityName: ComponentName): Drawable? {
        return packageManager.getActivityLogo(activityName)
    }

    @RequiresApi(20)
    override fun getApplicationBanner(info: ApplicationInfo): Drawable? {
        return packageManager.getApplicationBanner(info)
    }

    override fun getApplicationIcon(info: ApplicationInfo): Drawable {
        return packageManager.getApplicationIcon(info)
    }

    override fun getApplicationLogo(info: ApplicationInfo): Drawable? {
        return packageManager.getApplicationLogo(info)
    }

    override fun getPackageGids(packageName: String): IntArray {
        return packageManager.getPackageGids(packageName)
    }

    /**
     * The caller's flag bits pass through as given; zero asks for only the base PackageInfo
     * fields. An unknown name surfaces as the delegate's NameNotFoundException because nothing
     * here catches it.
     */
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo {
        return packageManager.getPackageInfo(packageName, flags)
    }

    override fun getResourcesForApplication(app: ApplicationInfo): Resources {
        return packageManager.getResourcesForApplication(app)
    }

    override fun hasSystemFeature(featureName: String): Boolean {
        return packageManager.hasSystemFeature(featureName)
    }

    /**
     * The Kotlin property isInstantApp reads the Java getter isInstantApp() on the wrapped
     * instance. This is therefore the same no-argument call as the method being overridden, made
     * on the delegate rather than recursively on this wrapper.
     */
    @RequiresApi(26)
    override fun isInstantApp(): Boolean {
        return packageManager.isInstantApp
    }

    /**
     * Uid overload of the signature check: the two uids are forwarded in order and the delegate's
     * match code is returned as is.
     */
    override fun checkSignatures(uid1: Int, uid2: Int): Int {
        return packageManager.checkSignatures(uid1, uid2)
    }

    @RequiresApi(20)
    override fun getActivityBanner(intent: Intent): Drawable? {
        return packageManager.getActivityBanner(intent)
    }

    override fun getActivityIcon(intent: Intent): Drawable {
        return packageManager.getActivityIcon(intent)
    }

    override fun getActivityLogo(intent: Intent): Drawable? {
        return packageManager.getActivityLogo(intent)
    }

    @RequiresApi(20)
    override fun getApplicationBanner(packageName: String): Drawable? {
        return packageManager.getApplicationBanner(packageName)
    }

    override fun getApplicationIcon(packageName: String): Drawable {
        return packageManager.getApplicationIcon(packageName)
    }

    override fun getApplicationLogo(packageName: String): Drawable? {
        return packageManager.getApplicationLogo(packageName)
    }

    /**
     * This flags overload and the one-argument form above are independent overrides, and each
     * calls the matching overload on the delegate. A subclass changing the gids it reports has to
     * override both to be consistent.
     */
    @RequiresApi(24)
    override fun getPackageGids(packageName: String, flags: Int): IntArray {
        return packageManager.getPackageGids(packageName, flags)
    }

    /**
     * VersionedPackage picks a package by name plus version code and is handed over unchanged.
     * Exceptions for a missing package or version propagate from the delegate.
     */
    @RequiresApi(26)
    override fun getPackageInfo(
        versionedPackage: VersionedPackage,
        flags: Int
    ): PackageInfo {
        return packageManager.getPackageInfo(versionedPackage, flags)
    }

    override fun getResourcesForApplication(packageName: String): Resources {
        return packageManager.getResourcesForApplication(packageName)
    }

    @RequiresApi(24)
    override fun hasSystemFeature(featureName: String, version: Int): Boolean {
        return packageManager.hasSystemFeature(featureName, version)
    }

    @RequiresApi(26)
    override fun isInstantApp(packageName: String): Boolean {
        return packageManager.isInstantApp(packageName)
    }

    override fun addPackageToPreferred(packageName: String) {
        packageManager.addPackageToPreferred(packageName)
    }

    override fun addPermission(info: PermissionInfo): Boolean {
        return packageManager.addPermission(info)
    }

    override fun addPermissionAsync(info: PermissionInfo): Boolean {
        return packageManager.addPermissionAsync(info)
    }

    /**
     * The set array may be null and is forwarded as null together with filter, match and activity.
     * The wrapper keeps no record of the preferences it registers.
     */
    override fun addPreferredActivity(
        filter: IntentFilter,
        match: Int,
        set: Array<ComponentName>?,
        activity: ComponentName
    ) {
        packageManager.addPreferredActivity(filter, match, set, activity)
    }

    @RequiresApi(26)
    override fun canRequestPackageInstalls(): Boolean {
        return packageManager.canRequestPackageInstalls()
    }

    /**
     * Both name-mapping calls, this one and currentToCanonicalPackageNames, pass the caller's
     * array reference directly to the delegate and return whatever array it produces without
     * touching it.
     */
    override fun canonicalToCurrentPackageNames(packageNames: Array<String>): Array<String> {
        return packageManager.canonicalToCurrentPackageNames(packageNames)
    }

    override fun checkPermission(permName: String, packageName: String): Int {
        return packageManager.checkPermission(permName, packageName)
    }

    @RequiresApi(26)
    override fun clearInstantAppCookie() {
        packageManager.clearInstantAppCookie()
    }

    override fun clearPackagePreferredActivities(packageName: String) {
        packageManager.clearPackagePreferredActivities(packageName)
    }

    override fun currentToCanonicalPackageNames(packageNames: Array<String>): Array<String> {
        return packageManager.currentToCanonicalPackageNames(packageNames)
    }

    /**
     * id and verificationCodeAtTimeout are both Int, so the compiler would not catch them being
     * swapped. They must go to the delegate in exactly this order.
     */
    override fun extendVerificationTimeout(
        id: Int,
        verificationCodeAtTimeout: Int,
        millisecondsToDelay: Long
    ) {
        packageManager.extendVerificationTimeout(
            id,
            verificationCodeAtTimeout,
            millisecondsToDelay
        )
    }

    /**
     * Component lookups such as this one, and the provider, receiver, service and instrumentation
     * lookups below, share one pattern: the component and flags go through, and a missing
     * component raises the delegate's NameNotFoundException unchanged.
     */
    override fun getActivityInfo(component: ComponentName, flags: Int): ActivityInfo {
        return packageManager.getActivityInfo(component, flags)
    }

    override fun getAllPermissionGroups(flags: Int): List<PermissionGroupInfo> {
        return packageManager.getAllPermissionGroups(flags)
    }

    override fun getApplicationEnabledSetting(packageName: String): Int {
        return packageManager.getApplicationEnabledSetting(packageName)
    }

    override fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo {
        return packageManager.getApplicationInfo(packageName, flags)
    }

    override fun getApplicationLabel(info: ApplicationInfo): CharSequence {
        return packageManager.getApplicationLabel(info)
    }

    @RequiresApi(26)
    override fun getChangedPackages(sequenceNumber: Int): ChangedPackages? {
        return packageManager.getChangedPackages(sequenceNumber)
    }

    override fun getComponentEnabledSetting(componentName: ComponentName): Int {
        return packageManager.getComponentEnabledSetting(componentName)
    }

    override fun getDefaultActivityIcon(): Drawable {
        return packageManager.getDefaultActivityIcon()
    }

    /**
     * info may be null and is forwarded as null; resolving resid against packageName is left
     * entirely to the delegate. A null result is returned as null.
     */
    override fun getDrawable(packageName: String, resid: Int, info: ApplicationInfo?): Drawable? {
        return packageManager.getDrawable(packageName, resid, info)
    }

    override fun getInstalledApplications(flags: Int): List<ApplicationInfo> {
        return packageManager.getInstalledApplications(flags)
    }

    override fun getInstalledPackages(flags: Int): List<PackageInfo> {
        return packageManager.getInstalledPackages(flags)
    }

    override fun getInstallerPackageName(packageName: String): String? {
        return packageManager.getInstallerPackageName(packageName)
    }

    /**
     * The byte array comes back exactly as the delegate returned it, with no copy made in this
     * method.
     */
    @RequiresApi(26)
    override fun getInstantAppCookie(): ByteArray {
        return packageManager.getInstantAppCookie()
    }

    /**
     * The Kotlin property instantAppCookieMaxBytes calls getInstantAppCookieMaxBytes() on the
     * delegate, the same getter this method overrides.
     */
    @RequiresApi(26)
    override fun getInstantAppCookieMaxBytes(): Int {
        return packageManager.instantAppCookieMaxBytes
    }

    override fun getInstrumentationInfo(className: ComponentName, flags: Int): InstrumentationInfo {
        return packageManager.getInstrumentationInfo(className, flags)
    }

    override fun getLaunchIntentForPackage(packageName: String): Intent? {
        return packageManager.getLaunchIntentForPackage(packageName)
    }

    @RequiresApi(21)
    override fun getLeanbackLaunchIntentForPackage(packageName: String): Intent? {
        return packageManager.getLeanbackLaunchIntentForPackage(packageName)
    }

    override fun getNameForUid(uid: Int): String? {
        return packageManager.getNameForUid(uid)
    }

    @RequiresApi(21)
    override fun getPackageInstaller(): PackageInstaller {
        return packageManager.getPackageInstaller()
    }

    @RequiresApi(24)
    override fun getPackageUid(packageName: String, flags: Int): Int {
        return packageManager.getPackageUid(packageName, flags)
    }

    /**
     * If the uid has no packages the delegate returns null, and this method passes that null on
     * rather than an empty array.
     */
    override fun getPackagesForUid(uid: Int): Array<String>? {
        return packageManager.getPackagesForUid(uid)
    }

    override fun getPackagesHoldingPermissions(permissions: Array<String>, flags: Int): List<PackageInfo> {
        return packageManager.getPackagesHoldingPermissions(permissions, flags)
    }

    override fun getPermissionGroupInfo(groupName: String, flags: Int): PermissionGroupInfo {
        return packageManager.getPermissionGroupInfo(groupName, flags)
    }

    override fun getPermissionInfo(permName: String, flags: Int): PermissionInfo {
        return packageManager.getPermissionInfo(permName, flags)
    }

    /**
     * outFilters and outActivities are the caller's own lists, handed over by reference, so
     * entries the delegate adds appear in them after the call. The Int result is returned
     * alongside.
     */
    override fun getPreferredActivities(outFilters: MutableList<IntentFilter>, outActivities: MutableList<ComponentName>, packageName: String?): Int {
        return packageManager.getPreferredActivities(outFilters, outActivities, packageName)
    }

    override fun getPreferredPackages(flags: Int): List<PackageInfo> {
        return packageManager.getPreferredPackages(flags)
    }

    override fun getProviderInfo(component: ComponentName, flags: Int): ProviderInfo {
        return packageManager.getProviderInfo(component, flags)
    }

    override fun getReceiverInfo(component: ComponentName, flags: Int): ActivityInfo {
        return packageManager.getReceiverInfo(component, flags)
    }

    override fun getResourcesForActivity(activityName: ComponentName): Resources {
        return packageManager.getResourcesForActivity(activityName)
    }

    override fun getServiceInfo(component: ComponentName, flags: Int): ServiceInfo {
        return packageManager.getServiceInfo(component, flags)
    }

    @RequiresApi(26)
    override fun getSharedLibraries(flags: Int): List<SharedLibraryInfo> {
        return packageManager.getSharedLibraries(flags)
    }

    override fun getSystemAvailableFeatures(): Array<FeatureInfo> {
        return packageManager.getSystemAvailableFeatures()
    }

    /**
     * The property systemSharedLibraryNames calls the delegate's getSystemSharedLibraryNames().
     * The result is nullable and is passed back as null when the delegate returns null.
     */
    override fun getSystemSharedLibraryNames(): Array<String>? {
        return packageManager.systemSharedLibraryNames
    }

    override fun getText(packageName: String, resid: Int, application: ApplicationInfo?): CharSequence? {
        return packageManager.getText(packageName, resid, application)
    }

    /**
     * badgeLocation may be null; it goes to the delegate together with the drawable, user and
     * density, and the badged Drawable the delegate builds is returned directly.
     */
    @RequiresApi(21)
    override fun getUserBadgedDrawableForDensity(drawable: Drawable, user: UserHandle, badgeLocation: Rect?, badgeDensity: Int): Drawable {
        return packageManager.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity)
    }

    @RequiresApi(21)
    override fun getUserBadgedIcon(drawable: Drawable, user: UserHandle): Drawable {
        return packageManager.getUserBadgedIcon(drawable, user)
    }

    @RequiresApi(21)
    override fun getUserBadgedLabel(label: CharSequence, user: UserHandle): CharSequence {
        return packageManager.getUserBadgedLabel(label, user)
    }

    /**
     * As with getText and getDrawable, a null application is forwarded as null, and a missing
     * resource is reported by the delegate's null return.
     */
    override fun getXml(packageName: String, resid: Int, application: ApplicationInfo?): XmlResourceParser? {
        return packageManager.getXml(packageName, resid, application)
    }

    @RequiresApi(23)
    override fun isPermissionRevokedByPolicy(permName: String, packageName: String): Boolean {
        return packageManager.isPermissionRevokedByPolicy(permName, packageName)
    }

    /**
     * The property isSafeMode calls isSafeMode() on the delegate, not on this object, so the call
     * does not recurse.
     */
    override fun isSafeMode(): Boolean {
        return packageManager.isSafeMode
    }

    override fun queryBroadcastReceivers(intent: Intent, flags: Int): List<ResolveInfo> {
        return packageManager.queryBroadcastReceivers(intent, flags)
    }

    /**
     * processName may be null and is forwarded together with uid and flags; the provider list
     * comes straight from the delegate.
     */
    override fun queryContentProviders(processName: String?, uid: Int, flags: Int): List<ProviderInfo> {
        return packageManager.queryContentProviders(processName, uid, flags)
    }

    override fun queryInstrumentation(targetPackage: String, flags: Int): List<InstrumentationInfo> {
        return packageManager.queryInstrumentation(targetPackage, flags)
    }

    override fun queryIntentActivities(intent: Intent, flags: Int): List<ResolveInfo> {
        return packageManager.queryIntentActivities(intent, flags)
    }

    /**
     * caller and specifics may both be null. The intent and flags follow them in the delegate's
     * parameter order, and the ordered result list is returned as produced.
     */
    override fun queryIntentActivityOptions(caller: ComponentName?, specifics: Array<Intent>?, intent: Intent, flags: Int): List<ResolveInfo> {
        return packageManager.queryIntentActivityOptions(caller, specifics, intent, flags)
    }

    override fun queryIntentContentProviders(intent: Intent, flags: Int): List<ResolveInfo> {
        return packageManager.queryIntentContentProviders(intent, flags)
    }

    override fun queryIntentServices(intent: Intent, flags: Int): List<ResolveInfo> {
        return packageManager.queryIntentServices(intent, flags)
    }

    override fun queryPermissionsByGroup(permissionGroup: String?, flags: Int): List<PermissionInfo> {
        return packageManager.queryPermissionsByGroup(permissionGroup, flags)
    }

    override fun removePackageFromPreferred(packageName: String) {
        packageManager.removePackageFromPreferred(packageName)
    }

    override fun removePermission(permName: String) {
        packageManager.removePermission(permName)
    }

    /**
     * Null means no activity matched the intent under the given flags; the delegate's null is
     * returned, not replaced with a default.
     */
    override fun resolveActivity(intent: Intent, flags: Int): ResolveInfo? {
        return packageManager.resolveActivity(intent, flags)
    }

    override fun resolveContentProvider(authority: String, flags: Int): ProviderInfo? {
        return packageManager.resolveContentProvider(authority, flags)
    }

    override fun resolveService(intent: Intent, flags: Int): ResolveInfo? {
        return packageManager.resolveService(intent, flags)
    }

    /**
     * The category hint constant is forwarded without range checks, so any rejection comes from
     * the delegate.
     */
    @RequiresApi(26)
    override fun setApplicationCategoryHint(packageName: String, categoryHint: Int) {
        packageManager.setApplicationCategoryHint(packageName, categoryHint)
    }

    /**
     * newState and flags are the framework's enabled-state and flag constants and go through
     * without validation here. The delegate applies or rejects them, and this method returns
     * nothing either way.
     */
    override fun setApplicationEnabledSetting(packageName: String, newState: Int, flags: Int) {
        packageManager.setApplicationEnabledSetting(packageName, newState, flags)
    }

    override fun setComponentEnabledSetting(componentName: ComponentName, newState: Int, flags: Int) {
        packageManager.setComponentEnabledSetting(componentName, newState, flags)
    }

    /**
     * A null installerPackageName is passed to the delegate as null.
     */
    override fun setInstallerPackageName(targetPackage: String, installerPackageName: String?) {
        packageManager.setInstallerPackageName(targetPackage, installerPackageName)
    }

    /**
     * cookie may be null and is forwarded as null. The cookie size limit from
     * getInstantAppCookieMaxBytes is enforced, if at all, by the delegate, since the wrapper does
     * not check the array's length.
     */
    @RequiresApi(26)
    override fun updateInstantAppCookie(cookie: ByteArray?) {
        packageManager.updateInstantAppCookie(cookie)
    }

    /**
     * id and verificationCode are both Int and are forwarded in this order; the result of the
     * pending install is decided by the delegate.
     */
    override fun verifyPendingInstall(id: Int, verificationCode: Int) {
        packageManager.verifyPendingInstall(id, verificationCode)
    }
}
